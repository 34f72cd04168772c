package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Burden type molecular descriptor class.
 *
 */
public class BCUT extends MolecularDescriptor implements Licensable {

    /**
     * Lowest eigenvalues
     */
    protected float [] lowestEigenvalues = null;
    
    /**
     * Highest eigenvalues
     */
    protected float [] highestEigenvalues = null;

    /**
     * Names of available metrics.
     */
    private static final String [] metrics = {"Euclidean"};
        

    /**
     * Default thresholds for metrics.
     */
    private static final float [] defaultThresholds = {
        10
    };    


    /**
     * Creates a new instance without parameters.
     */
    public BCUT() {}

    /**
     * Creates a new instance with the parameters specified.
     *
     */
    public BCUT(BCUTParameters params) {
        // Both arrays take their lengths from the parameter counts, so every later index and byte
        // offset depends on these counts.
        super(params);
        lowestEigenvalues = new float[params.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[params.getHighestEigenvaluesCount()];
        clear();
    }

    /**
     * Creates a new instance with parameters provided by string.
     *
     */        
    public BCUT(String params) {
        // On a fresh instance params is null, so this builds a new BCUTParameters from the string.
        setParameters(params);
        BCUTParameters par = (BCUTParameters)this.params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        clear();
    }
    
    /**
     * Creates a copy of the descriptor provided.
     */
    public BCUT(BCUT sd) {
        // Arrays are sized from the copied parameters; the copy assumes sd's arrays are at least
        // that long.
        super(sd);
        BCUTParameters par = (BCUTParameters)params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];
        System.arraycopy(
                sd.lowestEigenvalues, 0, lowestEigenvalues, 0,
                lowestEigenvalues.length
        );
        System.arraycopy(
                sd.highestEigenvalues, 0, highestEigenvalues, 0,
                highestEigenvalues.length
        );        
    }

    /**
     * Returns a clone of the descriptor.
     */
    @Override
    public BCUT clone() {
        return new BCUT(this);
    }

    /**
     * Every decode path and startGeneration call this, so decoding and generating fail without the
     * "Molecular Descriptors" license.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Molecular Descriptors", licenseEnvironment);
    }

    /**
     * Returns whether the molecular descriptors license is available.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Molecular Descriptors", licenseEnvironment);
    }

    /**
     * Passed unchanged to every license query until setLength changes it.
     */
    private String licenseEnvironment = "";

    /**
     * Sets the license environment. This may have an effect on the license checking.
     */
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    void startGeneration() {
        checkLicense();
    }

    /**
     * Creates a string representation of the descriptor as a byte string.
     */
    @Override
    public byte[] toData() {        
        // Layout: byte 0 is left as params.getData() returned it, then one 4-byte float per value,
        // lowest first. Example: 2 lowest and 2 highest give 17 bytes, and highest[1] starts at
        // (2+1)*4+1 = 13.
        byte [] d = params.getData();
        for (int i=0;i<lowestEigenvalues.length;i++) {
            int v = Float.floatToIntBits(lowestEigenvalues[i]);
            // Filling from j=3 down writes the low byte last, so each float is stored big-endian.
            // 1.0f (bits 0x3F800000) becomes 3F 80 00 00.
            for (int j=3;j>=0;j--) {
                d[i*4+j+1] = (byte)(v&0xff);
                v>>>=8;
            }            
        }
        for (int i=0;i<highestEigenvalues.length;i++) {
            int v = Float.floatToIntBits(highestEigenvalues[i]);
            for (int j=3;j>=0;j--) {
                d[(lowestEigenvalues.length+i)*4+j+1] = (byte)(v&0xff);
                v>>>=8;
            }            
        }        
        return d;
    }

    /**
     * Calculate descriptor from the byte string provided.
     */
    @Override
    public void fromData(byte [] dbRepr) {
        // Reads the layout written by toData; dbRepr needs at least (lowest+highest)*4+1 bytes.
        checkLicense();
        for (int i=0;i<lowestEigenvalues.length;i++) {
            int v=0;
            for (int j=0;j<4;j++) {
                v<<=8;
                // Turns the signed byte into 0..255 before shifting it in, so -128 adds 128 and
                // not a negative value.
                v+=(dbRepr[i*4+j+1]+256)%256;
            }
            lowestEigenvalues[i] = Float.intBitsToFloat(v);
        }
        for (int i=0;i<highestEigenvalues.length;i++) {
            int v=0;
            for (int j=0;j<4;j++) {
                v<<=8;
                v+=(dbRepr[(lowestEigenvalues.length+i)*4+j+1]+256)%256;
            }
            highestEigenvalues[i] = Float.intBitsToFloat(v);
        }        
    }

    @Override
    public String getName() {
        return "BCUT descriptor";
    }

    @Override
    public String getShortName() {
        return "BCUT";
    }

