package beldetia.descriptors;

/**
 * Binary fingerprint calculators built by SimilarityCalculatorFactory.create.
 */
public class SimilarityCalculators {
    /**
     * Parent class for similarity calculations applied to binary fingerprints
     * packed into int arrays.
     *
     */
    public static abstract class BinaryCalculator extends SimilarityCalculator<int[]> {
        int bitCountOfQuery = 0;
        // begin and end of the bit string from which the similarity is calculated. It can be used, for example, to skip stereo bits
        int from = -1;
        int to = -1;
        // the range ends with each query if no end was given
        boolean toQueryEnd = true;

        /**
         * Bounds index int elements, not bits, so from=1 skips the first 32 bits. Only to == -1
         * makes the end follow each query's length.
         */
        public BinaryCalculator(int from, int to) {
            this.from = from;
            this.to = to;
            toQueryEnd = to == -1;
        }

        public BinaryCalculator() {
        }

        /**
         * Preprocesses query. In the derived classes calls the super method.
         * If <code>from</code> and / or <code>to</code> is / are set the bitcount is calculated in that range.
         */
        @Override
        public void setQueryFingerprint(int[] qfp) throws SimilarityException {
            super.setQueryFingerprint(qfp);
            // A -1 start becomes 0 for good, while the end is reset on every query when toQueryEnd
            // is set.
            if (from == -1) {
                from = 0;
            }
            if (toQueryEnd) {
                to = query.length;
            }
            // A valid range satisfies 0 <= from <= to <= query.length. from == to gives an empty
            // range and zero counts.
            if (from > query.length || from < 0) {
                throw new SimilarityException("The from value was not defined correctly.");
            }
            if (to > query.length || to < 0) {
                throw new SimilarityException("The to value was not defined correctly.");
            }
            if (from > to) {
                throw new SimilarityException("The from value was not defined correctly.");
            }

            // Must follow the range resolution, because calcBitCount(int[]) reads from and to.
            bitCountOfQuery = calcBitCount(qfp);
        }

        // calculates the bit count at a certain range
        protected int calcBitCount(final int[] v) {
            int bc = 0;

            for (int j = from; j < to; j++) {
                bc += calcBitCount(v[j]);
            }
            return bc;
        }


        // number of set bits for every byte value
        private static int[] bitCount = null;

        static {
            // Entry i holds the number of set bits in byte value i, e.g. bitCount[5] = 2 and
            // bitCount[255] = 8.
            bitCount = new int[256];
            for (int i = 0; i < 256; i++) {
                int k = i;
                bitCount[i] = 0;
                for (int j = 0; j < 8; j++) {
                    bitCount[i] += k & 1;
                    k = k >> 1;
                }
            }
        }


        /**
         * Calculates the bit count of an integer byte by byte.
         * @param v integer whose bitcount should be calculated
         * @return number of bits set in v
         */
        public static int calcBitCount(int v) {
            // The arithmetic shift copies the sign bit, but masking with 255 keeps only the
            // current byte, so four lookups cover all 32 bits. calcBitCount(-1) is 32.
            int bc = 0;
            bc += bitCount[v & 255];
            v = v >> 8;
            bc += bitCount[v & 255];
            v = v >> 8;
            bc += bitCount[v & 255];
            v = v >> 8;
            bc += bitCount[v & 255];
            return bc;
        }
    }


    /**
     * Parent class for normalized similarity calculations applied to bits fingerprints.
     * A normalized similarity calculation returns the similarity score.
     * The similarity scores output by normalized similarity calculations
     * fall between 0 (meaning least similar i.e. completely dissimilar) and 1
     * (meaning most similar i.e. identical).
     *
     */
    public static abstract class NormalizedBinaryCalculator extends BinaryCalculator {

        public NormalizedBinaryCalculator(int from, int to) {
            super(from, to);
        }

        /**
         * Dissimilarity is the complement of similarity, so it also ranges over [0, 1].
         */
        public float getDissimilarity(int[] fp) throws SimilarityException {
            return 1 - getSimilarity(fp);
        }

    }


    /**
     * Renders the lowest 31 bits, least significant first, leaving out the sign bit.
     */
    private static String intToString(int value) {
        String s = "";
        int shifted = value;
        for (int j = 0; j < 31; j++) {
            if ((shifted & 1) == 1) {
                s += "1";
            } else {
                s += "0";
            }
            shifted = shifted >> 1;
        }
        return s;
    }


    /**
     * BinaryTversky coefficient between two binary arrays.
     *
     * The TVERSKY measure has two parameters: alpha and beta. E.g. in the case of comparing a drug
     * with a index molecule, if one is not interested in whether there are differences between the
     * drug being checked and the index molecule, alpha and beta shall be set to zero and one, respectively.
     * In this case the drugs having substructure characteristics, derived from the index molecule,
     * will be classified among the same class.
     *
     */
    public static class BinaryTversky extends NormalizedBinaryCalculator {

        float tverskyWeightForQuery;
        float tverskyWeightForTarget;

        public BinaryTversky(float alpha, float beta, int from, int to) {
            super(from, to);
            this.tverskyWeightForQuery = alpha;
            this.tverskyWeightForTarget = beta;
        }

