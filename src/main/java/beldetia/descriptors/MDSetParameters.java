package beldetia.descriptors;

/**
 * Parameters of an {@link MDSet}: the weight and the parametrized metric
 * index of each descriptor, used by the set level dissimilarity.
 */
public class MDSetParameters {

    private float[] weights;
    private int[] metricIndexes;

    /** Weights 1 and the first parametrized metric for n descriptors. */
    public MDSetParameters(int n) {
        weights = new float[n];
        metricIndexes = new int[n];
        for (int i = 0; i < n; ++i) {
            weights[i] = 1;
        }
    }

    public MDSetParameters(float[] weights, int[] metricIndexes) {
        this.weights = weights;
        this.metricIndexes = metricIndexes;
    }

    public float getWeight(int i) {
        return weights[i];
    }

    public int getMetricIndex(int i) {
        return metricIndexes[i];
    }
}
