/*
 * Stand-in for the toolkit's logP predictor interface. The predictors are
 * made by LogPPredictorFactory, which hands on to CDK 2.12.
 */
package beldetia.calculations.training.logp;

import beldetia.struc.Molecule;

public interface LogPPredictor {

    /** Prediction methods. */
    enum MethodType {
        /** The toolkit's trained model; here CDK's JPlogP, itself a trained model. */
        TRUE
    }

    /** Returns the predicted logP of the molecule. */
    double predict(Molecule m);
}