        public float getSimilarity(int[] fp) throws SimilarityException {
            assert (query.length == fp.length);
            int common = 0;
            int onlyFP = 0;
            int onlyQ = 0;

            int xor;

            try {
                for (int i = from; i < to; i++) {
                    // common counts bits set on both sides. The xor masked with one side leaves
                    // the bits set on that side only.
                    common += calcBitCount(fp[i] & query[i]);
                    xor = (fp[i] ^ query[i]);
                    // bits set only in the target and only in the query
                    onlyFP += calcBitCount(xor & fp[i]);
                    onlyQ += calcBitCount(xor & query[i]);
                }
            } catch (java.lang.NullPointerException np) {
                if (query == null) throw new SimilarityException("Query fingerprint has not been set.");
                if (fp == null) throw new SimilarityException("Target fingerprint is null.");
            }

            // Target-only bits take tverskyWeightForTarget and query-only bits take
            // tverskyWeightForQuery. Example: common 3, onlyFP 2, onlyQ 1 with the SUBSTRUCTURE
            // weights 1 and 0 gives 3 / (0*2 + 1*1 + 3) = 0.75. Weights of 1 and 1 reduce to
            // Tanimoto.
            final float denominator = tverskyWeightForTarget * onlyFP + tverskyWeightForQuery * onlyQ + common;

            // Two fingerprints that are both empty in the range count as identical.
            if (denominator == 0f)
                return 1f;
            return common / denominator;
        } //end getSimilarity
    }


    /**
     * BinaryTanimoto coefficient between two binary arrays.
     *
     */
    public static class BinaryTanimoto extends NormalizedBinaryCalculator {

        BinaryTanimoto(int from, int to) {
            super(from, to);
        }

        public float getSimilarity(int[] fp) throws SimilarityException {
            int x = 0, y = 0;
            if (query.length != fp.length)
                throw new IllegalArgumentException("Different query and target length: " + query.length + " and " + fp.length);
            try {
                // y counts only within from..to, matching bitCountOfQuery.
                y = calcBitCount(fp);
                for (int i = from; i < to; i++) {
                    x += calcBitCount(fp[i] & query[i]);
                }
            } catch (java.lang.NullPointerException np) {
                if (query == null) throw new SimilarityException("Query fingerprint has not been set.");
                if (fp == null) throw new SimilarityException("Target fingerprint is null.");
            }
            // Intersection over union. A query of 4 bits and a target of 5 with 3 in common give 3
            // / (5 + 4 - 3) = 0.5. An empty union returns 1.
            return y + bitCountOfQuery - x == 0 ? 1 : (float) x / (y + bitCountOfQuery - x);

        }
    }


    // cannot return similarity value, since Euclidean metrics is not normalized
    /**
     * Euclidean distance between two binary arrays.
     */
    public static class BinaryEuclidean extends BinaryCalculator {
        BinaryEuclidean(int from, int to) {
            super(from, to);
        }

        public float getSimilarity(int[] fp) throws SimilarityException {
            throw new UnsupportedOperationException("Eucledian metrics cannot provide similarity measure by its nature. Use normalized Euclidean metics instead.");
        }

        public float getDissimilarity(int[] fp) throws SimilarityException {
            assert (query.length == fp.length);
            int x = 0;
            try {
                for (int i = from; i < to; i++) {
                    x += calcBitCount(fp[i] ^ query[i]);
                }
            } catch (java.lang.NullPointerException np) {
                if (query == null) throw new SimilarityException("Query fingerprint has not been set.");
                if (fp == null) throw new SimilarityException("Target fingerprint is null.");
            }
            // Square root of the Hamming distance: 9 differing bits give 3. The value is not
            // bounded by 1.
            return (float) Math.sqrt(x);
        }
    }


    /**
     * Euclidean distance normalized as d / (sqrt(NA) + sqrt(NB)).
     */
    public static class BinaryNormalizedEuclidean extends BinaryCalculator {

        BinaryNormalizedEuclidean(int from, int to) {
            super(from, to);
        }

        public float getSimilarity(int[] fp) throws SimilarityException {
            return (1f - getDissimilarity(fp));
        }

        public float getDissimilarity(int[] fp) throws SimilarityException {
            assert (query.length == fp.length);
            int x = 0, y = 0;
            try {
                for (int i = from; i < to; i++) {
                    x += calcBitCount(fp[i] ^ query[i]);
                    y += calcBitCount(fp[i]);
                }
            } catch (java.lang.NullPointerException np) {
                if (query == null) throw new SimilarityException("Query fingerprint has not been set.");
                if (fp == null) throw new SimilarityException("Target fingerprint is null.");
            }
            // At most NA + NB bits can differ, so sqrt(x) <= sqrt(NA) + sqrt(NB) and the result
            // stays in [0, 1]. Example: a disjoint query of 4 bits and target of 9 bits gives
            // sqrt(13) / (2 + 3) ≈ 0.72. Two empty fingerprints give 0, which is similarity 1.
            return y + bitCountOfQuery == 0 ? 0 : (float) (Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(bitCountOfQuery)));
        }

    }


}
