package beldetia.descriptors;

/**
 * Error of a similarity calculation.
 */
public class SimilarityException extends Exception {

    public SimilarityException(String msg) {
        super(msg);
    }
}
