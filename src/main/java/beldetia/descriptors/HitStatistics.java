/*
 * Computes screening statistics for molecular descriptors from a target file, a test set file and
 * a query file. main first resets every static field, and may rewrite an XML configuration into
 * ordinary flag tokens. It then parses the flags into those fields, builds the descriptor set and
 * opens one reader per file. Next it builds hypotheses from the queries into a shared MDSimilarity
 * and wraps that in an MDHitEvaluator. Finally it writes one row of evaluator values per
 * descriptor and metric, plus optional histograms of metric values. The calls must run in this
 * order, because each step reads fields that the step before it filled.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.version.VersionInfo;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Command line tool calculating screening performance statistics of molecular descriptors.
 * <p>
 * Target, test set and query molecules are read from files. Hypotheses generated from the
 * queries and/or the individual queries are compared against the test set and target molecules,
 * and the evaluator function values, thresholds, hit counts and optionally the metric value
 * distributions are written to the output.
 * <p>
 * Options may also be given in an XML file: <code>hitstatistics config &lt;file&gt; ...</code>.
 */

public class HitStatistics {

    /**
     * Platform line separator, used in the usage text, the program header and the verbose
     * messages.
     */
    private static final String NL =
        System.getProperty("line.separator");

    private static final String UserHome = 
        System.getProperty("user.home");
    
    private static final String FileSep =
        System.getProperty("file.separator");

    /////////////////////////////////////////////////////////////////////////////
    /// STATIC DATA FOR USAGE INFORMATION
    /////////////////////////////////////////////////////////////////////////////

    private static final String PrgName = "HitStatistics";

    /**
     * Printed ahead of the usage text and, when -v is given, at the start of a run; it carries the
     * version constant from VersionInfo.
     */
    private static final String PrgHeader =
        NL + PrgName + " - " + "Molecular Descriptor Screening Statistics " + VersionInfo.JCHEM_VERSION + "," + NL +
        "(C) 2002-2013 Acme Software Inc." + NL;

    /**
     * Printed for -h or an empty command line; the flags listed here are the ones the
     * process*Options methods search for.
     */
    private static final String UsageInfo = PrgHeader +
        "Calculates performance statistics of a given screen of target molecules." + NL +
        "" + NL + 
        "Usage: hitstatistics <target file> <test file> <query file> [options]" + NL + 
        "" + NL +
        "General options: " + NL +
        "  -h, --help               this help message" + NL +
        "  -x, --expert-help        advanced options for expert users" + NL +
        "  -v, --verbose            verbose" + NL +
        "" + NL +
        "Output options:" + NL +
        "  -o, --output <filepath>  statistics output file name with full path" + NL +
        "  -T, --target-hit-output" + NL +
        "                           output target molecule hits into molecule files" + NL +
        "                             separately for each descriptor and metric with" + NL +
        "                             automatic file naming." + NL +
        "  -e, --precision <prec>   number of decimal places after the decimal point" + NL +
        "" + NL +
        "Descriptor options: " + NL +
        "  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL +
        "                           use/generate descriptors of the given type " + NL +
        "                             according to the type specific flags (see below)" + NL +
        "                             Supported types are: CF, PF" + NL +
        "" + NL +
        "Common descriptor options: " + NL +
        "  -c, --config <configfile> " + NL +
        "                           path and name of the XML configuration file" + NL +
        "  -t, --use-tag [<name>]   use existing descriptor data" + NL +
        "  -M, --metric {<name>}    use the metric <name> as specified in the config file" + NL +
        "" + NL +
        "Descriptor type specific options: " + NL +
        "" + NL +
        "2D pharmacophore fingerprint options:" + NL +
        "  -z, --fuzzy <smoothing factor> " + NL +
        "                           generate fuzzy fingerprints with the given" + NL +
        "                              fuzzy smoothing factor " + NL +
        "" + NL +
        "Similarity options:" + NL +
        "  -Q, --compare-queries    compare against query pharmacophores" + NL +
        "  -H, --compare-hypothesis [<name> [C]]" + NL +
        "                           compare against hypothesis <name>" + NL +
        "                             Valid names are: Minimum, Average, Median." + NL +
        "                             Default hypothesis type is Minimum." + NL +
        "                             'C' indicates consensus fingerprint." + NL +
        "                             This flag may occur more than once with different" + NL +
        "                             hypothesis types." + NL +
        "" + NL +
        "Statistics options:" + NL +
        "  -b, --by-metrics         calculate statistics by each descriptor and metric" + NL +
        "                             separately" + NL +
        "  -d, --by-descriptors     calculate statistics by each descriptor separately" + NL +
        "  -a, --by-all             calculate overall statistics" + NL +
        "  -s, --metric-distribution <lower bound> <upper bound> <histogram count>" + NL +
        "                           generate information about the distribution of" + NL +
        "                             metric values. Histogram count determines the" + NL +
        "                             number of histograms to be generated (resolution)." + NL +
        "                             From these histograms two gather the number of" + NL +
        "                             dissimilarity values below and above the given" + NL +
        "                             lower and upper bounds." + NL +
        "  -f, --memory-safe-mode   for cases when large number of molecules are to be" + NL +
        "                             processed, in this case dissimilarity values are" + NL +
        "                             not stored, but recalculated, if necessary." + NL +
        "" + NL +
        "";

    /**
     * Appended to UsageInfo only when -x is given.
     */
    private static final String ExpertOptions =
        "" + NL +
        "Advanced options for expert users:" + NL +
        "" + NL + 
        "2D pharmacophore fingerprint options:" + NL +
        "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL +
        "  -G, --Gaussian-cutoff <value> " + NL +
        "                           not smoothing outside <value>*sigma" + NL +
        "  -B, --smoothing-bound <value> " + NL +
        "                           lower bound for fuzzy smoothing " + NL +
        "  -A, --asymmetrical-smoothing" + NL +
        "                           do not smooth left side" + NL +
        "  -R, --ignore-rotomers   do not take into accound the effect of rotatable" + NL +
        "                             bonds" + NL + 
        "" + NL + 
        "Similarity options:" + NL +
        "  -r, --descriptors-and    thresholds for all descriptors, default is any" + NL +
        "  -m, --metrics-and        thresholds for all metrics, default is any" + NL +
        "  -Z, --zero-threshold     percentage threshold for zero limit in median" + NL +
        "                             hypothesis" + NL +
        "" + NL + 
        "Statistics options:" + NL +
        "  -l, --selectivity-asymmetry <value>" + NL +
        "                           asymmetry factor for evaluator function selectivity" + NL +
        "                           effectiveness. Default is 0.5 (no asymmetry)." + NL +
        "" + NL +
        "";


    /////////////////////////////////////////////////////////////////////////////
    /// STATIC DATA FOR EXECUTION
    /////////////////////////////////////////////////////////////////////////////

