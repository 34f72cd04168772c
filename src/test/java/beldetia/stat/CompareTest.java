package beldetia.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.descriptors.CFParameters;
import beldetia.descriptors.MDFileWriter;
import beldetia.formats.MolImporter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Compare (compr) on two ChemicalFingerprint files. Tanimoto dissimilarities of
 * benzene (1) to aniline (11), toluene (12), phenol (13), hexanol (14):
 * 0.52 0.5 0.5 0.94; of phenol (2): 0.47 0.63 0 0.88; of hexane (3): 0.91 0.88 0.91 0.43.
 */
class CompareTest {

    @TempDir
    static Path dir;
    static String a, b, home;

    @BeforeAll
    static void files() throws Exception {
        home = System.getProperty("user.home");
        // The child JVMs started by fails get this home too, so settings saved with -s are read
        // there.
        System.setProperty("user.home", dir.toString()); // the saved settings go here
        a = md("a.md", 1, "c1ccccc1", "Oc1ccccc1", "CCCCCC");
        b = md("b.md", 11, "Nc1ccccc1", "Cc1ccccc1", "Oc1ccccc1", "CCCCCCO");
    }

    @AfterAll
    static void restore() {
        System.setProperty("user.home", home);
    }

    /**
     * Ids are consecutive from firstId: b holds 11 aniline, 12 toluene, 13 phenol, 14 hexanol.
     */
    static String md(String name, int firstId, String... smiles) throws Exception {
        String path = dir.resolve(name).toString();
        MDFileWriter w = new MDFileWriter(path, "CF", new CFParameters());
        for (int i = 0; i < smiles.length; i++) {
            w.put(MolImporter.importMol(smiles[i]), firstId + i);
        }
        w.close();
        return path;
    }

