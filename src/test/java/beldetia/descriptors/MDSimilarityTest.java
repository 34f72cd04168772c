package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class MDSimilarityTest {

    /**
     * The length is cut to 32 bits so that the bit lists in these tests can index a float[32]
     * directly.
     */
    static CFParameters params32() throws Exception {
        return new CFParameters(new String(Files.readAllBytes(Paths.get("config/cf.xml")), "UTF-8")
                .replace("Length=\"1024\"", "Length=\"32\""));
    }

    static final CFParameters P;
    static {
        try {
            P = params32();
        } catch (Exception e) {
            // The checked exception from reading the file is wrapped because a static initializer
            // cannot throw it.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** A set of 32-bit fingerprints, one per bit list. */
    static MDSet set(int id, int[]... bits) {
        MDSet s = new MDSet(bits.length);
        for (int d = 0; d < bits.length; ++d) {
            float[] f = new float[32];
            for (int b : bits[d]) {
                f[b] = 1;
            }
            ChemicalFingerprint cf = new ChemicalFingerprint(P);
            cf.fromFloatArray(f);
            s.setDescriptor(d, cf);
        }
        s.setId(id);
        return s;
    }

    static String bits(MDSet s) {
        // The separators are removed so that fingerprints are compared bit for bit.
        return ((ChemicalFingerprint) s.getDescriptor(0)).toBinaryString().replace("|", "");
    }

    static int[] b(int... i) {
        return i;
    }

    /**
     * Serves the given sets in order and returns null at the end; reset rewinds to the first set.
     */
    static MDReader reader(MDSet... sets) {
        return new MDReader() {
            int i;

            public MDSet next() {
                return i < sets.length ? sets[i++] : null;
            }

            public void reset() {
                i = 0;
            }

            public void close() {
            }
        };
    }

    @Test
    void hitEvaluatorCounts() throws Exception {
        MDSimilarity sim = new MDSimilarity();
        sim.addQuery(set(0, b(0, 1, 2, 3)));
        sim.useMetric(0, 0, Float.MAX_VALUE);
        // Tanimoto dissimilarities to the query: 0, 0.25, 1 and 0.2, 1, 0.5
        MDSet[] actives = {set(0, b(0, 1, 2, 3)), set(1, b(0, 1, 2)), set(2, b(4, 5))};
        MDSet[] decoys = {set(100, b(0, 1, 2, 3, 4)), set(101, b(8, 9)), set(102, b(0, 1))};
        MDReader ar = reader(actives), dr = reader(decoys);
        MDHitEvaluator ev = new MDHitEvaluator(sim);
        ev.calcDissimilarity(ar, dr);
        // At 0.3 two actives (0, 0.25) pass and one decoy (id 100, at 0.2) passes.
        float[] e = ev.screen(0, 0, 0.3f);
        assertEquals(2, ev.getNumberOfSimilarHits());
        assertEquals(1, ev.getNumberOfDissimilarHits());
        assertEquals(100, ev.getNextDissimilarHit());
        // Active fraction of the hits over the active fraction of all molecules: (2/3) / (3/6) =
        // 2·6/(3·3).
        assertEquals(2f * 6 / (3 * 3), e[0], 1e-5);
        // Half the share of actives found (2/3) plus half the share of decoys rejected (2/3).
        assertEquals(0.5f * 2 / 3 + 0.5f * 2 / 3, e[1], 1e-5);

        float[] e2 = ev.screen(0, 0, 0.5f, ar, dr); // memory-safe form, reads again
        assertEquals(2, ev.getNumberOfSimilarHits());
        assertEquals(2, ev.getNumberOfDissimilarHits());
        // At 0.5 the decoy at exactly 0.5 also passes, so the limit is inclusive; (2/3) / (4/6) =
        // 1.
        assertEquals(2f * 6 / (3 * 4), e2[0], 1e-5);
        assertEquals(0, ev.getNextSimilarHit());
        assertEquals(1, ev.getNextSimilarHit());
        assertEquals(-1, ev.getNextSimilarHit());
    }

    @Test
    void passRules() throws Exception {
        MDSimilarity sim = new MDSimilarity();
        sim.addQuery(set(0, b(0, 1, 2, 3), b(5)));
        MDSet target = set(1, b(0, 1), b(5));
        // Two of the query's four bits are shared, so the Tanimoto value is 1 − 2/4 = 0.5, and the
        // two differing bits give a Euclidean distance of √2.
        sim.useMetric(0, 0, 0.6f); // Tanimoto 0.5 passes
        sim.useMetric(0, 1, 1f);   // Euclidean 1.41 fails
        assertTrue(sim.compare(target));
        assertEquals(0.5f, sim.getDissimilarityCoeff(0, 0, 0), 1e-6);
        assertEquals((float) Math.sqrt(2), sim.getDissimilarityCoeffs(0, 0)[1], 1e-6);
        // A metric that is not in use is not computed and reads as NaN.
        assertTrue(Float.isNaN(sim.getDissimilarityCoeffs(0, 0)[2]));
        sim.passWithAllMetrics();
        // When every metric must pass, the failing Euclidean rejects the target.
        assertFalse(sim.compare(target));
        assertTrue(sim.compare(0, 0, target));
        assertFalse(sim.compare(0, 1, target));

        sim.useMetric(1, 2, 0.1f); // identical second descriptor passes
        assertTrue(sim.isUsedMetric(1, 2) && !sim.isUsedMetric(1, 0));
        assertTrue(sim.compare(target));
        // When every descriptor must pass, descriptor 0 still fails under all-metrics.
        sim.passWithAllDescriptors();
        assertFalse(sim.compare(target));

        sim.addQueries(reader(target));
        assertEquals(2, sim.getNrOfQueries());
        // The second query is the target itself, so its dissimilarity is 0.
        assertTrue(sim.compare(target)); // passes with the second query
        assertEquals(0, sim.getDissimilarityCoeff(1, 0, 1), 1e-6);
        sim.passWithOneMetric();
        sim.passWithOneDescriptor();
        // Bits 8 and 9 share nothing with either query, so even the loosest rules reject the
        // target.
        assertFalse(sim.compare(set(2, b(9), b(8))));
    }

    @Test
    void hypotheses() {
        // Bit 0 is in all three queries, bit 1 in two, and bits 2, 3 and 4 in one each.
        MDSet[] q = {set(0, b(0, 1, 2)), set(1, b(0, 1, 3)), set(2, b(0, 4))};
        String before = bits(q[0]);
        MDMedHypothesisGenerator med = new MDMedHypothesisGenerator(), med100 = new MDMedHypothesisGenerator();
        med100.setZeroPercentageThreshold(100);
        MDHypothesisGenerator[] gens = {new MDMinHypothesisGenerator(), new MDAvgHypothesisGenerator(), med, med100};
        for (MDHypothesisGenerator g : gens) {
            for (MDSet s : q) {
                g.add(s);
            }
        }
        assertEquals(bits(set(0, b(0))), bits(gens[0].generate()));           // in every query
        // Bit 1 averages 2/3 and rounds to 1; the bits set once average 1/3 and round to 0.
        assertEquals(bits(set(0, b(0, 1))), bits(gens[1].generate()));        // average rounded
        assertEquals(bits(set(0, b(0, 1))), bits(gens[2].generate()));        // median, half zero is zero
        assertEquals(bits(set(0, b(0, 1, 2, 3, 4))), bits(gens[3].generate())); // zero only if all are
        assertEquals(before, bits(q[0]));
        assertThrows(RuntimeException.class, () -> new MDMinHypothesisGenerator().generate());
        assertThrows(IllegalArgumentException.class, () -> med.setZeroPercentageThreshold(101));
    }

    @Test
    void similarityCalculators() throws Exception {
        String[] names = {"Tanimoto", "DEFAULT", "euclidean", "Normalized_Euclidean", "Tversky; 1; 0",
            "SUBSTRUCTURE", "SUPERSTRUCTURE", "Dice", "Metrics=TVERSKY; tverskyWeightForQuery=0; tverskyWeightForTarget=1"};
        // query 4 bits, target 2 of them
        float[] dissim = {0.5f, 0.5f, (float) Math.sqrt(2), (float) (Math.sqrt(2) / (Math.sqrt(2) + 2)), 0.5f,
            0.5f, 0, 1 / 3f, 0};
        for (int i = 0; i < names.length; ++i) {
            // The names are given in mixed case, and DEFAULT yields the same value as Tanimoto.
            SimilarityCalculator<int[]> c = SimilarityCalculatorFactory.create(names[i]);
            c.setQueryFingerprint(new int[] {15});
            assertEquals(dissim[i], c.getDissimilarity(new int[] {3}), 1e-6, names[i]);
        }
        // no bits set in either: identical
        SimilarityCalculator<int[]> t = SimilarityCalculatorFactory.create("Tanimoto");
        t.setQueryFingerprint(new int[] {0});
        assertEquals(0, t.getDissimilarity(new int[] {0}));
        SimilarityCalculator<int[]> n = SimilarityCalculatorFactory.create("Normalized_Euclidean");
        n.setQueryFingerprint(new int[] {0});
        assertEquals(0, n.getDissimilarity(new int[] {0}));
        // dotted weights whatever the locale
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma; the dotted weights must still parse.
        Locale.setDefault(Locale.GERMANY);
        try {
            t = SimilarityCalculatorFactory.create("Tversky; 0.2; 0.8");
        } finally {
            Locale.setDefault(locale);
        }
        t.setQueryFingerprint(new int[] {15});
        // The weights are 0.2 for the query's 2 extra bits and 0.8 for the target's 0: 1 − 2/(2 +
        // 0.4) = 1/6.
        assertEquals(1 / 6f, t.getDissimilarity(new int[] {3}), 1e-6);
        assertThrows(IllegalArgumentException.class, () -> SimilarityCalculatorFactory.create("Cosine"));
        // Giving the metric twice is a parse error.
        assertThrows(ParseException.class, () -> SimilarityCalculatorFactory.create("Tanimoto; Metrics=DICE"));
        assertThrows(SimilarityException.class,
                () -> SimilarityCalculatorFactory.create("Tanimoto", 0, 2).setQueryFingerprint(new int[] {1}));
        assertThrows(UnsupportedOperationException.class,
                () -> SimilarityCalculatorFactory.create("Euclidean").getSimilarity(new int[] {1}));
    }

    @Test
    void metricsOfEmptyAsymmetricAndScaledVectors() {
        float[] none = new float[2], f1 = {1, 1}, f2 = {1, 0};
        int[] i1 = {1, 1}, i2 = {1, 0};
        // Two all-zero vectors give 0, not NaN.
        assertEquals(0, Metrics.normalizedEuclidean(none, none));
        // without a hypothesis the asymmetry factor still counts
        assertEquals(0, Metrics.scaledAsymmetricTanimoto(f1, f2, null, 1, 0));
        assertEquals(0, Metrics.scaledAsymmetricTanimoto(i1, i2, null, 1, 0));
        // scaled terms below one are summed, not cut to integers
        assertEquals(0.5f, Metrics.scaledTanimoto(i1, i2, f1, 0.5f), 1e-6);
    }
}
