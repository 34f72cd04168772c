/*
 * Plain stand-in for the major-microspecies calculator. No available package
 * computes pKa values or protonation states, so this stand-in does NOT change
 * the protonation of the molecule: the "major microspecies" is the input molecule
 * itself, the atom index map is the identity and the pH is only stored.
 * It hands on to nothing.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class MajorMicrospeciesPlugin extends CalculatorPlugin {

    private double pH = Double.NaN;

    public void setpH(double pH) {
        this.pH = pH;
    }

    public double getpH() {
        return pH;
    }

    public boolean run() throws PluginException {
        return molecule != null;
    }

    public String getErrorMessage() {
        return molecule == null ? "no input molecule" : "";
    }

    /** The input molecule, unchanged (no pKa engine). */
    public Molecule getMajorMicrospecies() {
        return molecule;
    }

    /** Identity: the microspecies is the input molecule. */
    public int getAtomIndex(int index) {
        return molecule != null && index >= 0 && index < molecule.getAtomCount() ? index : -1;
    }

    public Object getResult(int index) throws PluginException {
        return molecule;
    }

    public Object getResult(String type, int index) throws PluginException {
        return molecule;
    }
}
