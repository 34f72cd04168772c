package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.util.expression.ChemJEP;
import beldetia.util.expression.MolEvaluator;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/** 
 * This class is used to contain
 * parameters and auxiliary data for ECFP descriptors. <p>
 *
 * It is possible to set the behaviour using 
 * 
 * <ul><li>the config file of the program or setter methods. <p>
 * 
 * Use the following setter methods carefully 
 * as their proper functioning depends on settings
 * of other parameters.</ul> 
 * 
 * These data are read from an XML configuration.
 */
public class ECFPParameters extends MDParameters {
    
    /**
     * DEFAULT_XML_CONFIG hardcodes Length="1024" and Diameter="4". Changing these constants does
     * not change that string, so both must be edited together.
     */
    public static final int DEFAULT_LENGTH = 1024;
    public static final int DEFAULT_DIAMETER = 4;

    /**
     * the standardizer configuration for ECFP fingerprints
     */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
            "    <StandardizerConfiguration Version=\"0.1\">\n"+
            "        <Actions>\n"+
            "            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n"+
            "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"+
            "        </Actions>\n"+
            "    </StandardizerConfiguration>\n";
    
    /**
     * The standard ECFP configuration in XML format.
     */
    private static final String DEFAULT_XML_CONFIG = 
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
            "<ECFPConfiguration Version=\"0.1\" schemaLocation=\"\">\n"+
            "    <Parameters Length=\"1024\" Diameter=\"4\" Counts=\"no\"/>\n"+
            "    <StandardizerConfiguration Version=\"0.1\">\n"+
            "        <Actions>\n"+
            "            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n"+
            "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"+
            "        </Actions>\n"+
            "    </StandardizerConfiguration>\n"+
            "    <IdentifierConfiguration>\n"+
            "        <Property Name=\"AtomicNumber\" Value=\"1\"></Property>\n"+ /* atomicNumber */
            "        <Property Name=\"ConnectionCount\" Value=\"0\"></Property>\n"+ /* connection count */
            "        <Property Name=\"HeavyNeighborCount\" Value=\"1\"></Property>\n"+ /* connectedNonH */
            "        <Property Name=\"HCount\" Value=\"1\"></Property>\n"+ /* implicit+explicit */
            "        <Property Name=\"Valence\" Value=\"0\"></Property>\n"+ /* total bond order */
            "        <Property Name=\"FormalCharge\" Value=\"1\"></Property>\n"+
            "        <Property Name=\"Mass\" Value=\"0\"></Property>\n"+ /* atomic 012C mass */
            "        <Property Name=\"MassNumber\" Value=\"0\"></Property>\n"+ /* mass if radioactive */
            "        <Property Name=\"HasAromaticBond\" Value=\"0\"></Property>\n"+
            "        <Property Name=\"IsTerminalAtom\" Value=\"0\"></Property>\n"+ /* connectionCount=1 */
            "        <Property Name=\"IsRingAtom\" Value=\"1\"></Property>\n"+
            "        <Property Name=\"IsStereoAtom\" Value=\"0\"></Property>\n"+
            "    </IdentifierConfiguration>\n"+
            "    <ScreeningConfiguration>\n"+
            "       <ParametrizedMetrics>\n"+
            "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"+
            "                 Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"+
            "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"+
            "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n"+
            "       </ParametrizedMetrics>\n"+
            "    </ScreeningConfiguration>\n"+
            "</ECFPConfiguration>\n";
    
    /**
     * Names of the built-in atom properties. Properties with other names
     * are given as Chemical Terms expressions.
     */
    private static final String[] standardPropertyNames = {
        "AtomicNumber",      // 0
        "ConnectionCount",
        "HeavyNeighborCount",
        "HCount",
        "Valence",
        "FormalCharge",      // 5
        "Mass",
        "MassNumber",
        "HasAromaticBond",
        "IsTerminalAtom",
        "IsRingAtom",        // 10
        "IsStereoAtom"       // 11
    };
    /**
     * Must equal the position of "IsRingAtom" in standardPropertyNames. If that array is
     * reordered, this index must be updated too.
     */
    static final int IS_RING_ATOM_PROPERTY_INDEX = 10;

