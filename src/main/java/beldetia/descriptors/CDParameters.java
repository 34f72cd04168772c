package beldetia.descriptors;

import beldetia.jchem.version.VersionInfo;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Element;

/**
 * Parameters for generating and handling a <code>CustomDescriptor</code>.
 * <i>Length</i> and <code>type</code> of the CustomDescriptor can be
 *  defined here.
 */
public class CDParameters extends MDParameters {

    /**
     * Type constant for a binary CustomDescriptor
     */
    public static final int BINARY_DESCRIPTOR = 0;

    /**
     * Type constant for an integer CustomDescriptor
     */
    public static final int INTEGER_DESCRIPTOR =1;

    /**
     * Type constant for a float CustomDescriptor
     */
    public static final int FLOAT_DESCRIPTOR = 2;

    /**
     * Type of the CustomDescriptor
     */
    protected int descrType = BINARY_DESCRIPTOR;

    /**
     * The parameters element of the document tree.
     */
    protected Element parameters = null;

    private static Logger logger = Logger.getLogger(CDParameters.class.getName());

    /**
     * Creates a new <code>CDParameters</code> object. It is set as
     * default settings.
     */
    public CDParameters() {
        init();
    }

    /**
     * Creates a new <code>CDParameters</code> object with the specified
     * <code>descrType</code>.
     * @param  type one of the descriptor type constants
     */
    public CDParameters(int type) {	
        // Only the three type constants are accepted; any other value fails here before init runs.
        if (type != BINARY_DESCRIPTOR &&
                type != INTEGER_DESCRIPTOR &&
                type != FLOAT_DESCRIPTOR) {
            throw new IllegalArgumentException(
            "Invalid CustomDescriptor type: "+type);
        }
        descrType = type;
        init();
    }

    /**
     * Constructs a parameter object from a config file.
     *<br>
     * @param configFile
     *
     * @exception MDParametersException from the super-class
     */
    public CDParameters(File configFile) throws MDParametersException{
        // init runs first so md exists before the configuration is read.
        init();
        readFromXmlFile(configFile, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Constructs parameters from given 'config' string (must not be null).
     *<br>
     * @param XMLconfig
     *
     * @exception MDParametersException from the super-class
     */
    public CDParameters(String XMLconfig) throws MDParametersException{
        init();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
        initGenerator();
    }

    /**
     * Sets the parameters of this object.
     */
    @Override
    public void fromString(String parameterString) throws MDParametersException {
        super.fromString(parameterString);
        // Re-parsing clears the generator, so a stale one is not kept for the new settings.
        initGenerator();
    }

    /**
     * Reads parameters from the specified file
     */
    @Override
    public void fromFile(File parameterFile) throws MDParametersException {
        super.fromFile(parameterFile);
        initGenerator();
    }

    /**
     * Sets the length of thie descriptor. For a binary descriptor, if
     * 'length' % 32 is not 0, that throws MDParametersException.
     *
     * @param length Integer value of the descriptor length.
     */
    @Override
    public void setLength(int length) throws MDParametersException {        
        // The check uses the current descrType, so the type must be set before the length. Binary
        // example: 512 is accepted and 500 is rejected.
        if (descrType == BINARY_DESCRIPTOR && length%32!=0){	            
            throw new MDParametersException(
            "Fingerprint length should be multiple of 32.");
        }     
        super.setLength(length);
    }

    protected void initGenerator() throws MDParametersException {            
        generator = null;                        
    }

    protected void init() {
        md = new CustomDescriptor();
    }
    
    @Override
    protected void initParameters() {
    	// Logs only when FINEST is set on this logger itself; getLevel returns null for a level
    	// inherited from a parent.
    	if(logger.getLevel()==Level.FINEST){
    		logger.finest("initParameters length: \n"+length);
    	}
        // Binary length counts bits packed into 32-bit ints. Example: 512 bits gives 16 ints and a
        // 16*4+1 = 65-byte buffer.
        if (descrType == BINARY_DESCRIPTOR)
            internalSize = length/32;
        data = new byte[internalSize*4+1];
        super.initParameters();
    }

    /**
     * Gets the type constant this object's type matches.
     *
     * @return the type constant
     */
    public int getDescrType() {
        return descrType;
    }

    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex)
                                        throws IllegalArgumentException{
        int dissimilarityMetricIndex =
                                metricIndexes.get(parametrizedMetricIndex);

        switch (dissimilarityMetricIndex) {
            // Metric 0 takes no weights; metric 1 takes one weight per descriptor element.
            case 0: return 0;
            case 1: return getLength();
            default: throw new IllegalArgumentException(
                                "Invalid metric index "+dissimilarityMetricIndex);
        }
    }


    @Override
    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
               "<CustomDescriptorConfiguration Version =\"0.3\" >\n"+
               "<Parameters Length=\"\" Type=\"\"/>\n"+
               "</CustomDescriptorConfiguration>\n";

    }

    
    @Override
    protected void processDocument(boolean all) throws MDParametersException{        
        // The root element version is checked before any values are taken from the document.
        checkDocumentVersion(
        					"CustomDescriptorConfiguration",
        					VersionInfo.JCHEM_VERSION);  
        // The Parameters element is looked up only on a full read; readValues uses it only in that
        // case too.
        if (all)
            parameters = (Element)document.selectSingleNode(
                                             "//*/Parameters");                  
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {        
        if (all) {
            String p = parameters.attributeValue("Length");
            if (p == null)
                throw new MDParametersException("Length parameter is mandatory.");
            // A non-numeric Length throws NumberFormatException, not MDParametersException.
            int len = Integer.parseInt(p);
            p = parameters.attributeValue("Type");
            // A missing Type attribute keeps the current descrType.
            if (p != null) {
                if (p.equals("FLOAT")) {
                    descrType=FLOAT_DESCRIPTOR;
                } else if (p.equals("INTEGER")){
                    descrType=INTEGER_DESCRIPTOR;
                } else if (p.equals("BINARY")) {
                    descrType=BINARY_DESCRIPTOR;
                } else {
                    throw new MDParametersException("Type attribute has an "+
                                                    "invalid value: "+p);
                }
            }
            // Called after the type is read, so the multiple-of-32 check applies to the new type.
            setLength(len);
        }
        // Metric parameters are read whether or not a full read was requested.
        readMetricParameters();        
    }    
}
