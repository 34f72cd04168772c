package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * 2D pharmacophore fingerprint: a histogram of pharmacophore point pairs by the
 * number of bonds between the points, crisp or fuzzy (see {@link PFParameters}).
 * <p>
 * The cells are laid out as in the 3D sibling {@link Pharmacophore3DFingerprint}, with
 * which it shares its metric names, default thresholds and the binary data format.
 */
public class PharmacophoreFingerprint extends MolecularDescriptor {

    //Derived class must initialize parameters
    protected float[] fp = null;

    /** The 3D sibling without parameters: the metrics of both fingerprints. */
    private static final Pharmacophore3DFingerprint sibling = new Pharmacophore3DFingerprint();

    public PharmacophoreFingerprint() {
    }

    public PharmacophoreFingerprint(PFParameters params) {
        this.params = params;
        fp = new float[params.getLength()];
    }

    public PharmacophoreFingerprint(String params) throws MDParametersException {
        setParameters(params);
    }

    public PharmacophoreFingerprint(PharmacophoreFingerprint pfp) {
        super(pfp);
        fp = pfp.fp == null ? null : pfp.fp.clone();
    }

    public PharmacophoreFingerprint clone() {
        return new PharmacophoreFingerprint(this);
    }

    public String getName() {
        return "Pharmacophore fingerprint";
    }

    public String getShortName() {
        return "PF";
    }

    public String getParametersClassName() {
        return "beldetia.descriptors.PFParameters";
    }