    //----- IO DATA -------------------------------------------------------------

    private static PrintStream outFile = System.out;
        /* standard output in case no output file specified */
    
    private static CmdLine cmdLine = null;
        /* standard command line processing tool */ 
        
    private static boolean verbose = false;
        /* outputting extra information */

    private static String targetFileName = null;
        /* target file name with full path */

    private static String testSetFileName = null;
        /* test set file name with full path */

    private static String queryFileName = null;
        /* query file name with full path */

    private static boolean descrInput = false;
        /* whether descriptors are input instead of molecules */ 

    private static boolean targetHitOutput = false;
        /* whether target hits should be written to file */
    
    //----- DESCRIPTOR DATA -----------------------------------------------------

    private static int descriptorCount = 0;
        /* number of descriptors */
    
    private static MolecularDescriptor[] descriptors = null;
        /* descriptor objects */

    private static String[] tagNames = null;
        /* names for descriptor data instead of calculation */

    private static String[] descrNames = null;
        /* names for the respective descriptors */

    private static int[][] metricIndices = null;
        /* metrics for the respective descriptors */
    
    private static int precision = 2;
        /* number of decimal places after the decimal point */

    //----- SIMILARITY QUERY DATA -----------------------------------------------

    private static ArrayList hypoNames = new ArrayList();
        /* hypothesis type names */

    private static float zeroThreshold = -1f;
        /* percentage threshold for zero limit in median hypothesis */

    //----- QUERY, TESTSET AND TARGET DATA --------------------------------------

    private static MDReader queryReader = null;
        /* query descriptors */

    private static MDReader testSetReader = null;
        /* test set descriptors */

    private static MDReader targetReader = null;
        /* target descriptors */

    private static int scalingHypoIndex = -1;
        /* -1: Minimum hypothesis used for scaling, 0..: index of the scaling hypothesis */

    private static boolean memorySafeMode = false;
        /* memorySafeMode: do not store dissimilarities,
           recalculate them when needed */

    //----- STATISTICAL OPTIONS DATA --------------------------------------------

    private static float alpha = 0.5F;
        /* asymmetry factor for evaluator function selectivity effectiveness */

    private static boolean compareQueries = false;
        /* do compare against individual query pharmacophores */

    private static boolean andDescriptors = false;
        /* using "and" rule (otherwise "or") for descriptor screening */

    private static boolean andMetrics = false;
        /* using "and" rule (otherwise "or") for metric screening */

    private static boolean byMetrics = false;
        /* statistics and output for metrics separately */

    private static boolean byDescriptors = false;
        /* statistics and output for descriptors separately */

    private static boolean byAll = false;
        /* output for all the descriptors and metrics together */

    private static boolean metricDistribution = false;
        /* whether or not the distribution of metric values should be calculated */
    
    private static float lowerBound = 0.0F;
        /* lower bound for metric distribution */

    private static float upperBound = 1.0F;
        /* upper bound for metric distribution */

    private static int nHistograms = 100;
        /* number of histograms for metric distribution */


    //----- STATISTICS DATA -----------------------------------------------------

    private static MDSimilarity similarity = new MDSimilarity();
        /* similarity structure */

    private static MDHitEvaluator evaluator = null;
        /* hit evaluator */

    private static MDSet mdSet = null;

    private static int maxAllowed = Integer.MAX_VALUE; 
    

    /////////////////////////////////////////////////////////////////////////////
    //// MAIN METHOD
    /////////////////////////////////////////////////////////////////////////////


    public static void main(String[] args) {
        
        // All state is static, so it is reset first; a second main call in the same JVM would
        // otherwise keep the previous flags and keep appending to hypoNames.
        clearAllVariables();

        // Any exception, argument errors included, ends the run with its message and stack trace
        // on standard error; main neither rethrows nor sets an exit status.
        try {
            
            // The form "config <xmlfile> [more args]" replaces args with tokens built from the
            // XML, keeping the arguments after the file name.
            if (args != null && args.length > 0 && args[0].equals("config"))
                args = getArgsFromXML(args);

            // argument processing objects
            cmdLine = new CmdLine(args);
            
            // A false return means the help text was printed, and nothing else runs.
            if (processCmdLineOptions()) {
                
                // mdSet has to exist before initSources, because initFileReader hands it to each
                // MDFileReader, and before initEvaluator, which reads mdSet.size().
                mdSet = new MDSet(descriptorCount);
                mdSet.setDescriptors(descriptors);
                
                // Parameters are sized to the number of -k blocks, like the descriptor array.
                MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
                mdSet.setParameters(mdSetPar);

                // Readers are opened before the evaluator is built, since initEvaluator copies the
                // query reader's content.
                initSources();
                initEvaluator();
                
                // output -----------------------------
                verboseMsg(NL + "Processing started at " + new GregorianCalendar().getTime() + NL);

                // calcStatistics also closes outFile when it is a file rather than standard
                // output.
                calcStatistics();

                // The readers are closed only on this normal path; an exception thrown earlier
                // jumps straight to the catch block.
                queryReader.close();
                targetReader.close();
                testSetReader.close();

                verboseMsg("Processing finished at " + (new GregorianCalendar()).getTime() + NL);
            }

        } catch (Exception ex) {

            // getMessage can be null, in which case the text null is printed before the trace.
            System.err.println(ex.getMessage());
            ex.printStackTrace();

        }
    }


    /////////////////////////////////////////////////////////////////////////////
    //// AUXILIARY METHODS
    /////////////////////////////////////////////////////////////////////////////


