/*
 * Plain stand-in for the 3D alignment engine's multiple alignment (the flexible engine is
 * not rebuilt). Rigid only: alignWithoutFusingMols moves every added molecule after the
 * first onto the first, in place, by the Gaussian shape superposition of GaussianShape
 * (principal axes and their sign flips, then a local search unless setRigidPreAlignOnly).
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Alignment {

    private final List<Molecule> mols = new ArrayList<Molecule>();
    private boolean rigidPreAlignOnly = false;
    private double convergenceLimit = 1e-4;

    /** True: principal-axis superposition only, no local search. */
    public void setRigidPreAlignOnly(boolean rigidPreAlignOnly) {
        this.rigidPreAlignOnly = rigidPreAlignOnly;
    }

    /** Accepted; the stand-in has no automatic settings. */
    public void setDisableAuto(boolean disable) {
    }

    /** The stand-in has no constraints: nothing to remove. */
    public void removeAllConstraints() {
    }

    public void removeAllMolecules() {
        mols.clear();
    }

    /** Relative gain below which the local search refines its steps. */
    public void setConvergenceLimit(double limit) {
        convergenceLimit = limit;
    }

    /** Adds a molecule; flexible is accepted, the stand-in keeps its conformation. */
    public void addMolecule(Molecule m, boolean flexible) throws AlignmentException {
        if (m.getAtomCount() == 0) {
            throw new AlignmentException("Empty molecule");
        }
        mols.add(m);
    }

    /** Moves the second and later molecules onto the first, in place. */
    public void alignWithoutFusingMols() throws AlignmentException {
        if (mols.size() < 2) {
            throw new AlignmentException("At least two molecules are needed");
        }
        GaussianShape first = new GaussianShape(mols.get(0), null);
        for (int i = 1; i < mols.size(); i++) {
            GaussianShape s = new GaussianShape(mols.get(i), null);
            GaussianShape.move(mols.get(i),
                    GaussianShape.superpose(first, s, 0, 0, rigidPreAlignOnly ? 0 : 100, convergenceLimit));
        }
    }
}
