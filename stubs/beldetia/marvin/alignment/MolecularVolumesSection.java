/*
 * Plain stand-in for the 3D alignment engine's volume comparison: the Gaussian volume
 * overlap Tanimoto (GaussianShape) of the heavy atoms of the first two molecules added,
 * in their present coordinates.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class MolecularVolumesSection {

    private final List<Molecule> mols = new ArrayList<Molecule>();

    /** Adds a molecule; useComplexBase, evalLimit and acceptPairs are accepted, not used. */
    public void addMol(Molecule m, boolean useComplexBase, int evalLimit, int acceptPairs) {
        mols.add(m);
    }

    /** Shape Tanimoto of the first two molecules added. */
    public double tanimoto() {
        GaussianShape a = new GaussianShape(mols.get(0), null);
        GaussianShape b = new GaussianShape(mols.get(1), null);
        return GaussianShape.tanimoto(GaussianShape.overlap(a, b, GaussianShape.Fit.identity())[0],
                a.self[0], b.self[0]);
    }
}