    private static void clearAllVariables() {
        
        // IO data
        outFile = System.out;
        // Every field goes back to its declared initial value, so the parsing below starts from
        // the same defaults on every call.
        cmdLine = null;
        verbose = false;
        targetFileName = null;
        testSetFileName = null;
        queryFileName = null;
        descrInput = false;
        targetHitOutput = false;

        // descriptor data
        descriptorCount = 0;
        descriptors = null;
        tagNames = null;
        descrNames = null;
        metricIndices = null;
        precision = 2;
        
        // similarity query data
        hypoNames = new ArrayList();
        zeroThreshold = -1f;

        // query, testset and target data
        queryReader = null;
        testSetReader = null;
        targetReader = null;
        scalingHypoIndex = -1;
        memorySafeMode = false;

        // statistical options data
        alpha = 0.5F;
        compareQueries = false;
        andDescriptors = false;
        andMetrics = false;
        byMetrics = false;
        byDescriptors = false;
        byAll = false;
        metricDistribution = false;
        lowerBound = 0.0F;
        upperBound = 1.0F;
        nHistograms = 100;

        // A fresh MDSimilarity is needed because initEvaluator adds queries to it, and old queries
        // would otherwise stay in the comparison.
        similarity = new MDSimilarity();
        evaluator = null;

        mdSet = null;
        maxAllowed = Integer.MAX_VALUE;
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void calcStatistics() throws MDReaderException {
        
        // Local reader references; in memory-safe mode they are replaced below, while normal mode
        // reads the files only once, for the full dissimilarity matrix.
        MDReader tReader = targetReader;
        MDReader tsReader = testSetReader;
        
        // calculating dissimilarity matrix
        similarity.setComponentWise(true);
        
        // Normal mode computes all test-set and target dissimilarities up front, so each later
        // screen call works from the stored values. Memory-safe mode instead passes readers to
        // each call, so values are recalculated.
        if (!memorySafeMode)
            evaluator.calcDissimilarity(tsReader, tReader);
        else {
            // Array-backed copies that the evaluator can go through again for every descriptor and
            // metric.
            tsReader = new MDArrayReader(testSetReader);
            tReader = new MDArrayReader(targetReader);
        }

        // writing data to output file
        initOutFile();
        
        // In memory-safe mode the molecule counts are known only after the first evaluator call,
        // so they are printed then. initOutFile leaves them out in that mode.
        boolean firstTime = true; // writeMolNumbers and writeHeader() at first call of dissimilarity calculation
        
        // output statistics for metrics separately -----
        if (byMetrics) {

			// In normal mode the counts were already printed by initOutFile, so the column header
			// can go out before the first row.
			if (!memorySafeMode)
			    writeHeaderToOutFile();
			    
            // One output row per descriptor and selected metric, in the order the -k blocks and -M
            // names were given.
            for (int d = 0; d < descriptorCount; ++d) {
                
                String descrName = descrNames[d];
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                // Precision must be set before writeEvaluatorValuesToOutFile fetches the
                // DecimalFormat from these parameters.
                params.setOutputPrecision(precision);
                
                for (int m = 0; m < metricIndices[d].length; ++m) { 
                    // index is the metric's index inside the descriptor, not the loop position m;
                    // with "-M b" alone, m is 0 but index is whatever getMetricIndex returned for
                    // b.
                    int index = metricIndices[d][m];                                        

                    // calculating evaluator function values
                    params.setCurrentParametrizedMetric(index);
                    // One value per evaluator function, printed in the same order as the function
                    // names in the header.
                    float[] E;
                    
                    // The threshold is read after the current metric is switched, so each metric
                    // is screened with its own threshold.
                    if (!memorySafeMode)
                        E = evaluator.screen(d, index, params.getThreshold());
                    else {
                        // The array-backed readers are handed over so that dissimilarities can be
                        // recomputed instead of looked up.
                        E = evaluator.screen(d, index, params.getThreshold(), tsReader, tReader);
                        // The flag is shared with the distribution loop below, so the counts and
                        // header are printed once in all.
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            writeHeaderToOutFile();
                            firstTime = false;
                        }    
                    }
                    
                    // writing values to output file
                    writeEvaluatorValuesToOutFile(d, index, E);
                } // metrics
            } // descriptors
        } // if (byMetrics)

        // output statistics for descriptors as a whole ---------------------------------

        if (byDescriptors) { 
            // not yet implemented
        } // if (byDescriptors)

        // output overall statistics --------------------
        if (byAll) { 
            // not yet implemented           
        } // if (byAll)
        
        // output metric distribution ---------------------------------------------------
        
        if (metricDistribution) {
            // The distribution section follows the per-metric table in the same output.
            writeDistributionHeaderToOutFile();

            for (int d = 0; d < descriptorCount; ++d) {
                
                String descrName = descrNames[d];
                MolecularDescriptor descr = descriptors[d];
                MDParameters params = descr.getParameters();
                params.setOutputPrecision(precision);

                // A line with the descriptor name comes before the histograms of its metrics.
                writeDescrToOutFile(descrName);
            
                for (int m = 0; m < metricIndices[d].length; ++m) { 
                    int index = metricIndices[d][m];                                        
                    params.setCurrentParametrizedMetric(index);
                    // Holds bin edges filled by the evaluator; nHistograms bins need nHistograms+1
                    // edges, e.g. 4 bins print the intervals [v0,v1] to [v3,v4] from 5 values.
                    float[] values = new float[nHistograms+1];
                    
                    // calculating metric distributions
                    int[] distr;

                    // As with screening, normal mode uses the stored dissimilarity matrix between
                    // lowerBound and upperBound.
                    if (!memorySafeMode)
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, 
                                                                 nHistograms, values);
                    else {
                        // Memory-safe variant: dissimilarities are recalculated from the
                        // array-backed readers for this descriptor and metric.
                        distr = evaluator.calcMetricDistribution(d, index, lowerBound, upperBound, 
                                                                 nHistograms, values, tsReader, tReader);
                        // If byMetrics already ran in memory-safe mode, firstTime is false and the
                        // counts are not printed again.
                        if (firstTime) {
                            writeMoleculeNumbersToOutFile();
                            firstTime = false;
                        }    
                    }
                            
                    // writing values to output file
                    writeDistributionToOutFile(d, values, distr);
                
                } // metrics
            } // descriptors
        } // if (metricDistribution)        
        
