package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.util.iterator.IteratorFactory;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ECFPTest {

    private static Class<?> inner(String name) throws Exception {
        return Class.forName("beldetia.descriptors.ECFPGenerator$" + name);
    }

    private static void set(ECFPGenerator g, String field, Object value) throws Exception {
        Field f = ECFPGenerator.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(g, value);
    }

    private static Object call(ECFPGenerator g, String name, Object... args) throws Exception {
        for (Method m : ECFPGenerator.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(g, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Runs the generator behind its licence check: sets up what generateInitialIdentifiers
     * sets after the check, then performs the iterations. Returns the identifiers by
     * iteration and atom; the fingerprint (identifier set) goes to fp if given.
     */
    private static int[][] identifiers(String smiles, ECFPParameters p, ECFP fp) throws Exception {
        Molecule m = p.standardize(MolImporter.importMol(smiles));
        int n = m.getAtomCount();
        int iterations = p.getDiameter() / 2;
        ECFPGenerator g = new ECFPGenerator();
        set(g, "maxIter", iterations);
        set(g, "atomCount", n);
        set(g, "smallFeatures", true);
        set(g, "itFactory", new IteratorFactory(m, 14, 0));
        int[] nbCount = new int[n];
        for (int i = 0; i < n; i++) {
            nbCount[i] = m.getAtom(i).getBondCount();
        }
        set(g, "nbCount", nbCount);
        call(g, "startInitialAtomIdCalc", m, p);
        Object features = Array.newInstance(inner("Feature"), (iterations + 1) * n);
        Constructor<?> small = inner("SmallFeature").getDeclaredConstructor(int.class, int.class, int.class);
        small.setAccessible(true);
        for (int i = 0; i < n; i++) {
            Array.set(features, i, small.newInstance(0, i, call(g, "getInitialAtomId", m, m.getAtom(i), i, p)));
        }
        set(g, "features", features);
        call(g, "performIterations", m);
        Field value = inner("Feature").getDeclaredField("value");
        value.setAccessible(true);
        int[][] ids = new int[iterations + 1][n];
        for (int k = 0; k <= iterations; k++) {
            for (int i = 0; i < n; i++) {
                ids[k][i] = value.getInt(Array.get(features, k * n + i));
            }
        }
        if (fp != null) {
            call(g, "removeSetDuplications");
            fp.ids = ((Set<Integer>) call(g, "removeValueDuplications")).stream().mapToInt(Integer::intValue).toArray();
        }
        return ids;
    }

    @Test
    void ecfpRefusedWhenRunNormally() throws Exception {
        MolecularDescriptor ecfp = MolecularDescriptor.newInstance("ECFP");
        ecfp.setParameters(new ECFPParameters());
        Molecule m = MolImporter.importMol("CCO");
        assertThrows(LicenseException.class, () -> ecfp.generate(m));
        assertThrows(LicenseException.class, () -> ecfp.fromString("1\t2"));
    }

    @Test
    void identifiersFollowAtomEnvironments() throws Exception {
        ECFPParameters p = new ECFPParameters();
        int[][] ether = identifiers("CCOCC", p, null);
        for (int k = 0; k < 3; k++) {
            assertEquals(ether[k][0], ether[k][4]);
            assertEquals(ether[k][1], ether[k][3]);
            assertNotEquals(ether[k][0], ether[k][1]);
        }
        // ethanol's CH3 sees the same as the ether's up to diameter 2, not at 4 (O-H against O-C)
        int[][] ethanol = identifiers("OCC", p, null);
        assertEquals(ether[0][0], ethanol[0][2]);
        assertEquals(ether[1][0], ethanol[1][2]);
        assertNotEquals(ether[2][0], ethanol[2][2]);

        ECFP a = new ECFP(p);
        identifiers("CCOCC", p, a);
        ECFP b = new ECFP(p);
        identifiers("CCO", p, b);
        ECFP c = new ECFP(p);
        identifiers("OCC", p, c);
        assertEquals(b.toString(), c.toString());
        assertEquals(0f, b.getDissimilarity(c, 0));
        float tanimoto = a.getDissimilarity(b, 0);
        assertTrue(tanimoto > 0 && tanimoto < 1, "Tanimoto " + tanimoto);
        String[] tokens = a.toString().split("\t");
        ByteBuffer data = ByteBuffer.wrap(a.toData());
        assertEquals(tokens.length, data.getInt());
        for (String t : tokens) {
            assertEquals(Integer.parseInt(t), data.getInt());
        }
    }

    @Test
    void customPropertiesEvaluateAsExpressions() throws Exception {
        String frame = new ECFPParameters().getDefaultDocumentFrame();
        ECFPParameters p = new ECFPParameters(frame.replace("</IdentifierConfiguration>",
                "<Property Name=\"Index\" Value=\"1\">ATOMINDEX</Property></IdentifierConfiguration>"));
        int[][] ids = identifiers("CCOCC", p, null);
        assertNotEquals(ids[0][0], ids[0][4]);
        assertThrows(MDParametersException.class, () -> new ECFPParameters(frame.replace(
                "</IdentifierConfiguration>", "<Property Name=\"Bad\" Value=\"1\">1 +*</Property></IdentifierConfiguration>")));
    }
}
