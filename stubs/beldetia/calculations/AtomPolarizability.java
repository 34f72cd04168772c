/*
 * Stand-in for the toolkit's atomic polarizability calculator, handed on to
 * CDK 2.12's Polarizability.getPolarizabilitiyFactorForAtom. That call alters
 * the container it is given, so all atoms are computed at once on a private copy.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.charges.Polarizability;
import org.openscience.cdk.interfaces.IAtomContainer;

public class AtomPolarizability {

    private final double[] values;

    public AtomPolarizability(Molecule m) {
        IAtomContainer ac = CdkCopies.typed(m);
        Polarizability p = new Polarizability();
        values = new double[ac.getAtomCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = p.getPolarizabilitiyFactorForAtom(ac, ac.getAtom(i));
        }
    }

    /** Returns the polarizability of the atom. */
    public double calculate(int atomIdx) {
        return values[atomIdx];
    }
}
