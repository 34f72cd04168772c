package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDFileReaderTest {

    static final String[] SMILES = {"c1ccccc1CCO", "c1ccccc1", "CCCCCCCCN"};

    @TempDir
    File dir;

    /**
     * Reads until next() returns null; with ids set, each entry is prefixed by the set's id so the
     * order of ids is checked too.
     */
    static List<String> read(MDReader r, boolean ids) throws Exception {
        List<String> l = new ArrayList<String>();
        for (MDSet s = r.next(); s != null; s = r.next()) {
            l.add((ids ? s.getId() + " " : "") + s.getDescriptor(0));
        }
        return l;
    }

    @Test
    void writeThenReadDescriptorFile() throws Exception {
        File f = new File(dir, "cf.txt");
        MDFileWriter w = new MDFileWriter(f.getPath(), "CF", ChemicalFingerprintTest.CF);
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < SMILES.length; ++i) {
            // Ids start at 10 so they cannot be confused with ids counted from 0.
            w.put(MolImporter.importMol(SMILES[i]), 10 + i);
            expected.add((10 + i) + " " + ChemicalFingerprintTest.cf(SMILES[i]));
        }
        w.close();

        MDFileReader r = new MDFileReader(f.getPath());
        assertEquals(expected, read(r, true));
        // The reader is rewound first so that the copy starts from the first set rather than from
        // the end.
        r.reset();
        // the array copy keeps the ids of the reader it copies
        assertEquals(expected, read(new MDArrayReader(r), true));
        r.close();

        // an array of sets reads as its sets, again after reset, and leaves the array as it was
        MDSet[] sets = new MDSet[SMILES.length];
        expected.clear();
        for (int i = 0; i < sets.length; ++i) {
            sets[i] = new MDSet(1);
            sets[i].setId(40 + i);
            sets[i].setDescriptor(0, ChemicalFingerprintTest.cf(SMILES[i]));
            expected.add((40 + i) + " " + sets[i].getDescriptor(0));
        }
        MDArrayReader a = new MDArrayReader(sets);
        assertEquals(expected, read(a, true));
        a.reset();
        assertEquals(expected, read(a, true));
        // Reading must not change the sets held in the array.
        assertEquals(expected.get(0), sets[0].getId() + " " + sets[0].getDescriptor(0));
        // An empty array is exhausted at once.
        assertNull(new MDArrayReader(new MDSet[0]).next());
    }

    @Test
    void readMoleculeFiles() throws Exception {
        File smi = new File(dir, "m.smi");
        Files.write(smi.toPath(), String.join("\n", SMILES).getBytes());
        List<String> expected = new ArrayList<String>();
        for (int i = 0; i < SMILES.length; ++i) {
            // Generated ids count from 0 in file order.
            expected.add(i + " " + ChemicalFingerprintTest.cf(SMILES[i]));
        }
        MDSet set = new MDSet(1);
        // The descriptor placed in the set acts as the template generated for each molecule that
        // is read.
        set.setDescriptor(0, new ChemicalFingerprint(ChemicalFingerprintTest.CF));
        MDFileReader r = new MDFileReader(smi.getPath(), set);
        r.setGenerateId(true);
        assertEquals(expected, read(r, true));

        // SDF with the descriptor in a tag: taken from the tag, not generated
        File sdf = new File(dir, "m.sdf");
        MDFileWriter w = new MDFileWriter(sdf.getPath(), new String[] {"CFTAG"},
                new String[] {"ChemicalFingerprint"}, new MDParameters[] {ChemicalFingerprintTest.CF});
        for (int i = 0; i < SMILES.length; ++i) {
            w.put(MolImporter.importMol(SMILES[i]), i);
        }
        w.close();
        String text = new String(Files.readAllBytes(sdf.toPath()));
        ChemicalFingerprint benzene = ChemicalFingerprintTest.cf("c1ccccc1");
        // The first molecule's tag is replaced with benzene's fingerprint, so a value taken from
        // the tag differs from a generated one.
        Files.write(sdf.toPath(), text.replace(ChemicalFingerprintTest.cf(SMILES[0]).toString(),
                benzene.toString()).getBytes());
        r = new MDFileReader(sdf.getPath(), set);
        r.setTakeTag(0, "CFTAG");
        List<String> tagged = read(r, false);
        assertEquals(benzene.toString(), tagged.get(0));
        // The third molecule's tag was left untouched, so it still equals the generated
        // fingerprint.
        assertEquals(ChemicalFingerprintTest.cf(SMILES[2]).toString(), tagged.get(2));

        File bad = new File(dir, "bad.txt");
        // The first line names the descriptor type; an unknown name fails in the constructor, and
        // the message names it.
        Files.write(bad.toPath(), Arrays.asList("NoSuchDescriptor", "<x/>"));
        MDReaderException e = assertThrows(MDReaderException.class, () -> new MDFileReader(bad.getPath()));
        assertTrue(e.getMessage().contains("NoSuchDescriptor"));
        assertThrows(MDReaderException.class, () -> new MDFileReader(new File(dir, "none").getPath()));
    }

    @Test
    void sdWriterReportsFailedGeneration() throws Exception {
        // the second fingerprint has no parameters: its generation fails
        File sdf = new File(dir, "f.sdf");
        MDFileWriter w = new MDFileWriter(sdf.getPath(), 2);
        w.getMDSet().setDescriptor(0, new ChemicalFingerprint(ChemicalFingerprintTest.CF));
        w.getMDSet().setDescriptor(1, new ChemicalFingerprint());
        // The first descriptor succeeds but the second fails, so the whole put is rejected.
        assertThrows(MDWriterException.class, () -> w.put(MolImporter.importMol(SMILES[0]), 1));
        assertThrows(MDWriterException.class, () -> w.put(MolImporter.importMol(SMILES[1]), "b"));
        w.close();
        // A failed put writes nothing, not even the descriptor that succeeded.
        assertEquals(0, sdf.length());
    }
}
