package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uses the decoys as targets, the actives as the test set and a separate query file, all written
 * fresh for each test.
 */
class HitStatisticsTest {

    @TempDir
    File dir;

    private String target, test, query;

    @BeforeEach
    void files() throws Exception {
        target = PFTestData.sdf(dir, "t.sdf", PFTestData.DECOYS);
        test = PFTestData.sdf(dir, "s.sdf", PFTestData.ACTIVES);
        query = PFTestData.sdf(dir, "q.sdf", PFTestData.QUERIES);
    }

    private String[] run(String... options) throws Exception {
        // The first three positional arguments are the target, test and query files, in that
        // order, followed by the options.
        String[] args = new String[options.length + 3];
        args[0] = target;
        args[1] = test;
        args[2] = query;
        System.arraycopy(options, 0, args, 3, options.length);
        // Index 0 holds standard output and index 1 the error output, as the assertions below read
        // them.
        return PFTestData.run(() -> HitStatistics.main(args));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    void statisticsOfChemicalFingerprints() throws Exception {
        String out = run("-k", "CF", "-c", "config/cf.xml")[0];
        assertTrue(out.contains("Number of queries\t2\nNumber of test set elements\t3\nNumber of targets\t4\n"), out);
        // NCCO is the query OCCN: a test hit; no target within 0.2
        String[] row = out.substring(out.indexOf("\nCF\tTanimoto\t") + 1).split("\t");
        assertEquals("0.20", row[5], out);
        // At threshold 0.20 at least one active is found and no decoy is.
        assertTrue(Integer.parseInt(row[6]) >= 1 && row[7].equals("0"), out);
        assertTrue(out.contains("\nCF\tEuclidean\t") && out.contains("\nCF\tTversky\t"), out);
        // any other descriptor by name; Heavy needs no configuration
        out = run("-k", "Heavy", "-v")[0];
        assertTrue(out.contains("\nHeavy\tEuclidean\t"), out);
        // standard output stays open for the messages after the statistics
        assertTrue(out.contains("Processing finished at "), out);
    }

    @Test
    void hypothesisQueriesTargetHitFileAndOutputFile() throws Exception {
        String o = new File(dir, "o.txt").getPath();
        // -T writes beside the target a file named by the target and query names
        run("-k", "CF", "-c", "config/cf.xml", "-M", "Euclidean", "-H", "Minimum", "-Q", "-T", "-o", o);
        String out = read(o);
        assertTrue(out.contains("Number of queries\t3\n"), out);
        String[] row = out.substring(out.indexOf("\nCF\tEuclidean\t") + 1).split("\t");
        // The hit file name joins the target path, the query file name, the descriptor, the metric
        // and the hypothesis method.
        String hits = read(target + "-q.sdf-CF-Euclidean-Minimum.sdf");
        // Each SD record ends in "$$$$", so the number of records must equal the target-hit count
        // in the row.
        assertEquals(Integer.parseInt(row[7]), hits.split("\\$\\$\\$\\$").length - 1, out);
    }

    @Test
    void xmlFormWithMetricDistributions() throws Exception {
        File xml = new File(dir, "hs.xml");
        Files.write(xml.toPath(), ("<HitStatisticsConfiguration><Descriptors>"
                + "<Descriptor Type=\"CF\" ConfigFile=\"config/cf.xml\"><Metrics><Metric Name=\"Tanimoto\"/></Metrics></Descriptor>"
                + "<Descriptor Type=\"PF\" ConfigFile=\"config/pharmacophore-pmap.xml\" FuzzySmoothingFactor=\"0.5\""
                + " AsymmetricalSmoothing=\"true\" IgnoreRotatableBonds=\"true\"><Metrics><Metric Name=\"Tanimoto\"/></Metrics></Descriptor>"
                + "</Descriptors><StatisticsOptions><MetricDistribution LowerBound=\"0\" UpperBound=\"1\" HistogramCount=\"10\"/>"
                + "</StatisticsOptions></HitStatisticsConfiguration>").getBytes());
        // The word "config" and the XML path replace the -k and -c options and come before the
        // three files.
        String[] r = PFTestData.run(() -> HitStatistics.main(new String[] {"config", xml.getPath(), target, test, query}));
        assertTrue(r[0].contains("Metric Distributions\n\nCF\n\tTanimoto\n") && r[0].contains("\nPF\n\tTanimoto\n"), r[0]);
        // 10 histograms (the first and last count the values at the bounds), 2 queries x 7 molecules
        String cf = r[0].substring(r[0].indexOf("\nCF\n"), r[0].indexOf("\nPF\n"));
        String[] lines = cf.split("\n");
        // The split gives an empty first element, "CF", "\tTanimoto" and then the ten histogram
        // lines: 3 + 10 = 13, so counting starts at index 3.
        assertEquals(13, lines.length, cf);
        int n = 0;
        for (int i = 3; i < lines.length; i++) {
            n += Integer.parseInt(lines[i].substring(lines[i].lastIndexOf('\t') + 1));
        }
        // Every query is compared with every molecule: 2 queries × (3 actives + 4 decoys) = 14
        // values across the histograms.
        assertEquals(14, n, cf);
        // -A and -R take no value: nothing is left unused
        assertFalse(r[1].contains("true"), r[1]);
    }

    @Test
    void pharmacophoreFingerprintsFromPMAPTags() throws Exception {
        String crisp = run("-k", "PF", "-c", PFTestData.PF_CONFIG, "-P", "PMAP", "-M", "Tanimoto", "-b", "-s", "0", "1", "4")[0];
        assertTrue(crisp.contains("\nPF\tTanimoto\t2.33\t0.67\t0.33\t0.20\t1\t0\t4\t0, 0, 4\n"), crisp);
        // Without smoothing, only one molecule falls in the lowest dissimilarity bin.
        assertTrue(crisp.contains("[0.00, 0.50]\t1\n"), crisp);
        // smoothed, OCCCCN (5 bonds between the points) comes near OCCCN (4 bonds)
        String fuzzy = run("-k", "PF", "-c", PFTestData.PF_CONFIG, "-P", "PMAP", "-z", "0.5", "-M", "Tanimoto", "-s", "0", "1", "4")[0];
        assertTrue(fuzzy.contains("[0.00, 0.50]\t2\n"), fuzzy);
        // by class name (newInstance, fromFile), with the metrics of a configuration reading PMAP tags
        String byName = run("-k", "beldetia.descriptors.PharmacophoreFingerprint", "-c", "config/pharmacophore-pmap.xml")[0];
        assertTrue(byName.contains("Fingerprint\tTanimoto\t2.33\t0.67\t0.33\t0.20\t1\t0\t4\t0, 0, 4\n"), byName);
        // Splitting on the class name gives 4 parts, which means three result rows, one for each
        // metric.
        assertEquals(4, byName.split("\nbeldetia.descriptors.PharmacophoreFingerprint\t").length, byName);
        // without -P the feature maps come from PMapper, which is not licensed
        assertTrue(run("-k", "PF", "-c", PFTestData.PF_CONFIG)[1].contains("No valid licence for Pharmacophore Recognition"));
    }

    @Test
    void argumentErrors() throws Exception {
        assertTrue(run("-k", "CF")[1].startsWith("Missing CF configuration"));
        // Only two positional files are given, so the query file is the one reported missing.
        String[] r = PFTestData.run(() -> HitStatistics.main(new String[] {target, test, "-k", "CF", "-c", "config/cf.xml"}));
        assertTrue(r[1].startsWith("Missing query file name"), r[1]);
    }
}
