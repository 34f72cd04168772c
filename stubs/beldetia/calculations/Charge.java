/*
 * Stand-in for the toolkit's partial charge calculator, handed on to CDK 2.12's
 * GasteigerMarsiliPartialCharges on a typed copy with explicit hydrogens (which
 * are appended after the molecule's own atoms, so its indices stay valid).
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class Charge {

    private Molecule mol;
    private double[] accumulated;

    public void setMolecule(Molecule m) {
        mol = m;
        accumulated = null;
    }

    /** Calculates the partial charges of the molecule set. */
    public void calcCharges() {
        IAtomContainer ac = CdkCopies.typed(mol);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        try {
            new GasteigerMarsiliPartialCharges().calculateCharges(ac);
        } catch (Exception e) {
            throw new IllegalArgumentException("Partial charges failed: " + e.getMessage(), e);
        }
        int n = mol.getAtomCount();
        accumulated = new double[n];
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            if (i < n) {
                accumulated[i] += a.getCharge();
            } else {
                accumulated[ac.indexOf(ac.getConnectedAtomsList(a).get(0))] += a.getCharge();
            }
        }
        for (int i = 0; i < n; i++) {
            if (mol.getAtom(i).getAtno() == 1 && mol.getAtom(i).getBondCount() == 1) {
                int heavy = mol.indexOf(mol.getAtom(i).getLigand(0));
                accumulated[heavy] += accumulated[i];
                accumulated[i] = 0;
            }
        }
    }

    /** Returns the partial charge of the atom with its hydrogens' charges added. */
    public double getAccumulatedCharge(int atomIdx) {
        return accumulated[atomIdx];
    }
}
