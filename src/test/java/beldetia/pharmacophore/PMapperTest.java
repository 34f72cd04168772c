package beldetia.pharmacophore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.descriptors.PF3DParameters;
import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.expression.MultipleExpression;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.BitSet;
import java.util.HashMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PMapperTest {

    private static final String CONFIG = "config/pharmacophore.xml";

    /** Runs main; returns stdout and stderr. */
    private static String[] run(String... args) throws Exception {
        // Both streams are swapped and restored in finally, so a throwing main cannot leave the
        // test JVM writing into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            PMapper.main(args);
        } finally {
            // Pushes anything main printed into o before the original stream is put back.
            System.out.flush();
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {o.toString(), e.toString()};
    }

    @Test
    void commandLineReportsLicenceRefusal(@TempDir Path dir) throws Exception {
        Path mols = dir.resolve("mols.sdf");
        Files.writeString(mols, MolImporter.importMol("CC(=O)O acid").toFormat("sdf")
                + MolImporter.importMol("CCN amine").toFormat("sdf"));
        String[] r = run("-c", CONFIG, mols.toString());
        assertTrue(r[1].contains("No valid licence for Pharmacophore Recognition"), r[1]);
        assertEquals("", r[0]);

        Path out = dir.resolve("out.sdf");
        r = run("-S", "-t", "PMAP", "-c", CONFIG, mols.toString(), "-o", out.toString());
        assertTrue(r[1].contains("No valid licence for Pharmacophore Recognition"), r[1]);
        // The output file is still created, and it is left empty.
        assertEquals("", Files.readString(out));

        r = run("-h");
        assertTrue(r[0].contains("Usage:") && r[0].contains("-c, --config <filepath>"), r[0]);
    }

    /**
     * Method.invoke wraps whatever the private method throws in InvocationTargetException.
     */
    private static Object invoke(PMapper pm, String name, Class<?> type, Object arg) throws Exception {
        Method m = PMapper.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(pm, arg);
    }

    private static Object get(PMapper pm, String name) throws Exception {
        Field f = PMapper.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(pm);
    }

    /** createFeatureMap after its licence check, through PMapper's private members. */
    private static String featureMap(PMapper pm, String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // Without a standardizer the molecule is searched as imported and the array is sized by
        // its own atom count.
        boolean std = get(pm, "standardizer") != null;
        if (std) {
            invoke(pm, "standardize", Molecule.class, m);
        }
        MultipleExpression x = (MultipleExpression) get(pm, "expression");
        x.getDynamicContext().setInputMolecule(m);
        HashMap result = (HashMap) x.evaluate();
        if (std) {
            invoke(pm, "reorderBitSets", HashMap.class, result);
        }
        // With a standardizer the array is sized by atomIndexMapLength, so atoms the standardizer
        // removes keep an empty slot.
        int count = std ? (Integer) get(pm, "atomIndexMapLength") : m.getAtomCount();
        return new PMap(count, (BitSet[]) invoke(pm, "getFeatureArray", HashMap.class, result))
                .toString(pm.getSymbols());
    }

    @Test
    void shippedConfigurationGivesKnownFeatures() throws Exception {
        // Expected strings: one entry per atom joined by ';', its features joined by '/'.
        PMapper pm = new PMapper(new File(CONFIG));
        // symbols in PSymbols order: + - a d h r
        assertEquals("h;h;-/a;-/a", featureMap(pm, "CC(=O)O"));        // carboxylic acid
        assertEquals("h;;h;h", featureMap(pm, "CN(C)C"));               // tertiary amine
        assertEquals("r;r;r;r;r;r", featureMap(pm, "C1=CC=CC=C1"));     // aromatized by the standardizer
        assertEquals("a;;a;r;r;r;r;r;r", featureMap(pm, "O=N(=O)c1ccccc1"));  // nitro
        assertEquals("r;r;r;a/r;r;r", featureMap(pm, "c1ccncc1"));      // pyridine
        assertEquals("h;h;+/d", featureMap(pm, "CCN"));                 // primary amine
        assertEquals("h;h;a;d", featureMap(pm, "CC(=O)N"));             // amide
        // the default configuration of PF3DParameters: both oxygens of a carboxylate are anionic
        assertEquals("h;h;-/a;-/a", featureMap(new PMapper(PF3DParameters.DEFAULT_XML_CONFIG), "CC(=O)[O-]"));
    }

    @Test
    void standardizerResultIsMappedBackToInputAtoms() throws Exception {
        Element root = DocumentHelper.parseText(Files.readString(Path.of(CONFIG))).getRootElement();
        Element def = (Element) root.selectSingleNode("PharmacophoreDefinition");
        Element st = DocumentHelper.parseText(
                "<StandardizerConfiguration><Actions><RemoveExplicitH/></Actions></StandardizerConfiguration>")
                .getRootElement();
        PMapper pm = new PMapper(def, st);
        // the explicit H (atom 0) is removed before the search, its slot stays empty
        assertEquals(";-/a;h;-/a;h;h", featureMap(pm, "[H]OC(=O)CCl"));
        // no aromatize: a Kekule ring is not aromatic
        assertEquals("h;h;h;h;h;h", featureMap(pm, "C1=CC=CC=C1"));

        // a standardizer failure leaves no atoms behind for the next molecule
        PMapper failing = new PMapper(def, new Standardizer(st) {
            public void standardize(Molecule m) {
                if (m.getAtomCount() == 1) {
                    throw new IllegalStateException("fails");
                }
                super.standardize(m);
            }
        }, null);
        // standardize is reached through reflection, so its exception arrives wrapped.
        assertThrows(InvocationTargetException.class, () -> featureMap(failing, "O"));
        // The same PMapper must map the next molecule as if the failure had not happened.
        assertEquals("h;h;-/a;-/a", featureMap(failing, "CC(=O)O"));
    }
}
