package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Symbols of config/pharmacophore.xml sorted: + - a d h r; distances 1 to 10 bonds.
 */
class PharmacophoreFingerprintTest {

    /**
     * Positions in the sorted symbol list + - a d h r.
     */
    private static final int A = 2, D = 3;

    private static PFParameters params() {
        PFParameters p = new PFParameters(new File(PFTestData.PF_CONFIG));
        p.setUsePMAP("PMAP");
        return p;
    }

    private static Molecule mol(String smiles, String tag, String pmap) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.setProperty(tag, pmap);
        return m;
    }

    private static PharmacophoreFingerprint fp(PFParameters p, String smiles, String pmap) throws Exception {
        PharmacophoreFingerprint f = new PharmacophoreFingerprint(p);
        f.generate(mol(smiles, "PMAP", pmap));
        return f;
    }

    /** The cells of the pair d-a at distances 1 to 10. */
    private static float[] da(PFParameters p, PharmacophoreFingerprint f) {
        // Index d - 1 holds the cell of distance d bonds.
        float[] c = new float[10];
        for (int d = 1; d <= 10; d++) {
            c[d - 1] = f.get(p.pf3d.tripletIndex(D, A, d));
        }
        return c;
    }

    private static float sum(float[] v) {
        float s = 0;
        for (int i = 0; i < v.length; i++) {
            s += v[i];
        }
        return s;
    }

    @Test
    void pairsBinnedByBondsOfShortestPaths() throws Exception {
        PFParameters p = params();
        // benzene: a at atoms 0 and 5, d at 3
        PharmacophoreFingerprint f = fp(p, "c1ccccc1", "a;;;d;;a");
        // d at atom 3 is 3 bonds from a at 0 and 2 bonds from a at 5; the two a atoms are 1 bond
        // apart, 3 pairs in all.
        assertArrayEquals(new float[] {0, 1, 1, 0, 0, 0, 0, 0, 0, 0}, da(p, f));
        assertEquals(1, f.get(p.pf3d.tripletIndex(A, A, 1)));
        assertEquals(3, sum(f.toFloatArray()));
        // 11 bonds count as 10; no pair between fragments
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, da(p, fp(p, "OCCCCCCCCCCN", "a;;;;;;;;;;;d")));
        assertEquals(0, sum(fp(p, "O.N", "a;d").toFloatArray()));
    }

    @Test
    void smoothing() throws Exception {
        PFParameters p = params();
        p.setFuzzySmoothingFactor(1);
        // Gaussian values with sigma 1 at 1 and 2 bonds from the centre: exp(-1²/2) and
        // exp(-2²/2).
        float g1 = (float) Math.exp(-0.5), g2 = (float) Math.exp(-2);
        // ring bonds are not rotatable: sigma 1
        float[] c = da(p, fp(p, "c1ccccc1", "a;;;d;;"));
        assertEquals(1, c[2]);
        assertEquals(g1, c[1], 1e-6);
        assertEquals(g1, c[3], 1e-6);
        assertEquals(g2, c[0], 1e-6);
        // Distance 10 is 7 bonds from the centre 3: exp(-7²/2) = exp(-24.5).
        assertEquals((float) Math.exp(-24.5), c[9], 1e-12);
        // With sigma 1 a cut-off of 1.5 keeps only the centre and its two neighbours.
        p.setFuzzyCutOff(1.5f);
        assertArrayEquals(new float[] {0, g1, 1, g1, 0, 0, 0, 0, 0, 0}, da(p, fp(p, "c1ccccc1", "a;;;d;;")), 1e-6f);
        // Nothing is spread to distances below the lower bound 3, so distance 2 drops to 0.
        p.setFuzzyLowerBound(3);
        assertArrayEquals(new float[] {0, 0, 1, g1, 0, 0, 0, 0, 0, 0}, da(p, fp(p, "c1ccccc1", "a;;;d;;")), 1e-6f);
        // Lower bound reset, so the zero at distance 2 below comes from the one-sided spread
        // alone.
        p.setFuzzyLowerBound(1);
        p.setSymmetricalFuzzy(false);
        assertArrayEquals(new float[] {0, 0, 1, g1, 0, 0, 0, 0, 0, 0}, da(p, fp(p, "c1ccccc1", "a;;;d;;")), 1e-6f);
        // O-C-C-C-N: 2 rotatable bonds, sigma sqrt(3) unless they are ignored
        p.setSymmetricalFuzzy(true);
        p.setFuzzyCutOff(10);
        // a is 4 bonds from d, so distance 5 is one off the centre: exp(-1²/(2·3)) with sigma
        // sqrt(3).
        assertEquals((float) Math.exp(-1.0 / 6), da(p, fp(p, "OCCCN", "a;;;;d"))[4], 1e-6);
        p.setIgnoreRotatableBonds(true);
        assertEquals(g1, da(p, fp(p, "OCCCN", "a;;;;d"))[4], 1e-6);

        // smoothing vectors: a default one and one of the pair a-d
        String xml = new String(Files.readAllBytes(new File(PFTestData.PF_CONFIG).toPath())).replace(
                "MaximalDistance=\"10\"/>", "MaximalDistance=\"10\" PMAPTag=\"PMAP\"><FuzzySmoothingVector Values=\"1 0.5\"/>"
                + "<FuzzySmoothingVector PointPair=\"a d\" Values=\"1 0.25 0.125\"/></PharmacophoreFingerprintParameters>");
        PFParameters v = new PFParameters(xml);
        assertTrue(v.isFuzzyFingerprint());
        PharmacophoreFingerprint f = fp(v, "c1ccccc1", "a;;;d;;a");
        // The a-d pairs at 2 and 3 bonds each spread 1, 0.25, 0.125 by the pair vector; summed: d1
        // 0.25+0.125, d2 1+0.25, d3 0.25+1, d4 0.125+0.25, d5 0.125.
        assertArrayEquals(new float[] {0.375f, 1.25f, 1.25f, 0.375f, 0.125f, 0, 0, 0, 0, 0}, da(v, f));
        // The a-a pair at 1 bond takes the default vector, putting 0.5 at distance 2.
        assertEquals(0.5f, f.get(v.pf3d.tripletIndex(A, A, 2)));
    }

    @Test
    void roundTrips() throws Exception {
        PFParameters p = params();
        p.setFuzzySmoothingFactor(0.7f);
        p.setFuzzyCutOff(2);
        p.setFuzzyLowerBound(2);
        p.setSymmetricalFuzzy(false);
        PharmacophoreFingerprint f = fp(p, "OCC(C)CN", "a;;;h;;d");
        // the settings and the PMAP tag travel in the configuration
        PFParameters q = new PFParameters(p.toString());
        assertArrayEquals(f.toFloatArray(), fp(q, "OCC(C)CN", "a;;;h;;d").toFloatArray());
        PharmacophoreFingerprint g = new PharmacophoreFingerprint(p.toString());
        g.fromString(f.toString());
        assertArrayEquals(f.toFloatArray(), g.toFloatArray());
        g = new PharmacophoreFingerprint(q);
        g.fromData(f.toData().clone());
        assertArrayEquals(f.toFloatArray(), g.toFloatArray());
        g.fromFloatArray(f.toFloatArray());
        assertEquals(0, g.getDissimilarity(f, 0));

        // cellwise and reduced weights are told apart after reading
        p.setCurrentParametrizedMetric(1);
        p.setCellwiseWeights(true);
        // Cellwise weights need one value per cell; the reduced form below takes 6 symbol weights
        // and 10 distance weights.
        p.setWeights(new float[p.getLength()]);
        p.setCurrentParametrizedMetric(2);
        p.setWeights(new float[6], new float[10]);
        q = new PFParameters(p.toString());
        q.setCurrentParametrizedMetric(1);
        assertTrue(q.isCellwiseWeights());
        q.setCurrentParametrizedMetric(2);
        assertFalse(q.isCellwiseWeights());
    }

    @Test
    void metrics() throws Exception {
        PFParameters p = params();
        int fbpa = p.addParametrizedMetric("F", "FBPA", null);
        PharmacophoreFingerprint a3 = fp(p, "c1ccccc1", "a;;;d;;"), b3 = fp(p, "OCCN", "a;;;d"), a4 = fp(p, "OCCCN", "a;;;;d");
        for (int m = 0; m < 4; m++) {
            // Each has one d-a pair 3 bonds apart, so every metric sees identical fingerprints.
            assertEquals(0, a3.getDissimilarity(b3, m), "metric " + m);
        }
        assertEquals(1, a3.getDissimilarity(a4, 0)); // Tanimoto
        // a4 has its d-a pair at 4 bonds: two cells differ by 1, giving sqrt(2).
        assertEquals((float) Math.sqrt(2), a3.getDissimilarity(a4, 1)); // Euclidean
        assertEquals(1, a3.getDissimilarity(a4, 2)); // Tversky
        // FBPA compares neighbouring distances
        float near = a3.getDissimilarity(a4, fbpa);
        assertTrue(near > 0 && near < 1, "" + near);
        p.setFuzzinessFactor(22);
        assertTrue(a3.getDissimilarity(a4, fbpa) < near);
        // reduced weights: the weight of a cell is w(feature 1) w(feature 2) w(distance)
        p.setCurrentParametrizedMetric(1);
        float[] fw = {1, 1, 1, 1, 1, 1}, dw = {1, 1, 1, 0, 1, 1, 1, 1, 1, 1};
        p.setWeights(fw, dw);
        // Distance 4 (index 3) weighs 0, leaving only the distance-3 cell to differ.
        assertEquals(1, a3.getDissimilarity(a4, 1));
        fw[A] = 0;
        p.setWeights(fw, dw);
        // With a at weight 0 every d-a cell weighs 0, so nothing differs.
        assertEquals(0, a3.getDissimilarity(a4, 1));
    }

    @Test
    void featureMapsFromPMAPTagsOnlyWhenAsked() throws Exception {
        PFParameters p = new PFParameters(new File(PFTestData.PF_CONFIG));
        PharmacophoreFingerprint f = new PharmacophoreFingerprint(p);
        // Without setUsePMAP the tag is ignored and the map comes from PMapper, which refuses.
        assertThrows(LicenseException.class, () -> f.generate(mol("OCCN", "PMAP", "a;;;d")));
        p.setUsePMAP("MAP2");
        // Only the named tag is read, so a PMAP tag alone still goes to PMapper.
        assertThrows(LicenseException.class, () -> f.generate(mol("OCCN", "PMAP", "a;;;d")));
        f.generate(mol("OCCN", "MAP2", "a;;;d"));
        // O to N in OCCN is 3 bonds.
        assertEquals(1, f.get(p.pf3d.tripletIndex(D, A, 3)));
    }
}
