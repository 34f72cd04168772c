/*
 * Stand-in for the toolkit's molecule geometry helpers: fragments (connected
 * components found by CDK) and coordinate arrays.
 */
package beldetia.marvin.modelling.struc;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.GraphUtil;

public class MolGeom {

    private MolGeom() {
    }

    /**
     * Splits the molecule into its connected fragments, each a copy keeping
     * the atom order, the name and the properties of the molecule.
     */
    public static Molecule[] breakMol(Molecule m) {
        ConnectedComponents cc = new ConnectedComponents(GraphUtil.toAdjList(CdkBridge.toCdk(m)));
        int[] comp = cc.components();
        Molecule[] frags = new Molecule[cc.nComponents()];
        for (int f = 0; f < frags.length; f++) {
            frags[f] = m.cloneMolecule();
            MolAtom[] atoms = new MolAtom[comp.length];
            for (int i = 0; i < comp.length; i++) {
                atoms[i] = frags[f].getAtom(i);
            }
            for (int i = 0; i < comp.length; i++) {
                if (comp[i] != f + 1) {
                    frags[f].removeAtom(atoms[i]);
                }
            }
        }
        return frags;
    }

    /** The atom coordinates as an n x 3 array. */
    public static double[][] getCoordniates(Molecule m) {
        double[][] c = new double[m.getAtomCount()][];
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            c[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return c;
    }

    /** A copy of the coordinates translated so that their centroid is the origin. */
    public static double[][] center(double[][] c) {
        double[] s = new double[3];
        for (double[] p : c) {
            for (int k = 0; k < 3; k++) {
                s[k] += p[k] / c.length;
            }
        }
        double[][] r = new double[c.length][3];
        for (int i = 0; i < c.length; i++) {
            for (int k = 0; k < 3; k++) {
                r[i][k] = c[i][k] - s[k];
            }
        }
        return r;
    }

    /** Sets the atom coordinates from an n x 3 array. */
    public static void putCoordinates(Molecule m, double[][] c) {
        for (int i = 0; i < c.length; i++) {
            MolAtom a = m.getAtom(i);
            a.setX(c[i][0]);
            a.setY(c[i][1]);
            a.setZ(c[i][2]);
        }
    }
}
