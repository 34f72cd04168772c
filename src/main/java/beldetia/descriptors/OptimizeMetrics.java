package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;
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
 * Optimizes multiple metrics of molecular descriptors.<br>
 *
 */
public class OptimizeMetrics {

    private static final String NL = System.getProperty("line.separator");
    private static final String UserHome = System.getProperty("user.home");
    private static final String FileSep = System.getProperty("file.separator");

    private static final String PrgName = "OptimizeMetrics";
    private static final String PrgHeader =
            NL + "OptimizeMetrics"
            + " - " + "Molecular Descriptor Dissimilarity Metrics Optimizer "
            + VersionInfo.JCHEM_VERSION + "," + NL
            + "(C) 2002-2013 Example Corp." + NL;

    private static final String UsageInfo =
	PrgHeader +
	"Generates parameter values for metrics used in similarity comparisons." + NL +
        ""  + NL +
	"Usage: optimizemetrics <target file> <test file> <query file> [options]" + NL +
	"" + NL +
	"General options: " + NL +
	"  -h, --help               this help message" + NL +
	"  -x, --expert-help        advanced options for expert users" + NL +
        "  -v, --verbose            verbose" + NL +
        "" + NL +
        "Output options:" + NL +
        "  -e, --precision <prec>   number of decimal places after the decimal point" + NL +
	"" + NL +
	"Descriptor options: " + NL +
        "  -k, --descriptor <type> <common descriptor options> <type specific flags> " + NL +
        "                           use descriptors of the given type " + NL +
        "                             according to the type specific flags (see below)" + NL +
        "                             Supported types are: ChemicalFingerprint, PharmacophoreFingerprint" + NL +
	"" + NL +
	"Common descriptor options: " + NL +
        "  -c, --config <configfile> " + NL +
	"                           path and name of the XML configuration file" + NL +
	"  -o, --output <filepath>  output xml file path and name" + NL +
        "  -t, --use-tag [<name>]   use existing descriptor data" + NL +
        "  -M, --metric <name> <type-name> <metric specific flags>" + NL +
        "                           configure a parametrized metric with name <name>" + NL +
        "                             as specified in the metric specific flags." + NL +
        "                             Supported type names are: Tanimoto, Euclidean." + NL +
        "                             This option may appear more than once." + NL +
	"" + NL +
	"Descriptor type specific flags: " + NL +
	"" + NL +
        "2D pharmacophore fingerprint options:" + NL +
        "  -z, --fuzzy <smoothing factor> " + NL +
        "                           generate fuzzy fingerprints with the given" + NL +
        "                             fuzzy smoothing factor " + NL +
        "" + NL +
	"Metric specific flags: " + NL +
        "  -w, --weights            metric is weighted, generate optimized weights." + NL +
        "  -W, --cell-weights       weights for Euclidean metric of pharmacophore" + NL +
        "                           fingerprints is optimized separately for each" + NL +
        "                           fingerprint cell. Valid only for descriptor" + NL +
        "                           PharmacophoreFingerprint and metric Euclidean." + NL +
        "  -s, --scale-factor       metric is scaled, generate optimized scale factor." + NL +
        "  -a, --asymmetry-factor   metric is asymmetric, generate optimized" + NL +
        "                             asymmetry factor." + NL +
        "  -n, --normalize          normalize metric to have dissimilarity values" + NL +
        "                             as floats between 0 and 1. " + NL +
        "" + NL +
        "Similarity options:" + NL +
        "  -Q, --compare-queries    compare against query descriptor sets" + NL +
        "  -H, --compare-hypothesis [<name> [C]]" + NL +
        "                           compare against hypothesis <name>" + NL +
        "                             Valid names are: Minimum, Average, Median." + NL +
        "                             Default hypothesis type is Minimum." + NL +
        "                             'C' indicates consensus fingerprint." + NL +
        "                             This flag may occur more than once with different" + NL +
        "                             hypothesis types." + NL +
        "" + NL +
        "Parameter optimization options:" + NL +
        "  -p, --percentage <value> minimal percentage of similar molecules required" + NL +
        "                             to be hits. Default value is 80." + NL +
        "  -f, --evaluator-function <name> <asymmetry-factor>" + NL +
        "                           use the specified evaluator function as the goal" + NL +
        "                             function of optimization. Allowed types are:" + NL +
        "                             Enrichment, SelectivityEffectiveness," + NL +
        "                             ActiveHitDistribution. " + NL +
        "                             Asymmetry-factor should be specified only for" + NL +
        "                             function SelectivityEffectiveness. Its default" + NL +
        "                             value is 0.5 (no asymmetry)." + NL +
        "                             Default function is Enrichment. Only one goal" + NL +
        "                             can be specified at a time." + NL +
        "" + NL +
        "";

    private static final String ExpertOptions =
        ""  + NL +
        "Advanced options for expert users:" + NL +
        "" + NL +
        "2D pharmacophore fingerprint options:" + NL +
        "  -P, --PMAP-tag [<name>]  use existing PMAP data" + NL +
        "" + NL +
        "Similarity options:" + NL +
        "  -Z, --zero-threshold    percentage threshold for zero limit in median" + NL +
        "                             hypothesis" + NL +
        "" + NL +
        "Output options:" + NL +
        "  -l, --split-output       split output configuration file by metrics" + NL +
	"" + NL +
	"";

    /**
     * This is not reset by clearAllVariables, so a value set through setLicenseEnvironment
     * persists across runs of main.
     */
    private static String licenseEnvironment = "";
    // holds the command line options
    private static CmdLine cmdLine = null;

    // verbose option
    private static boolean verbose = false;

    // input file names
    private static String targetFileName = null;
    private static String similarFileName = null;
    private static String queryFileName = null;
    // descriptor file option; always false, unless direct descriptor file input
    // is added
    private static boolean descrInput = false;

    // descriptor options
    private static int descriptorCount = 0;
    private static MolecularDescriptor[] descriptors = null;
    private static String[] tagNames = null;
    private static String[] descrNames = null;
    