    /**
     * the diameter of ECFP fingerprints: this is the diameter of the
     * circular neighbourhood that the fingerprint describes
     */
    private int diameter = DEFAULT_DIAMETER;
    
    /**
     * decides if to use folding ECFP or keep more counts
     */
    private boolean keepCounts = false;
    
    /**
     * the bound (mod) of randomizer
     */
    private int modulo;

    /**
     * The Parameters element of the ECFP configuration
     */
    private Element parameters = null;
 
    /**
     * The property nodes of the ECFP configuration
     */ 
    private List propertyNodes;
    
    /**
     * the built-in atom properties
     */
    ArrayList<Integer> stdProperties = null;
   
    /**
     * the set of custom properties
     */
    ArrayList<ChemJEP> customProperties = null; 

    /**
     * Construct an ECFP generator with default parameters
     * and program configuration.
     * Call {@link #initParameters} after resetting parameters,
     * and {@link #initGenerator} after setting the configuration
     * file.
     */
    public ECFPParameters() {
        // init must run first so md exists. setLength then validates the length and computes the
        // internal size and modulo. No document has been read yet, so parameters is null and no
        // XML attribute is written.
        init();
        setLength(DEFAULT_LENGTH);
    }

    /**
     * Construct an ECFP generator with default parameters
     * and given configuration file
     * @param configFile the configuration File
     * @throws MDParametersException if the file cannot be read
     */
    public ECFPParameters(File configFile) throws MDParametersException {
        init();
        // After the file is read, initParameters derives the internal size and modulo from the
        // length just read. initGenerator then builds a fresh generator.
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Construct an ECFP generator with default parameters and configuration given by the 
     * config XML string parameter.
     * @param XMLconfig A string holding the XML configuration of the ECFP
     */
    public ECFPParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Set the parameters from a string. Call initGenerator
     * @param parameterString the parameters in string form
     * @throws MDParametersException
     */
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // A new generator is built after the superclass has applied the string, so the generator
        // never runs with the earlier settings.
        initGenerator();
    }

    /**
     * Set the parameters from a file. Call initGenerator
     * @param parameterFile the parameters in string file
     */
    public void fromFile(File parameterFile) throws
            MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    /**
     * Set the length of the fingerprint.
     * @param length the fingerprint length
     * @throws MDParametersException if the length is not multiple of 32
     * @see MDParameters#getLength
     */
    public void setLength(int length) throws MDParametersException {
        // internalSize is length/32, so any remaining bits would be lost. Zero and negative
        // multiples of 32 also pass this check, and computeModulo then returns 2 for them.
        if (length%32 != 0)
            throw new MDParametersException("Fingerprint length should be multiple of 32.");
        // The base length must be stored before initParameters runs, because that method reads it
        // to derive the internal size and modulo.
        super.setLength(length);
        initParameters();
        initGenerator();
        // parameters is set only once a full document has been processed. From then on the setter
        // copies the value into the XML, so a written document matches the object.
        if(parameters!=null)
            parameters.addAttribute("Length", Integer.toString(length));
    }

    /**
     * Set the diameter of the fingerprint.
     * @param diameter the fingerprint diameter
     * @see #getDiameter()
     */
    public void setDiameter(int diameter){
        // Unlike setLength, this does not recompute anything derived from the diameter.
        this.diameter = diameter;
        if(parameters!=null)
            parameters.addAttribute("Diameter", Integer.toString(diameter));
    }
    
    /**
     * Get the diameter of the fingerprint
     * @return the fingerprint diameter
     * @see #setDiameter(int)
     */
    public int getDiameter(){
        return this.diameter;
    }

    /**
     * Decides if to use folding ECFP or keep more counts
     * @param keepCounts flag for ECFP counts
     */
    public void setKeepCounts(boolean keepCounts){
        this.keepCounts = keepCounts;
        if(parameters!=null)
            parameters.addAttribute("Counts", keepCounts?"yes":"no");
    }
    