    /** Runs compr and returns its standard output, tabs as spaces. */
    static String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Compare.main(args);
        } finally {
            System.setOut(stdout);
        }
        // Tabs become spaces so the expected text can be written with spaces.
        return out.toString().replace('\t', ' ');
    }

    /** Runs compr -L and returns "id:similar ids" for each row. */
    static String similar(String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = "-L";
        StringBuilder sb = new StringBuilder();
        String[] rows = run(all).split("\n");
        // Row 0 is the header. Fields 0 to 3 are id, minD, nneib and simcnt, and the similar ids
        // start at field 4. A row without any gives "id:".
        for (int r = 1; r < rows.length; r++) {
            String[] f = rows[r].split(" ");
            sb.append(r > 1 ? " " : "").append(f[0]).append(':');
            for (int i = 4; i < f.length; i++) {
                sb.append(i > 4 ? "," : "").append(f[i]);
            }
        }
        return sb.toString();
    }

    @Test
    void comparesTwoDescriptorFiles() {
        // With no neighbour, minD stays Float.MAX_VALUE (3.4028235E38) printed with four decimals,
        // nneib is -1 and simcnt is 0.
        String none = " 340282346638528860000000000000000000000.0000 -1 0\n"; // nothing within 0.3
        assertEquals("id minD nneib simcnt\n1" + none + "2 0.0000 13 1\n3" + none,
                run("-i", a, b, "-t", "0.3"));
    }

    @Test
    void outputOptions() throws Exception {
        // -z adds a summary line. Its avgD is the mean of the row averages: (0.6182 + 0.5552 +
        // 0.8161) / 3 ≈ 0.6632. minD and maxD are the smallest and largest of the rows.
        assertEquals("""
                id minD nneib simcnt avgD maxD
                1 0.5000 12 3 0.6182 0.9143
                2 0.0000 13 1 0.5552 0.8444
                3 0.5385 14 1 0.8161 0.9444
                minD avgD maxD
                0.0 0.66318196 0.9444444
                """, run("-i", a, b, "-t", "0.55", "-z"));
        assertEquals("minD avgD maxD\n0.0 0.66318196 0.9444444\n", run("-i", a, b, "-Z"));
        String c = md("c.md", 1, "CCO"); // all distances zero
        // One molecule against itself gives a single pair at distance 0.
        assertEquals("minD avgD maxD\n0.0 0.0 0.0\n", run("-i", c, c, "-Z"));
        // -y lists only the ids with nothing within the threshold.
        assertEquals("id\n1\n3\n", run("-i", a, b, "-t", "0.3", "-y"));
        assertEquals("""
                id minD nneib simcnt list_of_similar_objects ...
                1 0.5000 12 3 12
                2 0.0000 13 1 13
                3 0.5385 14 1 14
                """, run("-i", a, b, "-t", "0.55", "-r", "-c", "1", "-L"));
        Path out = dir.resolve("out.txt");
        // With -o nothing goes to stdout, and the file holds what stdout would have held.
        assertEquals("", run("-i", a, b, "-t", "0.3", "-o", out.toString()));
        assertEquals(run("-i", a, b, "-t", "0.3"), Files.readString(out).replace('\t', ' '));
    }

    @Test
    void thresholdOrderMaxCountAndDifferentIds() {
        // similar objects in file order; -r sorts them, closest first
        assertEquals("1:11,12,13 2:13 3:14", similar("-i", a, b, "-t", "0.55"));
        assertEquals("1:12,11,13 2:13 3:14", similar("-i", a, b, "-t", "0.55", "-r"));
        // -c keeps the closest ones with -r, the first ones without
        assertEquals("1:12,11 2:13 3:14", similar("-i", a, b, "-t", "0.55", "-r", "-c", "2"));
        assertEquals("1:11 2:13 3:14", similar("-i", a, b, "-t", "0.55", "-c", "1"));
        // the threshold is inclusive
        assertEquals("1: 2:13 3:", similar("-i", a, b, "-t", "0"));
        // -w weighs the dissimilarity: doubled, only the identical pair stays within 0.55
        assertEquals("1: 2:13 3:", similar("-i", a, b, "-t", "0.55", "-w", "2"));
        // a file against itself: -D skips the same id; -g numbers the elements from 0
        assertEquals("1:1,2 2:1,2 3:3", similar("-i", a, a, "-t", "0.55"));
        assertEquals("1:2 2:1 3:", similar("-i", a, a, "-t", "0.55", "-D"));
        assertEquals("0:1 1:0 2:", similar("-i", a, a, "-t", "0.55", "-D", "-g"));
    }

    @Test
    void insertsRowsThroughJdbcWithSavedSettings() throws Exception {
        // An H2 in-memory database lives while a connection is open. The connection held here
        // keeps the table for compr, which connects by URL.
        String url = "jdbc:h2:mem:compare";
        String insert = "INSERT INTO res VALUES (?,?,?,?)";
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.execute("CREATE TABLE res (id INT, mind REAL, nneib INT, simcnt INT)");
            // -s saves the driver and URL, so the next run needs only -a.
            assertEquals("", run("-i", a, b, "-t", "0.55", "-a", insert, "-d", "org.h2.Driver", "-u", url, "-s"));
            assertEquals("", run("-i", a, b, "-t", "0.3", "-a", insert)); // the saved driver and URL
            StringBuilder sb = new StringBuilder();
            // _ROWID_ orders the rows by insertion, the first run's three rows before the second
            // run's.
            ResultSet rs = st.executeQuery("SELECT * FROM res ORDER BY _ROWID_");
            while (rs.next()) {
                sb.append(rs.getInt(1)).append(' ').append(rs.getFloat(2)).append(' ')
                        .append(rs.getInt(3)).append(' ').append(rs.getInt(4)).append('\n');
            }
            assertEquals("""
                    1 0.5 12 3
                    2 0.0 13 1
                    3 0.53846157 14 1
                    1 3.4028235E38 -1 0
                    2 0.0 13 1
                    3 3.4028235E38 -1 0
                    """, sb.toString());
        }
    }

    /** Runs compr in a JVM of its own, which must exit with 1; returns what it printed. */
    static String fails(String... args) throws Exception {
        // The temporary home is passed on so that settings saved earlier are found.
        String[] cmd = {Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), Compare.class.getName()};
        String[] all = new String[cmd.length + args.length];
        System.arraycopy(cmd, 0, all, 0, cmd.length);
        System.arraycopy(args, 0, all, cmd.length, args.length);
        Process p = new ProcessBuilder(all).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe.
        // stderr is merged into it by redirectErrorStream.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        assertEquals(1, p.waitFor(), out);
        return out;
    }

    @Test
    void errorsEndTheRun() throws Exception {
        assertEquals("Error: Input not defined", fails("-t", "0.3"));
        // the last line of the second file cut short: no rows against the sets read so far
        Path bad = dir.resolve("bad.md");
        String text = Files.readString(Paths.get(b));
        // Everything up to the line of id 14 is kept, and that line is replaced with one that is
        // too short.
        Files.writeString(bad, text.substring(0, text.lastIndexOf("\n14 ") + 1) + "14 0\n");
        String out = fails("-i", a, bad.toString());
        assertEquals("Error: Failed to parse descriptor:  0 too short, in line: 14 0",
                out.substring(out.lastIndexOf('\n') + 1));
        // -L into a fixed column: element 3 has no similar object, its row must not take element 2's
        String url = "jdbc:h2:" + dir.resolve("res")
                + ";INIT=CREATE TABLE IF NOT EXISTS res (id INT, d REAL, n INT, c INT, s1 INT)";
        out = fails("-i", a, a, "-t", "0.55", "-D", "-L", "-c", "1",
                "-a", "INSERT INTO res VALUES (?,?,?,?,?)", "-d", "org.h2.Driver", "-u", url);
        // #5 is s1, which stays unset for element 3 because it has no similar object.
        assertEquals("Error: Parameter \"#5\" is not set; SQL statement:", out.split("\n")[0]);
    }
}
