package beldetia.descriptors.scalars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

class ScalarsTest {

    /** Paracetamol: 11 heavy atoms, donors N-H and O-H, acceptors C=O and O-H (the amide N is none). */
    private static final String PARACETAMOL = "CC(=O)Nc1ccc(O)cc1";

    private static final String EUCLIDEAN = "<ParametrizedMetric Name=\"E\" Metric=\"Euclidean\"/>";

    private static String config(String descriptors, String metrics) {
        return "<ScalarDescriptorConfiguration><ScalarDescriptors>" + descriptors
                + "</ScalarDescriptors><ScreeningConfiguration><ParametrizedMetrics>" + metrics
                + "</ParametrizedMetrics></ScreeningConfiguration></ScalarDescriptorConfiguration>";
    }

    /** As HitStatistics -k: by name, parameters by class name, the file read if the descriptor needs one. */
    private static MolecularDescriptor byName(String name, File config) throws Exception {
        MolecularDescriptor md = MolecularDescriptor.newInstance(name);
        // The parameters class, named by the descriptor, needs a public no-argument constructor.
        MDParameters params = (MDParameters) Class.forName(md.getParametersClassName())
                .getDeclaredConstructor().newInstance();
        if (md.needsConfig()) {
            params.fromFile(config);
        }
        md.setParameters(params);
        return md;
    }

    private static double cdk(String smiles, boolean tpsa) throws Exception {
        IAtomContainer ac = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
        return ((DoubleResult) (tpsa ? new TPSADescriptor() : new JPlogPDescriptor())
                .calculate(ac).getValue()).doubleValue();
    }

    @Test
    void scalarsByNameOnParacetamol(@TempDir Path dir) throws Exception {
        File donors = dir.resolve("don.xml").toFile();
        Files.writeString(donors.toPath(), config("<ScalarDescriptor Name=\"HBond\" AtomType=\"Donor\"/>"
                + "<ScalarDescriptor Name=\"LogD\" pH=\"7.4\"/>", EUCLIDEAN));
        File acceptors = dir.resolve("acc.xml").toFile();
        Files.writeString(acceptors.toPath(),
                config("<ScalarDescriptor Name=\"HBond\" AtomType=\"Acceptor\" pH=\"7.4\"/>", EUCLIDEAN));
        double logP = cdk(PARACETAMOL, false);
        Object[][] cases = {
            {"Heavy", null, 11.0}, {"Heav", null, 11.0}, {"Mass", null, 8 * 12.0107 + 9 * 1.00794 + 14.0067 + 2 * 15.9994},
            {"HDon", donors, 2.0}, {"HAcc", acceptors, 2.0},
            {"TPSA", null, cdk(PARACETAMOL, true)}, {"LogP", null, logP}, {"logD", donors, logP}};
        Molecule m = MolImporter.importMol(PARACETAMOL);
        for (Object[] c : cases) {
            String name = (String) c[0];
            MolecularDescriptor md = byName(name, (File) c[1]);
            md.generate(m);
            assertEquals((Double) c[2], md.toFloatArray()[0], 1e-3, name);
            MolecularDescriptor read = byName(name, (File) c[1]);
            read.fromString(md.toString());
            assertEquals(0f, md.getDissimilarity(read), name);
            // Reading 4 zero bytes first, so the second read must replace that value.
            read.fromData(new byte[4]);
            read.fromData(md.toData());
            assertEquals(md.toString(), read.toString(), name);
        }
    }

    @Test
    void configurationReadInConstructorsSurvives(@TempDir Path dir) throws Exception {
        // Adding a carboxylic acid raises the acceptor count from 2 to 4.
        Molecule m = MolImporter.importMol(PARACETAMOL + "C(=O)O");
        String acceptors = config("<ScalarDescriptor Name=\"HBond\" AtomType=\"Acceptor\"/>", EUCLIDEAN);
        HAcc fromString = new HAcc(acceptors);
        fromString.generate(m);
        assertEquals(4f, fromString.toFloatArray()[0]);
        File file = dir.resolve("acc.xml").toFile();
        Files.writeString(file.toPath(), acceptors);
        HAcc fromFile = new HAcc(new HBParameters(file));
        fromFile.generate(m);
        assertEquals(4f, fromFile.toFloatArray()[0]);

        LogD logD = new LogD(config("<ScalarDescriptor Name=\"LogD\" pH=\"9\"/>", EUCLIDEAN));
        logD.generate(m);
        assertEquals(cdk(PARACETAMOL + "C(=O)O", false), logD.toFloatArray()[0], 1e-4);
        // An upper bound below the pH, an empty descriptor list and AtomType Both are all
        // rejected.
        assertThrows(MDParametersException.class, () -> new LDParameters(
                config("<ScalarDescriptor Name=\"LogD\" UpperBound=\"8\" pH=\"9\"/>", EUCLIDEAN)));
        assertThrows(MDParametersException.class, () -> new HBParameters(config("", EUCLIDEAN)));
        assertThrows(MDParametersException.class, () -> new HBParameters(
                config("<ScalarDescriptor Name=\"HBond\" AtomType=\"Both\"/>", EUCLIDEAN)));
    }

    @Test
    void scalarMetricsAndParsing() throws Exception {
        Mass a = new Mass(config("", EUCLIDEAN + "<ParametrizedMetric Name=\"W\" Metric=\"Euclidean\" Weights=\"4\"/>"
                + "<ParametrizedMetric Name=\"N\" Metric=\"Euclidean\" Normalized=\"true\"/>"
                + "<ParametrizedMetric Name=\"A\" Metric=\"Euclidean\" AsymmetryFactor=\"0.25\"/>"));
        Mass b = new Mass(a);
        a.fromFloatArray(new float[] {3});
        b.fromFloatArray(new float[] {1});
        // Euclidean |3 - 1| = 2; weight 4 gives sqrt(4·2²) = 4; normalized gives 2 / (3 + 1) =
        // 0.5.
        assertEquals(2f, a.getDissimilarity(b, 0));
        assertEquals(4f, a.getDissimilarity(b, 1));
        assertEquals(0.5f, a.getDissimilarity(b, 2));
        // With asymmetry 0.25 the order matters: sqrt(0.25·4) = 1 one way, sqrt(0.75·4) = sqrt(3)
        // the other.
        assertEquals(1f, a.getDissimilarity(b, 3));
        assertEquals((float) Math.sqrt(3), b.getDissimilarity(a, 3), 1e-6);
        // Text that is not a number throws ParseException; surrounding whitespace is accepted.
        assertThrows(ParseException.class, () -> a.fromString("heavy"));
        a.fromString(" -2.5\n");
        assertEquals(-2.5f, a.toFloatArray()[0]);
    }
}
