/*
 * Predicts logP for a molecule with a predictor that LogPPredictorFactory supplies for the TRUE
 * method. Every constructor, including the copy constructor behind clone, asks the factory for its
 * own predictor, and the parameters are not read when the value is computed here. generate stores
 * the prediction as a float in descrValue and returns null.
 */
package beldetia.descriptors.scalars;

import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorFactory;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.SDParameters;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Returns the value of logP with the TRUE predictor method.
 */
public class LogP extends ScalarDescriptor {
	private LogPPredictor logPPredictor = null;

	public LogP() {
		super();
		logPPredictor = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.TRUE);
	}

	public LogP(SDParameters params) {
		super(params);
		logPPredictor = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.TRUE);
	}

	public LogP(String params) {
		super(params);
		logPPredictor = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.TRUE);
	}

	public LogP(ScalarDescriptor sd) {
		super(sd);
		logPPredictor = LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.TRUE);
	}

	public MolecularDescriptor clone() {
		return new LogP(this);
	}

	public String getName() {
		return "LogP";
	}

	public String getShortName() {
		return "LogP";
	}

	/**
	 * @throws beldetia.descriptors.MDParametersException
	 *             direct new SDParameters(..) error, or parameters is not
	 *             SDParameters
	 */
	public void setParameters(String parameters) throws MDParametersException {
		// If no parameters exist yet, a new SDParameters is parsed and set through the superclass.
		// Otherwise the string is parsed into the current object.
		if (params == null)
			super.setParameters(new SDParameters(parameters));
		else
			params.fromString(parameters);
	}

	public String getParametersClassName() {
		return "beldetia.descriptors.SDParameters";
	}

	public boolean needsConfig() {
		return false;
	}

	public String[] generate(Molecule m) throws MDGeneratorException {
		super.generate(m);
		try {
			// The cast narrows the prediction to float. A null pointer raised here is printed and
			// rethrown as a generator error.
			descrValue = (float) logPPredictor.predict(m);
		} catch (NullPointerException ne) {
			ne.printStackTrace();
			throw new MDGeneratorException("Parameters are not set properly.");
		}
		return null;
	}

}
