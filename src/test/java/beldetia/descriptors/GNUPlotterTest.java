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
        assertTrue(s.contains(", \"\" 43)\nset yrange [0:1.1]\nplot \\\n"
                + "newhistogram \"\", '-' ti \"a/+\",\\\n"), s);
        // the four pairs, each a column of the ten distance bins
        assertEquals(4, s.split("newhistogram").length - 1);
        // Each of the four non-zero pairs has a single 1.0, in the fifth of its ten bins, and each
        // column ends with "e".
        assertTrue(s.endsWith("ti \"d/d\"\n" + "0.0\n0.0\n0.0\n0.0\n1.0\n0.0\n0.0\n0.0\n0.0\n0.0\ne\n".repeat(4)), s);
        // all 21 pairs, no output file
        gp.setNonZeroOnly(false);
        s = gp.createGNUPlotScript();
        // Without the filter every unordered pair is plotted, self pairs included: 21 = 6·7/2.
        assertEquals(21, s.split("newhistogram").length - 1);
        assertFalse(s.contains("set terminal"));
    }

    @Test
    void fractionalResolutionAndRangeOfLargeValues() {
        GNUPlotter gp = new GNUPlotter();
        gp.setGnu(new GNUPlottable() {
            public float getMaxDist() { return 1; }
            public float getMinDist() { return 0; }
            public float getResolution() { return 0.1f; }
            public int getNumberOfFeatures() { return 1; }
            public String getSymbol(int featureIx) { return "a"; }
            public float get(int fa, int fb, float dist) { return 100 * dist; }
        });
        // With one feature there is only the pair a/a, whose values run 100 × dist, so the largest
        // is 100 at dist 1.
        String s = gp.createGNUPlotScript();
        // eleven bins 0, 0.1, ..., 1 each with its tic, and the y range over the largest value
        assertTrue(s.contains(", \"\" 11)\nset yrange [0:110.0"), s);
        assertTrue(s.endsWith("\n100.0\ne\n"), s);
        // The split after the title gives the title, the 11 values and "e", so subtracting 2
        // leaves the bin count.
        assertEquals(11, s.substring(s.indexOf("\"a/a\"\n")).split("\n").length - 2, s);
    }
}