    // output options
    private static boolean splitOutput = false;
    /**
     * The default number of decimal places, used unless -e is given.
     */
    private static int precision = 2;

    // similarity options
    private static ArrayList hypoNames = new ArrayList();
    /**
     * -1 means -Z was not given. Valid given values lie in (0, 100].
     */
    private static float zeroThreshold = -1;

    // initialization
    // query file reader
    private static MDReader queryReader = null;
    // similar sets file reader
    private static MDReader similarReader = null;
    // target set file reader
    private static MDReader targetReader = null;
    // similar sets array reader
    private static MDArrayReader sReader = null;
    // target sets array reader
    private static MDArrayReader dReader = null;
    // generated configuration files
    private static PrintStream[] outFiles = null;
    // index of hypothesis used for scaling generated metrics
    private static int scalingHypoIndex = -1;

    // minimal percentage of similar molecules required to be hits
    private static float percentage = 80;
    // alpha value for SelectivityEffectiveness
    private static float alpha = 0.5f;
    // Metric indices
    private static int[][] metricIndices = null;
    // compare queries flag in similarity comparison
    // If this flag is true, then similar hits are selected by comparing the
    // similar fingerprints against all available query fingerprints
    private static boolean compareQueries = false;
    // evaluator function name is Enrichment by default
    private static String evaluatorFunctionName = "Enrichment";

    // multiple similarity object
    private static MDSimilarity similarity = new MDSimilarity();
    // hit evaluator
    private static MDHitEvaluator evaluator = null;
    // optimizer
    private static MDMetricOptimizer optimizer = null;
    
    // mdSet used to parse MolecularDescriptors and MDParameters from XML
    private static MDSet mdSet = null;
    
