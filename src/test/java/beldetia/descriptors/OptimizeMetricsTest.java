package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.util.CmdLine;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptimizeMetricsTest {

    @TempDir
    File dir;

    private String[] files;

    @BeforeEach
    void files() throws Exception {
        files = new String[] {PFTestData.sdf(dir, "t.sdf", PFTestData.DECOYS),
                PFTestData.sdf(dir, "s.sdf", PFTestData.ACTIVES), PFTestData.sdf(dir, "q.sdf", PFTestData.QUERIES)};
    }

    private String[] args(String... options) {
        String[] args = new String[options.length + 3];
        System.arraycopy(files, 0, args, 0, 3);
        System.arraycopy(options, 0, args, 3, options.length);
        return args;
    }

    /**
     * Calls a private static method of OptimizeMetrics by reflection; the parameter types must
     * match its declaration exactly.
     */
    private static Object call(String name, Class[] types, Object... args) throws Exception {
        Method m = OptimizeMetrics.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static Object field(String name) throws Exception {
        Field f = OptimizeMetrics.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Runs OptimizeMetrics' main up to the licence check and the loop after it;
     * returns the evaluator values of the first metric before and after.
     */
    private float[] optimize(String... args) throws Exception {
        Class[] none = {};
        // OptimizeMetrics keeps its state in static fields, so these are cleared first to stop one
        // test from seeing another's.
        call("clearAllVariables", none);
        Field f = OptimizeMetrics.class.getDeclaredField("cmdLine");
        f.setAccessible(true);
        f.set(null, new CmdLine(args));
        assertTrue((Boolean) call("processCmdLineOptions", none));
        MolecularDescriptor[] descriptors = (MolecularDescriptor[]) field("descriptors");
        // The set is built here from the parsed descriptors and then placed in the static field
        // before the sources are initialised.
        MDSet mdSet = new MDSet(descriptors.length);
        mdSet.setDescriptors(descriptors);
        mdSet.setParameters(new MDSetParameters(descriptors.length));
        f = OptimizeMetrics.class.getDeclaredField("mdSet");
        f.setAccessible(true);
        f.set(null, mdSet);
        call("initSources", none);
        call("initOptimizer", none);

        MDHitEvaluator evaluator = (MDHitEvaluator) field("evaluator");
        MDArrayReader s = (MDArrayReader) field("sReader"), d = (MDArrayReader) field("dReader");
        int m = ((int[][]) field("metricIndices"))[0][0];
        float[] e = new float[2];
        e[0] = evaluator.evaluateByMetric(0, m, 80f, s, d);
        // The array readers are left at their end after each pass, so they are rewound before the
        // next one.
        s.reset();
        d.reset();
        ((MDMetricOptimizer) field("optimizer")).optimizeParameters(0, m, s, d);
        s.reset();
        d.reset();
        call("evaluateOptimization", new Class[] {int.class, int.class, MDReader.class, MDReader.class}, 0, m, s, d);
        s.reset();
        d.reset();
        e[1] = evaluator.evaluateByMetric(0, m, 80f, s, d);
        // The optimised parameters are written to the -o file and the stream is closed so that the
        // test can read the file back.
        PrintStream out = ((PrintStream[]) field("outFiles"))[0];
        out.println(descriptors[0].getParameters().toString());
        out.close();
        return e;
    }

    @Test
    void refusedAfterLoading() throws Exception {
        String out = new File(dir, "o.xml").getPath();
        String[] r = PFTestData.run(() -> OptimizeMetrics.main(args("-k", "CF", "-c", "config/cf.xml", "-M", "m", "Tanimoto", "-o", out)));
        assertTrue(r[1].startsWith("No valid licence for Optimize Metrics"), r[1]);
        // The output file is created before the licence check refuses the run.
        assertTrue(new File(out).exists());
        assertTrue(PFTestData.run(() -> OptimizeMetrics.main(new String[] {"-h"}))[0].contains("Usage: optimizemetrics"));
        r = PFTestData.run(() -> OptimizeMetrics.main(new String[] {files[0], "-k", "CF", "-c", "config/cf.xml"}));
        assertTrue(r[1].startsWith("Missing similar and query file names"), r[1]);
    }

    @Test
    void scaledAsymmetricTanimotoOfChemicalFingerprints() throws Exception {
        String out = new File(dir, "cf.xml").getPath();
        float[] e = optimize(args("-k", "CF", "-c", "config/cf.xml", "-M", "opt", "Tanimoto", "-s", "-a", "-o", out));
        // Optimisation must not make the evaluation worse.
        assertTrue(e[1] >= e[0], e[0] + " " + e[1]);
        CFParameters p = new CFParameters(new File(out));
        p.setCurrentParametrizedMetric(p.getMetricIndex("opt"));
        assertTrue(p.isScaled() && p.isAsymmetric());
    }

    @Test
    void weightedEuclideanOfPharmacophoreFingerprints() throws Exception {
        String out = new File(dir, "pf.xml").getPath();
        float[] e = optimize(args("-k", "PF", "-c", PFTestData.PF_CONFIG, "-P", "PMAP", "-M", "w", "Euclidean", "-w", "-o", out));
        // ClCCCl (h-h at 3 bonds) is nearer to the queries than OCCCCN (points at 5 bonds)
        // until the 5 bonds distance weighs less
        assertTrue(e[1] > e[0], e[0] + " " + e[1]);
        PFParameters p = new PFParameters(new File(out));
        p.setCurrentParametrizedMetric(p.getMetricIndex("w"));
        assertFalse(p.isCellwiseWeights());
        float[] w = p.getWeights();
        // Six weights come first, then one for each of the ten distance bins; index 6 + 4 is the
        // fifth bin, the 5-bond distance.
        assertEquals(6 + 10, w.length);
        assertTrue(w[6 + 4] < 1, java.util.Arrays.toString(w));
    }
}
