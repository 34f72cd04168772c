package beldetia.descriptors;

/**
 * The metrics {@link SimilarityCalculatorFactory} knows by name.
 */
public enum MetricsType {
    DEFAULT, TANIMOTO, EUCLIDEAN, NORMALIZED_EUCLIDEAN, TVERSKY, DICE,
    SUBSTRUCTURE, SUPERSTRUCTURE
}
