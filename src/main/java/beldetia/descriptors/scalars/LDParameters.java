package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.SDParameters;
import beldetia.marvin.calculations.logDPlugin;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class contains all parameters for logD descriptor
 * (except the XML configuration parameters).
 */
public class LDParameters extends SDParameters {

    public final static int DEFAULT_LOWER_BOUND = 0;
    public final static int DEFAULT_UPPER_BOUND = 14;
    public final static int DEFAULT_STEP_SIZE = 1;
    public final static int DEFAULT_PH = 7;

	private Element logDNode = null;

	// attributes
	// set by readValues, which runs inside the super constructor
	private float lowerBound;
	private float upperBound;
	private float stepSize;
	private float[] references = null;
    private float pH;

	private logDPlugin logDcalc;
	/**
	 * Default constructor
	 */
	public LDParameters() {
		initParameters();
	}

	/**
	 * Constructor using XML configuration file
	 * @param configFile XML configuration file
	 * @throws MDParametersException
	 */
	public LDParameters(File configFile) throws MDParametersException {
		super(configFile);
	}

	/**
	 * Constructor using XML configuration string
	 * @param XMLconfig XML configuration string
	 * @throws MDParametersException
	 */
	public LDParameters(String XMLconfig) throws MDParametersException {
		super(XMLconfig);
	}

	/**
	 * Returns a string representation of LDParams
	 */
	public String toString() {
		String ret = null;
		try {
			ret = super.toString();
		} catch(MDParametersException p) {
			return null;
		}
		return ret;
	}
	
	
	/**
	 * Initializes parameters with default values
	 */
	protected void initParameters() {
		super.initParameters();
        logDcalc = new logDPlugin();
        // generate sets the range again before every run, so these values only apply until then.
        logDcalc.setpHLower(lowerBound);
        logDcalc.setpHUpper(upperBound);
        logDcalc.setpHStep(stepSize);
	}
	
	/**
	 * Generates descriptor values for the specified molecule
	 * @param m molecule
	 * @return descriptor value
	 * @throws MDGeneratorException
	 */
	protected float generate(Molecule m) throws MDGeneratorException {
        float ret = 0f;
        try {
            logDcalc.setMolecule(m);
            // The range and pH are reapplied on each call so the values from the latest readValues
            // are used.
            logDcalc.setpHLower(lowerBound);
            logDcalc.setpHUpper(upperBound);
            logDcalc.setpHStep(stepSize);
            logDcalc.setpH(pH);
            logDcalc.run();
            ret = (float) logDcalc.getlogD();
        } catch (Exception ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }
		return ret;
	}
	
	/**
	 * Reads configuration parameters. Reads the LogD node (descriptor generator specific) 
	 * and the metric (general) parameters. 
	 * @param all If all==true, reads all configuration parameters
	 * @throws MDParametersException
	 */
	protected void readValues(boolean all) throws MDParametersException {
		super.readValues(all);
		String s;
		
		// read parameters for descriptor generator
		List sdNodes = document.selectNodes(
				"//ScalarDescriptorConfiguration/ScalarDescriptors/ScalarDescriptor");

		if (sdNodes == null) {
			throw new MDParametersException("Parameter configuration error.");
		}
		
		logDNode = null;
		// Defaults are restored on each read: pH range 0 to 14, step 1, pH 7.
		lowerBound = DEFAULT_LOWER_BOUND;
		upperBound = DEFAULT_UPPER_BOUND;
		stepSize = DEFAULT_STEP_SIZE;
		pH = DEFAULT_PH;
		Iterator it = sdNodes.iterator();
		while (it.hasNext()) {
			Element c = (Element) it.next();
			// The first ScalarDescriptor named LogD is used and any later ones are ignored.
			if (c.attributeValue("Name").equals("LogD")) {
				logDNode = c;
				break;
			}			
		}
		// The LogD node is optional; without it the defaults stay in effect.
		if(logDNode != null){
			s = logDNode.attributeValue("LowerBound");
			if (s != null) {
				lowerBound = Float.parseFloat(s);
			}

			s = logDNode.attributeValue("UpperBound");
			if (s != null) {
				upperBound = Float.parseFloat(s);
			}

			// Checked after both bounds are read, and equal bounds pass. A missing bound keeps its
			// default, so LowerBound="15" alone fails against the default upper bound of 14.
			if (upperBound < lowerBound)
				throw new MDParametersException("UpperBound should be greater than LowerBound!");

			s = logDNode.attributeValue("StepSize");
			if (s != null) {
				stepSize = Float.parseFloat(s);
			}

            s = logDNode.attributeValue("pH");
            if (s != null) {
                pH = Float.parseFloat(s);
            }

            // pH must lie within the bounds, inclusive. The default pH of 7 with UpperBound="6"
            // fails even with no pH attribute.
            if (pH < lowerBound)
                throw new MDParametersException("pH should be greater than LowerBound");

            if (pH > upperBound)
                throw new MDParametersException("pH should be less than UpperBound");
		}

		// Metric parameters are read whether or not a LogD node was found.
		readMetricParameters();
	}

}
