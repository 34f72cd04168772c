/*
 * Plain stand-in for the 3D alignment engine's atom-matching similarity ("match"): the
 * rigid Gaussian superposition of PairwiseComparison, maximising the shape overlap plus
 * the overlap of atoms of the same colour. There is no systematic atom pairing.
 */
package beldetia.marvin.alignment;

public class PairwiseSimilarity3D extends PairwiseComparison {

    public PairwiseSimilarity3D() {
        super(1);
    }
}
