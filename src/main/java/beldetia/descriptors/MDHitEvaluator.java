package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;

public class MDHitEvaluator {

    public MDHitEvaluator(MDSimilarity sim) {
        similarity = sim;

        similars = new ArrayList(10);
        dissimilars = new ArrayList(10);
        similarCoeffs = new ArrayList(10);
        dissimilarCoeffs = new ArrayList(10);
        dissimilarHits = new ArrayList(10);

        // Query 0 defines how many descriptors there are and how many metrics each has, both for
        // thresholds and for the coefficient buffers.
        sample = similarity.getQuery(0);
        thresholds = new float[sample.size()][];
        // These are reused buffers for coefficients that are not stored, sized once for every
        // query.
        allCoeffs = new float[similarity.getNrOfQueries()][sample.size()][];
        metricCoeffs = new float[similarity.getNrOfQueries()];

        for (int d = 0; d < thresholds.length; d++) {
            thresholds[d] = new float[sample.getDescriptor(d).getNumberOfMetrics()];
        }
    }

    public void setCurrentEvaluatorFunction(int index) {
        evaluatorIndex = index;
    }

    public int getCurrentEvaluatorFunction() {
        return evaluatorIndex;
    }

    public int getEvaluatorFunctionIndex(String name) throws IllegalArgumentException {
        for (int i = 0; i < evaluatorFunctions.length; i++) {
            if (evaluatorFunctions[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Invalid evaluator name " + name);
    }

    public String getEvaluatorFunctionName(int index) {
        return evaluatorFunctions[index];
    }

    /**
     * alpha weights the fraction of similars found. 1 - alpha weights the fraction of dissimilars
     * rejected.
     */
    public void setSelectivityAsymmetryFactor(float alpha) throws IllegalArgumentException {
        if ((alpha < 0.0f) || (alpha > 1.0f)) {
            throw new IllegalArgumentException("Illegal selectivity asymmetry factor value");
        }
        this.alpha = alpha;
    }

    public float getSelectivityAsymmetryFactor() {
        return alpha;
    }

    /**
     * Stores coefficients as [query][descriptor][metric] for each target, and keeps similar and
     * dissimilar ids in read order. The readers are reset afterwards so they can be read again.
     */
    public void calcDissimilarity(MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {
        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        similars.clear();
        similarCoeffs.clear();
        dissimilars.clear();
        dissimilarCoeffs.clear();
        dissimilarHits.clear();
        nSimilarHits = 0;

        for (MDSet target = similarSetReader.next(); target != null; target = similarSetReader.next()) {
            similarCoeffs.add(calcDissimilarityCoeffs(target, true));
            similars.add(new Integer(target.getId()));
        }
        similarSetReader.reset();

        for (MDSet target = dissimilarSetReader.next(); target != null; target = dissimilarSetReader.next()) {
            dissimilarCoeffs.add(calcDissimilarityCoeffs(target, true));
            dissimilars.add(new Integer(target.getId()));
        }
        dissimilarSetReader.reset();

        nSimilars = similars.size();
        nDissimilars = dissimilars.size();

        // The CoeffId array and the buckets are reallocated only when the number of similars
        // changes. Otherwise sortSimilars overwrites them.
        if ((sortedSimilars == null) || (sortedSimilars.length != nSimilars)) {
            sortedSimilars = new CoeffId[nSimilars];
            insertedDissimilars = new ArrayList[nSimilars];

            for (int i = 0; i < sortedSimilars.length; i++) {
                sortedSimilars[i] = new CoeffId();
                insertedDissimilars[i] = new ArrayList();
            }
        }

        dissimilarityCalculated = true;
    }

    /**
     * Puts all similars with the ith descriptor and jth metric dissimilarity coefficient less or equal
     * threshold into the hit set.
     * Needs calcDissimilarity() to have been called before.
     * @param   i           index of the descriptor
     * @param   j           index of the metric
     * @param   threshold   similarity threshold
     * @return  evaluation parameters for the similar hit set with given threshold
     * @exception   RuntimeException when calcDissimilarity() was not called before the call of this method or
     *              the number of similars is 0
     */
    public float[] screen(int i, int j, float threshold) {
        if (dissimilarityCalculated == false) {
            throw new RuntimeException("Dissimilarities should be calculated first.");
        } else if (nSimilars == 0) {
            throw new RuntimeException("At least one similar molecule should be defined.");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;
        sortSimilars(i, j);
        thresholds[i][j] = threshold;
        int s;
        // Counts the leading sorted similars that are within the threshold. Because the order is
        // ascending, the loop stops at the first one beyond it.
        for (s = 0; (s < nSimilars) && (sortedSimilars[s].coeff <= threshold); s++);
        nSimilarHits = s;

        dissimilarHits.clear();

        for (int ds = 0; ds < nDissimilars; ds++) {
            float[][][] dissimCoeffs = (float[][][]) dissimilarCoeffs.get(ds);
            float minDissimCoeff = Float.MAX_VALUE;

            for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                minDissimCoeff = Math.min(dissimCoeffs[hq][i][j], minDissimCoeff);
            }

            if (minDissimCoeff <= thresholds[i][j]) {
                dissimilarHits.add(dissimilars.get(ds));
            }
            // Every dissimilar is bucketed, hit or not, because the ActiveHitDistribution value in
            // the returned array depends on the buckets.
            insertDissimilarBetweenSimilars((Integer)dissimilars.get(ds), minDissimCoeff);
        }

        return evaluateAll(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Puts all similars with the ith descriptor and jth metric dissimilarity coefficient less or equal
     * threshold into the hit set.
     * @param   i           index of the descriptor
     * @param   j           index of the metric
     * @param   threshold   similarity threshold
     * @param   similarSetReader MDReader for the similars of the test molecule
     * @param   dissimilarSetReader MDReader for the dissimilars of the test molecule
     * @return  evaluation parameters for the similar hit set with given threshold
     */
    public float[] screen(int i, int j, float threshold, MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {
        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        // The coefficient lists are cleared before sortSimilars appends similar ids. Otherwise the
        // ids stored in CoeffId would point at stale entries.
        initDissimilarityCalc();
        sortSimilars(i, j, similarSetReader);

        thresholds[i][j] = threshold;
        int s;
        for (s = 0; (s < nSimilars) && (sortedSimilars[s].coeff <= threshold); s++);
        nSimilarHits = s;

        dissimilarHits.clear();

        MDSet target = dissimilarSetReader.next();
        nDissimilars = 0;

        for (; target != null; target = dissimilarSetReader.next(), nDissimilars++) {
            float[] dissimCoeffs = calcDissimilarityCoeffs(i, j, target, false);
            float minDissimCoeff = Float.MAX_VALUE;

            // dissimCoeffs is the shared metricCoeffs buffer and is fully consumed here before the
            // next target is read.
            for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
            }

            if (minDissimCoeff <= thresholds[i][j]) {
                dissimilarHits.add(new Integer(target.getId()));
            }
            insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
        }
        dissimilarSetReader.reset();
        // The stored coefficient lists were cleared, so the methods that need calcDissimilarity()
        // are disabled until it runs again.
        dissimilarityCalculated = false;

        return evaluateAll(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Calculates the evaluator value for the hit set made of the nSimilarHits similars closest by the
     * ith descriptor and jth metric. The similarity threshold is set accordingly.
     * Needs calcDissimilarity() to have been called before.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param nSimilarHits  number of similar hits
     * @return  evaluator value for the found hit set
     * @exception   RuntimeException when calcDissimilarity() was not called before the call of this method,
     *              the number of similars is 0 or nSimilarHits < 1
     */
    public float evaluateByMetric(int i, int j, int nSimilarHits) {
        if (dissimilarityCalculated == false) {
            throw new RuntimeException("Dissimilarities should be calculated first.");
        } else if ((nSimilarHits < 1) || (nSimilars == 0)) {
            throw new RuntimeException("At least one similar molecule should be defined and required to be a hit.");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;
        sortSimilars(i, j);
        // The threshold is the coefficient of the nSimilarHits-th closest similar. nSimilarHits
        // must not exceed the number of similars.
        thresholds[i][j] = sortedSimilars[nSimilarHits - 1].coeff;
        this.nSimilarHits = nSimilarHits;

        dissimilarHits.clear();

        for (int ds = 0; ds < nDissimilars; ds++) {
            boolean pass = false;
            float[][][] dissimCoeffs = (float[][][]) dissimilarCoeffs.get(ds);

            // The first two functions need only the hit count. A dissimilar passes as soon as any
            // query is within the threshold, which is the same as its minimum being within it.
            if (evaluatorIndex < 2) {
                for (int hq = 0; (pass == false) && (hq < dissimCoeffs.length); hq++) {
                    pass = dissimCoeffs[hq][i][j] <= thresholds[i][j];
                }
                if (pass) {
                    dissimilarHits.add(dissimilars.get(ds));
                }
            } else if (evaluatorIndex == 2) {
                float minDissimCoeff = Float.MAX_VALUE;

                for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                    minDissimCoeff = Math.min(dissimCoeffs[hq][i][j], minDissimCoeff);
                }

                if (minDissimCoeff <= thresholds[i][j]) {
                    dissimilarHits.add(dissimilars.get(ds));
                }
                // Only ActiveHitDistribution reads the buckets, so they are filled only in this
                // branch and stay empty otherwise.
                insertDissimilarBetweenSimilars((Integer)dissimilars.get(ds), minDissimCoeff);
            }

        }

        return evaluate(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Calculates the evaluator value for the hit set made of the nSimilarHits similars closest by the
     * ith descriptor and jth metric. The similarity threshold is set accordingly.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param nSimilarHits  number of similar hits
     * @param similarSetReader MDReader for the similars of the representative molecule
     * @param dissimilarSetReader MDReader for the dissimilars of the representative molecule
     * @return  evaluator value for the found hit set
     * @exception   RuntimeException when nSimilarHits < 1
     */
    public float evaluateByMetric(int i, int j, int nSimilarHits, MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {
        if (nSimilarHits < 1) {
            throw new RuntimeException("At least one similar molecule should be required to be a hit.");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        initDissimilarityCalc();
        sortSimilars(i, j, similarSetReader);
        thresholds[i][j] = sortedSimilars[nSimilarHits - 1].coeff;
        this.nSimilarHits = nSimilarHits;

        dissimilarHits.clear();

        MDSet target = dissimilarSetReader.next();
        nDissimilars = 0;

        while (target != null) {
            float[] dissimCoeffs = calcDissimilarityCoeffs(i, j, target, false);

            if (evaluatorIndex < 2) {
                boolean pass = false;
                for (int hq = 0; (pass == false) && (hq < dissimCoeffs.length); hq++) {
                    pass = dissimCoeffs[hq] <= thresholds[i][j];
                }
                if (pass) {
                    dissimilarHits.add(new Integer(target.getId()));
                }
            } else if (evaluatorIndex == 2) {
                float minDissimCoeff = Float.MAX_VALUE;

                for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                    minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
                }

                if (minDissimCoeff <= thresholds[i][j]) {
                    dissimilarHits.add(new Integer(target.getId()));
                }
                insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
            }

            target = dissimilarSetReader.next();
            nDissimilars++;
        }
        dissimilarSetReader.reset();
        dissimilarityCalculated = false;

        return evaluate(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Calculates the evaluator values by adjusting the similarity threshold to select the similar hit set in
     * which the number of similars is in the interval [fromNSimilarHits, toNSimilarHits].
     * The hit set with the best evaluator value is returned.
     * Needs calcDissimilarity() to have been called before.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param fromNSimilarHits minimum number of similar hits
     * @param toNSimilarHits maximum number of similar hits
     * @return  evaluator values for the found hit set
     * @exception   RuntimeException when calcDissimilarity() was not called before the call of this method,
     *              the number of similars is 0 or fromNSimilarHits < 1
     */
    public float evaluateByMetric(int i, int j, int fromNSimilarHits, int toNSimilarHits) {
        if (dissimilarityCalculated == false) {
            throw new RuntimeException("Dissimilarities should be calculated first.");
        } else if ((fromNSimilarHits < 1) || (nSimilars == 0)) {
            throw new RuntimeException("At least one similar molecule should be defined and required to be a hit.");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        sortSimilars(i, j);

        return findDissimilarHits(i, j, fromNSimilarHits, toNSimilarHits);
    }

    /**
     * Calculates the evaluator values by adjusting the similarity threshold to select the similar hit set in
     * which at least minPercentageOfSimilarHits percents of the similars are hits.
     * The hit set with the best evaluator value is returned.
     * Needs calcDissimilarity() to have been called before.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param minPercentageOfSimilarHits minimal percentage of number of similar hits out of all similars
     * @return  evaluator values for the found hit set
     * @exception   RuntimeException when calcDissimilarity() was not called before the call of this method,
     *              the number of similars is 0
     */
    public float evaluateByMetric(int i, int j, float minPercentageOfSimilarHits) {
        // Example: 50% of 7 similars gives ceil(3.5) = 4. A result of 0 is rejected by the
        // delegate.
        int fromNSimilarHits = (int) Math.ceil((minPercentageOfSimilarHits / 100) * nSimilars);
        int toNSimilarHits = nSimilars;

        return evaluateByMetric(i, j, fromNSimilarHits, toNSimilarHits);
    }

    /**
     * Calculates the evaluator values by adjusting the similarity threshold to select the similar hit set in
     * which the number of similars is in the interval [fromNSimilarHits, toNSimilarHits].
     * The hit set with the best evaluator value is returned.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param fromNSimilarHits minimum number of similar hits
     * @param toNSimilarHits maximum number of similar hits
     * @param similarSetReader MDReader for the test molecule similars
     * @param dissimilarSetReader MDReader for the test molecule dissomilars
     * @return  evaluator values for the found hit set
     * @exception   RuntimeException when fromNSimilarHits < 1
     */
    public float evaluateByMetric(int i, int j, int fromNSimilarHits, int toNSimilarHits, MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {
        if (fromNSimilarHits < 1) {
            throw new RuntimeException("At least one similar molecule should be required to be a hit.");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        initDissimilarityCalc();
        sortSimilars(i, j, similarSetReader);

        return findDissimilarHits(i, j, fromNSimilarHits, toNSimilarHits, dissimilarSetReader);
    }

    /**
     * Calculates the evaluator values by adjusting the similarity threshold to select the similar hit set in
     * which at least minPercentageOfSimilarHits percents of the similars are hits.
     * The hit set with the best evaluator value is returned.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param minPercentageOfSimilarHits minimal percentage of number of similar hits out of all similars in (0, 100]
     * @param similarSetReader MDReader for the test molecule similars
     * @param dissimilarSetReader MDReader for the test molecule dissimilars
     * @return  evaluator values for the found hit set
     * @exception   RuntimeException if minPercentageOfSimilarHits is not in the interval (0, 100]
     */
    public float evaluateByMetric(int i, int j, float minPercentageOfSimilarHits, MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {
        // Checked before anything is read, so a rejected call leaves the readers and the state
        // untouched.
        if ((minPercentageOfSimilarHits <= 0) || (minPercentageOfSimilarHits > 100)) {
            throw new RuntimeException("Minimal required percentage of similar hits should be int the interval (0, 100]");
        }

        lastSimilarReturned = -1;
        lastDissimilarReturned = -1;

        initDissimilarityCalc();
        sortSimilars(i, j, similarSetReader);

        // Must follow sortSimilars, which is where nSimilars is recounted from the reader.
        int fromNSimilarHits = (int) Math.ceil((minPercentageOfSimilarHits / 100) * nSimilars);
        int toNSimilarHits = nSimilars;

        return findDissimilarHits(i, j, fromNSimilarHits, toNSimilarHits, dissimilarSetReader);
    }

    public float evaluateByDescriptor(int i, int nSimilarHits) {
        return 0.0f;
    }

    public float evaluateByDescriptor(int i, int fromNSimilarHits, int toNSimilarHits) {
        return 0.0f;
    }

    public float evaluateByAll(int nSimilarHits) {
        return 0.0f;
    }

    public float evaluateByAll(int fromNSimilarHits, int toNSimilarHits) {
        return 0.0f;
    }

    public int getNumberOfSimilars() {
        return nSimilars;
    }

    public int getNumberOfDissimilars() {
        return nDissimilars;
    }

    public int getNumberOfSimilarHits() {
        return nSimilarHits;
    }

    public int getNumberOfDissimilarHits() {
        return dissimilarHits.size();
    }

    public void resetSimilarHits() {
        lastSimilarReturned = -1;
    }

    public void resetDissimilarHits() {
        lastDissimilarReturned = -1;
    }

    public int getNextSimilarHit() {
        // Similar hits are returned from closest to farthest by the last sorted coefficient. -1
        // marks the end.
        if (++lastSimilarReturned < nSimilarHits) {
            return ((Integer) similars.get(sortedSimilars[lastSimilarReturned].id)).intValue();
        } else {
            return -1;
        }
    }

    public int getNextDissimilarHit() {
        if (++lastDissimilarReturned < dissimilarHits.size()) {
            return ((Integer) dissimilarHits.get(lastDissimilarReturned)).intValue();
        } else {
            return -1;
        }
    }

    /**
     * Returns the threshold set previously by either screen() or one of the evaluator methods.
     * @param i the descriptor index
     * @param j the metric index
     * @return  the threshold
     */
    public float getThreshold(int i, int j) {
        return thresholds[i][j];
    }

    /**
     * Bucket k lists the ids of dissimilars that rank between similar k - 1 and similar k in the
     * last sort.
     */
    public ArrayList[] getInsertedDissimilars() {
        return insertedDissimilars;
    }

    /**
     * Calculates the distribution of the selected metric of the selected descriptor for similar and
     * dissimilar molecules using an internal, previously calculated dissimilarity coefficient arrays.
     * Needs calcDissimilarity() to have been called before.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param lowerBound    lower bound of the histograms
     * @param upperBound    upper bound of the histograms
     * @param nHistograms   number of histograms in the distribution
     * @param metricValues  output, the distribution values for the metric
     * @return  the calculated histogram values
     * @exception   RuntimeException when calcDissimilarity() was not called before the call of this method,
     *              nHistograms < 3, or metricValues.length != nHistogram + 1
     */
    public int[] calcMetricDistribution(int i, int j, float lowerBound, float upperBound,
            int nHistograms, float[] metricValues) {

        if (dissimilarityCalculated == false) {
            throw new RuntimeException("Dissimilarities should be calculated first.");
        } else if (nHistograms < 3) {
            throw new RuntimeException("Number of histograms should be at least 3");
        } else if (metricValues.length != (nHistograms + 1)) {
            throw new RuntimeException("Length of metricValues array should be equal to number of histograms plus 1");
        }

        int[] histogramValues = new int[nHistograms];
        for (int i1 = 0; i1 < nHistograms; i1++) {
            histogramValues[i1] = 0;
        }

        // Bin 0 is below lowerBound, bin nHistograms - 1 is above upperBound, and the nHistograms
        // - 2 bins between them are of equal width. Example: bounds 0 and 1 with 6 bins give a
        // width of 0.25 and bin edges 0, 0.25, 0.5, 0.75 and 1.0 in metricValues[1..5].
        float histogramSize = (upperBound - lowerBound) / (nHistograms - 2);
        // The outer entries track the smallest underflow value and the largest overflow value,
        // starting from values that any real coefficient replaces.
        metricValues[0] = Float.MAX_VALUE;
        metricValues[nHistograms] = -Float.MAX_VALUE;

        for (int i1 = 0; i1 < (nHistograms - 1); i1++) {
            metricValues[i1 + 1] = lowerBound + i1 * histogramSize;
        }

        // upper bound values are sent to the upper bound - eps bin
        for (int t = 0; t < similarCoeffs.size(); t++) {
            float[][][] simCoeffsByTarget = (float[][][]) similarCoeffs.get(t);

            for (int q = 0; q < simCoeffsByTarget.length; q++) {
                float z = simCoeffsByTarget[q][i][j];

                // Kept in the last inner bin, because the floor formula would give index
                // nHistograms - 1, which is the overflow bin.
                if (z == upperBound) {
                    histogramValues[nHistograms - 2]++;
                } else if ((z >= lowerBound) && (z < upperBound)) {
                    // Every query's coefficient is counted on its own, so each target adds the
                    // number of queries to the totals.
                    histogramValues[(int) Math.floor((z - lowerBound) / histogramSize) + 1]++;
                } else if (z < lowerBound) {
                    histogramValues[0]++;
                    metricValues[0] = Math.min(metricValues[0], z);
                } else {
                    histogramValues[nHistograms - 1]++;
                    metricValues[nHistograms] = Math.max(metricValues[nHistograms], z);
                }
            }
        }
        for (int t = 0; t < dissimilarCoeffs.size(); t++) {
            float[][][] dissimCoeffsByTarget = (float[][][]) dissimilarCoeffs.get(t);

            for (int q = 0; q < dissimCoeffsByTarget.length; q++) {
                float z = dissimCoeffsByTarget[q][i][j];

                if (z == upperBound) {
                    histogramValues[nHistograms - 2]++;
                } else if ((z >= lowerBound) && (z < upperBound)) {
                    histogramValues[(int) Math.floor((z - lowerBound) / histogramSize) + 1]++;
                } else if (z < lowerBound) {
                    histogramValues[0]++;
                    metricValues[0] = Math.min(metricValues[0], z);
                } else {
                    histogramValues[nHistograms - 1]++;
                    metricValues[nHistograms] = Math.max(metricValues[nHistograms], z);
                }
            }
        }

        // When no value fell outside a bound, the outer edge collapses onto that bound.
        if (metricValues[0] == Float.MAX_VALUE) {
            metricValues[0] = metricValues[1];
        }

        if (metricValues[nHistograms] == -Float.MAX_VALUE) {
            metricValues[nHistograms] = metricValues[nHistograms - 1];
        }

        return histogramValues;
    }

    /**
     * Calculates the distribution of the selected metric of the selected descriptor for similar and
     * dissimilar molecules. The molecules are defined by the readers.
     * @param i             index of the descriptor
     * @param j             index of the metric
     * @param lowerBound    lower bound of the histograms
     * @param upperBound    upper bound of the histograms
     * @param nHistograms   number of histograms in the distribution
     * @param metricValues  output, the distribution values for the metric
     * @param similarSetReader MDReader for the similar set of the test molecule
     * @param dissimilarSetReader MDReader for the dissimilar set of the test molecule
     * @return  the calculated histogram values
     * @exception   RuntimeException when nHistograms < 3 or metricValues.length != nHistogram + 1
     */
    public int[] calcMetricDistribution(int i, int j, float lowerBound, float upperBound,
            int nHistograms, float[] metricValues, MDReader similarSetReader, MDReader dissimilarSetReader) throws MDReaderException {

        if (nHistograms < 3) {
            throw new RuntimeException("Number of histograms should be at least 3");
        } else if (metricValues.length != (nHistograms + 1)) {
            throw new RuntimeException("Length of metricValues array should be equal to number of histograms plus 1");
        }

        int[] histogramValues = new int[nHistograms];
        for (int i1 = 0; i1 < nHistograms; i1++) {
            histogramValues[i1] = 0;
        }

        float histogramSize = (upperBound - lowerBound) / (nHistograms - 2);
        metricValues[0] = Float.MAX_VALUE;
        metricValues[nHistograms] = -Float.MAX_VALUE;

        for (int i1 = 0; i1 < (nHistograms - 1); i1++) {
            metricValues[i1 + 1] = lowerBound + i1 * histogramSize;
        }

        // upper bound values are sent to the upper bound - eps bin
        MDSet target = similarSetReader.next();
        // nSimilars and nDissimilars are recounted here and no longer match the stored lists,
        // which is why the stored-data methods are disabled at the end.
        nSimilars = 0;

        while (target != null) {
            float[] simCoeffsByTarget = calcDissimilarityCoeffs(i, j, target, false);

            for (int q = 0; q < simCoeffsByTarget.length; q++) {
                float z = simCoeffsByTarget[q];

                if (z == upperBound) {
                    histogramValues[nHistograms - 2]++;
                } else if ((z >= lowerBound) && (z < upperBound)) {
                    histogramValues[(int) Math.floor((z - lowerBound) / histogramSize) + 1]++;
                } else if (z < lowerBound) {
                    histogramValues[0]++;
                    metricValues[0] = Math.min(metricValues[0], z);
                } else {
                    histogramValues[nHistograms - 1]++;
                    metricValues[nHistograms] = Math.max(metricValues[nHistograms], z);
                }
            }
            target = similarSetReader.next();
            nSimilars++;
        }
        similarSetReader.reset();

        target = dissimilarSetReader.next();
        nDissimilars = 0;

        while (target != null) {
            float[] dissimCoeffsByTarget = calcDissimilarityCoeffs(i, j, target, false);

            for (int q = 0; q < dissimCoeffsByTarget.length; q++) {
                float z = dissimCoeffsByTarget[q];

                if (z == upperBound) {
                    histogramValues[nHistograms - 2]++;
                } else if ((z >= lowerBound) && (z < upperBound)) {
                    histogramValues[(int) Math.floor((z - lowerBound) / histogramSize) + 1]++;
                } else if (z < lowerBound) {
                    histogramValues[0]++;
                    metricValues[0] = Math.min(metricValues[0], z);
                } else {
                    histogramValues[nHistograms - 1]++;
                    metricValues[nHistograms] = Math.max(metricValues[nHistograms], z);
                }
            }
            target = dissimilarSetReader.next();
            nDissimilars++;
        }
        dissimilarSetReader.reset();

        if (metricValues[0] == Float.MAX_VALUE) {
            metricValues[0] = metricValues[1];
        }

        if (metricValues[nHistograms] == -Float.MAX_VALUE) {
            metricValues[nHistograms] = metricValues[nHistograms - 1];
        }
        dissimilarityCalculated = false;

        return histogramValues;
    }

    /**
     * Orders by coefficient only. Equal coefficients compare as 0 whatever their ids are.
     */
    private class CoeffId implements Comparable {

        public float coeff;
        public int id;

        @Override
        public int compareTo(Object o) {
            CoeffId oTypized = (CoeffId) o;

            if (coeff == oTypized.coeff) {
                return 0;
            }
            return (coeff > oTypized.coeff) ? 1 : -1;
        }
    }
    /**
     * The order must match the cases in evaluate() and the entries of the array returned by
     * screen().
     */
    public String[] evaluatorFunctions = {"Enrichment", "SelectivityEffectiveness", "ActiveHitDistribution"};

    private float[][][] calcDissimilarityCoeffs(MDSet target, boolean toBeStored) {
        int nQ = similarity.getNrOfQueries();
        int nD = sample.size();
        // With toBeStored false, the shared allCoeffs buffer is returned, and the next call
        // overwrites it.
        float[][][] coeffs = (toBeStored) ? (new float[nQ][nD][]) : allCoeffs;

        similarity.compare(target);

        for (int q = 0; q < nQ; q++) {
            for (int d = 0; d < nD; d++) {
                // The clone gives each row its own array, separate from whatever
                // getDissimilarityCoeffs returns for later targets.
                coeffs[q][d] = similarity.getDissimilarityCoeffs(q, d).clone();
            }
        }

        return coeffs;
    }

    private float[] calcDissimilarityCoeffs(int i, int j, MDSet target, boolean toBeStored) {
        int nQ = similarity.getNrOfQueries();
        // With toBeStored false, the shared metricCoeffs buffer is returned, so callers must use
        // it before the next call.
        float[] coeffs = toBeStored ? (new float[nQ]) : metricCoeffs;

        similarity.compare(i, j, target);

        for (int q = 0; q < nQ; q++) {
            coeffs[q] = similarity.getDissimilarityCoeff(q, i, j);
        }

        return coeffs;
    }

    /**
     * Each similar is reduced to its smallest coefficient over all queries. Its id is its index in
     * similars, which getNextSimilarHit relies on.
     */
    private void sortSimilars(int i, int j) {
        for (int s = 0; s < sortedSimilars.length; s++) {
            float[][][] simCoeffs = (float[][][]) similarCoeffs.get(s);
            sortedSimilars[s].coeff = Float.MAX_VALUE;
            sortedSimilars[s].id = s;

            for (int hq = 0; hq < simCoeffs.length; hq++) {
                sortedSimilars[s].coeff = Math.min(simCoeffs[hq][i][j], sortedSimilars[s].coeff);
            }
            // The buckets are emptied here because they are only meaningful for the descriptor and
            // metric just sorted.
            insertedDissimilars[s].clear();
        }
        // The sort is ascending by coefficient. Arrays.sort on objects is stable, so tied similars
        // keep their read order.
        Arrays.sort(sortedSimilars);
    }

    private void initDissimilarityCalc() {
        similars.clear();
        similarCoeffs.clear();
        dissimilars.clear();
        dissimilarCoeffs.clear();
        dissimilarHits.clear();
        nSimilarHits = 0;
    }

    /**
     * Appends to similars while counting, so the caller must clear similars first to keep each
     * CoeffId.id a valid index into similars.
     */
    private void sortSimilars(int i, int j, MDReader similarSetReader) throws MDReaderException {
        ArrayList simCoeffIdList = new ArrayList();

        MDSet target = similarSetReader.next();
        nSimilars = 0;

        while (target != null) {
            float[] simCoeffs = calcDissimilarityCoeffs(i, j, target, false);
            CoeffId simListElement = new CoeffId();
            simListElement.coeff = Float.MAX_VALUE;
            simListElement.id = nSimilars;

            for (int hq = 0; hq < simCoeffs.length; hq++) {
                simListElement.coeff = Math.min(simCoeffs[hq], simListElement.coeff);
            }
            simCoeffIdList.add(simListElement);
            similars.add(new Integer(target.getId()));
            target = similarSetReader.next();
            nSimilars++;
        }
        similarSetReader.reset();

        if ((sortedSimilars == null) || (sortedSimilars.length != simCoeffIdList.size())) {
            sortedSimilars = new CoeffId[simCoeffIdList.size()];
            insertedDissimilars = new ArrayList[sortedSimilars.length];
        }

        // New CoeffId objects and empty buckets are always installed, even when the array sizes
        // are unchanged.
        for (int i1 = 0; i1 < sortedSimilars.length; i1++) {
            sortedSimilars[i1] = (CoeffId) simCoeffIdList.get(i1);
            insertedDissimilars[i1] = new ArrayList();
        }
        Arrays.sort(sortedSimilars);
    }

    /**
     * Works on the stored coefficients and expects sortSimilars(i, j) to have run with empty
     * buckets. Each dissimilar is reduced to its closest query before being bucketed.
     */
    private float findDissimilarHits(int i, int j, int fromNSimilarHits, int toNSimilarHits) {
        dissimilarHits.clear();

        for (int ds = 0; ds < nDissimilars; ds++) {
            float[][][] dissimCoeffs = (float[][][]) dissimilarCoeffs.get(ds);
            float minDissimCoeff = Float.MAX_VALUE;

            for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                minDissimCoeff = Math.min(dissimCoeffs[hq][i][j], minDissimCoeff);
            }
            insertDissimilarBetweenSimilars((Integer)dissimilars.get(ds), minDissimCoeff);
        }

        // Buckets 0 to k-1 together hold the dissimilar hits for a hit set of the k closest
        // similars. The start size therefore needs the first fromNSimilarHits buckets.
        for (int dk = 0; dk < fromNSimilarHits; dk++) {
            dissimilarHits.addAll(insertedDissimilars[dk]);
        }
        float evaluatorValue,
         bestEvaluatorValue = evaluate(fromNSimilarHits, dissimilarHits.size());
        int actualNDissimilarHits = dissimilarHits.size();
        nSimilarHits = fromNSimilarHits;

        // Grows the hit set one similar at a time up to toNSimilarHits, which must not exceed
        // nSimilars. actualNDissimilarHits is the running prefix sum of bucket sizes.
        for (int sk = fromNSimilarHits; sk < toNSimilarHits; sk++) {
            actualNDissimilarHits += insertedDissimilars[sk].size();
            evaluatorValue = evaluate(sk + 1, actualNDissimilarHits);

            // With >=, a tie is resolved in favour of the larger hit set.
            if (evaluatorValue >= bestEvaluatorValue) {
                bestEvaluatorValue = evaluatorValue;

                // dissimilarHits lags behind the scan. It is only brought up to date, by appending
                // the buckets since the previous best, when a new best size is found.
                for (int i1 = nSimilarHits; i1 <= sk; i1++) {
                    dissimilarHits.addAll(insertedDissimilars[i1]);
                }
                nSimilarHits = sk + 1;
            }
        }
        // The threshold becomes the coefficient of the farthest similar in the chosen hit set.
        thresholds[i][j] = sortedSimilars[nSimilarHits - 1].coeff;

        return evaluate(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Same search as the stored variant, but dissimilar coefficients are computed on the fly from
     * the reader and are not kept.
     */
    private float findDissimilarHits(int i, int j, int fromNSimilarHits, int toNSimilarHits,
            MDReader dissimilarSetReader) throws MDReaderException {
        dissimilarHits.clear();

        MDSet target = dissimilarSetReader.next();
        nDissimilars = 0;

        while (target != null) {
            float[] dissimCoeffs = calcDissimilarityCoeffs(i, j, target, false);
            float minDissimCoeff = Float.MAX_VALUE;

            for (int hq = 0; hq < dissimCoeffs.length; hq++) {
                minDissimCoeff = Math.min(dissimCoeffs[hq], minDissimCoeff);
            }
            insertDissimilarBetweenSimilars(target.getId(), minDissimCoeff);
            target = dissimilarSetReader.next();
            nDissimilars++;
        }
        dissimilarSetReader.reset();

        for (int dk = 0; dk < fromNSimilarHits; dk++) {
            dissimilarHits.addAll(insertedDissimilars[dk]);
        }
        float evaluatorValue,
         bestEvaluatorValue = evaluate(fromNSimilarHits, dissimilarHits.size());
        int actualNDissimilarHits = dissimilarHits.size();
        nSimilarHits = fromNSimilarHits;

        for (int sk = fromNSimilarHits; sk < toNSimilarHits; sk++) {
            actualNDissimilarHits += insertedDissimilars[sk].size();
            evaluatorValue = evaluate(sk + 1, actualNDissimilarHits);

            if (evaluatorValue >= bestEvaluatorValue) {
                bestEvaluatorValue = evaluatorValue;

                for (int i1 = nSimilarHits; i1 <= sk; i1++) {
                    dissimilarHits.addAll(insertedDissimilars[i1]);
                }
                nSimilarHits = sk + 1;
            }
        }
        thresholds[i][j] = sortedSimilars[nSimilarHits - 1].coeff;
        // The stored coefficient lists were cleared by initDissimilarityCalc, so the methods that
        // rely on calcDissimilarity() must refuse to run until it is called again.
        dissimilarityCalculated = false;

        return evaluate(nSimilarHits, dissimilarHits.size());
    }

    /**
     * Files a dissimilar into the bucket of the first sorted similar whose coefficient is greater
     * than or equal to its own. Bucket k then holds exactly the dissimilars that become hits once
     * similar k joins the hit set. Example: similar coefficients [0.1, 0.3, 0.3, 0.5] put 0.05 in
     * bucket 0, 0.2 and 0.3 in bucket 1, and 0.6 in no bucket. Needs at least one similar,
     * sortedSimilars sorted for the same descriptor and metric, and sortedSimilars.length equal to
     * nSimilars.
     */
    private void insertDissimilarBetweenSimilars(int id, float dissimCoeffValue) {
        // A dissimilar farther than every similar is never a hit for any hit-set size, so it is
        // left out of all buckets and adds nothing to the ActiveHitDistribution sum.
        if (dissimCoeffValue > sortedSimilars[nSimilars - 1].coeff) {
            return;
        }
        CoeffId dissimCoeff = new CoeffId();
        dissimCoeff.id = -1;
        dissimCoeff.coeff = dissimCoeffValue;

        int place = Arrays.binarySearch(sortedSimilars, dissimCoeff);

        // A negative result encodes the insertion point as -place - 1, which is the index of the
        // first similar with a larger coefficient.
        if (place < 0) {
            insertedDissimilars[-place - 1].add(new Integer(id));
        } else {
            // step back to the first similar with an equal coefficient
            for (; (place > 0) && (sortedSimilars[place - 1].coeff == dissimCoeffValue); place--);
            // binarySearch may land on any member of a run of equal coefficients. Stepping back
            // makes a tied dissimilar count as soon as the first similar of that value is a hit,
            // which matches the "coefficient <= threshold" rule.
            insertedDissimilars[place].add(new Integer(id));
        }
    }

    /**
     * Indexes 0, 1 and 2 match the order of evaluatorFunctions. Any other index yields -1.
     */
    private float evaluate(int nSimilarHits, int nDissimilarHits) {
        switch (evaluatorIndex) {
            case 0:
                // Enrichment is the similar fraction inside the hit set divided by the similar
                // fraction overall. Example: 10 similars and 90 dissimilars, with 5 similar and 5
                // dissimilar hits, give 5*100 / (10*10) = 5.0. The cast applies only to the
                // numerator, so the division is done in float.
                return (float) (nSimilarHits * (nSimilars + nDissimilars)) / (nSimilars * (nSimilarHits + nDissimilarHits));
            case 1:
                // This weights the fraction of similars found against the fraction of dissimilars
                // rejected. Example: alpha 0.5, 5 of 10 similars and 9 of 90 dissimilars as hits
                // give 0.25 + 0.45 = 0.7.
                return (alpha * nSimilarHits / nSimilars) + ((1 - alpha) * (nDissimilars - nDissimilarHits) / nDissimilars);
            case 2:
                // ActiveHitDistribution ignores both arguments and reads only the buckets, so it
                // is correct only after insertDissimilarBetweenSimilars has run for the current
                // descriptor and metric.
                int x = 0;
                for (int i = 0; i < nSimilars; i++) {
                    // A dissimilar in bucket i ranks ahead of nSimilars - i similars. Example: 2
                    // similars and 2 dissimilars, one in bucket 0 and one in bucket 1, give x = 2
                    // + 1 = 3 and a value of 1 - 6/4 = -0.5. Empty buckets give 1.
                    x += (nSimilars - i) * insertedDissimilars[i].size();
                }
                return 1.0f - ((2.0f * x) / (nSimilars * nDissimilars));
            default:
                return -1.0f;
        }
    }

    private float[] evaluateAll(int nSimilarHits, int nDissimilarHits) {
        float[] fValues = new float[evaluatorFunctions.length];
        // evaluate() reads the field evaluatorIndex, so it is switched temporarily and then
        // restored. A concurrent caller would see the changing index.
        int savedEvaluatorIndex = evaluatorIndex;
        for (evaluatorIndex = 0; evaluatorIndex < fValues.length; evaluatorIndex++) {
            fValues[evaluatorIndex] = evaluate(nSimilarHits, nDissimilarHits);
        }
        evaluatorIndex = savedEvaluatorIndex;
        return fValues;
    }
    private ArrayList similars = null;
    private ArrayList dissimilars = null;
    private ArrayList similarCoeffs = null;
    private ArrayList dissimilarCoeffs = null;
    private CoeffId[] sortedSimilars = null;
    private ArrayList[] insertedDissimilars = null;
    private int nSimilarHits = 0;
    private int nSimilars = 0;
    private int nDissimilars = 0;
    private ArrayList dissimilarHits = null;
    private float[][] thresholds = null;
    private int lastSimilarReturned = -1;
    private int lastDissimilarReturned = -1;
    private boolean dissimilarityCalculated = false;
    private int evaluatorIndex = 0;
    private float alpha = 0.5f; // Selectivity asymmetry factor of the SE function
    private MDSet sample;
    private MDSimilarity similarity;
    private float[][][] allCoeffs = null;
    private float[] metricCoeffs = null;
}
