package beldetia.descriptors;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.alignment.AlignmentAccuracyMode;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentMoleculeFactory;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.alignment.PairwiseAlignment;
import beldetia.marvin.alignment.PairwiseComparison;
import beldetia.marvin.alignment.PairwiseSimilarity3D;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DecimalFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 3D screen using shape 3D descriptors:
 * #1 uses a few 3D shape descriptor
 * #2 uses systematic pharmacophore matches, generates best matches
 */
public class Screen3D {

    /**
     * Shared by every static method for fatal and error reports; progress and result rows go to
     * standard output or standard error instead.
     */
    private static Log log = LogFactory.getLog(Screen3D.class);

    /**
     * Generates an output file name from screen parameters
     *
     * @param serFileTarget
     * @param serFileQuery
     * @param pairwise
     * @return Basename of a file.
     */
    private static String fileNameFrom(String serFileTarget, String serFileQuery, PairwiseComparison pairwise) {
        // baseName keeps any directory part, so the output files land beside the query, while
        // getName strips the target's directories. For example, query "q/1ndw_lig.ser" and target
        // "data/ada_ligandsF.ser" with PairwiseAlignment give
        // "q/1ndw_lig_ada_ligandsF_shape_<millis>".
        String q = baseName(serFileQuery);
        String t = new File(baseName(serFileTarget)).getName();

        // The tag is "match" only for a PairwiseSimilarity3D instance; every other comparison
        // class is tagged "shape".
        String method = "shape";
        if (pairwise instanceof PairwiseSimilarity3D) {
            method = "match";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(q).append("_");
        sb.append(t).append("_");
        sb.append(method).append("_");
        // The millisecond timestamp makes repeated runs with the same inputs produce separate file
        // sets instead of overwriting earlier results.
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }

    /**
     * 3D screen in batch mode, all vs query
     *
     * @param serFileTarget   : binary index file of target structures
     * @param serFileQuery    : binary index file of query structures
     * @param pairwise        : similarity object
     * @param oformat         : output format for aligned structures
     * @param from            : sequence number of the target to start screening
     * @param to              : sequence number of the target to finish screening
     * @param writeQuery      : saves query to be part of the aligned structure
     */
    public static void screen(
            String serFileTarget, String serFileQuery,
            PairwiseComparison pairwise,
            String oformat,
            int from, int to,
            boolean writeQuery) {

        // Each data row written below carries these six fields, in this order, followed by the
        // target's molecule id.
        String head = "seq Unnormalized3DScore 3DTanimoto t(ms) MW(target) n_rot_bonds(target)";
        // Scores are printed with two decimals, e.g. 0.8567 becomes "0.86" and -1 becomes "-1.00".
        DecimalFormat df = new DecimalFormat("0.00");

        String baseName = fileNameFrom(serFileTarget, serFileQuery, pairwise);

        // The errors file is only created by handle on the first failure that has a target
        // molecule, so a clean run leaves no such file.
        String errorsFn = baseName + "_screenerrors.mrv";
        String strucFN = baseName + "_aligned." + oformat;

        System.out.println("Similarity calculation is started");
        System.out.println("Query file : " + serFileQuery);
        System.out.println("Target file: " + serFileTarget);
        System.out.println("Will write aligned structures to: " + strucFN);
        // -1 means the bound is not set; only explicit bounds are echoed.
        if (from != -1) {
            System.out.println("From: " + from);
        }
        if (to != -1) {
            System.out.println("To: " + to);
        }

        System.out.println(head);

        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        MolExporter error = null ;
        // seq is the zero-based position of the record in the target file; it counts skipped and
        // failed records too, so it matches the "seq" property of the aligned output.
        int seq = 0;
        // Set only after setQuery succeeds, so any failure while loading the query returns before
        // the target, aligned-structure or text output files are opened.
        boolean queryOK = false;

        try {
            in = openSer(serFileQuery);
            // Only the first record of the query file is used; any further records are never read.
            byte[] b = (byte[]) in.readObject();

            // The query must be set before the loop, because every similarity call and the later
            // getAligned* and getShapeTanimoto calls refer to it.
            pairwise.setQuery(AlignmentMolecule.create(b));
            queryOK = true;

        } catch (IOException ioe) {
            if (log.isFatalEnabled()) {
                log.fatal("Could not load query.", ioe);
            }
        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()) {
                log.fatal("Could not load query.", cl);
            }
        } catch (AlignmentException a) {
            if (log.isFatalEnabled()) {
                log.fatal("Could not load query.", a);
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException o) {
                if (log.isFatalEnabled()) {
                    log.fatal("Could not load query.", o);
                }
            }
        }
        // Screening without a query is impossible, so the method ends here after the failure has
        // been logged.
        if (!queryOK) {
            if (log.isFatalEnabled()) {
                log.fatal("Query is missing");
            }
            return ;
        }

        try {
            in = openSer(serFileTarget);
            // Aligned structures go to the file built from the base name in the format given by
            // the caller; the text table goes to "_screenOut.txt".
            outMol = new FileOutputStream(strucFN);
            me = new MolExporter(outMol, oformat);
            out = new BufferedWriter(new FileWriter(baseName + "_screenOut.txt"));
            out.write(head + "\n");
            Object o = null;
            AlignmentMolecule t = null;

            // readObject runs before the "to" test, so the record after the last wanted one is
            // still read. With from=2 and to=4, records 0 and 1 are read and skipped, 2 to 4 are
            // scored, and the loop exits after reading record 5. A file without the EOF marker
            // ends in an EOFException, which the outer catch reports after the results so far are
            // written.
            while (!((o = in.readObject()) instanceof EOF) && (to == -1 || seq <= to)) {

                // Records before "from" are read only to advance the stream; their seq is still
                // counted.
                if ((from == -1 || seq >= from) && (to == -1 || seq <= to)) {

                    try {

                        // Clearing t first keeps the catch block from blaming a previous target's
                        // molecule when deserialization of this record fails.
                        t = null;
                        t = AlignmentMolecule.create((byte[]) o);

                        // In files written by preProcess this is the integer passed to the
                        // factory, read from the property named by -id, or 0.
                        int id = t.getMolID(); // this is the molecule id for CD

                        // The timing covers only the similarity call, not deserialization or
                        // output.
                        long tNow = System.currentTimeMillis();
                        double similarity = pairwise.similarity(t);

                        long dt = System.currentTimeMillis() - tNow;

                        // A row looks like "12 0.86 0.71 340 250.12 4 1005": seq, score, shape
                        // Tanimoto, ms, exact mass and rotatable bond count of the original
                        // target, then the id.
                        String s = seq + " " +
                                df.format(similarity) + " " +
                                df.format(pairwise.getShapeTanimoto()) + " " +
                                dt + " " + df.format(t.getMoleculeOrig().getExactMass()) + " " +
                                t.getRotBondCount() + " " +
                                id;

                        out.write(s + "\n");

                        System.out.println(s);

                        // write out the result as molecule properties

                        Molecule res;
                        // With -writeQuery each output record holds the aligned query and target
                        // as fragments of one molecule; otherwise it holds only the aligned
                        // target.
                        if (writeQuery) {
                            res = pairwise.getAlignedMoleculesAsFragments();
                        } else {
                            res = pairwise.getAlignedTarget();
                        }
                        // These properties tie each structure record to its row in the text table
                        // through seq.
                        res.setProperty("seq", "" + seq);
                        res.setProperty("similarity", "" + df.format(similarity));
                        res.setProperty("3DTanimoto", "" + df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", "" + dt);
                        res.setProperty("id", "" + id);

                        me.write(res);
                        // Flushing after each record keeps the results so far on disk if a later
                        // record ends the run with an uncaught error.
                        me.flush();

                    } catch (Exception e) {
                        // write an empty placeholder record and go on with the next target
                        Molecule res;

                        // A placeholder record with -1 scores keeps one structure record per
                        // processed seq, so the file stays in step with the target order.
                        res = new Molecule();

                        res.setProperty("seq", "" + seq);
                        res.setProperty("similarity", "" + df.format(-1));
                        res.setProperty("3DTanimoto", "" + df.format(-1));
                        res.setProperty("time", "-1");

                        // This placeholder is not flushed here; it reaches the file with the next
                        // successful flush or at close.
                        me.write(res);

                        // When the target was deserialized, its original molecule goes to the
                        // errors file with the message and stack trace as properties; a record
                        // that could not even be deserialized is only logged.
                        if (t != null && t.getMoleculeOrig() != null) {
                            error = handle(t.getMoleculeOrig(), e, error, errorsFn);
                        } else {
                            if (log.isErrorEnabled()) log.error("Exception at comparison: ", e);
                        }

                    }
                }
                // Incremented for every record read, whether it was in range, scored or failed.
                seq++;
            }

        } catch (IOException ioe) {
            // Also reached when the target file cannot be opened, when an output file cannot be
            // created, or when openSer rejects a record's class.
            if (log.isFatalEnabled()) {
                log.fatal("Could not load target file.", ioe);
            }
        } catch (ClassNotFoundException cl) {
            if (log.isFatalEnabled()) {
                log.fatal("Could not load query.", cl);
            }
        } finally {
            // All four streams are closed in one try, in the order input, structures, text table,
            // errors file.
            try {
                if (in != null)
                    in.close();
                if (me != null)
                    me.close();
                if (out != null)
                    out.close();
                if (error != null)
                    error.close();
            } catch (IOException io) {
                if (log.isFatalEnabled()) {
                    log.fatal("Could not load target file.", io);
                }
            }
        }
    }

    /**
     * Concatenate the *.ser files given in the list.
     *
     * @param serFileTarget : file name that will be written
     * @param listFile      : file containing the ser file names to concatenate
     */
    public static void concatenate(String serFileTarget, String listFile) {

        // Copies the records of every listed binary file, in list order, into one new binary file
        // with a single end marker.
        System.out.println("Concatenate binary files");

        BufferedReader lst = null;
        ObjectOutput ser = null;

        try {
            lst = new BufferedReader(new FileReader(listFile));
            ObjectInputStream in = null;
            Object o = null;
            String serFile;

            try {
                // The output is opened before the list is read; if it cannot be created, the
                // IllegalStateException leaves the method and the finally block has nothing to
                // close.
                ser = new ObjectOutputStream(new FileOutputStream(serFileTarget));
            } catch (IOException io) {
                throw new IllegalStateException("Cannot acces file to write" + serFileTarget, io);
            }
            // Each line of the list file is taken as one binary file name, read to the end of the
            // list.
            while ((serFile = lst.readLine()) != null) {
                // Read errors are handled per input file: that file is logged and skipped, but
                // records copied from it before the error stay in the output.
                try {
                    in = null;
                    System.out.println("Read from file: " + serFile);

                    in = openSer(serFile);
                    // Copying stops at each input's own EOF marker, so no intermediate marker is
                    // copied; the single final marker is written in the finally block.
                    while (!((o = in.readObject()) instanceof EOF)) {
                        // A record that deserializes to something other than a byte array raises
                        // ClassCastException, which is logged as a read failure of that file.
                        byte[] b = (byte[]) o;
                        try {
                            // A write failure, unlike a read failure, ends the whole
                            // concatenation.
                            ser.writeObject(b);
                        } catch (IOException io) {
                            throw new IllegalStateException("Cannot acces file to write" + serFileTarget, io);
                        }

                    }
                } catch (IOException ioe) {
                    if (log.isErrorEnabled()) {
                        log.error("Cannot read file: " + serFile, ioe);
                    }
                } catch (ClassNotFoundException cl) {
                    if (log.isErrorEnabled()) {
                        log.error("Cannot read file: " + serFile, cl);
                    }
                } catch (ClassCastException cc) {
                    if (log.isErrorEnabled()) {
                        log.error("Cannot read file: " + serFile, cc);
                    }
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                    } catch (IOException e) {
                        if (log.isFatalEnabled()) {
                            log.error("Could not load query.", e);
                        }
                    }
                }
            }
            lst.close();

        } catch (IOException io) {
            if (log.isFatalEnabled()) {
                log.fatal("Cannot read list file: " + listFile, io);
            }
        } finally {
            // The marker is appended whenever the output was opened, even after errors, so readers
            // find a terminator. For a.ser with 3 records and b.ser with 2, the output holds 5
            // records followed by one EOF.
            if (ser != null) {
                try {
                    ser.writeObject(new EOF());
                    ser.close();
                } catch (IOException io) {
                    if (log.isFatalEnabled()) {
                        log.fatal("Cannot access file: " + serFileTarget, io);
                    }
                }
            }
        }
    }