    /**
     * Returns keep counts flag.
     * @return true if keepCounts is set
     */
    public boolean getKeepCounts(){
        return keepCounts;
    }

    /**
     * Get the modulo associated to the parameters (internal use).
     * @return the modulo
     */
    int getModulo() {
        return modulo;
    }
    
    //------ methods to override MDParameters ------

    protected void initGenerator() throws MDParametersException {
        // Each call replaces the generator, and any earlier instance is dropped.
        generator = new ECFPGenerator();
    }

    protected void init() {
        md = new ECFP();
    }

    /**
     * Computes internal descriptor length and modulo
     * @see ECFPParameters#getInternalSize
     */
    protected void initParameters() {
        super.initParameters();
        // One int holds 32 bits, so a length of 1024 gives 32 words and modulo 1021. data is
        // cleared because it was sized for the previous length.
        internalSize = length/32;
        modulo = computeModulo(length);
        data = null;
    }

    /**
     * Computes the largest prime smaller
     * than fingerprint length.
     *
     * @param length the fingerprint length
     * @return the modulo
     */
    static int computeModulo(final int length) {
        // Powers of two from 32 to 8192 come from the table. Other lengths use trial division, so
        // 1000 gives 997. Lengths up to 3 return 2, which is not smaller than a length of 2 or
        // less.
        switch (length) {
            case 32:
                return 31;
            case 64:
                return 61;
            case 128:
                return 127;
            case 256:
                return 251;
            case 512:
                return 509;
            case 1024:
                return 1021;
            case 2048:
                return 2039;
            case 4096:
                return 4093;
            case 8192:
                return 8191;
            default:
                int p = length;
                while (--p > 2) {
                    boolean pr = true;
                    // Testing divisors up to the square root is enough, because any composite p
                    // has a factor no larger than its root.
                    for (int i = 2; i <= Math.sqrt(p); i++)
                        if (p%i == 0) {
                            pr = false;
                            break;
                        }
                    if (pr) return p;
                }
                return 2;
        }
    }

    protected String[] generate(final Molecule m, final MolecularDescriptor ecfp) throws MDGeneratorException {
        return generator.generate(m, ecfp);
    }