    /**
     * Set parameters of this instance from a string.
     */
    @Override
    public void setParameters(String parameters) throws MDParametersException {
        // The first call creates the parameter object; later calls re-parse into the existing one.
        if (params == null) params = new BCUTParameters(parameters);
        else params.fromString(parameters);
        BCUTParameters par = (BCUTParameters)this.params;
        // The arrays are reallocated, so values held before are dropped and read back as 0.
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];        
    }

    @Override
    public void setParameters(MDParameters parameters) throws MDParametersException {
        super.setParameters(parameters);
        BCUTParameters par = (BCUTParameters)this.params;
        lowestEigenvalues = new float[par.getLowestEigenvaluesCount()];
        highestEigenvalues = new float[par.getHighestEigenvaluesCount()];             
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.BCUTParameters";
    }

    /**
     * Sets all values to 0.
     */
    public void clear() {
        Arrays.fill(lowestEigenvalues, 0f);
        Arrays.fill(highestEigenvalues, 0f);        
    }

    /**
     * Sets the i-th lowest eigenvalue.
     */
    void setLowestEigenvalue(int index, float value) {
        lowestEigenvalues[index]=value;
    }

    /**
     * Sets the i-th highest eigenvalues.
     */

    void setHighestEigenvalue(int index, float value) {
        highestEigenvalues[index]=value;
    }

    /**
     * Returns the specified lowest eigenvalue.
     *
     */
    public float getLowestEigenvalue(int index) {
        return lowestEigenvalues[index];
    }

    /**
     * Returns the specified highest eigenvalue.
     *
     */
    public float getHighestEigenvalue(int index) {
        return highestEigenvalues[index];
    }

    @Override
    public final void fromString(String bcut) throws ParseException {
        checkLicense();
        try {
            // The separators include ", " and "; " so toString output such as "1.0, 2.0; 3.0, 4.0"
            // parses back. Tokens past the expected count are ignored.
            StringTokenizer st = new StringTokenizer(bcut,"\t ,;");
            for (int i=0;i<lowestEigenvalues.length;i++) {
                lowestEigenvalues[i]=Float.parseFloat(st.nextToken());
            }
            for (int i=0;i<highestEigenvalues.length;i++) {
                highestEigenvalues[i]=Float.parseFloat(st.nextToken());
            }                        
        } catch (NullPointerException npe) {
            // A null string makes StringTokenizer throw this, so the message reads "null too
            // short".
            throw new ParseException(bcut+" too short",0);
        } catch (NoSuchElementException nse) {
            throw new ParseException(bcut+" too short",0);
        } catch (NumberFormatException nfe) {
            throw new ParseException(bcut+" contains invalid numbers",0);
        }
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<lowestEigenvalues.length;i++) {
            sb.append(lowestEigenvalues[i]);
            if (i+1<lowestEigenvalues.length) sb.append(", ");
        }
        // The "; " between the groups appears only when there are highest eigenvalues.
        if (highestEigenvalues.length>0) sb.append("; ");
        for (int i=0;i<highestEigenvalues.length;i++) {
            sb.append(highestEigenvalues[i]);
            if (i+1<highestEigenvalues.length) sb.append(", ");
        }
        
        return sb.toString();
    }

    @Override
    public final String toDecimalString() {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<lowestEigenvalues.length;i++) {
            // Tabs go only between values; with no lowest eigenvalues the output starts with a
            // tab.
            if (sb.length()>0) sb.append('\t');
            sb.append(lowestEigenvalues[i]);                        
        }
        for (int i=0;i<highestEigenvalues.length;i++) {
            sb.append('\t');
            sb.append(highestEigenvalues[i]);                        
        }
        return sb.toString();
    }

    @Override
    public float[] toFloatArray() {
        // Order is all lowest, then all highest, the same order used by toData and by the weights.
        float [] toReturn = new float[lowestEigenvalues.length+highestEigenvalues.length];
        System.arraycopy(lowestEigenvalues,0,toReturn,0,lowestEigenvalues.length);
        System.arraycopy(highestEigenvalues,0,toReturn,lowestEigenvalues.length,highestEigenvalues.length);
        return toReturn;
    }

    @Override
    public void fromFloatArray(float[] descr) {
        checkLicense();
        // descr must hold at least lowest+highest values; the highest ones start right after the
        // lowest ones.
        System.arraycopy(descr,0,lowestEigenvalues,0,lowestEigenvalues.length);
        System.arraycopy(descr,lowestEigenvalues.length,highestEigenvalues,0,highestEigenvalues.length);        
    }

    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        try {
            // A NullPointerException here usually means the parameters or their generator were
            // never set. It is printed and rethrown as MDGeneratorException.
            return ((BCUTParameters)params).generate(m, this);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Perhaps parameters are not set properly.");
        }
    }

    /**
     * Returns the names of dissimilarity metrics implemented by this
     * MolecularDescriptor.
     * The metrics should be specified using the corresponding Metric name without
     * any parameters. For example the return value for a TanimotoDissimilarityMetric
     * should be "Tanimoto".
     *
     */
    @Override
    public String[] getDissimilarityMetrics() {
        // This is the shared static array, so a caller that changes it changes it for every
        // instance.
        return metrics;
    }

    /**
     * Returns the default thresholds for the dissimilarity metrics returned by
     * <code>getDissimilarityMetrics</code>.
     * The returrned default dissimilarities are aligned with the names returned.
     *
     */
    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return defaultThresholds;
    }                    

    /**
     * Returns the Euclidean distance between this and a <code>BCUT</code>.
     *
     */ 
    public final float getEuclidean(BCUT descr) {
        // Normalized, the distance is divided by the sum of both vector norms, which keeps it in
        // [0,1]. Example: (3,4) against (0,0) gives 5/(5+0) = 1. Two all-zero vectors give 0/0,
        // which is NaN.
        boolean norm = params.isNormalized();
        double d = 0, a=0, b=0, df;                
        for (int i=0;i<lowestEigenvalues.length;i++) {
            df = lowestEigenvalues[i]-descr.lowestEigenvalues[i];
            d+=df*df;
            if (norm) {
                a+=lowestEigenvalues[i]*lowestEigenvalues[i];
                b+=descr.lowestEigenvalues[i]*descr.lowestEigenvalues[i];                
            }
        }
        for (int i=0;i<highestEigenvalues.length;i++) {
            df = highestEigenvalues[i]-descr.highestEigenvalues[i];
            d+=df*df;            
            if (norm) {
                a+=highestEigenvalues[i]*highestEigenvalues[i];
                b+=descr.highestEigenvalues[i]*descr.highestEigenvalues[i];                
            }
        }                
        double sqrtD = Math.sqrt(d);
        return (float)(norm ? sqrtD/(Math.sqrt(a)+Math.sqrt(b)) : sqrtD);
    }

    /**
     * Returns the weighted Euclidean distance between this and a
     * <code>BCUT</code>.
     *
     */ 
    public final float getWeightedEuclidean(BCUT descr) {
        double d=0, df, a=0, b=0;
        boolean norm = params.isNormalized();
        float [] weights = params.getWeights();
        for (int i=0;i<lowestEigenvalues.length;i++) {
            df = lowestEigenvalues[i]-descr.lowestEigenvalues[i];            
            // Weights are indexed in toFloatArray order, so the array must hold lowest+highest
            // entries.
            d+=weights[i]*(df*df);
            if (norm) {
                a+=lowestEigenvalues[i]*lowestEigenvalues[i];
                b+=descr.lowestEigenvalues[i]*descr.lowestEigenvalues[i];                
            }            
        }
        for (int i=0;i<highestEigenvalues.length;i++) {
            df = highestEigenvalues[i]-descr.highestEigenvalues[i];  
            // weights of the highest eigenvalues follow those of the lowest ones
            d+=weights[lowestEigenvalues.length+i]*(df*df);
            if (norm) {
                a+=highestEigenvalues[i]*highestEigenvalues[i];
                b+=descr.highestEigenvalues[i]*descr.highestEigenvalues[i];
            }                        
        }        
        double sqrtD = (float)Math.sqrt(d);
        return (float)(norm ? sqrtD/(Math.sqrt(a)+Math.sqrt(b)) : sqrtD);
        
    }

    /**
     * Calculates dissimilarity using the metric specified by the
     * parameters currently set.
     */     
    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        return getDissimilarity(other,params.getCurrentMetricIndex());
    }

    /**
     * Calculates dissimilarity using the parametrized metric of the
     * given index.
     */         
    @Override
    public float getDissimilarity(MolecularDescriptor other,
    		int parametrizedMetricIndex) {

        // This changes the current metric on the shared parameter object, which later calls to
        // getDissimilarity(other) will use.
        params.setCurrentParametrizedMetric(parametrizedMetricIndex);
    	int mi = params.getInternalMetricIndex();    	    
        BCUTParameters p = (BCUTParameters)params;
        boolean as = p.isAsymmetric();
        float diss=0;             
        switch (mi) {
        	case 0:
        		boolean w = p.isWeighted();
        		if (!as && !w)
        			diss = getEuclidean((BCUT)other);
        		else if (!as && w)
        			diss = getWeightedEuclidean((BCUT)other);
        		else if (!w)
        			diss = p.isNormalized()
        				? Metrics.asymmetricNormalizedEuclidean(toFloatArray(), other.toFloatArray(), p.getAsymmetryFactor())
        				: Metrics.asymmetricEuclidean(toFloatArray(), other.toFloatArray(), p.getAsymmetryFactor());
        		else
        			diss = p.isNormalized()
        				? Metrics.weightedAsymmetricNormalizedEuclidean(toFloatArray(), other.toFloatArray(), p.getWeights(), p.getAsymmetryFactor())
        				: Metrics.weightedAsymmetricEuclidean(toFloatArray(), other.toFloatArray(), p.getWeights(), p.getAsymmetryFactor());
        		// Case 0 always returns here, so it never falls through to the default. Normalized
        		// results are capped at 1.
        		if (!p.isNormalized()) return diss;
        		else return diss>1 ? 1 : diss;
            // Only internal metric 0 (Euclidean) exists for BCUT.
            default:
            	throw new IllegalArgumentException(
            					"Invalid metricIndex ("+
            					parametrizedMetricIndex+
            					") passed to BCUT.getDissimilarity()");
        }        
    }        

}
