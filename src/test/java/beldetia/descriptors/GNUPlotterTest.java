package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class GNUPlotterTest {

    @Test
    void histogramScriptOfPf3d() throws Exception {
        PF3DParameters p = new PF3DParameters();
        p.setUsePMAP("PMAP");
        GNUPlotter gp = new GNUPlotter();
        gp.setGnu(Pharmacophore3DFingerprintTest.fp(p, 5.5));
        gp.setNonZeroOnly(true);
        String s = gp.createGNUPlotScript("histogram3d_1.png");
        assertTrue(s.contains("set ylabel \"Frequency\"\nset terminal png transparent size 900,400\n"
                + "set output 'histogram3d_1.png'\nset xtics (\"0\" 0, \"\" 1, "), s);
        assertTrue(s.contains(", \"\" 43)\nset yrange [0:20.0]\nplot \\\n"
                + "newhistogram \"\", '-' ti \"a/+\",\\\n"), s);
        // the four pairs, each a column of the ten distance bins
        assertEquals(4, s.split("newhistogram").length - 1);
        assertTrue(s.endsWith("ti \"d/d\"\n" + "0.0\n0.0\n0.0\n0.0\n1.0\n0.0\n0.0\n0.0\n0.0\n0.0\ne\n".repeat(4)), s);
        // all 21 pairs, no output file
        gp.setNonZeroOnly(false);
        s = gp.createGNUPlotScript();
        assertEquals(21, s.split("newhistogram").length - 1);
        assertFalse(s.contains("set terminal"));
    }
}