    /**
     * This method calculates the similarities and aligns all possible pairs of molecules in the binary file.
     *
     * A comprehensive output file will be generated with all alignment results.
     *
     *
     * @param serFileTarget - input binary file with all molecules: this file is acting as a query and the target
     * @param pairwise - similarity calculation
     */
    public static void similarityMatrix(String serFileTarget, PairwiseComparison pairwise) {

        ObjectInputStream in = null;
        OutputStream outMol = null;
        MolExporter me = null;
        BufferedWriter out = null;
        Throwable thr = null;

        try {

            // Same rule as baseName: the path without its last extension and with the remaining
            // dots removed, e.g. "ada_ligandsF.ser" gives "ada_ligandsF".
            String baseName = "";
            String[] tmp = serFileTarget.split("[.]");
            for (int i = 0; i < tmp.length - 1; i++) {
                baseName += tmp[i];
            }
            // Aligned pairs are always written as mrv here, whatever format the screen options
            // name.
            outMol = new FileOutputStream(baseName + "_alignedMx.mrv");
            me = new MolExporter(outMol, "mrv");

            out = new BufferedWriter(new FileWriter(baseName + "_screenOutMx.txt"));

            DecimalFormat df = new DecimalFormat("0.00");
            Object o = null;
            // queryPos is the record used as query in the current pass; targetPos is the position
            // of the record being compared with it.
            int queryPos = 0, targetPos;
            String head = "seq. 3sim. 3DTanimoto t(ms)\n";
            out.write(head);
            System.err.print(head);
            boolean eof = false;
            // Each pass reopens the file, skips queryPos records, takes the next one as query and
            // compares it with every later record. So each unordered pair is compared once and no
            // record is compared with itself. With 3 records the passes give (0,1), (0,2), then
            // (1,2), then none, and the fourth pass reads the marker and stops.
            while (!eof) {
                in = openSer(serFileTarget);
                for (int i = 0; i < queryPos; i++) {
                    o = in.readObject();
                    if (o instanceof EOF) {
                        eof = true;
                        break;
                    }
                }
                // When the end is reached during skipping, the still-open stream is closed by the
                // finally block.
                if (eof) {
                    break;
                }
                o = in.readObject();
                if (o instanceof EOF) {

                    eof = true;
                    break;
                }
                // Creating the query or a target molecule is outside the per-pair try, so its
                // AlignmentException ends the whole matrix run; only failures inside the
                // similarity and output steps skip a single pair.
                pairwise.setQuery(AlignmentMolecule.create((byte[]) o));
                targetPos = queryPos + 1;
                while (!((o = in.readObject()) instanceof EOF)) {
                    AlignmentMolecule t = AlignmentMolecule.create((byte[]) o);
                    try {

                        long tNow = System.currentTimeMillis();
                        double similarity = pairwise.similarity(t);
                        long dt = System.currentTimeMillis() - tNow;

                        // Unlike the structure property below, the shape Tanimoto in the text row
                        // is printed as an unformatted double.
                        String s = queryPos + " " + targetPos + " " + df.format(similarity) + " " + pairwise.getShapeTanimoto() + " t: " + dt + "\n";
                        out.write(s);
                        System.err.print(s);

                        // write out the result as molecule properties

                        Molecule res = pairwise.getAlignedMoleculesAsFragments();
                        res.setProperty("query", "" + queryPos);
                        res.setProperty("target", "" + targetPos);
                        res.setProperty("similarity", "" + df.format(similarity));
                        res.setProperty("shapeTanimoto", "" + df.format(pairwise.getShapeTanimoto()));
                        res.setProperty("time", "" + dt);

                        me.write(res);

                    } catch (AlignmentException a) {

                        // A failed pair gets only a line on standard error with -1 values; no text
                        // row and no structure record are written, but targetPos still advances.
                        System.err.println(targetPos + " Similarity: " + -1 + " " + -1 + " " + baseName);
                    }
                    targetPos++;
                }
                // The stream must be closed before the next pass, because each pass opens a new
                // one and skips from the start.
                in.close();
                queryPos++;
            }
        } catch (AlignmentException al) {
            // Errors are kept and printed only after the finally block has closed the output
            // files.
            thr = al;
        } catch (ClassNotFoundException cl) {
            thr = cl;
        } catch (IOException io) {
            thr = io;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (me != null) {
                    me.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        if (thr != null) {
            thr.printStackTrace();
        }
    }

    /**
     * Logs the exception and writes the molecule, with its message and stack trace as "error" and
     * "exception" properties, to the errors file. The exporter is created on the first call and
     * returned, so callers must keep the returned value and pass it back, or each failure would
     * open the file again. The caller closes it. Export or file errors are thrown to the caller.
     */
    private static MolExporter handle(Molecule m, Exception e, MolExporter errors, String errorsFn) throws MolExportException, IOException {
        if (log.isErrorEnabled()) {
            log.error(e.getMessage(), e);

        }
        if (errors == null) {
            errors = new MolExporter(new FileOutputStream(errorsFn), "mrv");
        }

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));

        m.setProperty("error", e.getMessage());
        m.setProperty("exception", sw.toString());
        errors.write(m);

        return errors;
    }

