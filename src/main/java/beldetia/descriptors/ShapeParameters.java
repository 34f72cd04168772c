/*
 * Builds the Shape descriptor's settings from XML, either a built-in default document or a
 * caller's file or string, with standardizer, Generator and screening-metric sections. Each
 * constructor first installs a fresh ShapeDescriptor and ShapeGenerator. processDocument keeps the
 * Generator element in generatorConfig, and readValues then copies its ring size, rotatable bond
 * count and coloring onto that generator. readValues therefore depends on a prior
 * processDocument(true). fromString and fromFile replace the generator before reloading.
 */
package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.alignment.AlignmentProperties;

import java.io.File;

import org.dom4j.Element;

/**
 * Stores configuration parameters of Shape descriptor
 * @see ShapeDescriptor
 * @see MDParameters
 */
public class ShapeParameters extends MDParameters {

    /**
     * Default standardizer actions: aromatize, then remove explicit hydrogens. The text is spliced
     * into the default document and also returned by getDefaultStandardizerConfiguration.
     */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
            "    <StandardizerConfiguration Version =\"0.1\">\n" +
            "        <Actions>\n" +
            "            <Action ID=\"aromatize\" Act=\"aromatize\" type=\"basic\"/>\n" +
            "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n" +
            "        </Actions>\n" +
            "    </StandardizerConfiguration>\n";
    
    /**
     * Default generator values that readValues parses: flexible ring size 8, rotatable bond count
     * 4 and the EXTENDED_ATOMTYPES coloring.
     */
    private static final String DEFAULT_GENERATOR_XML_CONFIG =
            "    <Generator>\n" +
            "        <FlexibleRingSize Value=\"8\" />\n" +
            "        <FlexibleRingRotatableBondCount Value=\"4\"/>\n" +
            "        <Coloring Value=\"EXTENDED_ATOMTYPES\"/>\n" +
            "    </Generator>\n";

    /**
     * Complete default document, with two screening metrics: Tanimoto at threshold 0.2 and
     * Euclidean at threshold 10.
     */
    private static final String DEFAULT_XML_CONFIG =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<ShapeConfiguration Version =\"0.1\" schemaLocation=\"\">\n" +
            DEFAULT_STANDARDIZER_XML_CONFIG +
            DEFAULT_GENERATOR_XML_CONFIG +
            "    <ScreeningConfiguration>\n" +
            "       <ParametrizedMetrics>\n" +
            "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n" +
            "                 Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" +
            "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n" +
            "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n" +
            "       </ParametrizedMetrics>\n" +
            "    </ScreeningConfiguration>\n" +
            "</ShapeConfiguration>\n";

    /**
     * Set only by processDocument when all is true; readValues dereferences it without a null
     * check.
     */
    private Element generatorConfig; //generator level parameters


    /**
     * Construct a shape parameter object with default settings
     */    
    public ShapeParameters() {
        super();
        // No document is parsed here, so generatorConfig stays null after this constructor.
        initGenerator();
        initEmbeddedMD();
        currentMetricIndex = 0;
    }


    /**
     * Reads settings from a file
     * @param configFile XML file with settings in a format specific to Shape descriptor
     * @throws MDParametersException
     */
    public ShapeParameters(File configFile) throws MDParametersException {
        super();
        initEmbeddedMD();
        initGenerator();
        // The generator must already exist, because readValues casts it to ShapeGenerator and
        // stores the parsed values on it.
        readFromXmlFile(configFile, false, true);
        initParameters();
        currentMetricIndex = 0;
    }


    public ShapeParameters(String XMLconfig) throws MDParametersException {
        super();
        initEmbeddedMD();
        initGenerator();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        currentMetricIndex = 0;
    }
    
    /**
     * A fresh ShapeGenerator drops earlier settings, such as a setFlexible call, before the string
     * is parsed.
     */
    public void fromString(String parameterString) throws MDParametersException {
        initGenerator();
        super.fromString(parameterString);
    }


    /**
     * Switches flexible generation on or off
     * @param flexible The flexibility of molecules
     */
    public void setFlexible(boolean flexible) {
        ((ShapeGenerator)generator).setFlexible(flexible);
    }


    /**
     * The casts in setFlexible and readValues rely on the generator always being a ShapeGenerator.
     */
    protected final void initGenerator() throws MDParametersException {
        this.generator = new ShapeGenerator();
    }


    /**
     * As with fromString, the generator is replaced before the file's values are read onto it.
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        initGenerator();
        super.fromFile(parameterFile);
    }


    protected final void initEmbeddedMD() {
        this.md = new ShapeDescriptor();
    }


    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }


    public static String getDefaultStandardizerConfiguration() {
        return DEFAULT_STANDARDIZER_XML_CONFIG;
    }


    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        // The version check runs whether or not the read is full.
        checkDocumentVersion("ShapeConfiguration", VersionInfo.JCHEM_VERSION);
        // Only a full read requires a Generator element; a document without one is rejected with
        // MDParametersException.
        if (all) {
            generatorConfig = (Element) document.selectSingleNode("//ShapeConfiguration/Generator");
            if (generatorConfig==null)
                throw new MDParametersException("Shape configuration error: missing <Generator>");
        }
        super.processDocument(all);
    }


    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);

        // A missing element raises NullPointerException, and a non-numeric Value raises
        // NumberFormatException; neither is wrapped in MDParametersException.
        int size = Integer.parseInt(generatorConfig.element("FlexibleRingSize").attributeValue("Value"));
        ((ShapeGenerator)generator).setFlexibleRingSize(size);

        int bonds = Integer.parseInt(generatorConfig.element("FlexibleRingRotatableBondCount").attributeValue("Value"));
        ((ShapeGenerator)generator).setFlexibleRingRotatableBondCount(bonds);

        String color = generatorConfig.element("Coloring").attributeValue("Value");
        AlignmentProperties.ColoringScheme scheme = null;
        // Matching ignores case, so "extended_atomtypes" selects EXTENDED_ATOMTYPES. The loop does
        // not stop at a match, so the last matching constant wins.
        for (int i=0; i < AlignmentProperties.ColoringScheme.values().length; i++) {
            if (color.equalsIgnoreCase(AlignmentProperties.ColoringScheme.values()[i].name())) {
                scheme = AlignmentProperties.ColoringScheme.values()[i];
            }
        }
        // An unrecognised coloring name is rejected here, before the generator is changed.
        if (scheme == null) {
            throw new MDParametersException("Invalid coloring scheme is defined in the xml: "+color);
        }
        ((ShapeGenerator)generator).setColoring(scheme);
    }
}
