package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameters for generating Burden type molecular descriptors.
 * <br><br>
 * The <code>BCUTParameters</code> object uses an xml document for configuration
 * in order to provide the flexibility needed. You can set all the necessary 
 * parameters here: elements of the ScreeningConfiguration, atom properties 
 * involved in calculating the eigenvalues and the number of eigenvalues to 
 * calculate. It can be constructed from a String containing the desired
 * configuration or from a file that has the appropriate schema.
 *
 */
public class BCUTParameters extends MDParameters {

    /**
     * By default there are 2 lowest and 2 highest eigenvalues and one Euclidean metric with
     * threshold 1500.
     */
    private static final String DEFAULT_XML_CONFIG =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                                      + "<BCUTDescriptorsConfiguration Version=\"\" schemaLocation=\"\">\n"
                                      + "    <BCUTDescriptors>\n"
                                      + "        <BCUT Type=\"Burden\" Lowest=\"2\" Highest=\"2\" />\n"
                                      + "    </BCUTDescriptors>\n"
                                      + "    <ScreeningConfiguration>\n"
                                      + "        <ParametrizedMetrics>\n"
                                      + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
                                      + "                Metric=\"Euclidean\" Threshold=\"1500\" />\n"
                                      + "        </ParametrizedMetrics>\n"
                                      + "    </ScreeningConfiguration>\n"
                                      + "</BCUTDescriptorsConfiguration>\n";

    /**
     * The bcut element of the document tree.
     */
    private Element bcutNode = null;
    
    /**
     * Number of lowest eigenvalues.
     */
    private int lowestCount;
    
    /**
     * Number of highest eigenvalues.
     */
    private int highestCount;
    
    /**
     * Type of BCUT
     */
    private String type;
    
    private BCUTGenerator generator = null;

    /**
     * Constructs a parameter object with default values.
     */
    public BCUTParameters() {	
        // md holds a BCUT instance for this parameter type.
        md = new BCUT();
    }

    /**
     * Constructs parameters from a config file by the name of 'configFile(must not be null).
     *<br>
     * @param configFile
     *
     * @exception MDParametersException from the super-class
     */
    public BCUTParameters(File configFile) throws MDParametersException {
        md = new BCUT();
        // initParameters sizes the data from lowestCount and highestCount, which only readValues
        // sets, so it has to run after the read.
        readFromXmlFile(configFile, false, true);
        initParameters();     
    }

    /**
     * Constructs parameters from given 'config' string(must not be null).
     *<br>
     * @param XMLconfig
     * 
     * @exception MDParametersException from the super-class
     */
    public BCUTParameters(String XMLconfig) throws MDParametersException {        
        md = new BCUT();
        readFromXmlString(XMLconfig, false, true);
        initParameters();
    }

    @Override
    public String toString() {
    	try {
    		// super.toString may throw MDParametersException; that case returns null.
    		return super.toString();
    	} catch (MDParametersException p) {
    		return null;
    	}
    }
        
    @Override
    public void fromString(String parameterString) throws MDParametersException {                
        super.fromString(parameterString);            
    }     
    
    /**
     * Returns the number of lowest eigenvalues needed.
     *
     */
    public int getLowestEigenvaluesCount() {
        return lowestCount;
    }
    
    /**
     * Returns the number of highest eigenvalues needed.
     *
     */
    public int getHighestEigenvaluesCount() {
        return highestCount;
    }
    
    /**
     * Returns the type of BCUT ("Burden", "Charge", "Polarizability" or "HBond")
     *
     */
    public String getType() {
        return type;
    }

    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }
    
    @Override
    protected void initParameters() {
        super.initParameters();        
        // Length is the total eigenvalue count, with 4 bytes per float plus the leading byte. The
        // default 2+2 gives 17 bytes.
        setLength(lowestCount + highestCount);
        data = new byte[getLength()*4+1];
        generator = new BCUTGenerator();
    }    
    
    protected String[] generate(Molecule m, MolecularDescriptor bc)
    		throws MDGeneratorException {
        return generator.generate(m, bc);
    }
    
    /**
     * Returns the number of weights used by the current metric.
     *
     */
    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex)
    					throws IllegalArgumentException{
    	
    	// Maps the parametrized metric to its internal metric index; only 0 is accepted.
    	int dissimilarityMetricIndex = 
    							(Integer) metricIndexes.get(parametrizedMetricIndex);
    	
    	switch (dissimilarityMetricIndex) {
    	    // One weight per eigenvalue, in lowest-then-highest order.
    	    case 0: return getLength(); //euclidean
    		default: throw new IllegalArgumentException(
    							"Invalid metric index "+dissimilarityMetricIndex);
    	}
    }   
    
    @Override
    protected void readValues(boolean all) throws MDParametersException{
        // Both root names BCUTDescriptorsConfiguration and BCUTConfiguration are accepted.
        bcutNode = (Element)document.selectSingleNode(
        						"//BCUTDescriptorsConfiguration/BCUTDescriptors/BCUT");
        if(bcutNode == null) {
            bcutNode = (Element)document.selectSingleNode(
            			"//BCUTConfiguration/BCUTDescriptors/BCUT");
        }
        if (bcutNode != null) {
            type = bcutNode.attributeValue("Type");
            String lowest = bcutNode.attributeValue("Lowest");
            // A missing attribute keeps the previous count (0 on a new object). A non-numeric
            // value throws NumberFormatException, not MDParametersException.
            if (lowest != null)
                lowestCount = Integer.parseInt(lowest);
            String highest = bcutNode.attributeValue("Highest");                            
            if (highest != null)
                highestCount = Integer.parseInt(highest);
            readMetricParameters();
        } else {
            throw new MDParametersException("Parameter configuration error. ");
        }
    }    
}