    /**
     * Marker class to signal end-of-file in the binary output.
     */
    private static class EOF implements Serializable {
    }

    /**
     * Opens a binary index file; only molecule data records and the end marker are accepted.
     */
    private static ObjectInputStream openSer(String fn) throws IOException {
        // The constructor reads the stream header at once, so a missing or non-serialized file
        // fails here with an IOException.
        return new ObjectInputStream(new FileInputStream(fn)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Any class other than byte[] (named "[B") or EOF makes readObject throw
                // InvalidClassException. That is an IOException, so callers treat it like any
                // other read failure.
                if (!name.equals(byte[].class.getName()) && !name.equals(EOF.class.getName())) {
                    throw new InvalidClassException(name, "Unexpected class in binary file");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private static String baseName(String fn) {
        String baseName = "";
        // Splits on literal dots and joins all pieces but the last without dots. "data/x.ser"
        // gives "data/x", "ada.v2.ser" gives "adav2", and a name with no dot gives the empty
        // string.
        String[] tmp = fn.split("[.]");
        for (int i = 0; i < tmp.length - 1; i++) {
            baseName += tmp[i];
        }
        return baseName;
    }

    /**
     * @param m input molecule
     * @return input molecule if only a single fragment otherwise the largest substructure
     */
    private static Molecule keepLargestFragment(Molecule m) {
        // A single-fragment molecule is returned as the same instance, untouched.
        Molecule[] mols = MolGeom.breakMol(m);
        if (mols.length == 1) {
            return m;
        }

        // we search the fragment that has the highest atom count
        int pos = -1;
        // Starting from Integer.MIN_VALUE makes the first fragment win the first comparison; the
        // strict "<" keeps the earliest fragment when atom counts tie.
        int maxAtomCount = Integer.MIN_VALUE;
        for (int i = 0; i < mols.length; i++) {
            if (maxAtomCount < mols[i].getAtomCount()) {
                maxAtomCount = mols[i].getAtomCount();
                pos = i;
            }
        }

        return mols[pos];
    }

    /**
     * Returns 0 when no property name is given, the property is absent, or its value is not an
     * integer (the parse error is logged). A value "123" gives 123; "12a" gives 0.
     */
    private static int getCDID(Molecule m, String cdid) {
        int ret = 0;

        String s = null;
        if (cdid != null && !cdid.equals("")) {
            s = m.getProperty(cdid);
        }

        if (s != null) {
            try {
                ret = Integer.parseInt(s);
            } catch (Exception e) {
                if (log.isErrorEnabled()) log.error(e.getMessage(), e);
            }
        }

        return ret;
    }

    /**
     * Preparation of the input file
     *
     * @param fn                     file name to process
     * @param flexible               treat the molecule conformationally flexible
     * @param generateDistanceRanges generate distance ranges
     * @param extendedATT            extended atom type coloring instead of pharmacophore coloring
     * @param center                 translate to the centre
     * @param oFormat                output format
     * @param from                   start here
     * @param to                     end here
     * @param cdid                   name of the property holding the compound id
     */
    private static void preProcess(
            String fn, boolean flexible,
            boolean generateDistanceRanges,
            boolean extendedATT,
            boolean center,
            String oFormat,
            int from,
            int to,
            String cdid) {

        System.out.println("Preprocessing input structures : " + fn);
        if (from != -1) {
            System.out.println("From: " + from);
        }
        if (to != -1) {
            System.out.println("To: " + to);
        }

        // The flexible flag adds "F", so "ada_ligands.mol2" with -F gives "ada_ligandsF.ser" and
        // "ada_ligandsF_res.mrv".
        String baseName = baseName(fn);
        if (flexible) {
            baseName += "F";
        }

        // molCount is the zero-based position of every molecule read; okCount and errorCount count
        // only molecules in the from/to range.
        int molCount = 0;
        int okCount = 0;
        int errorCount = 0;
        ObjectOutputStream ser = null;
        MolImporter molImport = null;
        Molecule m = null;
        MolExporter molExport = null;
        MolExporter error = null ;
        String errorsFn = baseName + "_errors.mrv" ;


        try {
            ser = new ObjectOutputStream(new FileOutputStream(baseName + ".ser"));
            molImport = new MolImporter(fn);
            molExport = new MolExporter(new FileOutputStream(baseName + "_res." + oFormat), oFormat);

            // Same range rule as screen: from and to are inclusive zero-based positions, -1 leaves
            // a bound open, and one molecule past "to" is read before the loop stops.
            while ((m = molImport.read()) != null && (to == -1 || molCount <= to)) {

                if ((from == -1 || molCount >= from) && (to == -1 || molCount <= to)) {

                    long t = System.currentTimeMillis();
                    try {

                        // keep largest fragment
                        m = keepLargestFragment(m);

                        // Molecules that are not 3D are cleaned to 3D; the second check sends any
                        // molecule still not 3D to the error path through handle.
                        if (m.getDim() != 3) {
                            m.clean(3, "");
                        }
                        if (m.getDim() != 3) {
                            throw new IllegalStateException("Generating 3D structure is failed for this molecule.");
                        }

                        // translate to the centre
                        if (center) {
                            // Centring rewrites the molecule's own coordinates, so the stored
                            // record and the result structure both use the centred frame.
                            double[][] crd = MolGeom.getCoordniates(m);
                            crd = MolGeom.center(crd);
                            MolGeom.putCoordinates(m, crd);
                        }

                        int cdID = getCDID(m, cdid);

                        // coloring scheme
                        AlignmentMoleculeFactory amf = new AlignmentMoleculeFactory();
                        // main passes extendedATT as true unless -pharm is given, so extended atom
                        // types are the default scheme.
                        AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
                        if (extendedATT) {
                            c = AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES;
                        }
                        amf.setColor(c);

                        // distances
                        amf.setGenerateDistanceRanges(generateDistanceRanges);

                        // align
                        AlignmentMolecule am = amf.generate(cdID, m, false, flexible); // starts the computation

                        // Only the byte data is serialized, which is the one record type openSer
                        // accepts besides the end marker.
                        ser.writeObject(am.toData());
                        // Every tenth position (molCount 0, 10, 20, ...) the stream is flushed and
                        // reset, clearing its table of written objects so memory does not grow
                        // with each array. The count includes failed molecules, so a failure at
                        // such a position skips that reset.
                        if (molCount % 10 == 0) {
                            ser.flush();
                            ser.reset();
                        }

                        // dt covers fragment selection, 3D cleaning, centring, descriptor
                        // generation and serialization of this molecule.
                        long dt = System.currentTimeMillis() - t;
                        Molecule res = amf.getResultMolecule();
                        res.setProperty("t", "" + dt);
                        res.setProperty("library", baseName);

                        // Unnamed results get the base name plus position, e.g. "ada_ligandsF7".
                        if (res.getName().equals("")) {
                            res.setName(baseName + molCount);
                        }

                        molExport.write(res);
                        molExport.flush();
                        System.out.println(molCount + ". t: " + dt + " ms");

                        okCount++;

                    } catch (Exception e) {

                        // m is the molecule as far as it was processed, e.g. the largest fragment.
                        // An IOException from writing the error ends the run through the outer
                        // catch.
                        error = handle(m, e, error, errorsFn);

                        errorCount++;
                    }
                }
                molCount++;
            }
        } catch (IOException io) {
            if (log.isFatalEnabled()) {
                log.fatal(io);
            }
        } finally {
            try {
                if (molImport != null)
                    molImport.close();
                if (ser != null) {
                    // The end marker is written even after an IOException, so screen and
                    // concatenate loops over this file stop at a marker.
                    ser.writeObject(new EOF());
                    ser.close();
                }
                if (molExport != null)
                    molExport.close();
                if (error != null)
                    error.close();
            } catch (IOException io) {
                if (log.isFatalEnabled()) {
                    log.fatal("could not close files: ", io);
                }
            }
        }
        System.out.println("Successful import count: " + okCount);
        // Failed molecules and their error messages are in the errors file named here.
        if (errorCount > 0) {
            System.out.println("Problematic structure count:" + errorCount);
            System.out.println("The molecules that could not have been preprocessed is written to file: "+errorsFn);
            System.out.println("The error message is written to a molecular property field. ");
        }
    }

    /**
     * Main section
     *
     * @param args program arguments
     */
    public static void main(String[] args) {
        // Without arguments only the help text is printed.
        if (args.length == 0) {
            System.err.println(help());
            return;
        }

        // The license check runs before any mode is dispatched.
        LicenseHandler.getInstance().checkLicense("3D Screen", "");

        //#########################
        //#### Conc
        //#########################

        if (args[0].equalsIgnoreCase("c")) {

            String lst = null;
            String out = null;

            // Value options advance i past their value; an option given as the last argument, with
            // no value, raises IllegalArgumentException carrying the help text.
            for (int i = 1; i < args.length; i++) {

                if (args[i].equalsIgnoreCase("-lst")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    lst = args[i].trim();
                }

                if (args[i].equalsIgnoreCase("-out")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    out = args[i].trim();
                }
            }

            // Output file first, list file second, as concatenate expects.
            concatenate(out, lst);

            return;
        }

        //#########################
        //#### Generate
        //#########################

        if (args[0].equalsIgnoreCase("g")) {

            boolean flexible = false;
            boolean match = false;
            // Extended atom types are on by default; -pharm switches to pharmacophore colouring.
            boolean extATT = true;
            boolean center = false;
            String cdid = null;
            String oformat = "mrv";
            int from = -1;
            int to = -1;

            // Every argument after the mode is scanned for options; the input file is args[1] no
            // matter where the options appear.
            for (int i = 1; i < args.length; i++) {

                if (args[i].equalsIgnoreCase("-f")) {
                    flexible = true;
                }

                if (args[i].equalsIgnoreCase("-match")) {
                    match = true;
                }

                if (args[i].equalsIgnoreCase("-center")) {
                    center = true;
                }

                if (args[i].equalsIgnoreCase("-pharm")) {
                    extATT = false;
                }

                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }

                if (args[i].equalsIgnoreCase("-id")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    cdid = args[i].trim();

                }

                // from x
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    // Integer.parseInt throws NumberFormatException on a non-numeric bound, ending
                    // the program.
                    from = Integer.parseInt(args[i]);
                }

                // to x

                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }
            }

            if (args.length < 2) {
                throw new IllegalArgumentException(help());
            }

            // The -match flag is passed as the generateDistanceRanges argument.
            preProcess(args[1], flexible, match, extATT, center, oformat, from, to, cdid);

            return;
        }

        if (args[0].equalsIgnoreCase("s")) { // SCREEN

            // Shape alignment is the default; -match below replaces it with PairwiseSimilarity3D.
            PairwiseComparison pairwise = new PairwiseAlignment();
            String t = null;
            String q = null;
            String oformat = "mrv";
            int conf = -1;
            int from = -1;
            int to = -1;
            boolean forceQueryRigid = false;
            boolean writeQuery = false;
            // When both -accurate and -fast are given, the one that appears later wins.
            AlignmentAccuracyMode acc = AlignmentAccuracyMode.NORMAL;

            for (int i = 1; i < args.length; i++) {

                // flags without values...
                if (args[i].equalsIgnoreCase("-frq")) {
                    forceQueryRigid = true;
                }

                if (args[i].equalsIgnoreCase("-writeQuery")) {
                    writeQuery = true;
                }

                // options with values...
                if (args[i].equalsIgnoreCase("-oformat")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    oformat = args[i].trim();
                }

                if (args[i].equalsIgnoreCase("-match")) {
                    pairwise = new PairwiseSimilarity3D();
                }

                if (args[i].equalsIgnoreCase("-t")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    t = args[i];

                }

                if (args[i].equalsIgnoreCase("-q")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    q = args[i];
                }

                if (args[i].equalsIgnoreCase("-conf")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    conf = Integer.parseInt(args[i]);
                }

                // from x
                if (args[i].equalsIgnoreCase("-from")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    from = Integer.parseInt(args[i]);
                }

                // to x

                if (args[i].equalsIgnoreCase("-to")) {
                    i++;
                    if (args.length == i) {
                        throw new IllegalArgumentException(help());
                    }
                    to = Integer.parseInt(args[i]);
                }

                if (args[i].equalsIgnoreCase("-accurate")) {
                    acc = AlignmentAccuracyMode.ACCURATE;
                }

                if (args[i].equalsIgnoreCase("-fast")) {
                    acc = AlignmentAccuracyMode.FAST;
                }

            }

            // The accuracy mode is applied only to PairwiseAlignment; the match algorithm ignores
            // it.
            if (pairwise instanceof PairwiseAlignment) {
                ((PairwiseAlignment) pairwise).setMode(acc);
            }
            pairwise.setQueryRigidForced(forceQueryRigid);

            // Without -conf the comparison object keeps its own count.
            if (conf != -1) {
                pairwise.setCount(conf);
            }

            // -t is required in both screen and matrix mode.
            if (t == null) {
                throw new IllegalArgumentException(help());
            }

            // Giving -q selects the target-versus-query screen; without it every pair within the
            // -t file is aligned.
            if (q != null) {
                screen(t, q, pairwise, oformat, from, to, writeQuery);
            } else {

                similarityMatrix(t, pairwise);
            }

            return;
        }


        if (args[0].equalsIgnoreCase("e")) { // enrichment graph
            // Exactly two files are required: the first is read with true and the second with
            // false, then a Tanimoto graph is built.
            if (args.length != 3) {
                throw new IllegalArgumentException(help());
            }
            EnrichmentGraph m = new EnrichmentGraph();
            m.readFile(args[1], true);
            m.readFile(args[2], false);
            m.graph(EnrichmentGraph.TANIMOTO);
            m.writeGeneralInfo();

            return;
        }

        // An unknown mode letter prints the help text to standard error and exits normally.
        System.err.println(help());

    }

