/*
 * Stand-in for the toolkit's elemental analysis: atom counts (implicit H
 * included) and the average molecular weight, handed on to CDK 2.12
 * (AtomContainerManipulator.getMass with MolWeight).
 */
package beldetia.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class ElementalAnalyser {

    private Molecule mol;

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Number of atoms, implicit H included. */
    public int atomCount() {
        int n = mol.getAtomCount();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            n += mol.getAtom(i).getImplicitHcount();
        }
        return n;
    }

    /** Number of atoms of the given atomic number; for 1, implicit H included. */
    public int atomCount(int atno) {
        int n = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == atno) {
                n++;
            }
            if (atno == 1) {
                n += a.getImplicitHcount();
            }
        }
        return n;
    }

    /** Average molecular weight, implicit H included. */
    public double mass() {
        return AtomContainerManipulator.getMass(CdkBridge.toCdk(mol), AtomContainerManipulator.MolWeight);
    }
}
