package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Symbols of the default configuration sorted: + - a d h r; distances 1 to 10 Å, resolution 1.
 */
class Pharmacophore3DFingerprintTest {

    /**
     * Positions in the sorted symbol list + - a d h r: + is 0, a is 2, d is 3.
     */
    private static final int PLUS = 0, A = 2, D = 3;

    /** A molecule of the SMILES with the given 3D coordinates (x y z per atom) and PMAP tag. */
    static Molecule mol(String smiles, String pmap, double... xyz) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        // xyz must hold three values per atom; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setX(xyz[3 * i]);
            m.getAtom(i).setY(xyz[3 * i + 1]);
            m.getAtom(i).setZ(xyz[3 * i + 2]);
        }
        m.setDim(3);
        m.setProperty("PMAP", pmap);
        return m;
    }

    static Pharmacophore3DFingerprint fp(PF3DParameters p, double dist) throws Exception {
        Pharmacophore3DFingerprint f = new Pharmacophore3DFingerprint(p);
        // two fragments: the PMAP indexes the input molecule, not the standardized (largest fragment) one
        f.generate(mol("O.N", "a/d;+/d", 0, 0, 0, 0, 0, dist));
        return f;
    }

    @Test
    void generatedFromPmapTagsReadBackComparedByMetrics() throws Exception {
        PF3DParameters p = new PF3DParameters();
        p.setUsePMAP("PMAP");
        Pharmacophore3DFingerprint f = fp(p, 5.5);
        // the pairs a/+, d/+, d/a, d/d in the bin of the 3D distance 5.5 Å
        for (int[] pair : new int[][] {{A, PLUS}, {D, PLUS}, {D, A}, {D, D}}) {
            assertEquals(1, f.get(p.tripletIndex(pair[0], pair[1], 5)));
        }
        // The first cell group is the pair a, +, with its single 1 in the fifth of the ten
        // distance bins.
        assertEquals("a + = | 0 0 0 0 1 0 0 0 0 0 |", f.toString().split(", ")[0]);
        // outside 1..10 Å: the end bins
        assertEquals(1, fp(p, 14).get(p.tripletIndex(D, A, 10)));
        assertEquals(1, fp(p, 0.5).get(p.tripletIndex(D, A, 1)));

        Pharmacophore3DFingerprint g = (Pharmacophore3DFingerprint) MolecularDescriptor.newInstance("PF3D");
        g.setParameters(p);
        g.fromFloatArray(f.toFloatArray());
        Pharmacophore3DFingerprint far = fp(p, 8.2);
        assertEquals(0, f.getDissimilarity(g, 0)); // Tanimoto
        assertEquals(1, f.getDissimilarity(far, 0));
        assertEquals(0, f.getDissimilarity(g, 1)); // Euclidean
        // f and far each set four cells, in bins 5 and 8; none are shared, so Tanimoto gives 1 and
        // Euclidean gives sqrt(4 + 4).
        assertEquals(Math.sqrt(8), f.getDissimilarity(far, 1), 1e-6);

        // toData: zero runs compressed; reading back (fromData, fromString) is behind the licence check
        byte[] data = f.toData().clone();
        // Compression must beat the raw 4 bytes per float of the uncompressed form.
        assertTrue(data.length < 4 * p.getLength());
        // Offset 1 skips one leading byte before the floats of the decompressed form.
        ByteBuffer raw = ByteBuffer.wrap(f.decompress(data), 1, 4 * p.getLength());
        for (float v : f.toFloatArray()) {
            assertEquals(v, raw.getFloat());
        }
        assertThrows(LicenseException.class, () -> g.fromData(data));
        assertThrows(LicenseException.class, () -> g.fromString(f.toString()));
        // without PMAP tags the map comes from PMapper, whose check refuses
        LicenseException e = assertThrows(LicenseException.class,
                () -> new Pharmacophore3DFingerprint(new PF3DParameters()).generate(mol("O.N", "a;d", 0, 0, 0, 0, 0, 2)));
        assertTrue(e.getMessage().contains("Pharmacophore Recognition"));
    }

    @Test
    void configurationReadAndImported() throws Exception {
        String cfg = PF3DParameters.DEFAULT_XML_CONFIG;
        // A 0.5 Å resolution over 10 Å gives 20 distance bins.
        PF3DParameters p = new PF3DParameters(cfg.replace("MaximalDistance=\"10\"", "MaximalDistance=\"10\" Resolution=\"0.5\""));
        assertEquals(20, p.getNDists());
        // metrics Tanimoto, Euclidean, Tversky, UnityTversky; Tanimoto is current
        p = new PF3DParameters(cfg);
        // Metric 1 has one weight per symbol (6) and per distance (10); metric 2 has none.
        assertEquals(6 + 10, p.getNumberOfWeights(1));
        assertEquals(0, p.getNumberOfWeights(2));
        // colours of another document: appended (merge) or in place of the old ones
        String colours = "<PharmacophoreFingerprintConfiguration><ScreeningConfiguration><PharmacophorePointColors>"
                + "<Color Symbol=\"h/r\" Value=\"red\"/></PharmacophorePointColors><ParametrizedMetrics>"
                + "<ParametrizedMetric Metric=\"Tanimoto\"/></ParametrizedMetrics></ScreeningConfiguration></PharmacophoreFingerprintConfiguration>";
        p.addParameters(colours);
        // addParameters appends the new colour after the existing ones and keeps the old blue at
        // index 2.
        assertEquals(Color.red, p.getAtomSetColors()[10]);
        assertEquals(Color.blue, p.getAtomSetColors()[2]);
        p.setParameters(colours);
        // setParameters drops the old colours: the new one sits at index 1 and index 2 is left
        // empty.
        assertEquals(Color.red, p.getAtomSetColors()[1]);
        assertNull(p.getAtomSetColors()[2]);
    }
}
