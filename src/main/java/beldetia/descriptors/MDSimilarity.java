package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Compares targets with one or more queries (descriptor sets) by the used
 * metrics of their descriptors. A used metric is given by descriptor index,
 * parametrized metric index and threshold; a coefficient passes if it is not
 * above the threshold. A target passes if it passes with at least one query
 * by the descriptor rule (one or all descriptors) applied over the metric
 * rule (one or all used metrics of a descriptor).
 * The query is the receiver of each dissimilarity call (asymmetric metrics).
 */
public class MDSimilarity {

    private ArrayList queries = new ArrayList();

    /** Thresholds by [descriptor][metric]; NaN marks an unused metric. */
    private float[][] thresholds = new float[0][];

    /** Coefficients of the last comparison by [query][descriptor][metric]. */
    private float[][][] coeffs = null;

    private boolean allMetrics = false;
    private boolean allDescriptors = false;
    private boolean componentWise = true;

    public MDSimilarity() {
    }

    /** Adds a query (stored as given). */
    public void addQuery(MDSet query) {
        queries.add(query);
    }

    /** Adds copies of all sets the reader returns. */
    public void addQueries(MDReader reader) throws MDReaderException {
        for (MDSet q = reader.next(); q != null; q = reader.next()) {
            queries.add(new MDSet(q));
        }
    }

    public int getNrOfQueries() {
        return queries.size();
    }

    public MDSet getQuery(int i) {
        return (MDSet) queries.get(i);
    }

    /** Uses a parametrized metric of a descriptor with the given threshold. */
    public void useMetric(int d, int m, float threshold) {
        if (d >= thresholds.length) {
            thresholds = Arrays.copyOf(thresholds, d + 1);
        }
        if (thresholds[d] == null) {
            thresholds[d] = new float[0];
        }
        if (m >= thresholds[d].length) {
            int n = thresholds[d].length;
            thresholds[d] = Arrays.copyOf(thresholds[d], m + 1);
            Arrays.fill(thresholds[d], n, m + 1, Float.NaN);
        }
        thresholds[d][m] = threshold;
    }

    public boolean isUsedMetric(int d, int m) {
        return d < thresholds.length && thresholds[d] != null
                && m < thresholds[d].length && !Float.isNaN(thresholds[d][m]);
    }

    /** A descriptor passes if one of its used metrics passes (default). */
    public void passWithOneMetric() {
        allMetrics = false;
    }

    /** A descriptor passes if all of its used metrics pass. */
    public void passWithAllMetrics() {
        allMetrics = true;
    }

    /** A query passes if one descriptor passes (default). */
    public void passWithOneDescriptor() {
        allDescriptors = false;
    }

    /** A query passes if all descriptors with used metrics pass. */
    public void passWithAllDescriptors() {
        allDescriptors = true;
    }

    /**
     * If false, the sets are compared as wholes (MDSet.getDissimilarity) and
     * the coefficient of each query is at [q][0][0], checked against the
     * threshold of descriptor 0, metric 0. Default: true.
     */
    public void setComponentWise(boolean componentWise) {
        this.componentWise = componentWise;
    }

    /**
     * Compares the target with every query by all used metrics.
     * @return true if the target passes
     */
    public boolean compare(MDSet target) {
        allocCoeffs();
        boolean passed = false;
        for (int q = 0; q < queries.size(); ++q) {
            MDSet query = getQuery(q);
            if (!componentWise) {
                coeffs[q][0][0] = query.getDissimilarity(target);
                passed |= coeffs[q][0][0] <= thresholds[0][0];
                continue;
            }
            boolean qPassed = allDescriptors;
            boolean anyDescriptor = false;
            for (int d = 0; d < query.size(); ++d) {
                boolean dPassed = allMetrics;
                boolean anyMetric = false;
                for (int m = 0; m < coeffs[q][d].length; ++m) {
                    if (!isUsedMetric(d, m)) {
                        continue;
                    }
                    anyMetric = true;
                    coeffs[q][d][m] = query.getDescriptor(d).getDissimilarity(
                            target.getDescriptor(d), m);
                    boolean p = coeffs[q][d][m] <= thresholds[d][m];
                    dPassed = allMetrics ? dPassed && p : dPassed || p;
                }
                if (anyMetric) {
                    anyDescriptor = true;
                    qPassed = allDescriptors ? qPassed && dPassed : qPassed || dPassed;
                }
            }
            passed |= anyDescriptor && qPassed;
        }
        return passed;
    }

    /**
     * Compares the target with every query by one metric of one descriptor.
     * @return true if the coefficient passes with at least one query
     */
    public boolean compare(int d, int m, MDSet target) {
        allocCoeffs();
        boolean passed = false;
        for (int q = 0; q < queries.size(); ++q) {
            coeffs[q][d][m] = getQuery(q).getDescriptor(d).getDissimilarity(
                    target.getDescriptor(d), m);
            passed |= coeffs[q][d][m] <= thresholds[d][m];
        }
        return passed;
    }

    /** Returns a coefficient of the last comparison. */
    public float getDissimilarityCoeff(int q, int d, int m) {
        return coeffs[q][d][m];
    }

    /**
     * Returns the coefficients of the last comparison of query q and
     * descriptor d, indexed by parametrized metric (NaN where not calculated).
     */
    public float[] getDissimilarityCoeffs(int q, int d) {
        return coeffs[q][d];
    }

    private void allocCoeffs() {
        if (coeffs != null && coeffs.length == queries.size()) {
            return;
        }
        coeffs = new float[queries.size()][][];
        for (int q = 0; q < coeffs.length; ++q) {
            MDSet query = getQuery(q);
            coeffs[q] = new float[query.size()][];
            for (int d = 0; d < coeffs[q].length; ++d) {
                int n = query.getDescriptor(d).getNumberOfMetrics();
                if (d < thresholds.length && thresholds[d] != null) {
                    n = Math.max(n, thresholds[d].length);
                }
                coeffs[q][d] = new float[Math.max(n, 1)];
                Arrays.fill(coeffs[q][d], Float.NaN);
            }
        }
    }
}
