/*
 * Stand-in for the calculator-plugin framework's base class: the members the
 * expression language's PLUGIN function calls. Subclasses do the calculation.
 * It hands on to nothing.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

public abstract class CalculatorPlugin {

    protected Molecule molecule = null;

    /**
     * Rejects molecules the plugin cannot handle; this base accepts any non-null molecule.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null) {
            throw new PluginException("no input molecule");
        }
    }

    public void setMolecule(Molecule mol) throws PluginException {
        molecule = mol;
    }

    /**
     * Runs the calculation.
     * @return false if the calculation gave only a partial result (see getErrorMessage)
     */
    public abstract boolean run() throws PluginException;

    public String getErrorMessage() {
        return "";
    }

    public abstract Object getResult(int index) throws PluginException;

    public abstract Object getResult(String type, int index) throws PluginException;
}