    public void setParameters(MDParameters parameters) {
        params = parameters;
        if (fp == null || fp.length != params.getLength()) {
            fp = new float[params.getLength()];
        }
        clear();
    }

    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            params = new PFParameters(parameters);
        } else {
            params.fromString(parameters);
        }
        setParameters(params);
    }

    public String[] generate(Molecule m) throws MDGeneratorException {
        return ((PFParameters) params).generate(m, this);
    }

    /**
     * Returns a 3D fingerprint over the same cells and the same parameters
     * for the code the two fingerprints share.
     */
    private Pharmacophore3DFingerprint view() {
        Pharmacophore3DFingerprint v = new Pharmacophore3DFingerprint();
        v.params = ((PFParameters) params).pf3d;
        v.fp = fp;
        return v;
    }

    /**
     * Returns the cells as floats, zero runs compressed (the format of the 3D sibling).
     * The returned array is reused by the next call.
     */
    public byte[] toData() {
        return view().toData();
    }

    public void fromData(byte[] dbRepr) {
        view().readData(dbRepr);
    }

    final void inc(int bin) {
        fp[bin]++;
    }

    final void inc(int bin, float value) {
        fp[bin] += value;
    }

    public final float get(int bin) {
        return fp[bin];
    }

    public final void clear() {
        for (int i = 0; i < fp.length; i++) {
            fp[i] = 0;
        }
    }

    /**
     * Returns the histograms of the point pairs having any non-zero cell,
     * like <code>a d = | 0 1 0.5 0 |, d d = | 2 0 0 0 |</code>.
     */
    public String toString() {
        PF3DParameters p = ((PFParameters) params).pf3d;
        StringBuffer sb = new StringBuffer();
        StringBuffer hb = new StringBuffer();
        for (int fa = 0; fa < p.getNumberOfFeatures(); fa++) {
            for (int fb = 0; fb <= fa; fb++) {
                boolean nzFound = false;
                hb.setLength(0);
                hb.append(p.getSymbol(fa) + " " + p.getSymbol(fb) + " = | ");
                for (float dist = p.getMinDist(); dist <= p.getMaxDist(); dist += p.getResolution()) {
                    float v = fp[p.tripletIndex(fa, fb, dist)];
                    nzFound |= v != 0;
                    hb.append(v == (int) v ? Integer.toString((int) v) : Float.toString(v)).append(' ');
                }
                if (nzFound) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(hb).append("|");
                }
            }
        }
        return sb.toString();
    }

    public void fromString(String pfp) throws ParseException {
        PF3DParameters p = ((PFParameters) params).pf3d;
        clear();
        try {
            StringTokenizer st = new StringTokenizer(pfp, " |=,");
            while (st.hasMoreTokens()) {
                int fa = p.getSymbolIndex(st.nextToken());
                int fb = p.getSymbolIndex(st.nextToken());
                for (float d = p.getMinDist(); d <= p.getMaxDist(); d += p.getResolution()) {
                    fp[p.tripletIndex(Math.max(fa, fb), Math.min(fa, fb), d)] = Float.parseFloat(st.nextToken());
                }
            }
        } catch (NoSuchElementException e) {
            throw new ParseException(pfp + " too short", 0);
        } catch (IllegalArgumentException e) {
            throw new ParseException(pfp + " contains invalid symbols or numbers", 0);
        }
    }

    public String toDecimalString() {
        return view().toDecimalString();
    }

    public float[] toFloatArray() {
        return fp.clone();
    }

    public void fromFloatArray(float[] descr) {
        fp = descr.clone();
    }

    public String[] getDissimilarityMetrics() {
        return sibling.getDissimilarityMetrics();
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        return sibling.getDefaultDissimilarityMetricThresholds();
    }

    public float getDissimilarity(MolecularDescriptor fp2) {
        return getDissimilarity(fp2, params.getCurrentMetricIndex());
    }

    /**
     * Tanimoto (scaled by the scaling hypothesis, asymmetric), Euclidean (weighted,
     * asymmetric, normalized), FBPA (weighted) or Tversky dissimilarity.
     */
    public float getDissimilarity(MolecularDescriptor fp2, int metricIndex) {
        params.setCurrentParametrizedMetric(metricIndex);
        PFParameters p = (PFParameters) params;
        float[] o = ((PharmacophoreFingerprint) fp2).fp;
        boolean as = p.isAsymmetric();
        float af = p.getAsymmetryFactor();
        float diss;
        switch (p.getInternalMetricIndex()) {
            case 0: //Tanimoto
                PharmacophoreFingerprint h = (PharmacophoreFingerprint) p.getScalingHypothesis();
                if (p.isScaled() && h != null) {
                    diss = as ? Metrics.scaledAsymmetricTanimoto(fp, o, h.fp, p.getScaleFactor(), af)
                              : Metrics.scaledTanimoto(fp, o, h.fp, p.getScaleFactor());
                } else {
                    diss = as ? Metrics.asymmetricTanimoto(fp, o, af) : Metrics.tanimoto(fp, o);
                }
                return diss > 1 ? 1 : diss;
            case 1: //Euclidean
                float[] w = p.getCellWeights();
                boolean n = p.isNormalized();
                if (w == null) {
                    diss = as ? (n ? Metrics.asymmetricNormalizedEuclidean(fp, o, af) : Metrics.asymmetricEuclidean(fp, o, af))
                              : (n ? Metrics.normalizedEuclidean(fp, o) : Metrics.euclidean(fp, o));
                } else {
                    diss = as ? (n ? Metrics.weightedAsymmetricNormalizedEuclidean(fp, o, w, af) : Metrics.weightedAsymmetricEuclidean(fp, o, w, af))
                              : (n ? Metrics.weightedNormalizedEuclidean(fp, o, w) : Metrics.weightedEuclidean(fp, o, w));
                }
                return n && diss > 1 ? 1 : diss;
            case 2: //FBPA
                return getFBPA(o, p.getCellWeights(), p.getNDists(), p.getFuzzinessFactor());
            case 3: //Tversky
                diss = Metrics.tversky(fp, p.getTverskyAlpha(), o, p.getTverskyBeta());
                return diss > 1 ? 1 : diss;
            default:
                throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex +
                    ") passed to PharmacophoreFingerprint.getDissimilarity()");
        }
    }

    /**
     * Fuzzy Tanimoto dissimilarity of the histograms smoothed along the distances:
     * a cell is compared as the sum of the cells of its point pair at k bins from it,
     * each weighted by exp(-k*k/fuzziness). Cells are weighted by the cell weights, if any.
     */
    private float getFBPA(float[] o, float[] w, int nDist, float fuzziness) {
        double common = 0, all = 0;
        for (int pair = 0; pair < fp.length; pair += nDist) {
            for (int i = 0; i < nDist; i++) {
                double a = 0, b = 0;
                for (int k = 0; k < nDist; k++) {
                    double g = Math.exp(-(double) (i - k) * (i - k) / fuzziness);
                    a += g * fp[pair + k];
                    b += g * o[pair + k];
                }
                double wi = w == null ? 1 : w[pair + i];
                common += wi * Math.min(a, b);
                all += wi * Math.max(a, b);
            }
        }
        return all == 0 ? 0 : (float) (1 - common / all);
    }
}