    /**
     * Builds the usage text returned to main, which prints it or uses it as the message of an
     * IllegalArgumentException.
     */
    private static String help() {

        String s = "3D Screen - (C) 2008-2013 Example Labs\n";
        s += "3D similarity comparison between pairs of molecules in batch mode.\n";
        s += "\nGENERAL INFO\n";
        s += "============\n";
        s += " Input structures need not to be in 3D. If other found 3D structure is generated automatically.\n";
        s += " Use only single fragment molecule for flexible align. Multifragment molecules are excluded.\n";
        s += " Both the query and the target can be treated rigid or conformationally flexible.\n";
        s += " The calculation results in a similarity score and an orientation and conformation of the best alignment.\n";
        s += " The similarity calculation requires an input data generation step at the first time for each molecule.\n";
        s += " \nTwo types of 3D similarity algorithms are available:\n";
        s += " #1 SHAPE: uses molecular shape Tanimoto. The shape itself is colored by different atomic types: ";
        s += "  extended atomtypes (ForceField types) or pharmacophore types.\n";
        s += " #2 MATCH: Systematic matching of atoms to align\n";
        s += " The generation step is faster for #1 but the similarity calculation itself is faster for #2.\n";
        s += " Suggestion to improve enrichment at the \"MATCH\" mode:\n Keep targets and query flexible during the preprocessing step. If you wish to freeze the input conformation of the query during the similarity calculation use the -frq switch. \n";

        s += "\nINPUT DATA GENERATION:\n=====================";
        s += " screen3d g [molecule file name] [-F] [-match] [-pharm] \n";
        s += " Generates two files: a binary file for later use a molecule file to view 3D structures\n";
        s += " -F     : Optional. Treat molecule flexible if possible. Default is treat molecule rigid.\n";
        s += " -match : Optional. Generate input data for #2 algorithm. From this data #1 can also be started\n";
        s += " -pharm : Optional. Atom coloring by pharmacophoric properties. Default is extended atomtypes.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";

        s += "\nSCREEN:\n=======\n";
        s += " screen3d s -t [target molecules binary file] -q [query molecule binary file] [-a shape or match] [-c comment]\n";
        s += " -match : Similarity algorithm to use. Optional. The default is shape. If -match exists systematic atomic pairing is used\n";
        s += " -c comment : Optional. User comment of a single screen run.\n";
        s += " -conf      : Optional. Number of initial conformers to generate for #1. (default is 2). Or numeber of conformers to remember for #2.\n";
        s += " -oformat fmt : Optional. Molecule file format for the aligned strucutures. Default is mrv.\n";
        s += "#1 specific options:\n";
        s += " -accurate  : Optional. Alignment accuracy default is normal.\n";
        s += " -fast      : Optional. Alignment accuracy default is normal. Use only accurate OR fast at the same time.\n";
        s += " -frq       : Optional. Force query molecule rigid.\n";
        s += " -writeQuery: Optional. Save query for each target structure into the output.\n";

        s += "\nPROCESSING SCREEN OUTPUT:\n=========================\n";
        s += " enrichment graph: screen3d e [text output of screen for actives] [text output of screen for inactives] \n";

        s += "\nALIGNMENT MATRIX:\n=================\n";
        s += "\nAll possible pairs of molecules in the file are aligned.\n";
        s += " screen3d s -t [molecules binary file] -a [shape or match]\n";

        s += "\nGENERAL UTILITIES:\n=================\n";
        s += "\nConcatenate binary screen input files.\n";
        s += " screen3d c -out [output molecules binary file] -lst [text file: single column file name list]\n";

        s += "\nEXAMPLES:\n==========\n";
        s += " screen3d g ada_ligands.mol2 -F -match\n";
        s += " screen3d g 1ndw_lig.mrv -match\n";
        s += " screen3d s -t ada_ligandsF.ser -q 1ndw_lig.ser -match -oformat mol2 \n";
        s += " screen3d e ada_ligandsF_screenOut.txt ada_decoysF_screenOut.txt\n";
        return s;
    }

}
