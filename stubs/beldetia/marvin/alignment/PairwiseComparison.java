/*
 * Plain stand-in for the 3D alignment engine's pairwise comparison (the flexible engine is
 * not rebuilt). Rigid only: the target, in the conformation stored in its AlignmentMolecule,
 * is superposed on the query by GaussianShape (principal axes and their sign flips, then a
 * local search and random starts as the accuracy mode and setCount say), and scored by the
 * Gaussian volume overlap of the heavy atoms:
 *   similarity = shape Tanimoto + colour Tanimoto (0..2, unnormalised), -1 if a molecule has no atoms.
 * The subclasses set what the superposition maximises.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public abstract class PairwiseComparison {

    /** Search effort of the superposition. */
    AlignmentAccuracyMode mode = AlignmentAccuracyMode.NORMAL;

    /** Weight of the same-colour overlap in what the superposition maximises. */
    private final double colourWeight;
    private int count = -1;
    private AlignmentMolecule query;
    private AlignmentMolecule target;
    private GaussianShape.Fit fit;
    private double shapeTanimoto;

    PairwiseComparison(double colourWeight) {
        this.colourWeight = colourWeight;
    }

    public void setQuery(AlignmentMolecule query) throws AlignmentException {
        if (query == null) {
            throw new AlignmentException("No query molecule");
        }
        this.query = query;
    }

    /** Accepted; the stand-in treats every molecule as rigid. */
    public void setQueryRigidForced(boolean rigid) {
    }

    /**
     * Number of random starting orientations tried besides the principal axes
     * (default: 10 in ACCURATE mode, none otherwise).
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Superposes the target on the query.
     * @return shape Tanimoto + colour Tanimoto of the best superposition, -1 if either has no atoms
     */
    public double similarity(AlignmentMolecule target) throws AlignmentException {
        if (query == null) {
            throw new AlignmentException("No query set");
        }
        this.target = target;
        fit = null;
        GaussianShape q = query.shape();
        GaussianShape t = target.shape();
        if (q.size() == 0 || t.size() == 0) {
            shapeTanimoto = -1;
            return -1;
        }
        int starts = count != -1 ? count : mode == AlignmentAccuracyMode.ACCURATE ? 10 : 0;
        int steps = mode == AlignmentAccuracyMode.FAST ? 0 : mode == AlignmentAccuracyMode.NORMAL ? 100 : 300;
        fit = GaussianShape.superpose(q, t, colourWeight, starts, steps, 1e-4);
        double[] o = GaussianShape.overlap(q, t, fit);
        shapeTanimoto = GaussianShape.tanimoto(o[0], q.self[0], t.self[0]);
        return shapeTanimoto + GaussianShape.tanimoto(o[1], q.self[1], t.self[1]);
    }

    /** Shape Tanimoto of the last comparison (-1 if it failed). */
    public double getShapeTanimoto() {
        return shapeTanimoto;
    }

    /** A copy of the last target, moved onto the query. */
    public Molecule getAlignedTarget() {
        Molecule m = target.getMoleculeOrig().cloneMolecule();
        if (fit != null) {
            GaussianShape.move(m, fit);
        }
        return m;
    }

    /** A copy of the query with the aligned last target added as a second fragment. */
    public Molecule getAlignedMoleculesAsFragments() {
        Molecule res = query.getMoleculeOrig().cloneMolecule();
        Molecule t = getAlignedTarget();
        MolAtom[] atoms = new MolAtom[t.getAtomCount()];
        for (int i = 0; i < atoms.length; i++) {
            MolAtom a = t.getAtom(i);
            atoms[i] = new MolAtom(a.getAtno());
            atoms[i].set(a);
            atoms[i].setX(a.getX());
            atoms[i].setY(a.getY());
            atoms[i].setZ(a.getZ());
            res.add(atoms[i]);
        }
        for (int i = 0; i < t.getBondCount(); i++) {
            MolBond b = t.getBond(i);
            res.add(new MolBond(atoms[t.indexOf(b.getAtom1())], atoms[t.indexOf(b.getAtom2())], b.getType()));
        }
        return res;
    }
}
