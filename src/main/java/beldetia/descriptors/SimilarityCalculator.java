package beldetia.descriptors;

public abstract class SimilarityCalculator<T> {
    T query;

    /**
     * Sets the query fingerprint the targets are compared to.
     */
    public void setQueryFingerprint(T fp) throws SimilarityException {
        query = fp;
    }


    /**
     * Returns the similarity value between the query and target fingerprint.
     * Similarity level is set from 0.0 (maximal dissimilarity) to 1.0 (maximal similarity/identity)
     */
    public abstract float getSimilarity(T fp) throws SimilarityException;


    /**
     * Returns the dissimilarity value between the query and target fingerprint.
     */
    public abstract float getDissimilarity(T fp) throws SimilarityException;

}
