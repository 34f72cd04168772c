package beldetia.descriptors.scalars;

import beldetia.calculations.Interaction;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.SDParameters;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class contains all parameters for descriptor generators for hydrogen
 * bond donor and acceptor atoms (except the XML configuration parameters).
 */
public class HBParameters extends SDParameters {
	
	/** Default value of pH  */
	public static final int DEFAULT_PH = 7;
	
	private Element hBondNode = null;

	// attributes
	private float pH; // set by readValues, DEFAULT_PH if not given

	private char hbType; // set by readValues
	private Interaction intaCalc = null;

	
	/**
	 * Default constructor
	 */
	public HBParameters() {
		initParameters();
	}

	/**
	 * Constructor using XML configuration file
	 * @param configFile XML configuration file
	 * @throws MDParametersException
	 */
	public HBParameters(File configFile) throws MDParametersException {
		super(configFile);
		initParameters();
	}

	/**
	 * Constructor using XML configuration string
	 * @param XMLconfig XML configuration string
	 * @throws MDParametersException
	 */
	public HBParameters(String XMLconfig) throws MDParametersException {
		super(XMLconfig);
		initParameters();
	}
	
	/**
	 * Returns a string representation of HBParameters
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
		
		intaCalc = new Interaction();
	}

	/**
	 * Generates descriptor values for the specified molecule
	 * @param m molecule
	 * @return descriptor value 
	 * @throws MDGeneratorException
	 */
	protected float generate(Molecule m) throws MDGeneratorException {
		int ret = 0;
		try {

			intaCalc.setMolecule(m);
			// Counts are computed at the pH from readValues before choosing which count to return.
			intaCalc.calcAcceptorDonorCount(pH);
			// Any hbType other than 'D', including the unset char default, returns the acceptor
			// count.
			if (hbType == 'D')
			    ret = intaCalc.getDonorAtomNumberOfMacroState();
            else
                ret = intaCalc.getAcceptorAtomNumberOfMacroState();
		} catch (Exception ne) {
			ne.printStackTrace();
			throw new MDGeneratorException("Parameters are not set properly.");
		}
		// The whole-number atom count is widened to float to fit the descriptor return type.
		return (float) ret;
	}
	
	
	/**
	 * Reads configuration parameters, including the parameters in the HBond XML node.
	 * @param all If all==true, reads all generic configuration parameters
	 * @throws MDParametersException
	 */
	protected void readValues(boolean all) throws MDParametersException {
		super.readValues(all);
		
		// read parameters for descriptor generator
		List sdNodes = document
				.selectNodes("//ScalarDescriptorConfiguration/ScalarDescriptors/ScalarDescriptor");

		if (sdNodes == null) {
			throw new MDParametersException("Parameter configuration error.");
		}

		// Reset so a repeated read never keeps a node found earlier.
		hBondNode = null;
		Iterator it = sdNodes.iterator();
		while (it.hasNext()) {
			Element c = (Element) it.next();
			// The first ScalarDescriptor named HBond is used and any later ones are ignored.
			if (c.attributeValue("Name").equals("HBond")) {
				hBondNode = c;
				break;
			}
		}

		if (hBondNode == null) {
			throw new MDParametersException("Missing HBond parameters");
		}

		// Reset to the default on every read so a missing pH attribute does not keep an earlier
		// value.
		pH = DEFAULT_PH;
		String ph = hBondNode.attributeValue("pH");
		if (ph != null) {
			pH = Float.parseFloat(ph);
		}

		// AtomType is required and must match "Donor" or "Acceptor" exactly, including case.
		String atomType = hBondNode.attributeValue("AtomType");
		if (atomType == null)
			throw new MDParametersException("Missing AtomType attribute in HBond element.");
		else if (atomType.equals("Donor"))
			hbType = 'D';
		else if (atomType.equals("Acceptor"))
			hbType = 'A';
		else
			throw new MDParametersException("Invalid AtomType attribute in HBond element.");

	}

}
