package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

/**
 * Molecule files and command runs for the pharmacophore fingerprint and metric tool tests.
 */
class PFTestData {

    static final String PF_CONFIG = "config/pharmacophore.xml";

    /** Queries, actives and decoys with PMAP tags (symbols + - a d h r). */
    static final String[] QUERIES = {"OCCN|a/d;;;+/d", "OCCCN|a/d;;;;+/d"};
    static final String[] ACTIVES = {"OCC(C)N|a/d;;;h;+/d", "NCCO|+/d;;;a/d", "OCCCCN|a/d;;;;;+/d"};
    static final String[] DECOYS = {"Cc1ccccc1|h;r;r;r;r;r;r", "CCCC|h;h;h;h", "Oc1ccccc1|a/d;r;r;r;r;r;r", "ClCCCl|h;;;h"};

    /**
     * Writes an SD file of the molecules given as SMILES, each optionally followed by
     * '|' and its PMAP tag.
     */
    static String sdf(File dir, String name, String[] mols) throws Exception {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mols.length; i++) {
            // split takes a regex, so the bar is escaped; a SMILES without '|' yields one element,
            // and no tag is set.
            String[] s = mols[i].split("\\|");
            Molecule m = MolImporter.importMol(s[0]);
            if (s.length > 1) {
                m.setProperty("PMAP", s[1]);
            }
            sb.append(m.toFormat("sdf"));
        }
        File f = new File(dir, name);
        Files.write(f.toPath(), sb.toString().getBytes());
        return f.getPath();
    }

    /**
     * Like Runnable but allowed to throw, so a lambda calling a main that throws checked
     * exceptions fits.
     */
    interface Main {
        void run() throws Exception;
    }

    /** Runs a command, returns its standard output and error. */
    static String[] run(Main main) throws Exception {
        // Kept so the finally block restores them even when the command throws; otherwise later
        // tests would print into these buffers.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Converted with the platform default charset, the same one the PrintStreams encoded with.
        return new String[] {o.toString(), e.toString()};
    }
}
