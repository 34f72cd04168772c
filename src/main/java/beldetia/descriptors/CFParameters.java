/*
 * Holds the settings of a chemical fingerprint descriptor (length in bits, bond count, bit count
 * and screening metrics), taken from defaults, an XML file or an XML string. Each constructor
 * first calls init to create the descriptor object, then reads the configuration, sizes the
 * internal buffers from the length, and creates a fresh generator that generate delegates to. The
 * setters update the fields and, once a Parameters element has been found in the document, also
 * copy the new value into that element's attributes.
 */
package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

public class CFParameters extends MDParameters {

    public static final int DEFAULT_LENGTH = 1024, DEFAULT_BOND_COUNT = 7,
            DEFAULT_BITS_SET = 2;
    /**
     * Returned by getDefaultDocumentFrame; its Parameters attributes (1024, 7, 2) match the
     * DEFAULT constants above.
     */
    private static final String DEFAULT_XML_CONFIG =
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"
            + "<ChemicalFingerprintConfiguration Version =\"0.3\" schemaLocation=\"cfp.xsd\">\n"
            + "<Parameters Length=\"1024\" BondCount=\"7\" BitCount=\"2\"/>\n"
            + "<ScreeningConfiguration>\n"
            + "   <ParametrizedMetrics>\n"
            + "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"
            + "             Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n"
            + "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
            + "             Metric=\"Euclidean\" Threshold=\"10\"/>\n"
            + "        <ParametrizedMetric Name=\"Tversky\" ActiveFamily=\"Generic\"\n"
            + "             Metric=\"Tversky\" Threshold=\"0.5\" TverskyAlpha=\"1\" TverskyBeta=\"1\"/>\n"
            + "   </ParametrizedMetrics>\n"
            + "</ScreeningConfiguration>\n"
            + "</ChemicalFingerprintConfiguration>\n";
    private int bondCount = DEFAULT_BOND_COUNT,
            bitCount = DEFAULT_BITS_SET;
    /**
     * Stays null until processDocument(true) finds the Parameters element, so before that the
     * setters change only the fields.
     */
    private Element parameters = null;

    /**
     * setLength here also runs initParameters and initGenerator, so this constructor needs no
     * separate calls for them.
     */
    public CFParameters() {
        init();
        setLength(DEFAULT_LENGTH);
    }

    public CFParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    public CFParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * The generator is rebuilt after the superclass reloads the parameters, and the same holds in
     * fromFile.
     */
    public void fromString(String parameterString)
            throws MDParametersException {
        super.fromString(parameterString);
        initGenerator();
    }

    public void fromFile(File parameterFile)
            throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    public void setLength(int length) throws MDParametersException {
        // The check runs before any state changes: 1024 passes and gives 32 words, while 1000
        // throws and leaves the old length in place.
        if ((length % 32) != 0) {
            throw new MDParametersException("Fingerprint length should be "
                    + "multiple of 32.");
        }
        super.setLength(length);
        initParameters();
        initGenerator();
        if (parameters != null) {
            parameters.addAttribute("Length", Integer.toString(length));
        }
    }

    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
        if (parameters != null) {
            parameters.addAttribute("BondCount", Integer.toString(bondCount));
        }
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
        if (parameters != null) {
            parameters.addAttribute("BitCount", Integer.toString(bitCount));
        }
    }

    protected void initGenerator() throws MDParametersException {
        generator = new CFGenerator();
    }

    protected void init() {
        md = new ChemicalFingerprint();
    }

    protected void initParameters() {
        super.initParameters();
        // Counts 32-bit words; for 1024 bits internalSize is 32 and data gets 32 * 4 + 1 = 129
        // bytes.
        internalSize = length / 32;
        data = new byte[internalSize * 4 + 1];
    }

    protected String[] generate(Molecule m, MolecularDescriptor cd)
               throws MDGeneratorException {
        return generator.generate(m, cd);
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getBitCount() {
        return bitCount;
    }

    protected int getNumberOfWeights(int parametrizedMetricIndex)
              throws IllegalArgumentException {
        // metricIndexes maps each configured metric to a dissimilarity kind; only Euclidean needs
        // weights, one per fingerprint bit, and any kind outside 0 to 2 throws.
        final int dissimilarityMetricIndex = (Integer) metricIndexes.get(
                parametrizedMetricIndex);
        switch (dissimilarityMetricIndex) {
            case 0: // Tanimoto
                return 0;
            case 1: // Euclidean
                return getLength();
            case 2: // Tversky
                return 0;
        }
        throw new IllegalArgumentException("Invalid metric index "
                + dissimilarityMetricIndex);
    }

     public String getDefaultDocumentFrame() {
         return DEFAULT_XML_CONFIG;
     }


     protected void processDocument(boolean all) throws MDParametersException {
        // The version check runs first, so a document of the wrong version fails before any
        // element lookup.
        checkDocumentVersion("ChemicalFingerprintConfiguration",
                VersionInfo.JCHEM_VERSION);
        if(all){
            // Only a full read (all true) needs this element, because readValues(true) reads its
            // attributes, and a missing element throws here instead.
            parameters = (Element)document.selectSingleNode(
                    "//ChemicalFingerprintConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("Parameter configuration error. ");
            }
        }
        super.processDocument(all);
     }

    protected void readValues(boolean all) throws MDParametersException{

        if(all){
            String p = parameters.attributeValue("Length");
            // Length goes through setLength, so it is checked against 32 and the buffers and
            // generator are rebuilt; an absent attribute falls back to 1024.
            setLength((p != null) ? Integer.parseInt(p) : DEFAULT_LENGTH);
            p = parameters.attributeValue("BondCount");

            // BondCount and BitCount are assigned directly, so an absent attribute keeps the
            // current value, and a non-numeric one throws NumberFormatException from parseInt.
            if (p != null) {
                bondCount = Integer.parseInt(p);
            }

            p = parameters.attributeValue("BitCount");
            if (p != null) {
                bitCount = Integer.parseInt(p);
            }
        }
        // Runs even when all is false, so metric settings are refreshed on every read.
        readMetricParameters();
    }
 }
