/*
 * Computes dissimilarity scores between two vectors in three forms: float arrays, int arrays, and
 * int arrays read as packed bits, 32 per word. Euclidean variants add up squared per-coordinate
 * differences. These can be scaled by per-coordinate weights or by an asymmetry factor chosen by
 * the sign of the difference, and the normalized variants divide by the sum of the two vector
 * lengths. Tanimoto-style variants share the calculateXYZ helpers, which total the element-wise
 * minimum and each vector's sum into a three-slot array. Binary variants count set bits through
 * calcBitCount, which reads a byte lookup table filled once by the static initializer and not
 * written afterwards.
 */
package beldetia.descriptors;

/**
 * 			A number of mathematical metrics used for determining
 *          distances between points located in traditional multivariate geometric
 *          spaces (i.e. the spaces that are
 *          continuous multi-dimensional spaces with the traditional Cartesian coordinate
 *          system, where the points represent the distributed samples and the dimensions
 *          represent the variables). These are used for the
 *          binary (0 or 1 in every dimension) and
 *          non-binary versions of the following metrics:
 *          <UL>
 * <LI> Euclidean distance (after normalization, if specified)
 * <LI> Tanimoto metric
 * <LI> Tversky metric
 * </UL>
 */

public class Metrics {

	/**
	 * The loop runs over v1.length only, so a shorter v2 throws ArrayIndexOutOfBoundsException and
	 * extra entries in a longer v2 are ignored. Summing in double before the final float cast
	 * keeps rounding small for long vectors.
	 */
	public static final float euclidean(float[] v1, float[] v2) {
		double d = 0.0;
		double df;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += df*df;
		}
		return (float) Math.sqrt(d);
	}

	/**
	 * Divides the Euclidean distance by the sum of the two vector lengths, which by the triangle
	 * inequality keeps the result within 0 to 1. For v1={3,0}, v2={0,4} the distance is 5 and the
	 * lengths sum to 7, giving about 0.714.
	 */
	public static final float normalizedEuclidean(float[] v1, float[] v2) {
		double d = 0.0;
		double df;
		double a = 0.0;
		double b = 0.0;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += df*df;
			a += v1[i]*v1[i];
			b += v2[i]*v2[i];
		}
		d = Math.sqrt(d);
		// The d==0 guard returns 0 for identical vectors, including two all-zero vectors, where
		// the division would otherwise be 0/0.
		return d==0?0:(float)(d/(Math.sqrt(a)+Math.sqrt(b)));
	}
   /**
    * Weights each squared difference by asymmetryFactor when v1[i] is at least v2[i] and by its
    * complement otherwise. With factor 0.7, v1={2}, v2={0} gives sqrt(0.7*4) ≈ 1.673, while
    * swapping the arguments gives sqrt(0.3*4) ≈ 1.095.
    */
   public static final float asymmetricEuclidean(float[] v1, float[] v2,
                                                 double asymmetryFactor) {
       double k1 = asymmetryFactor;
       double k2 = 1-k1;
       double d = 0.0;
       double df;
       for (int i = 0; i < v1.length; i++) {
           df = v1[i]-v2[i];
           // A zero difference selects k1 but contributes nothing, so only nonzero differences
           // depend on which side is larger.
           d += ((df >= 0) ? k1 : k2)*(df*df);
       }
       return (float)Math.sqrt(d);
   }
    /**
     * Uses the same sign-dependent weighting as asymmetricEuclidean, then the same length-sum
     * division and zero guard as normalizedEuclidean; the lengths a and b are unweighted.
     */
    public static final float asymmetricNormalizedEuclidean(float[] v1,
            float[] v2, double asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        double df;
        double a = 0.0;
        double b = 0.0;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(df*df);
            a += v1[i]*v1[i];
            b += v2[i]*v2[i];
        }
        d = Math.sqrt(d);
        return d==0?0:(float)(d/(Math.sqrt(a)+Math.sqrt(b)));
    }
	/**
	 * Multiplies each squared difference by weights[i]; weights must be at least as long as v1,
	 * and a weight of 0 removes that coordinate from the distance.
	 */
	public static final float weightedEuclidean(float[] v1, float[] v2,
												float[] weights) {
		double d = 0.0;
		double df;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += weights[i] * (df * df);
		}
		return (float)Math.sqrt(d);
	}
	/**
	 * Puts the weighted numerator over unweighted lengths. With weights={4,1}, v1={1,0}, v2={0,0},
	 * the numerator is sqrt(4)=2 and the denominator is 1, so the result is 2; weights above 1 can
	 * push the value past 1.
	 */
	public static final float weightedNormalizedEuclidean(float[] v1,
			float[] v2, float[] weights) {
		double d = 0.0;
		double df;
		double a = 0.0;
		double b = 0.0;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += weights[i] * (df * df);
			a += v1[i]*v1[i];
			b += v2[i]*v2[i];
		}
		d = (float)Math.sqrt(d);
		return d==0?0:(float)(d/(Math.sqrt(a)+Math.sqrt(b)));
	}

    /**
     * The sign-chosen coefficient and weights[i] multiply. With factor 0.7, weight 2 and
     * difference -1, the term is 0.3*2*1=0.6.
     */
    public static final float weightedAsymmetricEuclidean(float[] v1,
            float[] v2, float[] weights, float asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        double df;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(weights[i])*(df*df);
        }
        return (float)Math.sqrt(d);
    }
    /**
     * Puts the weight-and-coefficient numerator over the unweighted length sum, returning 0 when
     * the weighted distance is 0.
     */
    public static final float weightedAsymmetricNormalizedEuclidean(
            float[] v1, float[] v2, float[] weights, float asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        double df;
        double a = 0.0;
        double b = 0.0;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(weights[i])*(df*df);
            a += v1[i]*v1[i];
            b += v2[i]*v2[i];
        }
        d = (float)Math.sqrt(d);
        return d==0?0:(float)(d/(Math.sqrt(a)+Math.sqrt(b)));
    }
	/**
	 * Tanimoto metric.
	 */
	public static final float tanimoto(float[] v1, float[] v2) {
		// xyz[0] is the sum of element-wise minima, and xyz[1] and xyz[2] are the two vector sums.
		// For v1={1,0,2}, v2={1,1,0}, the minima sum to 1 and the sums are 3 and 2, giving
		// 1-1/4=0.75.
		float[] xyz = new float[3];
		calculateXYZ(v1,v2,xyz);
		// When the union total is 0, as with two all-zero vectors, the method returns 0 instead of
		// dividing.
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/(xyz[1]+xyz[2]-xyz[0]));
	}

	/**
	 * Tversky metric for fractional vectors.
	 */
	public static final float tversky(float[] v1, float wv1, float[] v2, 
			float wv2) {
		// This method checks lengths first, unlike the Tanimoto methods, and throws
		// UnsupportedOperationException on a mismatch.
		if( v1.length != v2.length )
			throw new UnsupportedOperationException("fingerprint length mismatch");
		float common = 0, onlyV1 = 0, onlyV2 = 0, diff = 0;
		// Splits each coordinate into a shared part, the minimum, and an excess credited to
		// whichever vector is larger; equal entries add to neither excess.
		for( int i = 0; i < v1.length; i++ ) {
			common += Math.min(v1[i], v2[i]);
			diff = v1[i] - v2[i];
			if( diff > 0 )
				onlyV1 += diff;
			else if( diff < 0 )
				onlyV2 -= diff;
		}
		// wv1 and wv2 set how much each vector's excess counts. For v1={2,1}, v2={1,3} with both
		// weights 0.5: common=2, onlyV1=1, onlyV2=2, the denominator is 3.5, and the result is
		// about 0.429.
		float denominator = wv1*onlyV1+wv2*onlyV2+common;
		// A zero denominator, as with two all-zero vectors, returns 1, whereas tanimoto returns 0
		// for the same input.
		if( denominator == 0 )
			return 1;
		return 1f-common/denominator;
	}

	/**
	 * Asymmetric Tanimoto.
	 */
	public static final float asymmetricTanimoto(float[] v1, float[] v2,
		float asymmetryFactor) {
		float[] xyz = new float[3];
		calculateXYZ(v1,v2,xyz);
		// The guard tests the plain union y+z-x, while the divisor weights v1's excess by
		// asymmetryFactor and v2's excess by its complement, then adds the common total. With
		// factor 1, v1={1,1}, v2={1,0}, the divisor is 1+0+1=2 and the result is 0.5.
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/(
				asymmetryFactor*(xyz[1]-xyz[0])+(1f-asymmetryFactor)*(xyz[2]-xyz[0])+xyz[0]));
	}

	/**
	 * Scaled Tanimoto metric.
	 *
	 * @param scaleFactor real value greater than zero.
	 */
	public static final float scaledTanimoto(float[] v1, float[] v2, float[] hypothesis, 
			float scaleFactor) {
		// A null hypothesis falls back to the unscaled tanimoto, and scaleFactor is then ignored.
		if( hypothesis == null )
			return tanimoto(v1, v2);
		float[] xyz = new float[3];
		// The helper multiplies a coordinate's contribution to all three totals by the same
		// coefficient, so the ratio weights coordinates without shifting the vectors.
		calculateXYZ(v1,v2,hypothesis,scaleFactor,xyz);
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/(xyz[1]+xyz[2]-xyz[0]));	
	}

	/**
	 * Scaled asymmetric Tanimoto metric.
	 *
	 * @param scaleFactor real value greater than zero.
	 */
	public static final float scaledAsymmetricTanimoto(float[] v1, float[] v2, 
			float[] hypothesis, float scaleFactor, float asymmetryFactor) {
		// A null hypothesis falls back to asymmetricTanimoto with the same factor.
		if( hypothesis == null )
			return asymmetricTanimoto(v1, v2, asymmetryFactor);
		float[] xyz = new float[3];
		calculateXYZ(v1,v2,hypothesis,scaleFactor,xyz);
		// Applies the same asymmetric divisor as asymmetricTanimoto, but to hypothesis-scaled
		// totals.
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/
			(asymmetryFactor*(xyz[1]-xyz[0])+(1f-asymmetryFactor)*(xyz[2]-xyz[0])+xyz[0]));
	}

	/**
	 * Fills the caller's three-slot array in place and resets it first, so a reused array carries
	 * no earlier sums.
	 */
	private static void calculateXYZ(float[] v1, float[] v2, float[] xyz) {
		xyz[2] = xyz[1] = xyz[0] = 0f;
		for( int i = 0; i < v1.length; i++ ) {
			xyz[0] += Math.min(v1[i], v2[i]);
			xyz[1] += v1[i];
			xyz[2] += v2[i];
		}
	}

	/**
	 * hypothesis is indexed over v1's positions and must be at least that long.
	 */
	private static void calculateXYZ(float[] v1, float[] v2, float[] hypothesis, 
			float scaleFactor, float[] xyz) {
		float csf; // calculated scale factor
		xyz[2] = xyz[1] = xyz[0] = 0f;
		for( int i = 0; i < v1.length; i++ ) {
			// A zero hypothesis entry leaves the coordinate at weight 1 instead of erasing it. Any
			// other entry gives scaleFactor times the entry: scaleFactor 2 and entry 3 give 6.
			csf = hypothesis[i] == 0 ? 1f : scaleFactor*hypothesis[i];
			xyz[0] += Math.min(v1[i], v2[i])*csf;
			xyz[1] += v1[i]*csf;
			xyz[2] += v2[i]*csf;
		}
	}

