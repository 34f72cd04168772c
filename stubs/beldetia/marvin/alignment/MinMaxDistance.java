/*
 * Plain stand-in for the 3D alignment engine's conformational distance range between two
 * atoms. Rigid: the minimum and the maximum are both the distance of the two atoms in the
 * molecule's 3D coordinates.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MinMaxDistance {

    private Molecule mol;
    private int atom1;
    private int atom2;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /** The stand-in keeps no distance map: nothing to reset. */
    public void resetMap() {
    }

    public void setAtom1(int atom1) {
        this.atom1 = atom1;
    }

    public void setAtom2(int atom2) {
        this.atom2 = atom2;
    }

    public double calcMinDist() throws AlignmentException {
        return distance();
    }

    public double calcMaxDist() throws AlignmentException {
        return distance();
    }

    private double distance() throws AlignmentException {
        if (mol.getDim() != 3) {
            throw new AlignmentException("The molecule has no 3D coordinates");
        }
        MolAtom a = mol.getAtom(atom1);
        MolAtom b = mol.getAtom(atom2);
        double dx = a.getX() - b.getX(), dy = a.getY() - b.getY(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
