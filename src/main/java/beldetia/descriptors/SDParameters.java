package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;

import java.io.File;

/**
 * Parameters of the scalar descriptors. The configuration document is rooted at
 * <code>ScalarDescriptorConfiguration</code>; its <code>ScalarDescriptors</code> element
 * holds the settings of the descriptors that need them (HBond, LogD), its
 * <code>ScreeningConfiguration</code> the parametrized metrics.
 * @see beldetia.descriptors.ScalarDescriptor
 */
public class SDParameters extends MDParameters {

    private static final String DEFAULT_XML_CONFIG =
              "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ScalarDescriptorConfiguration Version=\"0.1\" schemaLocation=\"\">\n"
            + "    <ScalarDescriptors>\n"
            + "        <ScalarDescriptor Name=\"HBond\" AtomType=\"Donor\" pH=\"7\"/>\n"
            + "        <ScalarDescriptor Name=\"LogD\" LowerBound=\"0\" UpperBound=\"14\" StepSize=\"1\" pH=\"7\"/>\n"
            + "    </ScalarDescriptors>\n"
            + "    <ScreeningConfiguration>\n"
            + "        <ParametrizedMetrics>\n"
            + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
            + "                Metric=\"Euclidean\" Threshold=\"1\"/>\n"
            + "        </ParametrizedMetrics>\n"
            + "    </ScreeningConfiguration>\n"
            + "</ScalarDescriptorConfiguration>\n";

    /**
     * Constructs parameters with the default configuration.
     */
    public SDParameters() {
        init();
        initParameters();
    }

    /**
     * Constructs parameters from an XML configuration file.
     * @throws MDParametersException if the file cannot be read or is invalid
     */
    public SDParameters(File configFile) throws MDParametersException {
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
    }

    /**
     * Constructs parameters from an XML configuration string.
     * @throws MDParametersException if the configuration is invalid
     */
    public SDParameters(String XMLconfig) throws MDParametersException {
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }

    protected void init() {
        md = new ScalarDescriptor();
    }

    /**
     * Sets the descriptor length: one value.
     */
    @Override
    protected void initParameters() {
        super.initParameters();
        length = 1;
    }

    /**
     * Returns the number of weights: one for the single value.
     */
    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        return getLength();
    }

    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("ScalarDescriptorConfiguration", VersionInfo.JCHEM_VERSION);
        super.processDocument(all);
    }

    /**
     * Reads the parametrized metrics.
     */
    @Override
    protected void readValues(boolean all) throws MDParametersException {
        readMetricParameters();
    }
}