/************************************************************************/
/*                integer version                                       */
/************************************************************************/

	public static final float euclidean(int[] v1, int[] v2) {
		// The difference is formed in int and then widened to double, so the squaring happens in
		// double.
		double d = 0.0;
		double df;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += df*df;
		}
		return (float) Math.sqrt(d);
	}

	/**
	 * Here df and the squares for d, a and b are int products, which are widened to double only
	 * when added to the sums.
	 */
	public static final float normalizedEuclidean(int[] v1, int[] v2) {
		double d = 0.0;
		int df;
		double a = 0.0;
		double b = 0.0;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += df*df;
			a += v1[i]*v1[i];
			b += v2[i]*v2[i];
		}
		d = Math.sqrt(d);
		return (float)(d/(Math.sqrt(a)+Math.sqrt(b)));
	}
   /**
    * For factor 0.25, v1={0}, v2={3}: df=-3 selects 1-0.25, giving sqrt(0.75*9) ≈ 2.598.
    */
   public static final float asymmetricEuclidean(int[] v1, int[] v2,
                                                 double asymmetryFactor) {
       double k1 = asymmetryFactor;
       double k2 = 1-k1;
       double d = 0.0;
       int df;
       for (int i = 0; i < v1.length; i++) {
           df = v1[i]-v2[i];
           d += ((df >= 0) ? k1 : k2)*(df*df);
       }
       return (float)Math.sqrt(d);
   }
    /**
     * Sign-chosen coefficients go in the numerator and unweighted lengths in the denominator, as
     * in the float overload.
     */
    public static final float asymmetricNormalizedEuclidean(int[] v1,
        int[] v2, double asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        int df;
        double a = 0.0;
        double b = 0.0;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(df*df);
            a += v1[i]*v1[i];
            b += v2[i]*v2[i];
        }
        d = Math.sqrt(d);
        return (float)(d/(Math.sqrt(a)+Math.sqrt(b)));
    }
	/**
	 * Casting weights[i] to double makes the product double, while df*df itself is still an int
	 * product.
	 */
	public static final float weightedEuclidean(int[] v1, int[] v2,
												float[] weights) {
		double d = 0.0;
		int df;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += (double)weights[i] * (df * df);
		}
		return (float)Math.sqrt(d);
	}
	/**
	 * Puts the weighted int distance over the unweighted length sum; weights must cover every
	 * index of v1.
	 */
	public static final float weightedNormalizedEuclidean(int[] v1,
			int[] v2, float[] weights) {
		double d = 0.0;
		int df;
		double a = 0.0;
		double b = 0.0;
		for (int i = 0; i < v1.length; i++) {
			df = v1[i] - v2[i];
			d += (double)weights[i] * (df * df);
			a += v1[i]*v1[i];
			b += v2[i]*v2[i];
		}
		d = (float)Math.sqrt(d);
		return (float)(d/(Math.sqrt(a)+Math.sqrt(b)));
	}

    /**
     * Each term is the sign-chosen coefficient times the weight times the int square.
     */
    public static final float weightedAsymmetricEuclidean(int[] v1,
            int[] v2, float[] weights, float asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        int df;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(weights[i])*(df*df);
        }
        return (float)Math.sqrt(d);
    }
    /**
     * Uses the numerator of weightedAsymmetricEuclidean for ints, divided by the sum of the
     * unweighted lengths.
     */
    public static final float weightedAsymmetricNormalizedEuclidean(
            int[] v1, int[] v2, float[] weights, float asymmetryFactor) {
        double k1 = asymmetryFactor;
        double k2 = 1-k1;
        double d = 0.0;
        int df;
        double a = 0.0;
        double b = 0.0;
        for (int i = 0; i < v1.length; i++) {
            df = v1[i]-v2[i];
            d += ((df >= 0) ? k1 : k2)*(weights[i])*(df*df);
            a += v1[i]*v1[i];
            b += v2[i]*v2[i];
        }
        d = (float)Math.sqrt(d);
        return (float)(d/(Math.sqrt(a)+Math.sqrt(b)));
    }
	/**
	 * Tanimoto metric.
	 */
	public static final float tanimoto(int[] v1, int[] v2) {
		// The integer sums stay exact. The cast of xyz[0] to float forces floating division, since
		// int/int would truncate every ratio below 1 to 0.
		int[] xyz = new int[3];
		calculateXYZ(v1,v2,xyz);
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-(float)xyz[0]/(xyz[1]+xyz[2]-xyz[0]));
	}

	/**
	 * Tversky metric for integer vectors.
	 */
	public static final float tversky(int[] v1, float wv1, int[] v2, float wv2) {
		// Has the same length check as the float tversky and the same return of 1 on a zero
		// denominator.
		if( v1.length != v2.length )
			throw new UnsupportedOperationException("fingerprint length mismatch");
		int common = 0, onlyV1 = 0, onlyV2 = 0, diff = 0;
		for( int i = 0; i < v1.length; i++ ) {
			common += Math.min(v1[i], v2[i]);
			diff = v1[i] - v2[i];
			if( diff > 0 )
				onlyV1 += diff;
			else if( diff < 0 )
				onlyV2 -= diff;
		}
		// The int totals are widened to float here, so common/denominator below is a floating
		// ratio.
		float denominator = wv1*onlyV1+wv2*onlyV2+common;
		if( denominator == 0 )
			return 1;
		return 1f-(float)common/denominator;
	}

	/**
	 * Asymmetric Tanimoto.
	 */
	public static final float asymmetricTanimoto(int[] v1, int[] v2,
                                                 float asymmetryFactor) {
		int[] xyz = new int[3];
		calculateXYZ(v1,v2,xyz);
		// asymmetryFactor is a float, so xyz[0] divided by the divisor is float division even
		// though the totals are int.
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/(
			asymmetryFactor*(xyz[1]-xyz[0])+(1f-asymmetryFactor)*(xyz[2]-xyz[0])+xyz[0]));
	}

	/**
	 * Scaled Tanimoto metric.
	 *
	 * @param scaleFactor real value greater than zero.
	 */
	public static final float scaledTanimoto(int[] v1, int[] v2, float[] hypothesis, 
			float scaleFactor) {
		// A null hypothesis delegates to the int tanimoto.
		if( hypothesis == null )
			return tanimoto(v1, v2);
		// The totals are float because each coordinate is multiplied by a float coefficient.
		float[] xyz = new float[3];
		calculateXYZ(v1,v2,hypothesis,scaleFactor,xyz);
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1 - xyz[0]/(xyz[1]+xyz[2]-xyz[0]));	
	}

	/**
	 * Scaled asymmetric Tanimoto metric.
	 *
	 * @param scaleFactor real value greater than zero.
	 */
	public static final float scaledAsymmetricTanimoto(int[] v1, int[] v2, 
			float[] hypothesis, float scaleFactor, float asymmetryFactor) {
		// A null hypothesis delegates to the int asymmetricTanimoto.
		if( hypothesis == null )
			return asymmetricTanimoto(v1, v2, asymmetryFactor);
		float[] xyz = new float[3];
		calculateXYZ(v1,v2,hypothesis,scaleFactor,xyz);
		return xyz[1]+xyz[2]-xyz[0]==0?0:(1f-xyz[0]/
			(asymmetryFactor*(xyz[1]-xyz[0])+(1f-asymmetryFactor)*(xyz[2]-xyz[0])+xyz[0]));
	}

	/**
	 * Int three-slot min-and-sum accumulator, reset before summing.
	 */
	private static void calculateXYZ(int[] v1, int[] v2, int[] xyz) {
		xyz[2] = xyz[1] = xyz[0] = 0;
		for( int i = 0; i < v1.length; i++ ) {
			xyz[0] += Math.min(v1[i], v2[i]);
			xyz[1] += v1[i];
			xyz[2] += v2[i];
		}
	}

	private static void calculateXYZ(int[] v1, int[] v2, float[] hypothesis, 
			float scaleFactor, float[] xyz) {
		float csf; // calculated scale factor
		xyz[2] = xyz[1] = xyz[0] = 0;
		for( int i = 0; i < v1.length; i++ ) {
			// A zero entry keeps weight 1; any other entry gives scaleFactor times the entry.
			csf = hypothesis[i] == 0 ? 1 : scaleFactor*hypothesis[i];
			xyz[0] += Math.min(v1[i], v2[i])*csf;
			xyz[1] += v1[i]*csf;
			xyz[2] += v2[i]*csf;
		}
	}

	/**
	 * Set-bit count for each byte value 0 to 255, filled by the static block below when the class
	 * initializes.
	 */
	private static int[] bitCount = null;
	static {
		// Each entry tests the low bit eight times while shifting right; for 5 (binary 101) the
		// steps add 1, 0 and 1, giving 2.
		bitCount = new int[256];
		for(int i = 0; i < 256; i++) {
			int k = i, j;
			bitCount[i] = 0;
			for (j = 0; j < 8; j ++) {
				bitCount[i] += (k & 1);
				k >>= 1;
			}
		}
	}

	/**
	 * returns the number of 1 bits in the parameter
	 */
	public static int calcBitCount(int i) {
		// Counts 32 bits as four byte lookups. Masking with 0xFF after each shift drops the sign
		// bits that >>= copies in, so -1 gives 8+8+8+8=32 and 0x0101 gives 1+1+0+0=2.
		int bc = bitCount[i&0xFF];
		i >>= 8;
		bc += bitCount[i&0xFF];
		i >>= 8;
		bc += bitCount[i&0xFF];
		i >>= 8;
		bc += bitCount[i&0xFF];
		return bc;
	}

	/**
	 * returns the number of 1 bits in the parameter-array
	 */
	public static int calcBitCount(int[] v) {
		// Sums the per-word counts; an empty array gives 0.
		int bc = 0;
		for(int j = 0; j < v.length; j++) {
			bc += calcBitCount(v[j]);
		}
		return bc;
	}

	/**
	 * Standard (integer) Euclidean.
	 */
	public static float binaryEuclidean(int[] v1, int[] v2) {
		// The set bits of the XOR mark the positions where the vectors differ, so the result is
		// the square root of the Hamming distance. Words 0b1010 and 0b0110 differ in two bits,
		// giving sqrt(2).
		int x = 0, y = 0, z = 0;
		for (int i = 0; i < v1.length; i++) {
			x += calcBitCount(v1[i]^v2[i]);
		}
		return (float)Math.sqrt(x);
	}
	
	/**
	 * Normalized (integer) Euclidean.
	 */
	public static float binaryNormalizedEuclidean(int[] v1, int[] v2) {
		// Divides by the sum of the square roots of each vector's set-bit count, the bit analogue
		// of dividing by the sum of the lengths.
		int x = 0, y = 0, z = 0;
		for (int i = 0; i < v1.length; i++) {
			x += calcBitCount(v1[i]^v2[i]);
			y += calcBitCount(v1[i]);
			z += calcBitCount(v2[i]);
		}
		return (float)(Math.sqrt(x)/(Math.sqrt(y)+Math.sqrt(z)));
	}

    /**
     * Takes the set-bit totals from the caller; the result equals the counting overload only when
     * oneCount1 and oneCount2 equal calcBitCount of v1 and v2.
     */
    public static float binaryNormalizedEuclidean(int[] v1, int oneCount1,
                                                  int[] v2, int oneCount2) {
        int x = 0, y = 0, z = 0;
        for (int i = 0; i < v1.length; i++) {
            x += calcBitCount(v1[i]^v2[i]);
        }
        return (float)(Math.sqrt(x)/(Math.sqrt(oneCount1)+Math.sqrt(oneCount2)));
    }

	/**
	 * Standard (fractional) Euclidean.
	 * @param weights coefficients of bits
	 */
	public static float binaryWeightedEuclidean(int[] v1, int[] v2, float[] weights) {
		float x = 0;
		for (int i = 0; i < v1.length; i++) {
			int fi=v1[i]^v2[i];
			// Bits are read from least significant upward while bi counts down. The lowest bit of
			// word i therefore uses weights[i*32+31] and the highest uses weights[i*32], and
			// weights needs 32 entries per word.
			for (int bi=31; bi>=0; bi--) {
				x += weights[i*32+bi]*(fi&1);
				fi >>= 1;
			}
		}
		return (float)Math.sqrt(x);
	}
	
	/**
	 * Normalized (fractional) Euclidean.
	 * @param weights coefficients of bits
	 */
	public static float binaryWeightedNormalizedEuclidean(int[] v1, int[] v2, float[] weights) {
		// Puts the weighted bit difference over the unweighted set-bit lengths.
		float x = 0;
		int y = 0, z = 0;
		for (int i = 0; i < v1.length; i++) {
			int fi=v1[i]^v2[i];
			for (int bi=31; bi>=0; bi--) {
				x += weights[i*32+bi]*(fi&1);
				fi >>= 1;
			}
			y += calcBitCount(v1[i]);
			z += calcBitCount(v2[i]);
		}
		return (float)(Math.sqrt(x)/(Math.sqrt(y)+Math.sqrt(z)));
	}

    /**
     * Uses int weights, and the caller-supplied one-counts replace per-word counting.
     */
    public static float binaryWeightedNormalizedEuclidean(int[] v1,
                                                          int oneCount1,
                                                          int[] v2,
                                                          int oneCount2,
                                                          int[] weights) {
        float x = 0;
        for (int i = 0; i < v1.length; i++) {
            int fi=v1[i]^v2[i];
            for (int bi=31; bi>=0; bi--) {
                x += (weights[i*32+bi])*(fi&1);
                fi >>= 1;
            }
        }
        return (float)(Math.sqrt(x)/(Math.sqrt(oneCount1)+Math.sqrt(oneCount2)));
    }

	/**
	 * Asymmetric (integer) Euclidean.
	 * @param asymmetryFactor weight of bits set only in the first vector;
	 * bits set only in the second vector are weighted by its complement.
	 */
	public static float binaryAsymmetricEuclidean(int[] v1, int[] v2,
												  float asymmetryFactor) {
		float x = 0;
		for (int i = 0; i < v1.length; i++) {
			int f1i=v1[i];
			int f2i=v2[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = f1i&1;
				int b2 = f2i&1;
				f1i >>= 1;
				f2i >>= 1;
				// Each differing bit adds asymmetryFactor when it is set in v1 and
				// 1-asymmetryFactor when it is set in v2. With factor 0.8, a bit set only in v1
				// adds 0.8 and one set only in v2 adds 0.2.
				if ( b1!=b2 ) x+=(b1==1)?asymmetryFactor:(1-asymmetryFactor);
			}
		}
		return (float)Math.sqrt(x);
	}
	
	/**
	 * Normalized asymmetric (integer) Euclidean.
	 * @param asymmetryFactor weight of bits set only in the first vector;
	 * bits set only in the second vector are weighted by its complement.
	 */
	public static float binaryAsymmetricNormalizedEuclidean(int[] v1, int[] v2,
															float asymmetryFactor) {
		// Puts the asymmetric bit difference over set-bit lengths counted per word.
		float x = 0;
		int y = 0, z = 0;
		for (int i = 0; i < v1.length; i++) {
			int f1i=v1[i];
			int f2i=v2[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = f1i&1;
				int b2 = f2i&1;
				f1i >>= 1;
				f2i >>= 1;
				if ( b1!=b2 ) x+=(b1==1)?asymmetryFactor:(1-asymmetryFactor);
			}
			y += calcBitCount(v1[i]);
			z += calcBitCount(v2[i]);
		}
		return (float)(Math.sqrt(x)/(Math.sqrt(y)+Math.sqrt(z)));
	}

    /**
     * Takes the denominator's set-bit totals from the caller.
     */
    public static float binaryAsymmetricNormalizedEuclidean(int[] v1,
                                                            int oneCount1,
                                                            int[] v2,
                                                            int oneCount2,
                                                            float asymmetryFactor) {
        float x = 0;
        for (int i = 0; i < v1.length; i++) {
            int f1i=v1[i];
            int f2i=v2[i];
            for (int bi=31; bi>=0; bi--) {
                int b1 = f1i&1;
                int b2 = f2i&1;
                f1i >>= 1;
                f2i >>= 1;
                if ( b1!=b2 ) x+=(b1==1)?asymmetryFactor:(1-asymmetryFactor);
            }
        }
        return (float)(Math.sqrt(x)/(Math.sqrt(oneCount1)+Math.sqrt(oneCount2)));
    }

	/**
	 * Weighted asymmetric (fractional) Euclidean.
	 * @param weights coefficients of bits
	 * @param asymmetryFactor weight of bits set only in the first vector;
	 * bits set only in the second vector are weighted by its complement.
	 */
	public static float binaryWeightedAsymmetricEuclidean(int[] v1, 
				int[] v2, float[] weights, float asymmetryFactor) {
		float x = 0;
		for (int i = 0; i < v1.length; i++) {
			int f1i=v1[i];
			int f2i=v2[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = f1i&1;
				int b2 = f2i&1;
				f1i >>= 1;
				f2i >>= 1;
				// Each differing bit adds its weight times the side-chosen coefficient, with the
				// same reversed weight index as binaryWeightedEuclidean.
				if (b1!=b2) 
					x+=weights[i*32+bi]*((b1==1)?asymmetryFactor:(1-asymmetryFactor));
			}
		}
		return (float)Math.sqrt(x);
	}
	
	/**
	 * Normalized weighted asymmetric (fractional) Euclidean.
	 * @param weights coefficients of bits
	 * @param asymmetryFactor weight of bits set only in the first vector;
	 * bits set only in the second vector are weighted by its complement.
	 */
	public static float binaryWeightedAsymmetricNormalizedEuclidean(int[] v1, 
							int[] v2, float[] weights, float asymmetryFactor) {
		// Puts the weighted asymmetric numerator over set-bit lengths counted per word.
		float x = 0;
		int y = 0, z = 0;
		for (int i = 0; i < v1.length; i++) {
			int f1i=v1[i];
			int f2i=v2[i];
			for (int bi=31; bi>=0; bi--) {
				int b1 = f1i&1;
				int b2 = f2i&1;
				f1i >>= 1;
				f2i >>= 1;
				if (b1!=b2) 
					x+=weights[i*32+bi]*((b1==1)?asymmetryFactor:(1-asymmetryFactor));
			}
			y += calcBitCount(v1[i]);
			z += calcBitCount(v2[i]);
		}
		return (float)(Math.sqrt(x)/(Math.sqrt(y)+Math.sqrt(z)));
	}

    /**
     * Same numerator as the counting overload, with caller-supplied totals in the denominator.
     */
    public static float binaryWeightedAsymmetricNormalizedEuclidean(int[] v1,
            int oneCount1, int[] v2, int oneCount2, float[] weights,
            float asymmetryFactor) {
        float x = 0;
        for (int i = 0; i < v1.length; i++) {
            int f1i=v1[i];
            int f2i=v2[i];
            for (int bi=31; bi>=0; bi--) {
                int b1 = f1i&1;
                int b2 = f2i&1;
                f1i >>= 1;
                f2i >>= 1;
                if (b1!=b2) 
                    x+=(weights[i*32+bi])*((b1==1)?asymmetryFactor:(1-asymmetryFactor));
            }
        }
        return (float)(Math.sqrt(x)/(Math.sqrt(oneCount1)+Math.sqrt(oneCount2)));
    }

	/**
	 * Tanimoto.
	 */
	public static float binaryTanimoto(int[] v1, int[] v2) {
		// x counts bits set in both vectors and y and z count each vector's bits, so y+z-x is the
		// union. Words 0b1110 and 0b0111 give x=2 and y=z=3, so the result is 1-2/4=0.5.
		int x=0, y=calcBitCount(v1), z=calcBitCount(v2);
		for (int i = 0; i < v1.length; i++) {
			x+=calcBitCount(v1[i]&v2[i]);
		}
		// Two vectors with no set bits return 0.
		return y+z-x==0?0:(1-(float)x/(y+z-x));
	}

	/**
	 * Tversky.
	 */
	public static float binaryTversky(int[] v1, float wv1, int[] v2, float wv2) {
		if( v1.length != v2.length ) 
			throw new UnsupportedOperationException
				("The two fingerprint length is not equal.");
		int common = 0, onlyV1 = 0, onlyV2 = 0, xor = 0;
		for( int i = 0; i < v1.length; i++ ) {
			common += calcBitCount(v1[i]&v2[i]);
			xor = v1[i]^v2[i];
			// xor&v1[i] keeps the bits set in v1 but not in v2, and xor&v2[i] the reverse, so the
			// three counts partition the union.
			onlyV1 += calcBitCount(xor&v1[i]);
			onlyV2 += calcBitCount(xor&v2[i]);
		}
		// For common=2, onlyV1=1, onlyV2=1, wv1=1, wv2=0, the denominator is 3 and the result is
		// 1-2/3 ≈ 0.333.
		float denominator = wv1*onlyV1+wv2*onlyV2+common;
		if( denominator == 0 )
			return 1;
		return 1f - common/denominator;
	}

    public static float binaryAsymmetricTanimoto(int[] v1, int[] v2,
                                                 float asymmetryFactor) {
        int x=0, y=calcBitCount(v1), z=calcBitCount(v2);
        for (int i = 0; i < v1.length; i++) {
            x+=calcBitCount(v1[i]&v2[i]);
        }
        // The guard uses the plain union count. The float factor makes x divided by the weighted
        // divisor a floating division.
        return (y+z-x==0?0:(1-x/
                (asymmetryFactor*(y-x)+(1-asymmetryFactor)*(z-x)+x)));
    }

    /**
     * Counts only the intersection here; the union comes from the caller-supplied totals.
     */
    public static float binaryTanimoto(int[] v1, int oneCount1,
                                              int[] v2, int oneCount2) {
        int x=0, y=oneCount1, z=oneCount2;
        for (int i = 0; i < v1.length; i++) {
            x+=calcBitCount(v1[i]&v2[i]);
        }
        return y+z-x==0?0:(1-(float)x/(y+z-x));
    }

    /**
     * Asymmetric Tanimoto that takes y and z from the caller instead of counting them.
     */
    public static float binaryAsymmetricTanimoto(int[] v1, int oneCount1,
            int[] v2, int oneCount2, float asymmetryFactor) {
        int x=0, y=oneCount1, z=oneCount2;
        for (int i = 0; i < v1.length; i++) {
            x+=calcBitCount(v1[i]&v2[i]);
        }
        return (y+z-x==0?0:(1-x/
                (asymmetryFactor*(y-x)+(1-asymmetryFactor)*(z-x)+x)));
    }

}
