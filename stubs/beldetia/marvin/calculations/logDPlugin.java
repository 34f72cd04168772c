/*
 * Stand-in for the toolkit's logD calculator plugin. logD depends on pKa
 * prediction, which no served package offers; this plain stand-in predicts no
 * ionisation: its logD is the logP of the structure as given (the neutral form
 * for neutral input) at every pH, from the same predictor as the LogP
 * descriptor (CDK 2.12's JPlogP). The pH settings are only stored.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.logp.LogPPredictor;
import beldetia.calculations.training.logp.LogPPredictorFactory;
import beldetia.struc.Molecule;

public class logDPlugin {

    private final LogPPredictor predictor =
            LogPPredictorFactory.createLogPPredictor(LogPPredictor.MethodType.TRUE);
    private float pHLower;
    private float pHUpper;
    private float pHStep;
    private float pH;
    private Molecule mol;
    private double logD;

    public void setpHLower(float pH) {
        pHLower = pH;
    }

    public void setpHUpper(float pH) {
        pHUpper = pH;
    }

    public void setpHStep(float step) {
        pHStep = step;
    }

    public void setpH(float pH) {
        this.pH = pH;
    }

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Calculates logD of the molecule set (the logP of the structure as given). */
    public void run() {
        logD = predictor.predict(mol);
    }

    public double getlogD() {
        return logD;
    }
}
