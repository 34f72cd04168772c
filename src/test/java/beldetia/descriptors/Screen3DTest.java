package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.struc.Molecule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Screen3DTest {

    /** Runs the main of the class in a new JVM in the directory; returns its output. */
    static String java(File dir, Class<?> main, String... args) throws Exception {
        // Four fixed entries come before the arguments: java, -cp, the class path and the class
        // name.
        String[] cmd = new String[args.length + 4];
        cmd[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = main.getName();
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Errors merged into the output; reading the stream to the end before waitFor keeps the
        // child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return out;
    }

    /** The steps of modes g, s, c and e, begun behind the licence check of main, in the working directory. */
    public static void main(String[] args) throws Exception {
        // A private method, reached by reflection with its exact parameter types.
        Method g = Screen3D.class.getDeclaredMethod("preProcess", String.class, boolean.class, boolean.class,
                boolean.class, boolean.class, String.class, int.class, int.class, String.class);
        g.setAccessible(true);
        g.invoke(null, "lib.smi", false, false, true, false, "sdf", -1, -1, null);
        g.invoke(null, "q.smi", true, true, false, true, "mrv", -1, -1, null); // -f -match -pharm -center
        PairwiseAlignment fast = new PairwiseAlignment();
        fast.setMode(AlignmentAccuracyMode.FAST);
        Screen3D.screen("lib.ser", "qF.ser", fast, "sdf", -1, -1, false);
        Screen3D.screen("lib.ser", "qF.ser", new PairwiseSimilarity3D(), "sdf", -1, -1, false);
        PairwiseAlignment accurate = new PairwiseAlignment();
        accurate.setMode(AlignmentAccuracyMode.ACCURATE);
        Screen3D.screen("lib.ser", "lib.ser", accurate, "smiles", -1, -1, true);
        // list.txt names lib.ser and qF.ser, so all.ser holds 3 targets plus 1 query, 4 molecules.
        Screen3D.concatenate("all.ser", "list.txt");
        Screen3D.similarityMatrix("all.ser", new PairwiseAlignment());
        EnrichmentGraph e = new EnrichmentGraph();
        // The shape results count as actives, the match results as decoys: 3 of each.
        e.readFile(screenOut(new File("."), "qF_lib_shape").getPath(), true);
        e.readFile(screenOut(new File("."), "qF_lib_match").getPath(), false);
        e.graph(EnrichmentGraph.TANIMOTO);
        e.writeGeneralInfo();
    }

    private static File screenOut(File dir, String prefix) {
        // The middle part of the name varies, so a single file with this prefix and suffix is
        // required.
        File[] f = dir.listFiles((d, n) -> n.startsWith(prefix + "_") && n.endsWith("_screenOut.txt"));
        assertEquals(1, f.length, prefix);
        return f[0];
    }

    private static List<String> lines(File f) throws Exception {
        return Files.readAllLines(f.toPath());
    }

    @Test
    void mainShowsHelpOrRefuses() throws Exception {
        // With no arguments the banner goes to standard error.
        assertTrue(PFTestData.run(() -> Screen3D.main(new String[0]))[1].startsWith("3D Screen - (C)"));
        assertThrows(LicenseException.class, () -> Screen3D.main(new String[] {"e", "a.txt", "d.txt"}));
    }

    @Test
    void outputNameOfFilesInAFolder() throws Exception {
        Method f = Screen3D.class.getDeclaredMethod("fileNameFrom", String.class, String.class, PairwiseComparison.class);
        f.setAccessible(true);
        String name = (String) f.invoke(null, "data/lib.ser", "data/q.ser", new PairwiseAlignment());
        // The output lands in the query's folder, named query_library_type_.
        assertTrue(name.startsWith("data/q_lib_shape_"), name);
    }

    @Test
    void generateScreenConcatenateEnrichment(@TempDir File dir) throws Exception {
        // *CC is meant to fail 3D generation; the salt keeps its largest fragment CC(C)CN, 5 heavy
        // atoms.
        Files.writeString(dir.toPath().resolve("lib.smi"), "CCO ethanol\nCC(=O)O acetic\n*CC star\nCC(C)CN.Cl salt\n");
        Files.writeString(dir.toPath().resolve("q.smi"), "CCCO propanol\n");
        Files.writeString(dir.toPath().resolve("list.txt"), "lib.ser\nqF.ser\n");
        // A separate JVM, because the steps read and write relative to the working directory,
        // which a running JVM cannot change.
        String out = java(dir, Screen3DTest.class);

        // g: 3D structures (largest fragment) to <base>_res.<format>, the failure to <base>_errors.mrv
        MolImporter mi = new MolImporter(new File(dir, "lib_res.sdf").getPath());
        String names = "";
        for (Molecule m; (m = mi.read()) != null; names += m.getName() + m.getAtomCount() + " ") {
            assertEquals(3, m.getDim());
        }
        assertEquals("ethanol3 acetic4 salt5 ", names);
        String errors = Files.readString(dir.toPath().resolve("lib_errors.mrv"));
        assertTrue(errors.contains("title=\"star\"") && errors.contains("Generating 3D structure is failed"), errors);
        assertTrue(new File(dir, "qF_res.mrv").exists());

        // s: seq score tanimoto ms MW rotatable-bonds id; 0 <= Tanimoto <= score <= 2
        for (String prefix : new String[] {"qF_lib_shape", "qF_lib_match", "lib_lib_shape"}) {
            List<String> l = lines(screenOut(dir, prefix));
            // One header line and one line per target.
            assertEquals(4, l.size(), prefix);
            for (String s : l.subList(1, 4)) {
                String[] f = s.split(" ");
                assertEquals(7, f.length, s);
                double score = Double.parseDouble(f[1]), tani = Double.parseDouble(f[2]);
                assertTrue(0 <= tani && tani <= 1 && tani <= score && score <= 2, s);
            }
            assertTrue(l.get(3).matches("2 .* 73\\.09 1 0"), l.get(3));
        }
        // Ethanol against itself: the full score 2.00 and Tanimoto 1.00.
        assertTrue(lines(screenOut(dir, "lib_lib_shape")).get(1).startsWith("0 2.00 1.00 "));
        // aligned targets with the query as a second fragment, in the format asked for
        File[] smi = dir.listFiles((d, n) -> n.startsWith("lib_lib_shape_") && n.endsWith("_aligned.smiles"));
        List<String> aligned = lines(smi[0]);
        assertEquals(3, aligned.size());
        assertEquals("CCO.CC(C)CN ethanol", aligned.get(2));

        // c + matrix: 4 molecules, 6 pairs
        assertEquals(7, lines(new File(dir, "all_screenOutMx.txt")).size());
        // One more piece than occurrences, hence the minus 1.
        assertEquals(6, Files.readString(dir.toPath().resolve("all_alignedMx.mrv")).split("<molecule ").length - 1);

        // e: 3 actives and 3 decoys ranked
        assertEquals(7, lines(new File(dir, "enrichment_TANI.txt")).size());
        assertTrue(out.contains("Average time: "), out);
    }

    @Test
    void enrichmentReadsScreenOutput(@TempDir File dir) throws Exception {
        File act = new File(dir, "a.txt"), dec = new File(dir, "d.txt");
        Files.writeString(act.toPath(), "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)\n"
                + "0 1.80 0.95 10 46.04 0 7\n1 -1.00 -1.00 5 60.02 0 8\n2 0.90 0.40 40 60.02 0 9\n");
        // a similarity matrix line (6 fields) is not screen output
        Files.writeString(dec.toPath(), "0 0.60 0.50 20 46.04 0 1\n1 0.50 0.20 30 94.04 1 2\n0 1 1.72 0.91 t: 5\n");
        EnrichmentGraph e = new EnrichmentGraph();
        e.readFile(act.getPath(), true);
        e.readFile(dec.getPath(), false);
        // The line with score -1.00 is left out: (10 + 40 + 20 + 30) / 4 = 25.
        assertEquals(25, e.averageTime());
        // ranked by Tanimoto: active, decoy, active, decoy
        assertEquals("Enrichment at: 0.0% 50.0", e.enrichment(1));
        assertEquals("Enrichment at: 50.0% 100.0", e.enrichment(45));
    }
}
