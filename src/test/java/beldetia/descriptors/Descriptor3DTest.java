package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

class Descriptor3DTest {

    private static MolecularDescriptor d3d(Molecule m) throws Exception {
        MolecularDescriptor d = MolecularDescriptor.newInstance("D3D");
        d.generate(m);
        return d;
    }

    @Test
    void volumeTanimotoAfterSuperposition() throws Exception {
        // OCCN anti, the same turned by 90 degrees about z and moved, and gauche
        double[] anti = {0, 0, 0, 1.4, 0.3, 0.2, 2.0, 1.7, -0.1, 3.4, 1.9, 0.4};
        double[] moved = new double[12];
        for (int i = 0; i < 12; i += 3) {
            moved[i] = 5 - anti[i + 1];
            moved[i + 1] = anti[i];
            moved[i + 2] = anti[i + 2] + 2;
        }
        double[] gauche = {0, 0, 0, 1.4, 0.3, 0.2, 2.0, 1.7, -0.1, 1.2, 2.5, -1.1};
        MolecularDescriptor a = d3d(Pharmacophore3DFingerprintTest.mol("OCCN", null, anti));
        Molecule m = Pharmacophore3DFingerprintTest.mol("OCCN", null, moved);
        m.hydrogenize(true);
        MolecularDescriptor b = d3d(m);
        assertEquals(4, ((Descriptor3D) b).m.getAtomCount()); // H implicit
        assertEquals(0, a.getDissimilarity(b), 1e-3); // one minus the volume Tanimoto: 0 for the same shape
        float g = a.getDissimilarity(d3d(Pharmacophore3DFingerprintTest.mol("OCCN", null, gauche)));
        assertTrue(g > 0.05 && g < 0.5, "" + g);
        assertTrue(a.toData().length > 0);
    }
}
