package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MDHypothesisCreatorTest {

    @TempDir
    File dir;

    @Test
    void hypothesesOfPMAPTaggedMolecules() throws Exception {
        // Each ';'-separated tag belongs to one atom, in SMILES order; in OCC(C)N the methyl, the
        // fourth atom, carries h.
        String mols = PFTestData.sdf(dir, "m.sdf", new String[] {"OCCN|a/d;;;+/d", "OCC(C)N|a/d;;;h;+/d"});
        String out = PFTestData.run(() -> MDHypothesisCreator.main(
                new String[] {"config/pharmacophore-pmap.xml", mols, "Minimum"}))[0];
        // O and N are 3 bonds apart, which shows as a 1 in the third bin of every pair.
        String pairs = "a + = | 0 0 1 0 0 0 0 0 0 0 |, d + = | 0 0 1 0 0 0 0 0 0 0 |, "
                + "d a = | 0 0 1 0 0 0 0 0 0 0 |, d d = | 0 0 1 0 0 0 0 0 0 0 |";
        String[] lines = out.split("\n");
        assertEquals("read: " + pairs, lines[0]);
        // the methyl is 2 bonds from N (+/d) and 3 from O (a/d)
        assertEquals("read: " + pairs + ", h + = | 0 1 0 0 0 0 0 0 0 0 |, h a = | 0 0 1 0 0 0 0 0 0 0 |, "
                + "h d = | 0 1 1 0 0 0 0 0 0 0 |", lines[1]);
        // the methyl's pairs are not common: the minimum is the first
        assertEquals(pairs, lines[2]);
        // Each of the four common pairs appears with the value 1.00.
        assertEquals(4, lines[3].split("\t1.00").length - 1, lines[3]);
        // Average: the decimal line (a second generate()) shows the same averages
        out = PFTestData.run(() -> MDHypothesisCreator.main(new String[] {"config/pharmacophore-pmap.xml", mols, "Average"}))[0];
        lines = out.split("\n");
        assertTrue(lines[2].endsWith("h + = | 0 0.5 0 0 0 0 0 0 0 0 |, h a = | 0 0 0.5 0 0 0 0 0 0 0 |, "
                + "h d = | 0 0.5 0.5 0 0 0 0 0 0 0 |"), lines[2]);
        assertEquals(4, lines[3].split("\t1.00").length - 1, lines[3]);
        // The h pairs occur in one of the two molecules, so their average is 0.5.
        assertEquals(4, lines[3].split("\t0.50").length - 1, lines[3]);
    }
}
