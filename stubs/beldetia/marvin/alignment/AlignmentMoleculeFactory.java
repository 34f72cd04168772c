/*
 * Plain stand-in for the 3D alignment engine's preparation step. It computes no
 * conformations or distance ranges: generate keeps a copy of the given 3D molecule
 * (rigid) with the colouring scheme, and getResultMolecule gives another copy of it.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

public class AlignmentMoleculeFactory {

    private AlignmentProperties.ColoringScheme color = AlignmentProperties.ColoringScheme.PHARMACOPHORE;
    private Molecule result;

    public void setColor(AlignmentProperties.ColoringScheme color) {
        this.color = color;
    }

    /** Accepted; the stand-in makes no distance ranges. */
    public void setGenerateDistanceRanges(boolean generate) {
    }

    /**
     * @param molId    id kept with the molecule
     * @param m        molecule with 3D coordinates (copied)
     * @param option   accepted, not used (its meaning is not known from the callers)
     * @param flexible accepted; the stand-in keeps the given conformation
     */
    public AlignmentMolecule generate(int molId, Molecule m, boolean option, boolean flexible)
            throws AlignmentException {
        if (m.getDim() != 3) {
            throw new AlignmentException("The molecule has no 3D coordinates");
        }
        result = m.cloneMolecule();
        return new AlignmentMolecule(molId, m.cloneMolecule(), color);
    }

    /** The molecule of the last generate call. */
    public Molecule getResultMolecule() {
        return result;
    }
}
