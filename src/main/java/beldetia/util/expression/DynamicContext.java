package beldetia.util.expression;

import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * The dynamic parameters of {@link ChemExpression}s, such as:
 * 
 * <ul>
 *      <li>"ATOMINDEX": atom index in the input molecule
 *      <li>"MOL": the input molecule
 * </ul>
 * Further variables can be added with {@link #addVariable}.
 *
 * @see ChemExpression
 */

public class DynamicContext {

    private Molecule mol = null;
    private Hashtable variables = new Hashtable();

    protected Hashtable getVariables() {
        return variables;
    }

    public Molecule getInputMolecule() {
        return mol;
    }

    public void setInputMolecule(Molecule mol) {
        variables.put("MOL", mol);
        this.mol = mol;
    }

    public void setAtomIndex(int atomindex) {
        variables.put("ATOMINDEX", new Integer(atomindex));
    }

    public void addVariable(String name, Object value) {
        variables.put(name, value);
    }
}