    /**
     * Starts up OptimizeMetrics program by processing the command line
     * arguments and performing the optimization run.
     *
     * @param args Command line options.
     */
    public static void main(String[] args) {

        // All state is static, so it is reset first. This lets main run repeatedly in one JVM
        // without carrying options over from a previous run.
        clearAllVariables();

        try {
            // In "config" mode args[1] names an XML file whose contents are turned into ordinary
            // command line arguments before parsing.
            if (args.length > 0 && args[0].equals("config")) {
                args = getArgsFromXML(args);
            }

            // initialise and check command line
            cmdLine = new CmdLine(args);
            // A false return means help was printed, and nothing else runs.
            if (processCmdLineOptions()) {

                // set up mdSet
                mdSet = new MDSet(descriptorCount);
                // mdSet must exist before initSources, because initFileReader creates the readers
                // against it.
                mdSet.setDescriptors(descriptors);
                MDSetParameters mdSetPar = new MDSetParameters(descriptorCount);
                mdSet.setParameters(mdSetPar);

                // set up sources
                initSources();
                // set up optimizer
                initOptimizer();

                // licence
                checkLicense();

                verboseMsg(NL + "Processing started at " +
                           new GregorianCalendar().getTime() +
                           NL);

                // processing
                for (int d = 0; d < descriptorCount; d++){
                    MolecularDescriptor descr = descriptors[d];
                    MDParameters params = descr.getParameters();
                    params.setOutputPrecision(precision);
                    for (int m = 0; m < metricIndices[d].length; m++) {
                        int index = metricIndices[d][m];
                        // The metric must be selected before reading its name and flags, since
                        // these getters refer to the current metric.
                        params.setCurrentParametrizedMetric(index);
                        String metricName = params.getMetricName();

                        if (verbose) {
                            String messageHeader = NL + "Optimizing parameters for descriptor " +
                                                   descrNames[d] + ", metric " +
                                                   metricName;

                            // parameterMessage opens with " (" for the first set flag and uses ",
                            // " afterwards; the ")" is added only if something was appended. For
                            // example, weighted and normalized give " (weighted, normalized)".
                            String message = "";
                            message += parameterMessage(message, params.isWeighted(), "weighted");
                            message += parameterMessage(message, params.isScaled(), "scaled");
                            message += parameterMessage(message, params.isAsymmetric(), "asymmetric");
                            message += parameterMessage(message, params.isNormalized(), "normalized");
                            message += message.length() == 0 ? "" : ")";

                            verboseMsg(messageHeader + message + NL);
                        }

                        // Optimization and evaluation each read both array readers from the start,
                        // so they are rewound after every pass.
                        optimizer.optimizeParameters(d, index, sReader, dReader);
                        sReader.reset();
                        dReader.reset();
                        // Evaluation stores the threshold in the descriptor parameters, so it must
                        // precede writeSplitOutput and the XML output below.
                        evaluateOptimization(d, index, sReader, dReader);
                        sReader.reset();
                        dReader.reset();
                        if (splitOutput) {  // write metric into separate config file
                            writeSplitOutput(descr, metricName);
                        }
                    }
                    // The descriptor's XML holds all its optimized metrics and is written once,
                    // after the last one. System.out is left open for later descriptors.
                    String xmlString = descr.getParameters().toString();
                    outFiles[d].println(xmlString);
                    if (outFiles[d] != System.out) outFiles[d].close();
                }

                // clean up
                queryReader.close();
                sReader.close();
                dReader.close();

                verboseMsg(NL + "Processing finished at " +
                           new GregorianCalendar().getTime() +
                           NL);
            }
        } catch (Exception ex) {
            // Errors are reported and main returns normally; no exit status is set.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Ensures that all static variables used in the optimization process are set
     * to default values.
     */
    private static void clearAllVariables() {
        cmdLine = null;
        verbose = false;
        targetFileName = null;
        similarFileName = null;
        queryFileName = null;
        descrInput = false;
        descriptorCount = 0;
        descriptors = null;
        tagNames = null;
        descrNames = null;
        splitOutput = false;
        precision = 2;
        hypoNames = new ArrayList();
        zeroThreshold = -1;
        queryReader = null;
        similarReader = null;
        targetReader = null;
        sReader = null;
        dReader = null;
        outFiles = null;
        scalingHypoIndex = -1;
        percentage = 80;
        alpha = 0.5f;
        metricIndices = null;
        compareQueries = false;
        evaluatorFunctionName = "Enrichment";
        similarity = new MDSimilarity();
        evaluator = null;
        optimizer = null;
        mdSet = null;
    }

    /**
     * Creates a message to be printed by verbose output saying how the
     * descriptor metric is configured.
     *
     * @param message The beginning of the message so far, to be extended
     * @param isParameterSet Boolean value indicating whether the parameter of
     * interest is set
     * @param messageToAdd The message that will describe the parameter of
     * interest if it is set.
     * @return The message extended by the description of the parameter
     * of interest if necessary
     */
    private static String parameterMessage(String message, boolean isParameterSet,
            String messageToAdd) {
        if (isParameterSet) {
            if (message.length() == 0) {
                return " (" + messageToAdd;
            } else {
                return ", " + messageToAdd;
            }
        }
        return "";
    }

    /**
     * Prints a descriptor metric optimizer status message and sets the descriptor
     * metric's threshold.
     *
     * @param descrIndex Index of descriptor being optimized.
     * @param metricIndex Index of metric being optimized.
     * @param sReader File containing molecules similar to hypothesis.
     * @param dReader File containing molecules dissimilar to hypothesis.
     * @throws MDReaderException Can arise from unforeseen initialization
     * problems in array readers.
     */
    private static void evaluateOptimization(int descrIndex, int metricIndex,
            MDReader sReader, MDReader dReader) throws MDReaderException {
        evaluator.getNumberOfSimilars();
        // E is the value of the chosen evaluator function at the given hit percentage.
        float E = evaluator.evaluateByMetric(descrIndex, metricIndex, percentage, sReader, dReader);

        verboseMsg("Maximal " + evaluatorFunctionName + " reached " + E + NL);
        verboseMsg("Number of similar hits        " +
                   evaluator.getNumberOfSimilarHits() +
                   NL);
        verboseMsg("Number of target hits         " + evaluator.getNumberOfDissimilarHits() +
                   NL);
        // Set calculated threshold in current descriptor
        float threshold = evaluator.getThreshold(descrIndex, metricIndex);
        verboseMsg("Threshold                     " + threshold +
                   NL);
        // Storing the threshold here is what puts it into the XML that main writes for this
        // descriptor.
        descriptors[descrIndex].getParameters().setThreshold(threshold);
    }

    /**
     * Initializes the multiple similarity object that will be used to compare
     * the queries, similar molecules and dissimilar molecules, and sets up the
     * hit evaluator and the metric optimizer.
     *
     * @throws MDReaderException Can be a result of MDHypothesisGenerator and
     * MDArrayReaderException.
     */
    private static void initOptimizer() throws MDReaderException {
        // After these calls the file readers are closed. All later passes over similar and target
        // molecules go through the array readers and their reset().
        sReader = new MDArrayReader(similarReader);
        similarReader.close();
        dReader = new MDArrayReader(targetReader);
        targetReader.close();
        // The query file reader stays open here; main closes it after processing.
        MDArrayReader qReader = new MDArrayReader(queryReader);
        // Queries are added individually only with -Q. The reset rewinds qReader so the hypothesis
        // loop below starts from the first query.
        if (compareQueries) {
            similarity.addQueries(qReader);
            qReader.reset();
        }
        // One hypothesis is generated per requested name, each built from all queries. qReader is
        // rewound after every pass so the next generator sees the full set.
        for (int h = 0; h < hypoNames.size(); h++) {
            MDHypothesisGenerator hypoGen = MDHypothesisCreator.create((String) hypoNames.get(h));
            // zeroThreshold stays -1 unless -Z was given, and only median hypothesis generators
            // use it.
            if (hypoGen instanceof MDMedHypothesisGenerator && zeroThreshold >= 0) {
                ((MDMedHypothesisGenerator) hypoGen).setZeroPercentageThreshold(zeroThreshold);
            }
            MDSet query = qReader.next();
            while (query != null) {
                hypoGen.add(query);
                query = qReader.next();
            }
            qReader.reset();
            MDSet hypothesis = hypoGen.generate();
            similarity.addQuery(hypothesis);

            // if index is chosen, component descriptors of hypotheses will be
            // used for scaling the metric
            if (h == scalingHypoIndex) {
                for (int d = 0; d < hypothesis.size(); d++) {
                    MolecularDescriptor component = hypothesis.getDescriptor(d);
                    component.getParameters().setScalingHypothesis(component);
                }
            }
        }

        // Without -H no scaling hypothesis was chosen. A minimum hypothesis is then built only to
        // supply scaling components; it is not added as a query.
        if (scalingHypoIndex == -1) { // use minimum as default
            MDMinHypothesisGenerator hypoGen = new MDMinHypothesisGenerator();
            MDSet query = qReader.next();
            while (query != null) {
                hypoGen.add(query);
                query = qReader.next();
            }
            qReader.reset();
            MDSet hypothesis = hypoGen.generate();
            // The hypothesis has one component per descriptor in mdSet, so its components line up
            // with the descriptor indices.
            for (int d = 0; d < mdSet.size(); d++) {
                MolecularDescriptor component = hypothesis.getDescriptor(d);
                component.getParameters().setScalingHypothesis(component);
            }
        }
        for (int d = 0; d < descriptorCount; d++) {
            for (int m = 0; m < metricIndices[d].length; m++) {
                similarity.useMetric(d, metricIndices[d][m], Float.MAX_VALUE);
            }
        }

        similarity.passWithOneMetric();
        similarity.passWithOneDescriptor();
        similarity.setComponentWise(true);

        // The evaluator wraps the similarity object, so the metrics and pass modes must all be set
        // before this point.
        evaluator = new MDHitEvaluator(similarity);
        int evaluatorIndex = evaluator.getEvaluatorFunctionIndex(evaluatorFunctionName);
        evaluator.setCurrentEvaluatorFunction(evaluatorIndex);
        // Alpha is passed on whatever function is chosen. It is changed from 0.5 only by -f
        // SelectivityEffectiveness with a second parameter.
        evaluator.setSelectivityAsymmetryFactor(alpha);

        optimizer = new MDMetricOptimizer(evaluator);
        optimizer.percentage = percentage;
    }

    /**
     * Processes all available command line options.
     */
    private static boolean processCmdLineOptions() throws ArgumentException,
            FileNotFoundException, IOException, ParseException,
            MDReaderException, SQLException, MDParametersException {

        // Help is checked before alloc, so -h and -x work without any -k option.
        if (cmdLine.isEmpty() ||
            cmdLine.find('h', "help") != -1) {
            System.out.println(UsageInfo);
            return false;
        } else {
            if (cmdLine.find('x', "expert-help") != -1) {
                System.out.println(UsageInfo + ExpertOptions);
                return false;
            }
            // alloc must run before the option processing below, which fills the arrays it
            // creates.
            alloc(); // set arrays
            getInputFileNames();

            // verbose must be set before the first verboseMsg call.
            verbose = (cmdLine.find('v', "verbose") != -1);
            verboseMsg(PrgHeader + NL);

            // processing the options
            processSDFileOptions(); // placeholder
            processOutputOptions();
            // -k option is required for optimization
            processDescriptorOptions();
            processSimilarityOptions();
            processOptimizerOptions();
            // This runs last, so that only options no earlier step consumed are reported.
            processRemaining();
            return true;
        }
    }

    /**
     * Three positional file names are required, in the order target, similar (test), query.
     */
    private static void getInputFileNames()
        throws ArgumentException {
        targetFileName = cmdLine.getFileName(0);
        if(targetFileName == null){
            throw new ArgumentException("Missing target, similar and query file names");
        }

        similarFileName = cmdLine.getFileName(1);
        if(similarFileName == null){
            throw new ArgumentException("Missing similar and query file names");
        }

        queryFileName = cmdLine.getFileName(2);
        if(queryFileName == null){
            throw new ArgumentException("Missing query file name");
        }
    }
    
    /**
     * Allocates internal arrays for storing descriptors, descriptor tag names,
     * optimized parameter files and dissimilarity metric indices.
     *
     * @throws ArgumentException Thrown if descriptor count is zero.
     * Optimization cannot be performed without molecular descriptors.
     */
    private static void alloc() throws ArgumentException {
        // Each -k occurrence is one descriptor. Every per-descriptor array below is indexed the
        // same way.
        descriptorCount = cmdLine.countFlag('k', "descriptor");
        if (descriptorCount == 0) {
            throw new ArgumentException("At least one molecular descriptor should be specified");
        }
        descriptors = new MolecularDescriptor[descriptorCount];
        tagNames = new String[descriptorCount];
        descrNames = new String[descriptorCount];
        metricIndices = new int[descriptorCount][];
        outFiles = new PrintStream[descriptorCount];
    }

    /**
     * Placeholder for SD file related options.
     *
     * @throws ArgumentException
     */
    private static void processSDFileOptions()
        throws ArgumentException {
    }

    /**
     * Processes output options.
     *
     * @throws ArgumentException
     * @throws FileNotFoundException
     */
    private static void processOutputOptions() throws ArgumentException, FileNotFoundException {
        int precPos = cmdLine.find('e', "precision", 1);
        if (precPos != -1) {
            precision = cmdLine.getInt(precPos + 1);
        }
        splitOutput = cmdLine.find('l', "split-output") != -1;
    }

    /**
     * Processes the -k, --descriptor dynamic blocks of the command line,
     * inspecting the given descriptor type and forwarding further processing
     * of flags to processing functions specialized for descriptor types.
     *
     * @throws ArgumentException
     * @throws IOException
     * @throws ParseException
     * @throws SQLException
     * @throws MDParametersException
     */
    private static void processDescriptorOptions()
        throws ArgumentException, IOException,
               ParseException, SQLException, MDParametersException {

        // allocated arrays should be filled properly in the same order

        for (int i = 0; i < descriptorCount; i++) {

            // Locking confines the following finds to the i-th -k block, so the -c, -o, -t and -M
            // options found here belong to this descriptor only. The block must be unlocked before
            // the next iteration locks the next one.
            cmdLine.lockDynamicBlock('k', "descriptor");
            // get descriptor type and assign default tag name
            String descrType = cmdLine.getParamString('k', "descriptor");
            if (descrType == null) {
                throw new ArgumentException("Missing descriptor type or descriptor name");
            }
            // The type name also serves as the default tag name for -t without a name.
            descrNames[i] = descrType;

            // common options
            processCommonDescriptorOptions(i, descrType);

            // descriptor specific options
            if (descrType.equals("PharmacophoreFingerprint") ||
                descrType.equals("PF")) {
                processPharmacophoreFingerprintOptions(i);

                // common metric options
                processCommonMetricOptions(i);

                // metric specific options
                // not available yet
                processPharmacophoreFingerprintMetricOptions(i);
            } else if (descrType.equals("ChemicalFingerprint") ||
                       descrType.equals("CF")) {
               processChemicalFingerprintOptions(i);

               // common metric options
               processCommonMetricOptions(i);
            } else {
                MolecularDescriptor md = MolecularDescriptor.newInstance(descrType);
                int cPos = cmdLine.find('c', "config", 1);
                if (cPos == -1 && md.needsConfig()){
                    throw new ArgumentException("Missing -c flag. A valid XML configuration file has to be provided.");
                }
                String paramName = md.getParametersClassName();
                // Any exception in this block becomes the "Wrong name" ArgumentException. That
                // includes failures reading the configuration file and errors from the metric
                // options.
                try{
                    Class p = Class.forName(paramName);
                    // The parameters class is created reflectively through its no-argument
                    // constructor, so a custom descriptor's parameters class must provide one.
                    MDParameters params = (MDParameters) p.newInstance();

                    if (md.needsConfig()) {
                        params.fromFile(new File(cmdLine.getString(cPos + 1)));
                    }
                    md.setParameters(params);
                    descriptors[i] = md;

                    // common metric options
                    processCommonMetricOptions(i);
                } catch(Exception cnfe) {
                    cnfe.printStackTrace();
                    throw new ArgumentException("Wrong name: custom MolecularDescriptor " +
                                                 descrType +
                                                 " is not available. Failed to access MDParameters" +
                                                 " subclass " +
                                                 paramName +
                                                 ".");
                }
            }
            cmdLine.unlockDynamicBlock();
        }
    }

    /**
     * Processes descriptor options of the command line that are common in all
     * descriptors.
     *
     * @param descrId Identifier of a unique descriptor the options belong to.
     * @param defaultTagName Default tag name for the descriptor identified by descrId.
     *
     * @throws ArgumentException Thrown if the -o output argument cannot be
     * parsed. Prints error message if cannot initialize the output file.
     */
    private static void processCommonDescriptorOptions(int descrId, String defaultTagName)
        throws ArgumentException {

        // tag name
        int tPos = cmdLine.find('t', "use-tag", 0, 1);
        if (tPos != -1) {
            tagNames[descrId] = cmdLine.getParamCount(tPos) == 0 ?
                                defaultTagName : cmdLine.getString(tPos + 1);
        }

        // output option
        outFiles[descrId] = System.out;
        int outPos = cmdLine.find('o', "output", 1);
        if ( outPos != -1 ) {
            String fn = cmdLine.getString(outPos + 1);
            try {
                // If the file cannot be opened, the error is printed and output for this
                // descriptor stays on System.out.
                outFiles[descrId] = new PrintStream(
                    new BufferedOutputStream( new FileOutputStream(fn) ));
            } catch (IOException ioe) {
                System.err.println("Failed to create file " + fn);
            }
        }
    }

    /**
     * Processes all those parts of the command line that are
     * common to all metrics. The -M, --metric dynamic block is
     * locked for adding metrics.
     *
     * @param descrId Identifier of the unique descriptor to which the metrics
     * added in this phase belong.
     *
     * @throws ArgumentException Thrown if the number of -M, --metric
     * arguments is zero or the arguments cannot be parsed.
     * @throws MDParametersException Can occur when adding metric to descriptor
     * parameters fails.
     */
    private static void processCommonMetricOptions(int descrId) throws ArgumentException,
            IllegalArgumentException, MDParametersException {

        MolecularDescriptor md = descriptors[descrId];
        MDParameters params = md.getParameters();

        // metric options, allocation
        int nMetrics = cmdLine.countFlag('M', "metric");
        if (nMetrics == 0) {
            throw new ArgumentException("At least one metric should be specified for descriptor " +
                                        descrNames[descrId]);
        }
        metricIndices[descrId] = new int[nMetrics];
        for (int m = 0; m < nMetrics; m++) {
            // Each -M block is locked in turn, so the -w, -W, -s, -a and -n flags below apply only
            // to the metric being added in this iteration.
            cmdLine.lockDynamicBlock('M', "metric");

            // A metric takes one or two parameters. One is the type only, leaving the name null.
            // Two are the name followed by the type.
            int metrPos = cmdLine.find('M', "metric", 1, 2);
            if (metrPos == -1) {
                throw new ArgumentException("Incorrect number of parameters in metric specification of descriptor " +
                                            descrNames[descrId]);
            }

            String metricName = null;
            String metricType = null;

            int mp = cmdLine.getParamCount(metrPos);
            if (mp == 1) { // only metric type name
                metricType = cmdLine.getString(metrPos + 1);
            } else {
                metricName = cmdLine.getString(metrPos + 1);
                metricType = cmdLine.getString(metrPos + 2);
            }

            // get index of parametrized metric
            metricIndices[descrId][m] = params.addParametrizedMetric(metricName, metricType, queryFileName);
            // set current parametrized metric to the one just added
            params.setCurrentParametrizedMetric(metricIndices[descrId][m]);

            // If both -w and -W are given, -w takes precedence and -W is ignored, matching the
            // Weighted/WeightedCellwise order in transformMetrics.
            if (cmdLine.find('w', "weights") != -1) {
                // A Euclidean pharmacophore metric gets separate feature and distance weight
                // vectors, all starting at 1.0. Every other metric gets a single vector of
                // getNumberOfWeights() ones.
                if (md instanceof PharmacophoreFingerprint && metricType.equals("Euclidean")) {
                    params.setCellwiseWeights(false);
                    int nFeatures = ((PFParameters) params).getNumberOfFeatures();
                    int nDistances = ((PFParameters) params).getNDists();
                    float[] featureWeights = new float[nFeatures];
                    float[] distanceWeights = new float[nDistances];
                    for (int f = 0; f < nFeatures; f++) {
                        featureWeights[f] = 1.0f;
                    }
                    for (int d = 0; d < nDistances; d++) {
                        distanceWeights[d] = 1.0f;
                    }
                    ((PFParameters) params).setWeights(featureWeights, distanceWeights);
                } else {
                    int nWeights = params.getNumberOfWeights();
                    float[] weights = new float[nWeights];
                    for (int w = 0; w < weights.length; w++) {
                        weights[w] = 1.0f;
                    }
                    params.setWeights(weights);

                    // This cast assumes an FBPA metric only appears on a descriptor whose
                    // parameters are PFParameters.
                    if (metricType.equals("FBPA")) {
                        // set default value 22
                        ((PFParameters) params).setFuzzinessFactor(22.0f);
                    }
                }
            } else if (cmdLine.find('W', "cell-weights") != -1) {
               // Cell-wise weights exist only for the Euclidean metric of a pharmacophore
               // fingerprint; any other pairing is rejected.
               if (!(md instanceof PharmacophoreFingerprint) ||
                   !metricType.equals("Euclidean")) {
                   throw new ArgumentException("Option '-W' ('--cell-weights') is not available for metric " +
                                               metricType + " and descriptor " +
                                               descrNames[descrId]);
              }
              params.setCellwiseWeights(true);
              int nWeights = params.getNumberOfWeights();
              float[] weights = new float[nWeights];
              for (int w = 0; w < weights.length; w++) {
                  weights[w] = 1.0f;
              }
              params.setWeights(weights);
            }
            // Only the presence of the flag matters. 1.0 is the scale factor set before
            // optimization.
            if (cmdLine.find('s', "scale-factor") != -1) {
                params.setScaleFactor(1.0f);
            }
            // Only the presence of the flag matters. 0.0 is the asymmetry factor set before
            // optimization.
            if (cmdLine.find('a', "asymmetry-factor") != -1) {
                params.setAsymmetryFactor(0.0f);
            }
            if (cmdLine.find('n', "normalize") != -1) {
                params.setNormalized(true);
            }
            cmdLine.unlockDynamicBlock();
        }
    }
    
    /**
     * Processes descriptor options given with the option flag -k pharmacophorefingerprint
     * on command line.
     *
     * @param descrId Identifier of a unique descriptor the options belong to.
     *
     * @throws ArgumentException Missing PharmacophoreFingerprint configuration.
     */
    private static void processPharmacophoreFingerprintOptions(int descrId)
        throws ArgumentException, IOException, ParseException, SQLException,
        MDParametersException {

        // PF configuration file
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing PharmacophoreFingerprint configuration");
        }

        PFParameters params =
            new PFParameters(new File(cmdLine.getString(cPos + 1)));

        // PMAP tag name
        int pPos = cmdLine.find('P', "PMAP-tag", 0, 1);
        if (pPos != -1) {
            params.setUsePMAP(cmdLine.getString(pPos + 1));
        }

        // The descriptor is constructed from the parameters' string form, which is the same form
        // main writes as output.
        descriptors[descrId] = new PharmacophoreFingerprint(params.toString());
    }

    /**
     *
     * @param descrId Identifier of a unique descriptor the options belong to.
     *
     * @throws ArgumentException Missing ChemicalFingerprint configuration.
     */
    private static void processChemicalFingerprintOptions(int descrId)
            throws ArgumentException, MDParametersException, SQLException {

        // CF configuration file
        int cPos = cmdLine.find('c', "config", 1);
        if (cPos == -1) {
            throw new ArgumentException("Missing ChemicalFingerprint configuration");
        }

        CFParameters params =
            new CFParameters(new File(cmdLine.getString(cPos + 1)));

        descriptors[descrId] = new ChemicalFingerprint(params);
    }

    /**
     * Processes all additional metric specific option of the
     * PharmacophoreFingerprint, which could be configured only if
     * the metric belongs to the descriptor. During this phase all
     * metrics of the PharmacophoreFingerprint should already added.
     *
     * @param descrId Identifier of the unique descriptor to which the
     * metrics added in this phase belong.
     *
     * @throws ArgumentException
     */
    private static void processPharmacophoreFingerprintMetricOptions(int descrId)
        throws ArgumentException {

        PharmacophoreFingerprint md = (PharmacophoreFingerprint) descriptors[descrId];

        // additional PharmacophoreFingerprint metric options are not available yet
    }


    /**
     * Processes options related to multiple similarity compare.
     * By default only the minimum hypothesis is used in similarity comparison.
     */
    private static void processSimilarityOptions() throws ArgumentException {
        // compare against hypothesis, for one or more
        MDHypothesisGenerator hypoGen = null;
        int hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        // Each call returns the next -H occurrence; the loop ends when none remain.
        while (hypoPos != -1) {
            // A bare -H means the Minimum hypothesis, and it becomes the scaling hypothesis.
            if (cmdLine.getParamCount(hypoPos) == 0) {
                verboseMsg("Using Minimum hypothesis" + NL);
                hypoNames.add("Minimum");
                scalingHypoIndex = 0;
            } else {
                int nHypos = hypoNames.size();
                for (int h = 0; h < MDHypothesisCreator.typeNames.length; h++) {
                    // Names are matched exactly, including case, against
                    // MDHypothesisCreator.typeNames.
                    if (cmdLine.getString(hypoPos + 1).equals(MDHypothesisCreator.typeNames[h])) {
                        hypoNames.add(MDHypothesisCreator.typeNames[h]);
                        // A trailing "C" makes this hypothesis the scaling one; a later "C"
                        // overrides an earlier one.
                        if (cmdLine.getParamCount(hypoPos) == 2) {
                            if (cmdLine.getString(hypoPos + 2).equals("C")) {
                                scalingHypoIndex = hypoNames.size() - 1;
                            } else {
                                System.err.println("Invalid option " +
                                                   cmdLine.getString(hypoPos + 2));
                            }
                        }
                    }
                }
                // If nothing was added, the name matched no known type and Minimum is used
                // instead.
                if (hypoNames.size() == nHypos) {
                    System.err.println("Missing or bad hypothesis name, using Minimum");
                    hypoNames.add("Minimum");
                }
                // Without any "C", the first hypothesis is used for scaling.
                if (scalingHypoIndex == -1) {
                    scalingHypoIndex = 0;
                }
            }
            hypoPos = cmdLine.find('H', "compare-hypothesis", 0, 2);
        }

        // zero threshold in median hypothesis (option)
        int zeroThreshPos = cmdLine.find('Z', "zero-threshold", 1, 1);
        if (zeroThreshPos != -1) {
            zeroThreshold = cmdLine.getFloat(zeroThreshPos + 1);
            // Valid values are above 0 and at most 100. For example, 0 is rejected and 100 is
            // accepted.
            if (zeroThreshold <= 0 || zeroThreshold > 100) {
                throw new ArgumentException("Zero threshold percentage should be a value in (0.0, 100.0]");
            }
        }
        // compare queries
        compareQueries = cmdLine.find('Q', "compare-queries") != -1;

        // With neither -H nor -Q there would be nothing to compare against, so individual queries
        // are used.
        if (hypoNames.size() == 0 && !compareQueries) {
            verboseMsg("Comparing against all individual queries");
            compareQueries = true;
        }
    }

    /**
     * Processes optimizer options.
     */
    private static void processOptimizerOptions() throws ArgumentException {
        // percentage
        int percentPos = cmdLine.find('p', "percentage", 1);
        if (percentPos != -1) {
            percentage = cmdLine.getFloat(percentPos + 1);
            // Valid values are above 0 and at most 100. The default is 80.
            if (percentage <= 0 || percentage > 100) {
                throw new ArgumentException("Hit percentage should be a value in (0.0, 100.0]");
            }
        }
        // evaluator function name and alpha value for selectivity effectiveness
        int evaluatorPos = cmdLine.find('f', "evaluator-function", 1, 2);
        if (evaluatorPos != -1) {
            evaluatorFunctionName = cmdLine.getString(evaluatorPos + 1);
            // The name is compared without case here, but it is passed to the evaluator exactly as
            // typed.
            if (evaluatorFunctionName.equalsIgnoreCase("SelectivityEffectiveness") &&
                cmdLine.getParamCount(evaluatorPos) == 2) {
                alpha = cmdLine.getFloat(evaluatorPos + 2);
            }
        }
    }

    /**
     * Prints each unprocessed command line option in separate line.
     * Most useful in debug mode to check if any of the options were left out
     * during parsing.
     */
    private static void processRemaining() {
        // getUnused yields one leftover option per call and null when none remain. Leftovers are
        // only printed; the run continues.
        String unprocessed = cmdLine.getUnused();
        while (unprocessed != null) {
            System.err.println(unprocessed);
            unprocessed = cmdLine.getUnused();
        }
    }

    /**
     * Initializes metric optimization sources.
     * @throws MDReaderException If array reader cannot be created based on query,
     * target, or similar molecule files.
     */
    private static void initSources() throws MDReaderException {
        targetReader = initFileReader(targetFileName, descrInput);
        similarReader = initFileReader(similarFileName, false);
        queryReader = initFileReader(queryFileName, false);

        targetReader.setGenerateId(true);
        targetReader.setCloneResult(false);

        similarReader.setGenerateId(true);
        similarReader.setCloneResult(false);

        queryReader.setGenerateId(true);
        queryReader.setCloneResult(false);
    }

    private static MDReader initFileReader( String fn, boolean descrInput )
            throws MDReaderException {

        // descrInput is always false here, so the file name and mdSet path below is the one used.
        if (descrInput) {
            return new MDFileReader(descrNames);
        }

        MDFileReader r = new MDFileReader( fn, mdSet );
        // A tag is set only for descriptors given -t; the others have a null entry in tagNames.
        for ( int i = 0; i < descriptorCount; ++i ) {
              if (tagNames[i] != null) {
                  r.setTakeTag( i, tagNames[i] );
              }
        }
        return r;
    }

    private static void notYetImplemented(char shortForm, String longForm) {
        System.err.println("Option -" + shortForm +
                           ", --" + longForm +
                           " is not yet implemented, ignored");
    }

    private static void verboseMsg(String msg) {
        if (verbose) {
            System.out.print(msg);
        }
    }

    private static void verboseDone() {
        if (verbose) {
            System.out.println(" done");
        }
    }

    private static void writeSplitOutput(MolecularDescriptor descr,
                                         String metricName) throws FileNotFoundException {
        MDParameters params = descr.getParameters();

        // The file is named after the class's simple name, then "fuzzy" plus the smoothing factor
        // for fuzzy pharmacophore fingerprints, then the metric name. For example,
        // ChemicalFingerprint with metric M1 gives ChemicalFingerprintM1.xml in the working
        // directory, replacing any existing file.
        String fn = descr.getClass().getName();
        fn = fn.substring(fn.lastIndexOf('.') + 1);
        if (descr instanceof PharmacophoreFingerprint) {
            PFParameters p = (PFParameters) params;
            if (p.isFuzzyFingerprint()) {
                fn += "fuzzy" + p.getFuzzySmoothingFactor();
            }
        }
        PrintStream f = new PrintStream(new BufferedOutputStream(
                    new FileOutputStream(fn + metricName + ".xml")));
        f.println(params.getScreeningConfigurationString("ParametrizedMetric", "Name", metricName));
        f.close();
    }

    /**
     * Reads command line options through the string representation of cmd, retrieved from its XML configuration file.
     *
     * Three parameters, targetfile, testfile, queryfile has to be put first in the cmd string.
     *
     * Options should be represented in attributes:
     * example:
     *
     * <Hypotheses>
     *  <Hypothesis Type="Minimum" Consensus="false"/>
     *  <Hypothesis Type="Median" Consensus="true"/>
     * </Hypotheses>
     *
     * If it results command cmd: "-H Minimum -H Median C"
     *
     * Options like compare queries ( -Q flag ), -l option, -v option-verbose => boolean value, converted to "-Q" option if true.
     *
     * @param args: first should be 'config', second the name of the xml configuration file
     * @return String[], the command line array
     * @throws IOException, DocumentException
     */
    private static String[] getArgsFromXML(String[] args) throws DocumentException, IOException {

        String xmlFileName = args[1];
        SAXReader reader = new SAXReader();
        // do not resolve external entities or DTDs
        try {
            // External entities and external DTDs are switched off before parsing the
            // user-supplied configuration file.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            throw new DocumentException(e.getMessage(), e);
        }
        Document doc = reader.read(new File(xmlFileName));

        StringBuffer sb = new StringBuffer();
        boolean inputInXml = transformInput(sb, doc);
        transformDescriptors(sb, doc);
        transformSimilarityOptions(sb, doc);
        transformParameterOptimizationOptions(sb, doc);
        // Splitting on whitespace means an attribute value that contains a space becomes several
        // command line arguments.
        StringTokenizer stk = new StringTokenizer(sb.toString());

        // The array holds the XML tokens plus every argument after "config" and the XML file name.
        // For example, "config f.xml t s q -v" with 12 tokens gives 16 slots: three file names, 12
        // tokens and "-v".
        String [] newArgs = new String[stk.countTokens() + args.length - 2];
        int i = 0;

        // Without an Input element, the three positional file names must still come first, so
        // args[2..4] go in front of the XML tokens. With one, the XML already supplied them and
        // every remaining argument is appended after the tokens.
        if (!inputInXml) {
            for (int j = 2; j < 5; j++) {
                newArgs[i++] = args[j];
            }
        }

        while (stk.hasMoreTokens()) {
            newArgs[i++] = stk.nextToken();
        }

        for (int j = inputInXml ? 2 : 5; j < args.length; j++) {
            newArgs[i++] = args[j];
        }

        return newArgs;
    }

    private static boolean transformInput(StringBuffer sb, Document doc) {
        Element inp = (Element) doc.selectSingleNode("//*/Input");
        if (inp == null) {
            return false;
        }
        sb.append(inp.attributeValue("TargetFile")).append(' ').
           append(inp.attributeValue("TestFile")).append(' ').
           append(inp.attributeValue("QueryFile")).append(' ');
        return true;
    }

    private static void transformDescriptors(StringBuffer sb, Document doc) {
        // Each Descriptor becomes a -k block with -c and -o. Its metrics are appended directly
        // after, so they fall inside that block.
        List l = doc.selectNodes("//*/Descriptors/Descriptor");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            String type = e.attributeValue("Type");
            sb.append(" -k ").append(type).
               append(" -c ").append(e.attributeValue("ConfigFile")).
               append(" -o ").append(e.attributeValue("OutputFile"));

            // Both the factor and the vector attribute map to -z.
            appendOptional(sb, e, "FuzzySmoothingFactor", "-z");
            appendOptional(sb, e, "FuzzySmoothingVector", "-z");
            appendOptional(sb, e, "GaussianCutoff", "-G");
            appendOptional(sb, e, "SmoothingBound", "-B");
            appendOptional(sb, e, "AsymmetricalSmoothing", "-A");
            appendOptional(sb, e, "IgnoreRotatableBonds", "-R");
            transformMetrics(sb, e.selectNodes("Metrics/Metric"));
        }
    }

