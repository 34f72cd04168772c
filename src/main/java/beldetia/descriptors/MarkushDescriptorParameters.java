/*
 * Holds the configuration of a Markush descriptor and builds the screen handler it uses. Each
 * constructor first creates the embedded descriptor, then loads XML (a built-in default, a file or
 * a string), then calls initParameters and initGenerator. processDocument locates the Parameters
 * element, and readValues passes its Type and Config attributes to a handler factory found through
 * ServiceLoader. The resulting screenHandler is cached in a field and stays null if no factory
 * exists or construction fails.
 */
package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenHandlerFactory;

import java.io.File;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * Implementation of <code>MDParameters</code> for <code>MarkushDescriptor</code>.
 * Holds a loaded instance of <code>MarkushScreenHandler</code>.
 *
 */
public class MarkushDescriptorParameters extends MDParameters {

    private static final Log LOG = LogFactory.getLog(MarkushDescriptorParameters.class);

    /**
     * Standardizer fragment (aromatize, then remove explicit hydrogens) that is embedded in the
     * default document and also returned on its own by getDefaultStandardizerConfiguration.
     */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
    "    <StandardizerConfiguration Version=\"0.1\">\n" +
    "        <Actions>\n" +
    "            <Aromatize ID=\"aromatize\" Type=\"basic\"/>\n" +
    "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n" +
    "        </Actions>\n" +
    "    </StandardizerConfiguration>\n";

    /**
     * The three %s placeholders of the Parameters element are filled in order, so the default
     * yields Type="AtomStat", Config="" and Version set to the table version.
     */
    private static final String DEFAULT_XML_CONFIG = String.format(
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
    "<MarkushDescriptorConfiguration Version=\"1.0\" schemaLocation=\"\">\n"+
    "    <Parameters Type=\"%s\" Config=\"%s\" Version=\"%s\"/>\n"+
    DEFAULT_STANDARDIZER_XML_CONFIG +
    "    <ScreeningConfiguration>\n" +
    "       <ParametrizedMetrics>\n" +
    "            <ParametrizedMetric Name=\"Screen\" ActiveFamily=\"Generic\"\n" +
    "                 Metric=\"Screen\" Threshold=\"0.5\"/>\n" +
    "       </ParametrizedMetrics>\n" +
    "    </ScreeningConfiguration>\n" +
    "</MarkushDescriptorConfiguration>\n"
            , "AtomStat", "", VersionInfo.JCHEM_TABLE_VERSION);

    /**
     * Set by processDocument only when it is called with all true; readValues reads Type and
     * Config from it.
     */
    private Element parameters = null;

    //cached screen handler configuration
    MarkushScreenHandler screenHandler = null;

    /** Initialization with internal default settings.
     */
    public MarkushDescriptorParameters() {
        // The embedded descriptor must exist before any configuration is read, so this call comes
        // first in every constructor.
        initEmbeddedMD();
        initParameters();
        initGenerator();
        currentMetricIndex = 0;
    }

    /** Initialization with settings from the parameter file.
     * @param configFile description of the parameters
     * @throws MDParametersException
     */
    public MarkushDescriptorParameters(File configFile) throws MDParametersException {
        initEmbeddedMD();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
        currentMetricIndex = 0;
    }

    /** Initialization with settings from the parameter String.
     * @param XMLconfig XML constructed from the contents of the parameter file
     * @throws MDParametersException
     */
    public MarkushDescriptorParameters(String XMLconfig) throws MDParametersException {
        initEmbeddedMD();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
        currentMetricIndex = 0;
    }

    private void initScreenHandler(String screenType, String screenConfig) {
        if(LOG.isTraceEnabled()) {
            LOG.trace("initConfiguration(). Screen type: " + screenType + "; config: " + screenConfig);
        }
        // ServiceLoader finds factory implementations registered on the classpath; which one comes
        // first depends on classpath order.
        final ServiceLoader<MarkushScreenHandlerFactory> loader =
                ServiceLoader.load(MarkushScreenHandlerFactory.class);
        final Iterator<MarkushScreenHandlerFactory> it = loader.iterator();
        if (it.hasNext()) {
            if(LOG.isTraceEnabled()) {
                LOG.trace("Handler factory implementation is available");
            }
            final MarkushScreenHandlerFactory factory = it.next();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Used factory implementation: " + factory.getClass().getCanonicalName());
                // A second factory is only reported, and only at debug level; the first one found
                // is always the one used.
                if (it.hasNext()) {
                    LOG.debug("Another factory implementation is also available: " + it.next().getClass().getCanonicalName());
                }
            }
            try {
                screenHandler = factory.constructScreenHandler(screenType, screenConfig);
            } catch (Exception e) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Failed to construct the descriptor handler using " + factory.getClass().getCanonicalName(), e);
                    LOG.error("Screen type: " + screenType + "; screen config: " + screenConfig);
                }
                // Construction errors are logged and swallowed, so callers see only a null
                // handler, not an exception.
                screenHandler = null;
            }
        } else {
            if (LOG.isErrorEnabled()) {
                LOG.error("Handler factory implementation is not available");
            }
            screenHandler = null;
        }
    }

    @Override
    public void fromString(String parameterString) throws MDParametersException {
        // Reloading parameters also replaces the generator with a new instance.
        super.fromString(parameterString);
        initGenerator();
    }

    @Override
    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    /**
     * Sets the descriptor generator.
     * @throws MDParametersException 
     */
    protected final void initGenerator() throws MDParametersException {
        generator = new MarkushDescriptorGenerator();
    }

    /**
     * Sets the embedded descriptor instance.
     */
    protected final void initEmbeddedMD() {
        md = new MarkushDescriptor();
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
        // The version is checked before any element lookup, so a wrong version fails before a
        // missing Parameters element is reported.
        checkDocumentVersion("MarkushDescriptorConfiguration", VersionInfo.JCHEM_VERSION);
        if(all) {
            // Absolute XPath, so Parameters must be a direct child of the
            // MarkushDescriptorConfiguration element.
            parameters = (Element) document.selectSingleNode("//MarkushDescriptorConfiguration/Parameters");
            if(parameters == null) {
                throw new MDParametersException("MarkushDescriptor configuration error: missing <Parameters>");
            }
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);
        // A missing attribute becomes an empty string, so the factory never receives null; the
        // default document, for example, gives type "AtomStat" and config "".
        String type = parameters.attributeValue("Type");
        if(type == null) {
            type = "";
        }
        String config = parameters.attributeValue("Config");
        if(config == null) {
            config = "";
        }
        // Each call to readValues builds a new handler and replaces the cached one, including
        // setting it back to null on failure.
        initScreenHandler(type, config);
    }
}
