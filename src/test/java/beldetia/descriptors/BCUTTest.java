package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class BCUTTest {

    private static BCUTParameters params(String type) {
        return new BCUTParameters("<BCUTDescriptorsConfiguration><BCUTDescriptors><BCUT Type=\"" + type
                + "\" Lowest=\"2\" Highest=\"1\"/></BCUTDescriptors><ScreeningConfiguration><ParametrizedMetrics>"
                + "<ParametrizedMetric Name=\"E\" Metric=\"Euclidean\"/><ParametrizedMetric Name=\"N\" "
                + "Metric=\"Euclidean\" Normalized=\"true\"/></ParametrizedMetrics></ScreeningConfiguration>"
                + "</BCUTDescriptorsConfiguration>");
    }

    /** A BCUT whose generation starts behind the licence check (startGeneration only checks it). */
    private static BCUT unchecked(BCUTParameters p) {
        return new BCUT(p) {
            @Override
            void startGeneration() {
            }
        };
    }

    @Test
    void bcutRefusedWhenRunNormally() throws Exception {
        MolecularDescriptor bcut = MolecularDescriptor.newInstance("BCUT");
        bcut.setParameters(new BCUTParameters().getDefaultDocumentFrame());
        Molecule m = MolImporter.importMol("CO");
        assertThrows(LicenseException.class, () -> bcut.generate(m));
        assertThrows(LicenseException.class, () -> bcut.fromString("1, 2; 3, 4"));
    }

    @Test
    void burdenEigenvaluesOfMethanol() throws Exception {
        // atomic numbers 6 and 8 on the diagonal, 0.1 * single bond + 0.01 for a terminal atom off it
        BCUT bcut = unchecked(params("Burden"));
        bcut.generate(MolImporter.importMol("CO"));
        float low = (float) (7 - Math.sqrt(1 + 0.11 * 0.11));
        float high = (float) (7 + Math.sqrt(1 + 0.11 * 0.11));
        assertArrayEquals(new float[] {low, high, high}, bcut.toFloatArray(), 1e-5f);
        assertEquals(low + ", " + high + "; " + high, bcut.toString());
        ByteBuffer data = ByteBuffer.wrap(bcut.toData());
        assertEquals(low, data.getFloat(1));
        assertEquals(high, data.getFloat(5));
        assertEquals(high, data.getFloat(9));

        BCUT ethane = unchecked((BCUTParameters) bcut.getParameters());
        ethane.generate(MolImporter.importMol("CC"));
        float l2 = 6 - 0.11f, h2 = 6 + 0.11f;
        assertArrayEquals(new float[] {l2, h2, h2}, ethane.toFloatArray(), 1e-5f);
        double d = Math.sqrt(Math.pow(low - l2, 2) + 2 * Math.pow(high - h2, 2));
        assertEquals(d, bcut.getDissimilarity(ethane, 0), 1e-5);
        double norm = Math.sqrt(low * low + 2 * high * high) + Math.sqrt(l2 * l2 + 2 * h2 * h2);
        assertEquals(d / norm, bcut.getDissimilarity(ethane, 1), 1e-5);

        bcut.generate(new Molecule());
        assertArrayEquals(new float[3], bcut.toFloatArray());
    }

    @Test
    void bcutTypes() throws Exception {
        // the accumulated charges of methanol's C and O cancel: the eigenvalues are +-sqrt(q^2 + 0.11^2)
        BCUT charge = unchecked(params("Charge"));
        charge.generate(MolImporter.importMol("CO"));
        float[] v = charge.toFloatArray();
        assertEquals(-v[0], v[1], 1e-6);
        assertEquals(v[1], v[2]);
        // donor and acceptor sites of ethanol's O (1 + 2) dominate the diagonal
        BCUT hbond = unchecked(params("HBond"));
        hbond.generate(MolImporter.importMol("CCO"));
        assertEquals(3, hbond.getHighestEigenvalue(0), 0.01);
        BCUT unknown = unchecked(params("Shape"));
        assertThrows(MDGeneratorException.class, () -> unknown.generate(MolImporter.importMol("CO")));
    }
}
