package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;

import org.junit.jupiter.api.Test;

class ChemicalFingerprintTest {

    static final CFParameters CF = new CFParameters(new File("config/cf.xml"));

    static ChemicalFingerprint cf(String smiles) throws Exception {
        ChemicalFingerprint f = new ChemicalFingerprint(CF);
        f.generate(MolImporter.importMol(smiles));
        return f;
    }

    @Test
    void generateWriteReadAndCompare() throws Exception {
        ChemicalFingerprint ethanolBenzene = cf("c1ccccc1CCO");
        ChemicalFingerprint same = cf("OCCC1=CC=CC=C1");
        ChemicalFingerprint benzene = cf("c1ccccc1");
        ChemicalFingerprint octylamine = cf("CCCCCCCCN");

        assertEquals(ethanolBenzene.toString(), same.toString());
        assertTrue(benzene.isSubSetOf(ethanolBenzene));
        assertFalse(octylamine.isSubSetOf(ethanolBenzene));

        ChemicalFingerprint read = new ChemicalFingerprint(CF);
        read.fromString(ethanolBenzene.toString());
        assertEquals(ethanolBenzene.toString(), read.toString());
        assertEquals(ethanolBenzene.getBrightness(), read.getBrightness());
        read = new ChemicalFingerprint(CF);
        read.fromData(ethanolBenzene.toData().clone());
        assertEquals(ethanolBenzene.toString(), read.toString());
        // FPRetriever: the words themselves, their bits most significant first, a | after each byte
        int[] words = FPRetriever.getFP(ethanolBenzene);
        assertEquals(1024 / 32, words.length);
        String binary = FPRetriever.toBinaryString(words);
        assertEquals(words.length * 36, binary.length());
        assertEquals(bits(words[0]), binary.substring(0, 36).replace("|", ""));

        // Tanimoto, Euclidean, Tversky (alpha = beta = 1): identical 0, substructure closer than unrelated
        for (int m = 0; m < 3; ++m) {
            assertEquals(0, ethanolBenzene.getDissimilarity(same, m), 1e-6);
            float sub = benzene.getDissimilarity(ethanolBenzene, m);
            assertTrue(sub > 0 && sub < ethanolBenzene.getDissimilarity(octylamine, m));
        }
        int bits = ethanolBenzene.getBrightness(), common = benzene.getBrightness();
        assertEquals(1 - (float) common / bits, benzene.getDissimilarity(ethanolBenzene, 0), 1e-6);
        assertEquals(Math.sqrt(bits - common), benzene.getDissimilarity(ethanolBenzene, 1), 1e-5);
    }

    @Test
    void metricParametersAndErrors() throws Exception {
        // Tversky weights: query-only bits count, target-only bits do not
        String xml = new String(Files.readAllBytes(Paths.get("config/cf.xml")), "UTF-8").replace(
                "</ParametrizedMetrics>", "<ParametrizedMetric Name=\"Sub\" Metric=\"Tversky\""
                + " TverskyAlpha=\"1\" TverskyBeta=\"0\"/></ParametrizedMetrics>");
        CFParameters p = new CFParameters(xml);
        int sub = p.getMetricIndex("Sub");
        ChemicalFingerprint benzene = new ChemicalFingerprint(p), phenethyl = new ChemicalFingerprint(p);
        benzene.generate(MolImporter.importMol("c1ccccc1"));
        phenethyl.generate(MolImporter.importMol("c1ccccc1CCO"));
        assertEquals(0, benzene.getDissimilarity(phenethyl, sub), 1e-6);
        assertTrue(phenethyl.getDissimilarity(benzene, sub) > 0.5);
        p.setCurrentParametrizedMetric(0);
        p.setAsymmetryFactor(1);
        assertEquals(0, benzene.getDissimilarity(phenethyl, 0), 1e-6);
        assertEquals(1024, p.getNumberOfWeights(1)); // Euclidean's, while Tanimoto is current
        // filtered by an attribute that Sub lacks
        String generic = p.getScreeningConfigurationString("ParametrizedMetric", "ActiveFamily", "Generic");
        assertTrue(generic.contains("Name=\"Tversky\"") && !generic.contains("Name=\"Sub\""), generic);

        assertThrows(IllegalArgumentException.class, () -> p.addParametrizedMetric(null, "Cosine", null));
        assertThrows(ParseException.class, () -> benzene.fromString("1\t2\t3"));
        assertThrows(ParseException.class, () -> benzene.fromString("1 x 3"));
        assertThrows(MDParametersException.class, () -> p.setLength(100));

        // a fingerprint that is read back through its parameter string
        ChemicalFingerprint copy = (ChemicalFingerprint) MolecularDescriptor.newInstance("CF");
        copy.setParameters(p.toString());
        copy.fromString(phenethyl.toString());
        assertEquals(0, copy.getDissimilarity(phenethyl, 0), 1e-6);
        assertEquals(4, copy.getNumberOfMetrics());
        assertEquals("Sub", copy.getParameters().getMetricName(sub));

        assertSame(ChemicalFingerprint.class, MolecularDescriptor.newInstance("ChemicalFingerprint").getClass());
        assertSame(ChemicalFingerprint.class,
                MolecularDescriptor.newInstance("beldetia.descriptors.ChemicalFingerprint").getClass());
        assertThrows(MDParametersException.class, () -> MolecularDescriptor.newInstance("NoSuchDescriptor"));
        assertThrows(MDParametersException.class, () -> MolecularDescriptor.newInstance("MDSet"));
    }

    private static String bits(int word) {
        String b = Integer.toBinaryString(word);
        return "0".repeat(32 - b.length()) + b;
    }
}
