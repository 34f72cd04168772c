/*
 * Holds a binary chemical fingerprint as packed 32-bit words and compares fingerprints with
 * Tanimoto, Euclidean and Tversky dissimilarities. Bit index k lives in word k / 32 at bit 31 - k
 * % 32, so index 0 is the top bit of the first word. The word count comes from the parameters
 * object, and setParameters resizes the array. Alongside the bits, brightness caches the number of
 * set bits, and every loader refreshes it. The Tanimoto metric depends on that cache. The
 * parameters object also selects which metric and variant getDissimilarity uses.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class ChemicalFingerprint extends MolecularDescriptor {

    protected int[] fp = null;
    protected int brightness = 0;

    private static final String[] metrics = { "Tanimoto", "Euclidean", "Tversky"};
    /**
     * Thresholds are matched to metrics by index, so Euclidean's default is 10.
     */
    private static final float[] defaultThresholds = { 0.2f, 10, 0.5f };
    private int defaultMetricIndex = 0; // Tanimoto

    public ChemicalFingerprint() {
    }

    public ChemicalFingerprint(CFParameters params) {
        super(params);
        fp = new int[params.getInternalSize()];
        clear();
    }

    public ChemicalFingerprint(String params) {
        setParameters(params);
        clear();
    }

    /**
     * Words and brightness are copied element by element, so the new fingerprint's bits can change
     * without affecting the source.
     */
    public ChemicalFingerprint(ChemicalFingerprint cfp) {
        super(cfp.params);
        if (cfp.fp != null) {
            fp = new int[cfp.fp.length];
            for (int i = 0; i < fp.length; ++i) {
                fp[i] = cfp.fp[i];
            }
            brightness = cfp.brightness;
        } else {
            fp = null;
        }
    }

    public ChemicalFingerprint clone() {
        return new ChemicalFingerprint(this);
    }

    public String getName() {
        return "Chemical fingerprint";
    }

    public String getShortName() {
        return "CF";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.CFParameters";
    }

    public int getBrightness() {
        return brightness;
    }

    /**
     * The array is reallocated only when the internal size changes. The fingerprint is always
     * cleared afterwards.
     */
    public void setParameters(MDParameters parameters) {
        super.setParameters(parameters);
        if ((fp == null) || (fp.length != params.getInternalSize())) {
            fp = new int[params.getInternalSize()];
        }
        clear();
    }

    public void setParameters(String parameters)
            throws MDParametersException {
        // With no parameters yet, a new CFParameters is built from the string; otherwise the
        // existing object is updated in place.
        if (params == null) {
            super.setParameters(new CFParameters(parameters));
        }
        else {
            params.fromString(parameters);
        }
        if ((fp == null) || (fp.length != params.getInternalSize())) {
            fp = new int[params.getInternalSize()];
        }
        clear();
    }

    /**
     * The returned array is the parameters' data buffer, filled in place rather than freshly
     * allocated. Each word is written as four bytes, most significant first.
     */
    public byte[] toData() {
        byte[] d = params.data;
        int v;
        for (int i = 0; i < fp.length; ++i) {
            v = fp[i];
            for (int j = 3; j >= 0; --j) {
                 d[i * 4 + j] = (byte)(v & 255);
                 v >>>= 8;
            }
        }
        return d;
    }

    /**
     * Reads four bytes per word, most significant first, so dbRepr needs at least 4 * fp.length
     * bytes. Brightness is rebuilt from the words as they are read.
     */
    public void fromData(byte[] dbRepr) {
        int v;
        brightness = 0;
        for (int i = 0; i < fp.length; ++i) {
            v = 0;
            for (int j = 0; j < 4; ++j) {
                 v <<= 8;
                 // most significant byte first
                 v += (dbRepr[i * 4 + j] + 256) % 256;
            }
            brightness += Metrics.calcBitCount(v);
            fp[i] = v;
        }
    }

    public final void clear() {
        for (int i = 0; i < fp.length; ++i) {
            fp[i] = 0;
        }
        brightness = 0;
    }

    public final String toString() {
        return toDecimalString();
    }

    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fp.length; ++i) {
            if (sb.length() > 0) {
                sb.append('\t');
            }
            sb.append(fp[i]);
        }
        return sb.toString();
    }

    /**
     * Prints one digit per bit up to the configured length, with '|' after every eighth bit.
     */
    public String toBinaryString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.getLength(); ++i) {
            sb.append(get(i));
            // insert separators in every byte
            if ((i + 1) % 8 == 0) {
                sb.append('|');
            }
        }
        return sb.toString();
    }

    /**
     * Expects one decimal int per word, separated by tabs or spaces; tokens beyond fp.length are
     * ignored. Too few tokens, or a non-integer, raises ParseException.
     */
    public final void fromString(String cfp) throws ParseException {
        CFParameters p = (CFParameters)params;
        clear();
        try {
            brightness = 0;
            StringTokenizer st = new StringTokenizer(cfp, "\t ");
            for (int i = 0; i < fp.length; ++i) {
                fp[i] = Integer.parseInt(st.nextToken());
                brightness += Metrics.calcBitCount(fp[i]);
            }
        }
        catch (NullPointerException npe) {
            throw new ParseException(cfp + " too short", 0);
        }
        catch (NoSuchElementException nse) {
            throw new ParseException(cfp + " too short", 0);
        }
        catch (NumberFormatException nfe) {
            throw new ParseException(cfp + " contains invalid numbers", 0);
        }
    }

    /**
     * Expands to one float per bit, 0 or 1, over the configured bit length.
     */
    public final float[] toFloatArray() {
        float[] toReturn = new float[params.getLength()];
        for (int i = 0; i < toReturn.length; ++i) {
            toReturn[i] = (float)get(i);
        }
        return toReturn;
    }

    /**
     * Each value is rounded, and anything other than 0 or 1 throws. Brightness is recounted at the
     * end, because set does not maintain it.
     */
    public void fromFloatArray(float[] descr)
           throws java.lang.RuntimeException {
        clear();
        int bc = 0;
        for (int i = 0; i < descr.length; ++i) {
            set(bc++, Math.round(descr[i]));
        }
        calcBrightness();
    }

    /**
     * Sets the bit at the given position if value is 1.
     * @param cellIndex bit position within the whole fingerprint
     * @param value 0 or 1
     */
    private void set(int cellIndex, int value)
            throws java.lang.RuntimeException {
        if (value == 0) {
            return;
        }
        else if (value == 1) {
            fp[cellIndex / 32] |= 1 << (31 - cellIndex % 32);
            return;
        }
        throw new RuntimeException("Value out of range, should be 0 or 1.");
    }

    /**
     * Returns the value (0 or 1) of the selected bit.
     * @param cellIndex bit position within the whole fingerprint
     */
    private int get(int cellIndex) {
        return (fp[cellIndex / 32] & (1 << (31 - (cellIndex % 32)))) == 0 ?
                0 : 1;
    }

    private void calcBrightness() {
        brightness = 0;
        for (int i = 0; i < fp.length; ++i) {
            brightness += Metrics.calcBitCount(fp[i]);
        }
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            return ((CFParameters)params).generate(m, this);
        }
        catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }
    }

    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    public int getDefaultMetricIndex() {
        return defaultMetricIndex;
    }

    public float getDefaultThreshold(int metricIndex) {
        return defaultThresholds[metricIndex];
    }

    /**
     * Counts the bits set in both fingerprints; f must have at least as many words as this one.
     */
    public int getCommonBitCount(ChemicalFingerprint f) {
        int x = 0;
        for (int i = 0; i < fp.length; ++i) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        return x;
    }

    /**
     * Returns 1 - common / union, using the cached brightness values, and returns 0 when both
     * fingerprints are empty. Example: y=3, z=4, x=2 gives 1 - 2/5 = 0.6. In asymmetric mode,
     * alpha weights the bits found only here and 1 - alpha weights those found only in f. With
     * alpha 0.5 and the same counts, the denominator is 0.5 + 1 + 2 = 3.5, giving about 0.43.
     */
    public float getTanimoto(ChemicalFingerprint f) {
        int x = 0, y = brightness, z = f.brightness;
        for (int i = 0; i < fp.length; ++i) {
            x += Metrics.calcBitCount(fp[i] & f.fp[i]);
        }
        if (params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            return 1 - x / (alpha * (y - x) + (1 - alpha) * (z - x) + x);
        }
        return (y + z - x) == 0 ? 0 : 1 - (float) x / (y + z - x);
    }

    public float getTversky(ChemicalFingerprint f) {
		return Metrics.binaryTversky(fp, params.getTverskyAlpha(), f.fp,
				params.getTverskyBeta());
	}

    /**
     * The distance is the square root of the number of differing bits, so 4 differing bits give 2.
     * When normalized, it is divided by sqrt(y) + sqrt(z), where y and z are the two bit counts.
     */
    public float getEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        int x = 0, y = 0, z = 0;
        for (int i = 0; i < fp.length; ++i) {
            x += Metrics.calcBitCount(fp[i] ^ f.fp[i]);
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return norm ?
                (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
                (float)(Math.sqrt(x));
    }

    public float getWeightedEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0, z = 0;
        float[] w = params.getWeights();
        int fi, bi;
        // The inner loop takes the lowest bit first while bi counts down from 31, so each
        // differing bit adds the weight at its own index i * 32 + bi.
        for (int i = 0; i < fp.length; ++i) {
            fi = fp[i] ^ f.fp[i];
            for (bi = 31; bi >= 0; --bi) {
                x += w[i * 32 + bi] * (fi & 1);
                fi >>= 1;
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
         return norm ?
                 (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
                 (float)(Math.sqrt(x));
    }

    /**
     * Each differing bit adds alpha if it is set only here, or 1 - alpha if it is set only in f.
     * The square root of that sum is the distance, optionally normalized by the bit counts.
     */
    public float getAsymmetricEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0, z = 0;
        int f1i, f2i, bi, b1, b2;
        float alpha = params.getAsymmetryFactor();
        for (int i = 0; i < fp.length; ++i) {
            f1i = fp[i];
            f2i = f.fp[i];
            for (bi = 31; bi >= 0; --bi) {
                b1 = f1i & 1;
                b2 = f2i & 1;
                f1i >>= 1;
                f2i >>= 1;
                if (b1 != b2) {
                    x += (b1 == 1) ? alpha : (1 - alpha);
                }
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return norm ?
                (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
                (float)(Math.sqrt(x));
    }

    /**
     * Combines the asymmetric cost for each differing bit with that bit's weight, using the same
     * lowest-bit-first indexing as the weighted version.
     */
    public float getWeightedAsymmetricEuclidean(ChemicalFingerprint f) {
        boolean norm = params.isNormalized();
        float x = 0;
        int y = 0, z = 0;
        int f1i, f2i, bi, b1, b2;
        float[] w = params.getWeights();
        float alpha = params.getAsymmetryFactor();
        for (int i = 0; i < fp.length; ++i) {
            f1i = fp[i];
            f2i = f.fp[i];
            for (bi = 31; bi >= 0; --bi) {
                b1 = f1i & 1;
                b2 = f2i & 1;
                f1i >>= 1;
                f2i >>= 1;
                if (b1 != b2) {
                    x += w[i * 32 + bi] * ((b1 == 1) ? alpha : (1 - alpha));
                }
            }
            if (norm) {
                y += Metrics.calcBitCount(fp[i]);
                z += Metrics.calcBitCount(f.fp[i]);
            }
        }
        return norm ?
                (float)(Math.sqrt(x) / (Math.sqrt(y) + Math.sqrt(z))) :
                (float)(Math.sqrt(x));
    }

    public float getDissimilarity(MolecularDescriptor fp2) {
        return getDissimilarity(fp2, params.getCurrentMetricIndex());
    }

    /**
     * The chosen metric is stored in the parameters first, since the internal index and the
     * weighted and asymmetric flags are all read back from them. The four Euclidean cases cover
     * every combination of the two flags.
     */
    public float getDissimilarity(MolecularDescriptor fp2, int metricIndex) {
        params.setCurrentParametrizedMetric(metricIndex);
        int mi = params.getInternalMetricIndex();
        switch (mi) {
            case 0: // Tanimoto
                return getTanimoto((ChemicalFingerprint)fp2);
            case 1: // Euclidean
                // there are four versions:
                boolean weighted = params.isWeighted();
                boolean asymmetric = params.isAsymmetric();
                if (!weighted & !asymmetric) {
                    return getEuclidean((ChemicalFingerprint)fp2);
                }
                else if (weighted & !asymmetric) {
                    return getWeightedEuclidean((ChemicalFingerprint)fp2);
                }
                else if (!weighted & asymmetric) {
                    return getAsymmetricEuclidean((ChemicalFingerprint)fp2);
                }
                else if (weighted & asymmetric) {
                    return getWeightedAsymmetricEuclidean((ChemicalFingerprint)fp2);
                }
            case 2: // Tversky
                return getTversky((ChemicalFingerprint)fp2);
        }
        throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex
                + ") passed to ChemicalFingerprint.getDissimilarity()");
    }

    public float getLowerBound(Object fp2) {
        return 0;
    }

    /**
     * True only when every bit set here is also set in f. An all-zero fingerprint is a subset of
     * any fingerprint.
     */
    public boolean isSubSetOf(ChemicalFingerprint f) {
        for (int i = 0; i < fp.length; ++i) {
            if ((fp[i] & f.fp[i]) != fp[i]) {
                return false;
            }
        }
        return true;
    }
}
