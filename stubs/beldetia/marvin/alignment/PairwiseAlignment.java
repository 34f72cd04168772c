/*
 * Plain stand-in for the 3D alignment engine's shape alignment: the rigid Gaussian
 * superposition of PairwiseComparison, maximising the shape overlap alone, with the
 * search effort set by the accuracy mode.
 */
package beldetia.marvin.alignment;

public class PairwiseAlignment extends PairwiseComparison {

    public PairwiseAlignment() {
        super(0);
    }

    public void setMode(AlignmentAccuracyMode mode) {
        this.mode = mode;
    }
}