        // System.out is left open; a file stream is closed so that its buffered output is flushed
        // to disk.
        if (outFile != System.out) outFile.close();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void initOutFile() {
        // Run summary at the top of the output, written before any statistics rows.
        outFile.println("Target file name\t" + targetFileName);
        outFile.println("Test set file name\t" + testSetFileName);
        outFile.println("Query file name\t" + queryFileName);
        outFile.println();
        // Counts both individual queries and generated hypotheses, since initEvaluator adds both
        // kinds to the same similarity object.
        outFile.println("Number of queries\t" + similarity.getNrOfQueries());
        // Test-set and target counts come from the precomputed matrix, which exists only outside
        // memory-safe mode.
        if (!memorySafeMode) {
            outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
            outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
            outFile.println();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeHeaderToOutFile() {
        // starting line for overall data
        outFile.print("Descr" + "\t" + "Metric" + "\t");
        // writing evaluator function names
        for (int i = 0; i < evaluator.evaluatorFunctions.length; ++i)
            outFile.print(evaluator.evaluatorFunctions[i] + "\t");
        // and the threshold too
        outFile.println("Threshold" + "\t" + "Test Hits" + "\t" + "Target Hits" + "\t" + "Before actives");
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeDescrToOutFile(String descrName) {
        outFile.println(descrName);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeMoleculeNumbersToOutFile() {    
        // Reads the counts from the evaluator, so it has to be called after the evaluator has gone
        // through the readers at least once.
        outFile.println("Number of test set elements\t" + evaluator.getNumberOfSimilars());
        outFile.println("Number of targets\t" + evaluator.getNumberOfDissimilars());
        outFile.println();
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeEvaluatorValuesToOutFile(int descrIndex, int metricIndex, float[] E) throws MDReaderException {
        
        // This format uses the precision set in calcStatistics just before the call.
        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm(); 

        // writing descriptor and metric names
        outFile.print(descrNames[descrIndex] + "\t" +
                      descriptors[descrIndex].getMetricName() + "\t");
        // writing evaluator function values

        for (int i = 0; i < E.length; ++i)
            if (Float.isNaN(E[i]))
                outFile.print(E[i] + "\t");
            else
                outFile.print(decFormat.format(E[i]) + "\t");
        // and the threshold too
        int nDissimilarHits = evaluator.getNumberOfDissimilarHits();
        // The sizes of these lists are summed into the "Before actives" column and are also
        // printed one by one after it.
        ArrayList[] dissimilars = evaluator.getInsertedDissimilars();
        
		// With lists of sizes 2, 0 and 3 the row ends "5\t2, 0, 3".
		int nInsertedDissimilars = 0;
        for (int i = 0; i < dissimilars.length; ++i)
            nInsertedDissimilars += dissimilars[i].size();

        // Columns after the evaluator values: threshold, test-set hits, target hits and the
        // inserted total; the leading unary plus turns each count into text through string
        // concatenation.
        outFile.print(decFormat.format(evaluator.getThreshold(descrIndex, metricIndex)) + "\t" +
                      + evaluator.getNumberOfSimilarHits() + "\t" +
                      + nDissimilarHits + "\t" +
                      + nInsertedDissimilars);

        // Expects at least one list; the first size is written without a comma so the sizes form a
        // comma-separated list.
        outFile.print("\t" + dissimilars[0].size());
        for (int i = 1; i < dissimilars.length; ++i)
            outFile.print(", " + dissimilars[i].size());
        outFile.println();                      

        // print target file with hits ---------------------------------
        if (targetHitOutput) {

            // Hit ids are drained from the evaluator in the order it returns them. The file scan
            // below only compares each record with the next expected id, so the ids must be
            // ascending.
            int[] targetHitIds = new int[nDissimilarHits];
            for (int i = 0; i < nDissimilarHits; ++i)
                targetHitIds[i] = evaluator.getNextDissimilarHit();
            
            // Upper bound for the scan over target records.
            int nDissimilars = evaluator.getNumberOfDissimilars();
            int hitCounter = 0;

            // File name: target path, then the bare query file name, descriptor, metric and each
            // hypothesis name, joined with '-'. For example targets.sdf, /q/act.smi, PF, metric X
            // and hypothesis Minimum give targets.sdf-act.smi-PF-X-Minimum plus an extension.
            String fn = targetFileName + '-' + new File(queryFileName).getName() + '-' + descrNames[descrIndex] + '-' + descriptors[descrIndex].getMetricName();

            for (int i = 0; i < hypoNames.size(); ++i)
                fn += '-' + (String)hypoNames.get(i);

            try {
                // The target file is opened again from disk for every descriptor and metric row
                // that writes hits.
                BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(targetFileName));
                MolImporter molImp = new MolImporter(new MolInputStream(inFile));
                String inFormat = molImp.getFormat();
                // Single-record mol input is written as sdf, so that several hits fit in one file.
                String outFormat = inFormat.equals("mol") ? "sdf" : inFormat;
                // The extension is .sdf for mol input, .smiles for Daylight formats, and otherwise
                // the input format name.
                String outExtension = inFormat.equals("mol") ? ".sdf" : MoleculePropertiesUtil.isDaylightFormat(inFormat) ? ".smiles" : "." + inFormat; 
                // Only Daylight-format records get a newline after each record.
                String sep = MoleculePropertiesUtil.isDaylightFormat(inFormat) ? "\n" : "";                
                fn += outExtension;
                PrintStream targetHitFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));

                // The record is read ahead, so at the top of each pass molecule holds target
                // record i.
                Molecule molecule = molImp.read();
                
                // Stops after nDissimilars records or once every hit id has been written,
                // whichever comes first.
                for (int i = 0; i < nDissimilars && hitCounter < nDissimilarHits; ++i) {
                    // Record positions count from 0 in file order, so a hit id is the position of
                    // the molecule in the target file.
                    if (i == targetHitIds[hitCounter]) {
                        targetHitFile.print(molecule.toFormat(outFormat) + sep);
                        ++hitCounter;
                    }
                    molecule = molImp.read();
                }
                
                // Both the hit file and the importer over the target file are closed after each
                // row.
                targetHitFile.close();
                molImp.close();

            } catch (IOException ioe) {
                // A file error only prints a message; the statistics row above has already been
                // written.
                System.err.println("Failed to create file " + fn);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeDistributionToOutFile(int descrIndex, float[] values, int[] distr) {

        // Same precision-based format as the evaluator rows.
        DecimalFormat decFormat = descriptors[descrIndex].getParameters().getDecForm(); 

        // A metric name line, then one line per bin with its interval and count; distr needs
        // nHistograms entries.
        outFile.println("\t" + descriptors[descrIndex].getMetricName());
        // Bin i spans values[i] to values[i+1], so the last edge read is values[nHistograms].
        for (int i = 0; i < nHistograms; ++i)
            outFile.println("\t\t\t[" + decFormat.format(values[i]) + ", " + decFormat.format(values[i+1]) + "]\t" + distr[i]);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////

    private static void writeDistributionHeaderToOutFile() {
        outFile.println("\nMetric Distributions\n");

    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void initEvaluator() throws MDReaderException {
        
        // making query set copy in MDArrayReader, but not by copying queryReader!
        // read() may return object's copy not the object
        
        MDArrayReader qar = new MDArrayReader(queryReader);

        // if individual query pharmacophores are to be used in similarity objects ---

        if (compareQueries) {
            // Individual queries go in first; reset rewinds the copy so that the hypothesis loop
            // can read every query again.
            similarity.addQueries(qar);
            qar.reset();
        }
        
        // hypotheses created one by one during cycle on hypotheses ------------------

        // for each hypothesis --------------------------------------------------------

        for (int h = 0; h < hypoNames.size(); ++h) {
            
            // Names were already matched against MDHypothesisCreator.typeNames while the options
            // were parsed.
            MDHypothesisGenerator hypoGen = MDHypothesisCreator.create((String)hypoNames.get(h));
            
            // The zero-percentage threshold applies only to the median generator, and only when -Z
            // set it; the default of -1 leaves the generator's own setting.
            if (hypoGen instanceof MDMedHypothesisGenerator)               
                if (zeroThreshold >= 0.0f)
                   ((MDMedHypothesisGenerator)hypoGen).setZeroPercentageThreshold(zeroThreshold);            
            
            // Each generator takes in the whole query set.
            for (MDSet query = qar.next(); query != null; query = qar.next())            
                hypoGen.add(query);
                
            // The rewind is needed for the next hypothesis and for the default Minimum generation
            // below.
            qar.reset();

            // The generated set has one descriptor component per descriptor, combined from all
            // queries.
            MDSet hypothesis = hypoGen.generate();

            // Hypotheses are compared just like individual queries; each one is one more query in
            // the similarity object.
            similarity.addQuery(hypothesis);
            
            // For the hypothesis marked with C, each component registers itself as the scaling
            // hypothesis in its own parameters.
            if (h == scalingHypoIndex)            
                for (int d = 0; d < hypothesis.size(); ++d) {
			        // Component d belongs to descriptor d of the hypothesis set.
			        MolecularDescriptor component = hypothesis.getDescriptor(d);
			        component.getParameters().setScalingHypothesis(component);
                }
        } // for h

        // if no consensus hypothesis specified, using Minimum ----------------------------

        if (scalingHypoIndex == -1) {
            // With no C-marked hypothesis, a Minimum hypothesis is generated only to provide
            // scaling; it is not added to the similarity object.
            MDMinHypothesisGenerator hypoGen = new MDMinHypothesisGenerator();

            for (MDSet query = qar.next(); query != null; query = qar.next())            
                hypoGen.add(query);

            // Rewinds the query copy after this extra pass.
            qar.reset(); 
            
		    MDSet hypothesis = hypoGen.generate();
 	        
		    // Loops over mdSet.size() and takes the matching components of the generated
		    // hypothesis.
		    for (int d = 0; d < mdSet.size(); ++d) {
		        MolecularDescriptor component = hypothesis.getDescriptor(d);
		        component.getParameters().setScalingHypothesis(component);
		    }
        }

        // putting thresholds for all descriptors and metrics -------------------------------

        for (int d = 0; d < descriptorCount; ++d)
            for (int m = 0; m < metricIndices[d].length; ++m)
                similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);

		// applying passing rules for metrics and descriptors
	
	    if (andMetrics) 
	        similarity.passWithAllMetrics();
        else    
	        similarity.passWithOneMetric();
	
	    // With -m every metric must pass, otherwise one is enough; likewise -r requires every
	    // descriptor to pass, otherwise one is enough. Every selected metric was first registered
	    // with a Float.MAX_VALUE threshold.
	    if (andDescriptors) 
	        similarity.passWithAllDescriptors();
	    else 
	        similarity.passWithOneDescriptor();

        // evaluator creation

        evaluator = new MDHitEvaluator(similarity);
        // Defaults to 0.5 unless -l was given.
        evaluator.setSelectivityAsymmetryFactor(alpha);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static boolean processCmdLineOptions() 
              throws ArgumentException, FileNotFoundException, IOException, ParseException, 
                     MDReaderException, MDParametersException {
        
        // An empty command line or -h prints the usage and returns false, so main skips all
        // processing.
        if (cmdLine.isEmpty() || cmdLine.find('h', "help") != -1) {
            System.out.println(UsageInfo);
            return false;
        }

        // Expert help prints the basic usage followed by the advanced options.
        if (cmdLine.find('x', "expert-help") != -1) {
            System.out.println(UsageInfo + ExpertOptions);
            return false;
        }

        // File names and array allocation come first; every later option step writes into the
        // per-descriptor arrays that alloc creates.
        getInputFileNames();
        alloc();
        
        // Verbose is read only after the file names are checked, so a missing-file error comes
        // before the header is printed.
        verbose = (cmdLine.find('v', "verbose") != -1);
        verboseMsg(PrgHeader + NL);
        
        // Output options run first so that outFile is set; descriptor options must run before the
        // similarity and statistics options, which rely on the metric choices.
        processOutputOptions();
        processDescriptorOptions();
        processSimilarityOptions();
        processStatisticsOptions();        
        // Any arguments left over are reported, but the run continues.
        processRemaining();
        
        return true;        
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void getInputFileNames() throws ArgumentException {        

        // File names are positional: target, then test set, then query; each error names the files
        // still missing.
        targetFileName = cmdLine.getFileName(0);
        if (targetFileName == null)
            throw new ArgumentException("Missing target, similar and query file names");
        
        testSetFileName = cmdLine.getFileName(1);
        if (testSetFileName == null)
            throw new ArgumentException("Missing similar and query file names");
        
        queryFileName = cmdLine.getFileName(2);
        if (queryFileName == null)
            throw new ArgumentException("Missing query file name");
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void alloc() throws ArgumentException {

        // find out, first of all, how many molecular descriptors should be used

        descriptorCount = cmdLine.countFlag('k', "descriptor");
        // The number of -k flags sets the size of every per-descriptor array; zero descriptors is
        // rejected.
        if (descriptorCount == 0)
            throw new ArgumentException("At least one molecular descriptor should be specified");

        // alloc
        descriptors = new MolecularDescriptor[descriptorCount];
        // Inner metric arrays are created later, once each descriptor's metric count is known.
        metricIndices = new int[descriptorCount][];
        tagNames = new String[descriptorCount];
        descrNames = new String[descriptorCount];
    }
    ////////////////////////////////////////////////////////////////////////////////////

    private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
        
        // Precision takes one parameter; without -e the default of 2 decimal places stays.
        int precPos = cmdLine.find('e', "precision", 1);
        if (precPos != -1) // else default
            precision = cmdLine.getInt(precPos + 1);
        
        // If the file cannot be created, a message is printed and output goes on to standard
        // output.
        int outPos = cmdLine.find('o', "output", 1);
        if (outPos != -1) {
            String fn = cmdLine.getString(outPos + 1);
            try {
                outFile = new PrintStream(new BufferedOutputStream(new FileOutputStream(fn)));
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }

        // Hit files are written per row in writeEvaluatorValuesToOutFile when this is set.
        targetHitOutput = (cmdLine.find('T', "target-hit-output") != -1);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processDescriptorOptions() 
              throws ArgumentException, IOException, ParseException, MDParametersException {
        // Each pass handles one -k block; options such as -c, -t and -M are looked up while the
        // block is locked, so each descriptor gets its own values.
        for (int i = 0; i < descriptorCount; ++i) {
            cmdLine.lockDynamicBlock('k', "descriptor");
            
            // The type name is the parameter of -k, e.g. "-k PF" gives PF.
            String descrType = cmdLine.getParamString('k', "descriptor");
            if (descrType == null)
                throw new ArgumentException("Missing descriptor type name");
        
            // The type string also serves as the descriptor's name in output rows and hit-file
            // names.
            descrNames[i] = descrType;
            
            // this must be called before the -M flag check
            processCommonDescriptorOptions(i, descrType);

            /* instantiating descriptors */

            if (descrType.equals("PF") || descrType.equals("PharmacophoreFingerprint")) {
                // PF and CF are built in and accept short or long type names; any other name is
                // created through MolecularDescriptor.newInstance.
                processPFOptions(i);
                processCommonMetricOptions(i);
            } else if (descrType.equals("CF") || descrType.equals("ChemicalFingerprint")) {
                processCFOptions(i);
                processCommonMetricOptions(i);
            } else {
                MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);
        
                // config flag is obligatory if the descriptor needs a configuration
                
                int cPos = cmdLine.find('c', "config", 1);
                // The configuration file is required only for descriptors that report needsConfig.
                if (cPos == -1 && md.needsConfig())
                    throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
                
                // constructing appropriate MDParameter subclass is possible only at run time, using the subclass name
                // for custom descriptors, a programmer has to provide subclass name for MDParameters
                // to obtain that name use MolecularDescriptor.getParametersClassName
                
                String paramName = md.getParametersClassName();            
                
                try {
                    // The parameters class is loaded by the name the descriptor reports and
                    // created through its no-argument constructor.
                    Class p = Class.forName(paramName);
                    MDParameters params = (MDParameters)p.newInstance();
                    
                    // Parameters are read from the -c file only when the descriptor needs a
                    // configuration.
                    if (md.needsConfig())
                        params.fromFile(new File(cmdLine.getString(cPos + 1)));
                   
                    md.setParameters(params);

                    // The descriptor has to be stored before processCommonMetricOptions, which
                    // reads it from the array.
                    descriptors[i] = md;
                    processCommonMetricOptions(i);
                }   
                catch (Exception cnfe) {
                    // Any failure in this block, from class lookup to metric parsing, is printed
                    // and rethrown as an ArgumentException naming the parameters class.
                    cnfe.printStackTrace();
                    throw new ArgumentException("Wrong name: custom MolecularDescriptor " + descrType + " is not available. " +
                                                "Failed to access MDParameters subclass " + paramName + '.');
                }
            } // if (custom descriptor)
    
            // Releases the block so that the next pass locks the next -k occurrence.
            cmdLine.unlockDynamicBlock();
            
        } // for
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processCommonDescriptorOptions(int descrId, String defaultTagName) throws ArgumentException {
        
        // -t takes zero or one parameter; a bare -t uses the descriptor type as the tag name, so
        // "-k PF -t" reads tag PF.
        int tPos = cmdLine.find('t', "use-tag", 0, 1);
        if (tPos != -1) // use existing descriptor data
            tagNames[descrId] = cmdLine.getParamCount(tPos) == 0 ? defaultTagName : cmdLine.getString(tPos + 1);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processCommonMetricOptions(int descrId) throws ArgumentException {
        // Requires descriptors[descrId] to be set already, which is why every branch of
        // processDescriptorOptions assigns it first.
        MolecularDescriptor md = descriptors[descrId];
        md.getParameters();

        // -M accepts up to as many names as the descriptor has metrics.
        int metrPos = cmdLine.find('M', "metric", 0, md.getNumberOfMetrics());
        if (metrPos != -1) {
            // -M flag can be followed by a number of metric names
            int mp = cmdLine.getParamCount(metrPos);
    
            // A bare -M is an error rather than a request for all metrics.
            if (mp == 0)
                throw new ArgumentException("Missing metric name after the --metric option");

            // Names are mapped to indices in the order given; "-M a b" gives two entries.
            metricIndices[descrId] = new int[mp];
            
            for (int i = 1; i <= mp; ++i)
                metricIndices[descrId][i-1] = md.getMetricIndex(cmdLine.getString(metrPos + i));
        }
        else { // if flag -M is not specified, all available metrics are to be used
            verboseMsg("No metric selected for descriptor " + descrNames[descrId] + ", using all available metrics." + NL);

            // Without -M the indices are 0 to n-1, so every metric is screened.
            metricIndices[descrId] = new int[md.getNumberOfMetrics()];
            for (int mi = 0; mi < md.getNumberOfMetrics(); ++mi)
                metricIndices[descrId][mi] = mi;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processPFOptions(int descrId) 
            throws ArgumentException, IOException, ParseException, MDParametersException {
        // The PF configuration file is mandatory.
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1)
            throw new ArgumentException("Missing PF configuration");

        // Options parsed below change these parameters before the descriptor is built from them.
        PFParameters params = new PFParameters(new File(cmdLine.getString(cPos + 1)));
        
        int zPos = cmdLine.find('z', "fuzzy", 1);
        if (zPos != -1) { 
            // fuzzy smoothing factor follows
            
            cmdLine.getParamCount(zPos);

            // The smoothing factor is the single float after -z.
            params.setFuzzySmoothingFactor(cmdLine.getFloat(zPos + 1));
        } 

        // Gaussian cut-off given as a multiple of sigma.
        int gPos = cmdLine.find('G', "Gaussian-cutoff", 1);
        if (gPos != -1)
            params.setFuzzyCutOff(cmdLine.getFloat(gPos + 1));
                    
        // The smoothing lower bound is read as an integer.
        int bPos = cmdLine.find('B', "smoothing-bound", 1);
        if (bPos != -1) 
            params.setFuzzyLowerBound(cmdLine.getInt(bPos + 1));
                
        // A bare flag; smoothing is symmetrical unless -A is present.
        int aPos = cmdLine.find('A', "asymmetrical-smoothing");
        if (aPos != -1) 
            params.setSymmetricalFuzzy(false);
        // else default smoothing on both side
            
        int rPos = cmdLine.find('R', "ignore-rotomers");
        // A bare flag; rotatable bonds are taken into account unless -R is present.
        if (rPos != -1) 
            params.setIgnoreRotatableBonds(true);
            
        // PMAP data

        int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
        // Tells the parameters to use existing PMAP data under the given tag name.
        if (pPos != -1)
            params.setUsePMAP(cmdLine.getString(pPos + 1));

        // The descriptor is built from the parameters' string form, after all options above have
        // been applied.
        descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processCFOptions(int descrId)
            throws ArgumentException, MDParametersException {
        
        // The CF configuration file is mandatory.
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1)
            throw new ArgumentException("Missing CF configuration");

        CFParameters params = null;

        // MD config file
        params = new CFParameters(new File(cmdLine.getString(cPos + 1)));
        
        // The descriptor takes the parameters object itself.
        descriptors[descrId] = new ChemicalFingerprint(params);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processSimilarityOptions() throws ArgumentException {
        
        MDHypothesisGenerator hypoGen = null;
        
        // hypotheses determination -------------------------------------------

        int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2); // type, and scaling
        
        // The loop relies on each find call returning the next unprocessed -H occurrence, ending
        // with -1.
        while (hypoPos != -1) {
            
            // A bare -H means Minimum and also makes it the scaling hypothesis.
            if (cmdLine.getParamCount(hypoPos) == 0) { // default Minimum hypothesis
                verboseMsg("Using Minimum hypothesis" + NL);
                hypoNames.add("Minimum");
                scalingHypoIndex = hypoNames.size() - 1;
            }
            else
                for(int h = 0; h < MDHypothesisCreator.typeNames.length; ++h) 
                    if (cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {                        
                        // The name must match a type name exactly; an unknown name adds nothing
                        // here.
                        hypoNames.add(MDHypothesisCreator.typeNames[h]);
                        // A second parameter C marks the hypothesis used for scaling; with several
                        // C marks the last one wins.
                        if (cmdLine.getParamCount(hypoPos) == 2) // scaling
                            if (cmdLine.getString(hypoPos + 2).equals("C"))
                                scalingHypoIndex = hypoNames.size() - 1;
                            else System.err.println("Invalid option " + cmdLine.getString(hypoPos + 2));
                    }
            // Falls back to Minimum only while no name has been accepted yet; "-H Median -H Foo"
            // keeps only Median.
            if (hypoNames.size() == 0) { // type not found
                System.err.println("Missing or bad hypothesis name, using Minimum");
                hypoNames.add("Minimum");
                scalingHypoIndex = 0;
            }
            
            hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        }

        // zero threshold for MedianHypothesis

        int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
        // Accepted range is (0, 100]: 0 is rejected and 100 is allowed.
        if (zeroThreshPos != -1) { // default = -1.0f
            zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
            if (zeroThreshold <= 0.0f  || zeroThreshold > 100.0f) // argument checking
                throw new ArgumentException(
                    "Zero threshold percentage should be a value in (0.0, 100.0]");
        }
        // queries individually -----------------------------------------------

        compareQueries = (cmdLine.find('Q', "compare-queries") != -1);

        // With no hypothesis and no -Q there would be nothing to compare, so individual queries
        // are used.
        if (hypoNames.size() == 0 && !compareQueries) {
            System.err.println("Comparing against all individual queries");
            compareQueries = true;
        }
        
        // any max: default -----------------------------------------------------
	
		// descriptors
		andDescriptors = (cmdLine.find('r', "descriptors-and") != -1);
		
	    // metrics
		andMetrics = (cmdLine.find('m', "metrics-and") != -1);	   
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processStatisticsOptions() throws ArgumentException {
        
        // These flags only record the request; they are checked again below.
        byDescriptors = (cmdLine.find('d', "by-descriptors") != -1);
        byAll = (cmdLine.find('a', "by-all") != -1);
        byMetrics = (cmdLine.find('b', "by-metrics") != -1);

        // -s takes three parameters: lower bound, upper bound and histogram count.
        int metricDistPos = cmdLine.find('s', "metric-distribution", 3);
        if (metricDistPos != -1) {
            metricDistribution = true;

            lowerBound = cmdLine.getFloat(metricDistPos + 1);
            upperBound = cmdLine.getFloat(metricDistPos + 2);
            nHistograms = cmdLine.getInt(metricDistPos + 3);
        }

        // by descriptors: not implemented yet
		if (byDescriptors) {
            // -d is reported on standard error as ignored and switched off.
            notYetImplemented('d', "by-descriptors");
            byDescriptors = false;
        }
        
	    // by all: not yet implemented
		if (byAll) {
            // -a is treated the same way as -d.
            notYetImplemented('a', "by-all"); 
            byAll = false;
        }

        // memory safe mode: dissimilarities are not stored, but recalculated
        memorySafeMode = (cmdLine.find('f', "memory-safe-mode") != -1);

        // default
		if (!byDescriptors && !byMetrics && !byAll && !metricDistribution)
		    byMetrics = true;
		
		// evaluator function
	
		int selectivityPos = cmdLine.find('l', "selectivity-asymmetry", 1);
		// The asymmetry factor is passed to the evaluator in initEvaluator; the default is 0.5.
		if (selectivityPos != -1)
	        alpha = cmdLine.getFloat(selectivityPos + 1);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void processRemaining() {
        // Each argument no option step consumed is printed on standard error; the run is not
        // stopped.
        String unprocessed = cmdLine.getUnused();                                    
                     
		while (unprocessed != null) {            
	        System.err.println(unprocessed);
            unprocessed = cmdLine.getUnused();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void initSources() throws MDReaderException {
        
        // In descriptor-input mode the target reader is built from descriptor names instead of a
        // file; the test set and query readers always read molecule files.
        targetReader = initFileReader(targetFileName, descrInput);
        testSetReader = initFileReader(testSetFileName, false);
        queryReader = initFileReader(queryFileName, false);

        // Generated ids number the molecules; setCloneResult(false) is why initEvaluator copies
        // the queries into an MDArrayReader before keeping them.
        targetReader.setGenerateId(true);
        targetReader.setCloneResult(false); 
        testSetReader.setGenerateId(true);
        testSetReader.setCloneResult(false); 
        queryReader.setGenerateId(true);
        queryReader.setCloneResult(false); 
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static MDReader initFileReader(String fn, boolean descrInput) throws MDReaderException {
    
        // Descriptor input needs only the descriptor names.
        if (descrInput)
            return new MDFileReader(descrNames);
        
        // Descriptors given a tag by -t take stored values from that tag instead of calculating
        // them.
        MDFileReader r = new MDFileReader(fn, mdSet);
        for (int i = 0; i < descriptorCount; ++i)
            if (tagNames[i] != null)
                r.setTakeTag(i, tagNames[i]);
        
        return r;            
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void notYetImplemented(char shortForm, String longForm) {
        System.err.println("Option -" + shortForm + ", --" + longForm + " is not yet implemented, ignored");
    }
        
    ////////////////////////////////////////////////////////////////////////////////////

    private static void verboseMsg(String msg) {
        // Messages go to standard output even when -o sends the statistics to a file.
        if (verbose)
            System.out.print(msg);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void verboseDone() {
        if (verbose)
            System.out.println(" done");
    }    

    ////////////////////////////////////////////////////////////////////////////////////

    private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException, SAXException {
        // args[0] is "config" and args[1] is the XML file; everything after that is kept.
        String xmlFileName = args[1];
        
        SAXReader reader = new SAXReader();
        // external entities are not resolved
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        // External general and parameter entities are switched off on the SAX reader before
        // parsing.
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document doc = reader.read(new File(xmlFileName));
        
        StringBuffer sb = new StringBuffer();
        
        // Sections are turned into flags in a fixed order; the first call reports whether the XML
        // supplied the input file names.
        boolean inputInXml = transformInput(sb, doc);
        transformOutput(sb, doc);
        transformDescriptors(sb, doc);
        transformSimilarityOptions(sb, doc);
        transformStatisticsOptions(sb, doc);
        
        // Tokens are split on whitespace, so an attribute value containing spaces becomes several
        // arguments.
        StringTokenizer stk = new StringTokenizer(sb.toString());
        // Sized to the XML tokens plus the arguments after the file name; "config c.xml -v" with
        // 10 XML tokens gives 11.
        String[] newArgs = new String[stk.countTokens() + args.length - 2];
        
        // if input is not defined in xml then
        // we expect input file names from cmd line!
        int i = 0;
        // File names are positional, so without an Input element the command-line arguments, which
        // must then hold the names, come first.
        if (!inputInXml) {
            for (int j = 2; j < args.length; ++j)
                newArgs[i++] = args[j];
        }
        
        while (stk.hasMoreTokens()) {
            newArgs[i++] = stk.nextToken();
        }
        
        // if input is defined in xml then
        // remaining command line arguments are appended to the end of args
        if (inputInXml) {
            // With input from XML, the extra command-line arguments follow the generated flags.
            for (int j = 2; j < args.length; ++j)
                newArgs[i++] = args[j];
        }
        
        return newArgs;
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static boolean transformInput(StringBuffer sb, Document doc) {
        // Matches the first Input element found below the root.
        Element inp = (Element)doc.selectSingleNode("//*/Input");
        if (inp == null)
            return false;
        // Emits target, test and query names in positional order; a missing attribute appends the
        // text null.
        sb.append(inp.attributeValue("TargetFile")).append(' ')
          .append(inp.attributeValue("TestFile")).append(' ')
          .append(inp.attributeValue("QueryFile")).append(' ');
        return true;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////

    private static void transformOutput(StringBuffer sb, Document doc) {
        // Without an Output element no output flags are generated.
        Element out = (Element)doc.selectSingleNode("//*/Output");
        if (out == null)
            return;
        
        String fn = out.attributeValue("FileName");
        if (fn != null)    
        	sb.append(" -o ").append(fn).append(' ');
        
        String prec = out.attributeValue("Precision");
        if (prec != null)
            sb.append(" -e ").append(prec).append(' ');
        
        String targetHitOut = out.attributeValue("TargetHitOutput");
        // Only the exact value "true" turns on hit-file output.
        if (targetHitOut != null && targetHitOut.equals("true"))
            sb.append(" -T ");
    }
    
    ////////////////////////////////////////////////////////////////////////////////////
    
    private static void transformDescriptors(StringBuffer sb, Document doc) {
        // One -k block per Descriptor element, in document order, which matches the block-by-block
        // parsing in processDescriptorOptions.
        List l = doc.selectNodes("//*/Descriptors/Descriptor");
        Iterator it = l.iterator();
        
        while (it.hasNext()) {
            Element e = (Element)it.next();
            String type = e.attributeValue("Type");
            
            // -c is always emitted, so a descriptor without ConfigFile gets the text null as its
            // file.
            sb.append(" -k ").append(type).append(" -c ").append(e.attributeValue("ConfigFile"));
            String tag = e.attributeValue("UseTag");
            if (tag != null)
                sb.append(" -t ").append(tag);

            // Both attributes map to -z; if both are present, two -z flags are produced.
            appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
            appendOptional(sb, e, "FuzzySmoothingVector", "-z");
            appendOptional(sb, e, "GaussianCutoff", "-G");
            appendOptional(sb, e, "SmoothingBound", "-B");
            // Boolean attributes turn into bare flags only when they equal "true".
            if ("true".equals(e.attributeValue("AsymmetricalSmoothing")))
                sb.append(" -A ");
            if ("true".equals(e.attributeValue("IgnoreRotatableBonds")))
                sb.append(" -R ");
            // Metric names are nested inside this descriptor's block, so -M applies to it.
            transformMetrics(sb, e.selectNodes("Metrics/Metric"));
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////////

    private static void transformMetrics(StringBuffer sb, List metrics) {
        boolean first = true;
        Iterator it = metrics.iterator();
        while (it.hasNext()) {
            Element e = (Element)it.next();
            // A single -M precedes all the names; no Metric elements means no -M, so every metric
            // is used.
            if (first) {
                sb.append(" -M "); 
                first = false;
            }
            sb.append(e.attributeValue("Name")).append(' ');
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
        // Without a SimilarityOptions element no similarity flags are emitted, and
        // processSimilarityOptions falls back to individual queries.
        Element inp = (Element)doc.selectSingleNode("//*/SimilarityOptions");
        if (inp != null) {
            if (inp.attributeValue("CompareQueries") != null &&
                inp.attributeValue("CompareQueries").equals("true"))
                sb.append(" -Q ");
            if (inp.attributeValue("MetricsAnd") != null &&
                inp.attributeValue("MetricsAnd").equals("true"))
                sb.append(" -m ");
            if (inp.attributeValue("DescriptorsAnd") != null && 
                inp.attributeValue("DescriptorsAnd").equals("true"))
                sb.append(" -r ");
            List l = inp.selectNodes("Hypotheses/Hypothesis");
            Iterator it = l.iterator();
            while (it.hasNext()) {
                Element e = (Element)it.next();
                // -H followed by the type and an optional C, matching the up-to-two-parameter
                // lookup for -H.
                sb.append(" -H ").append(e.attributeValue("Type"));
                if (e.attributeValue("Consensus") != null &&
                    e.attributeValue("Consensus").equals("true"))
                    sb.append(" C ");
            }
            // The value is validated later against (0, 100].
            if (inp.attributeValue("ZeroThreshold") != null)
                sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    private static void transformStatisticsOptions(StringBuffer sb, Document doc) {
        // Without a StatisticsOptions element, processing defaults to per-metric statistics.
        Element inp = (Element)doc.selectSingleNode("//*/StatisticsOptions");
        if (inp == null)
            return;
        
        if (inp.attributeValue("ByMetrics") != null &&
            inp.attributeValue("ByMetrics").equals("true"))
            sb.append(" -b ");
        if (inp.attributeValue("ByDescriptors") != null &&
            inp.attributeValue("ByDescriptors").equals("true"))
            sb.append(" -d ");        
        if (inp.attributeValue("ByAll") != null &&
            inp.attributeValue("ByAll").equals("true"))
            sb.append(" -a ");
        if (inp.attributeValue("MemorySafeMode") != null &&
            inp.attributeValue("MemorySafeMode").equals("true"))
            sb.append(" -f ");

        // Each MetricDistribution element adds -s with its three values in the order -s expects.
        List l = inp.selectNodes("MetricDistribution");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element)it.next();
            sb.append(" -s ").append(e.attributeValue("LowerBound")).append(' ')
              .append(e.attributeValue("UpperBound")).append(' ').append(e.attributeValue("HistogramCount"));            
        }

        l = inp.selectNodes("SelectivityAsymmetry");
        it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element)it.next();
            // The asymmetry value is taken from the attribute named AsymmeteryRatio.
            sb.append(" -l ").append(e.attributeValue("AsymmeteryRatio"));
        }
    }
    
    /**
     * Appends the flag and the attribute value whether or not the attribute exists.
     */
    private static void append(StringBuffer sb, Element n, String attr, String flag) {
        sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
    }

    /**
     * Appends the flag only when the attribute exists, so absent options keep their defaults.
     */
    private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
        if (n.attributeValue(attr) != null)
            sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
    }

}
