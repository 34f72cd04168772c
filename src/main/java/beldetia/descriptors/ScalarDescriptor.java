package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.text.ParseException;

/**
 * Molecular descriptor holding a single float value, the base of the scalar
 * descriptors (heavy atom count, mass, H-bond donors and acceptors, logP, logD, TPSA).
 * Subclasses compute <code>descrValue</code> in their <code>generate</code> method.
 * <br><i>Number of descriptor values produced: 1</i>
 * @see beldetia.descriptors.SDParameters
 */
public class ScalarDescriptor extends MolecularDescriptor {

    /**
     * The descriptor value.
     */
    protected float descrValue = 0;

    /**
     * Names of available metrics.
     */
    private static final String[] metrics = {"Euclidean"};

    /**
     * Default thresholds for metrics.
     */
    private static final float[] defaultThresholds = {1f};

    /**
     * Creates a new instance without parameters.
     */
    public ScalarDescriptor() {
    }

    /**
     * Creates a new instance with the parameters specified.
     */
    public ScalarDescriptor(SDParameters params) {
        super(params);
    }

    /**
     * Creates a new instance with parameters provided by an XML string.
     */
    public ScalarDescriptor(String params) {
        setParameters(params);
    }

    /**
     * Creates a copy of the descriptor provided.
     */
    public ScalarDescriptor(ScalarDescriptor sd) {
        super(sd);
        descrValue = sd.descrValue;
    }

    @Override
    public MolecularDescriptor clone() {
        return new ScalarDescriptor(this);
    }

    @Override
    public String getName() {
        return "Scalar descriptor";
    }

    @Override
    public String getShortName() {
        return "SD";
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.SDParameters";
    }

    /**
     * Sets parameters of this instance from an XML string.
     */
    @Override
    public void setParameters(String parameters) throws MDParametersException {
        if (params == null)
            super.setParameters(new SDParameters(parameters));
        else
            params.fromString(parameters);
    }

    /**
     * Resets the value; subclasses compute it after calling this method.
     * @return null
     */
    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        descrValue = 0;
        return null;
    }

    /**
     * Returns the value as 4 bytes, most significant byte first.
     */
    @Override
    public byte[] toData() {
        byte[] d = new byte[4];
        int v = Float.floatToIntBits(descrValue);
        for (int j = 3; j >= 0; j--) {
            d[j] = (byte) (v & 0xff);
            v >>>= 8;
        }
        return d;
    }

    /**
     * Sets the value from the bytes written by {@link #toData()}.
     */
    @Override
    public void fromData(byte[] dbRepr) {
        int v = 0;
        for (int j = 0; j < 4; j++) {
            v <<= 8;
            v |= dbRepr[j] & 0xff;
        }
        descrValue = Float.intBitsToFloat(v);
    }

    @Override
    public String toString() {
        return toDecimalString();
    }

    @Override
    public String toDecimalString() {
        return Float.toString(descrValue);
    }

    @Override
    public void fromString(String s) throws ParseException {
        try {
            descrValue = Float.parseFloat(s.trim());
        } catch (NullPointerException npe) {
            throw new ParseException("missing value", 0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(s + " is not a valid number", 0);
        }
    }

    @Override
    public float[] toFloatArray() {
        return new float[] {descrValue};
    }

    @Override
    public void fromFloatArray(float[] descr) {
        descrValue = descr[0];
    }

    @Override
    public String[] getDissimilarityMetrics() {
        return metrics;
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }

    /**
     * Calculates dissimilarity using the metric specified by the
     * parameters currently set.
     */
    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other, params.getCurrentMetricIndex());
    }

    /**
     * Returns the Euclidean distance of the two values: their absolute difference,
     * scaled by the square root of the weight if weighted, by the asymmetry factor
     * (if this value is greater) or its complement (otherwise) if asymmetric, and
     * divided by the sum of the absolute values if normalized.
     */
    @Override
    public float getDissimilarity(MolecularDescriptor other, int parametrizedMetricIndex) {
        params.setCurrentParametrizedMetric(parametrizedMetricIndex);
        if (params.getInternalMetricIndex() != 0) {
            throw new IllegalArgumentException("Invalid metricIndex (" + parametrizedMetricIndex
                    + ") passed to ScalarDescriptor.getDissimilarity()");
        }
        float a = descrValue;
        float b = ((ScalarDescriptor) other).descrValue;
        double d = (a - b) * (a - b);
        if (params.isWeighted()) {
            d *= params.getWeights()[0];
        }
        if (params.isAsymmetric()) {
            float alpha = params.getAsymmetryFactor();
            d *= a > b ? alpha : 1 - alpha;
        }
        double diss = Math.sqrt(d);
        if (params.isNormalized()) {
            double sum = Math.abs(a) + Math.abs(b);
            diss = sum == 0 ? 0 : diss / sum;
        }
        return (float) diss;
    }
}
