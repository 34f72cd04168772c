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

    @Test
    void bcutRefusedWhenRunNormally() throws Exception {
        MolecularDescriptor bcut = MolecularDescriptor.newInstance("BCUT");
        bcut.setParameters(new BCUTParameters().getDefaultDocumentFrame());
        Molecule m = MolImporter.importMol("CO");
        assertThrows(LicenseException.class, () -> bcut.generate(m));
        assertThrows(LicenseException.class, () -> bcut.fromString("1, 2; 3, 4"));
    }

    @Test
    void eigenvaluesAsTheGeneratorSetsThem() {
        // generation itself starts with the licence check; the values it sets are written and compared
        BCUT bcut = new BCUT(params("Burden"));
        bcut.setLowestEigenvalue(0, 5.99f);
        bcut.setLowestEigenvalue(1, 6f);
        bcut.setHighestEigenvalue(0, 8.01f);
        assertArrayEquals(new float[] {5.99f, 6f, 8.01f}, bcut.toFloatArray());
        assertEquals("5.99, 6.0; 8.01", bcut.toString());
        ByteBuffer data = ByteBuffer.wrap(bcut.toData());
        assertEquals(5.99f, data.getFloat(1));
        assertEquals(6f, data.getFloat(5));
        assertEquals(8.01f, data.getFloat(9));

        BCUT other = new BCUT((BCUTParameters) bcut.getParameters());
        other.setLowestEigenvalue(0, 5.89f);
        other.setLowestEigenvalue(1, 6f);
        other.setHighestEigenvalue(0, 6.11f);
        double d = Math.sqrt(0.1 * 0.1 + 1.9 * 1.9);
        assertEquals(d, bcut.getDissimilarity(other, 0), 1e-5);
        double norm = Math.sqrt(5.99 * 5.99 + 36 + 8.01 * 8.01) + Math.sqrt(5.89 * 5.89 + 36 + 6.11 * 6.11);
        assertEquals(d / norm, bcut.getDissimilarity(other, 1), 1e-5);

        // asymmetric: differences where this value is greater weigh 0.75, the others 0.25
        BCUTParameters p = (BCUTParameters) bcut.getParameters();
        p.setCurrentParametrizedMetric(0);
        p.setAsymmetryFactor(0.75f);
        assertEquals(d * Math.sqrt(0.75), bcut.getDissimilarity(other, 0), 1e-5);
        assertEquals(d * Math.sqrt(0.25), other.getDissimilarity(bcut, 0), 1e-5);
    }
}