    private static void transformMetrics(StringBuffer sb, List metrics) {

        Iterator it = metrics.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            // Name comes before BaseMetric, matching the two-parameter form of -M.
            sb.append(" -M ").append(e.attributeValue("Name")).
               append(' ').append(e.attributeValue("BaseMetric"));

            // Only the exact value "true" enables a flag. Weighted is checked before
            // WeightedCellwise, so -w wins if both are set.
            if (e.attributeValue("Weighted") != null && e.attributeValue("Weighted").equals("true") ) {
                sb.append(" -w ");
            } else if (e.attributeValue("WeightedCellwise") != null && e.attributeValue("WeightedCellwise").equals("true")) {
                sb.append(" -W ");
            }
            if (e.attributeValue("Scaled") != null && e.attributeValue("Scaled").equals("true")) {
                sb.append(" -s ");
            }
            if (e.attributeValue("Asymmetric") != null && e.attributeValue("Asymmetric").equals("true")) {
                sb.append(" -a ");
            }
            if (e.attributeValue("Normalized") != null && e.attributeValue("Normalized").equals("true")) {
                sb.append(" -n ");
            }
        }
    }

    private static void transformSimilarityOptions(StringBuffer sb, Document doc) {
        Element inp = (Element) doc.selectSingleNode("//*/SimilarityOptions");
        if (inp == null) {
            return;
        }
        if (inp.attributeValue("CompareQueries") != null && inp.attributeValue("CompareQueries").equals("true")) {
            sb.append(" -Q ");
        }
        List l = inp.selectNodes("Hypotheses/Hypothesis");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            sb.append(" -H ").append(e.attributeValue("Type"));
            // "C" follows the type, as processSimilarityOptions expects for a consensus
            // hypothesis.
            if (e.attributeValue("Consensus") != null && e.attributeValue("Consensus").equals("true")) {
                sb.append(" C ");
            }
        }
        if (inp.attributeValue("ZeroThreshold") != null) {
            sb.append(" -Z ").append(inp.attributeValue("ZeroThreshold"));
        }
    }

    private static void transformParameterOptimizationOptions(StringBuffer sb, Document doc) {
        Element inp = (Element) doc.selectSingleNode("//*/ParameterOptimizationOptions");
        if (inp == null) {
            return;
        }
        if (inp.attributeValue("Percentage") != null) {
            sb.append(" -p ").append(inp.attributeValue("Percentage"));
        }
        List l = inp.selectNodes("EvaluatorFunction");
        Iterator it = l.iterator();
        while (it.hasNext()) {
            Element e = (Element) it.next();
            sb.append(" -f ").append(e.attributeValue("Name"));
            // The asymmetry factor becomes the optional second parameter of -f.
            if (e.attributeValue("AsymmetryFactor") != null) {
                sb.append(' ').append(e.attributeValue("AsymmetryFactor"));
            }
        }
    }

    private static void append(StringBuffer sb, Element n, String attr, String flag) {
        sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
    }

    private static void appendOptional(StringBuffer sb, Element n, String attr, String flag) {
        if (n.attributeValue(attr) != null) {
            sb.append(' ').append(flag).append(' ').append(n.attributeValue(attr));
        }
    }
    /**
     * Returns true if the licensing of Optimize Metrics is done.
     */
    public static boolean isLicensed() {
        // The product name must be the same string checkLicense uses.
        return LicenseHandler.getInstance().isLicensed("Optimize Metrics", licenseEnvironment);
    }

    /**
     * Performs the licensing if it was not done before.
     */
    private static void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Optimize Metrics", licenseEnvironment);
    }

    /**
     * Sets the environment in which the licensing is to be done.
     * @param env
     */
    public static void setLicenseEnvironment(String env) {
        // This must be called before main to affect the license check.
        licenseEnvironment = env;
    }
}