    /**
     * Get the number of weights for a parametrized metric.
     * ECFP fingerprints have two dissimilarity metrics
     * available.
     *
     * @param parametrizedMetricIndex the signed index of the parametrized dissimilarity metric
     * @throws IllegalArgumentException if the argument is not a valid index
     * @return the number of weights associated to the metric
     */
    protected int getNumberOfWeights(final int parametrizedMetricIndex)
    throws IllegalArgumentException {
        // metricIndexes maps the parametrized index to a dissimilarity metric index. Metric 0
        // takes no weights, and metric 1 takes one weight per fingerprint bit.
        int dissimilarityMetricIndex = ((Integer) metricIndexes.get(parametrizedMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
            case 0: return 0;
            case 1: return getLength();
            default:
                throw new IllegalArgumentException("Invalid metric index "+dissimilarityMetricIndex);
        }
    }

    protected void processDocument(boolean all) throws MDParametersException {
        // The version is checked first, before any element is selected.
        checkDocumentVersion("ECFPConfiguration", VersionInfo.JCHEM_VERSION);

        // When all is set, readValues dereferences parameters and propertyNodes. Both are
        // therefore selected and checked for presence here, before the superclass processing runs.
        if (all) {
            //select Parameters tag
            parameters = (Element) document.selectSingleNode("//ECFPConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("ECFP configuration error: missing <Parameters>");
            }
            //select IdentifierConfiguration tag
            Element idConfig = (Element) document.selectSingleNode(
                    "//ECFPConfiguration/IdentifierConfiguration");
            if (idConfig == null) {
                throw new MDParametersException("ECFP configuration error: " +
                        "missing <IdentifierConfiguration>");
            }
            propertyNodes = idConfig.selectNodes("Property");
        }

        super.processDocument(all);
    }

    /**
     * Reads values like length, metric, threshold and weights from
     * document, and sets the parameters of the object.
     * @throws MDParametersException if the document is not in the given format
     */
    protected void readValues(final boolean all) throws MDParametersException {
        if (all) {
            String p = parameters.attributeValue("Length");
            // Going through setLength enforces the multiple-of-32 rule and recomputes the modulo.
            // A missing Length falls back to 1024, and a non-numeric value throws
            // NumberFormatException from parseInt.
            setLength(p!=null ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("Diameter");
            if(p!=null)
                diameter = Integer.parseInt(p);
            p = parameters.attributeValue("Counts");
            if(p!=null)
                keepCounts = p.equals("1")||p.equalsIgnoreCase("yes")||p.equalsIgnoreCase("true");
            // read properties
            stdProperties = new ArrayList<Integer>();
            customProperties = new ArrayList<ChemJEP>();
            // read properties and store
            ArrayList<String> customPropertyNames = new ArrayList<String>();
            try {
                for (int i=0; i!=propertyNodes.size(); i++) {
                    Element prop = (Element) propertyNodes.get(i);
                    // Properties whose Value is 0 are skipped entirely. They are neither treated
                    // as built-in nor required to have an expression.
                    if (Integer.parseInt(prop.attributeValue("Value")) != 0) {
                        String name = prop.attributeValue("Name");
                        boolean std = false;
                        for (int j=0; j!=standardPropertyNames.length; j++) {
                            // Names match case-insensitively, and j, the position in
                            // standardPropertyNames, is stored. A property listed twice is added
                            // twice, because nothing removes duplicates.
                            if (name.equalsIgnoreCase(standardPropertyNames[j])) {
                                String text = prop.getText();
                                // A built-in property carries no expression, so any text content
                                // is rejected rather than ignored.
                                if (text != null && text.trim().length() > 0) {
                                    throw new MDParametersException("ECFP configuration error: " +
                                            "non-empty Property tag with a built-in property name '"+name+"'");
                                }
                                std = true;
                                stdProperties.add(j);
                                break;
                            }
                        }
                        // Any name that is not built in is a custom property. Its text is the
                        // Chemical Terms expression, and the name itself appears only in error
                        // messages.
                        if (!std) {
                            String text = prop.getText();
                            if (text != null && text.trim().length() != 0) {
                                customPropertyNames.add(text.trim());
                            } else {
                                throw new MDParametersException("ECFP configuration error: empty "+
                                        "Chemical Terms expression for property '"+name+"'");
                            }
                        }
                    }
                }
            } catch (NullPointerException ne) {
                // A missing Name attribute raises a NullPointerException from equalsIgnoreCase,
                // which is reported here as a configuration error.
                throw new MDParametersException("ECFP configuration error: missing attribute");
            }

            // built-in and custom ones are sorted separately
            Collections.sort(stdProperties);
            Collections.sort(customPropertyNames, String.CASE_INSENSITIVE_ORDER);
            // parse custom ones and store compiled expressions
            for (String text : customPropertyNames) {
                try {
                    // Each expression is compiled with its own evaluator and ChemJEP.
                    // customProperties keeps them in sorted text order.
                    MolEvaluator evaluator = new MolEvaluator();
                    evaluator.setFunctions();
                    ChemJEP jep = new ChemJEP(evaluator.getStaticContext());
                    jep.compile(text);
                    customProperties.add(jep);
                } catch (ParseException pe) {
                    // Only a JEP parse error becomes a configuration error here, and the message
                    // includes the offending expression.
                    throw new MDParametersException(
                            "ECFP configuration error: invalid Chemical Terms expression: '"+text+"'");
                }
            }
        }
        // read parameterized dissimilarity/fit metric and settings
        readMetricParameters();
    }

    /**
     * Returns an XML stub for ECFP parameters. To be used in
     * {@link #writeXmlFile} and {@link #writeXmlString}.
     * @return the xml template
     */
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    /**
     * This fragment is repeated inside DEFAULT_XML_CONFIG. The two copies are independent and must
     * be kept in sync.
     */
    public static String getDefaultStandardizerConfiguration() {
        return DEFAULT_STANDARDIZER_XML_CONFIG;
    }

}
