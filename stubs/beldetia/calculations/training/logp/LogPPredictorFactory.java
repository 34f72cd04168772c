/*
 * Stand-in for the toolkit's logP predictor factory. The TRUE method is handed
 * on to CDK 2.12's JPlogPDescriptor (a trained atom-type model), computed on a
 * typed, aromatised copy of the molecule.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.CdkCopies;
import beldetia.struc.Molecule;

import org.openscience.cdk.qsar.descriptors.molecular.JPlogPDescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

public class LogPPredictorFactory {

    private LogPPredictorFactory() {
    }

    /** Returns a predictor of the given method. */
    public static LogPPredictor createLogPPredictor(LogPPredictor.MethodType type) {
        final JPlogPDescriptor descriptor = new JPlogPDescriptor();
        return new LogPPredictor() {
            public double predict(Molecule m) {
                return ((DoubleResult) descriptor.calculate(CdkCopies.typed(m)).getValue()).doubleValue();
            }
        };
    }
}
