/*
 * Holds a 3D pharmacophore fingerprint: a float histogram with one bin for each pair of feature
 * types and distance step, laid out by the PF3DParameters object kept in the inherited params
 * field. Generation from a molecule is handed to those parameters together with this fingerprint.
 * The bins can then be printed, parsed back, packed into bytes with zero-run compression, or
 * compared with another fingerprint using Tanimoto, Euclidean variants or Tversky. Parameters must
 * be set before any other call. They also hold shared scratch state: the xyz sums used by the
 * Tanimoto methods and the cached buffers returned by toData.
 */
package beldetia.descriptors;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class Pharmacophore3DFingerprint extends MolecularDescriptor implements Licensable, GNUPlottable {

  //Derived class must initialize parameters
  protected float[] fp = null;

  /**
   * Names in the order of the internal metric indices used by getDissimilarity; defaultThresholds
   * gives one threshold for each name at the same position.
   */
  private static final String[] metrics = new String[]{"Tanimoto", "Euclidean", "FBPA", "Tversky"};
  private static final float[] defaultThresholds = new float[]{0.2f, 20, 0.15f, 0.5f};

  /**
   * Codes stored in byte 0 of the serialized form, telling decompress whether zero runs must be
   * expanded.
   */
  private static final int NO_COMPRESSION_CODE = 0;
  private static final int ZERO_SEQUENCE_COMPRESSION_CODE = 1;

  private String licenseEnvironment = "";

  public Pharmacophore3DFingerprint() {
  }

  public Pharmacophore3DFingerprint(PF3DParameters params) {
    this.params = params;
    fp = new float[params.getLength()];
    clear();
  }

  public Pharmacophore3DFingerprint(String params) {
    setParameters(params);
    clear();
  }

  /**
   * Shares the parameters object with pfp but copies the bin values, so changing bins in one
   * fingerprint does not affect the other.
   */
  public Pharmacophore3DFingerprint(Pharmacophore3DFingerprint pfp) {
    params = pfp.params;
    if (pfp.fp != null) {
      fp = new float[pfp.fp.length];
      for (int i = 0; i < fp.length; i++) {
        fp[i] = pfp.fp[i];
      }
    } else {
      fp = null;
    }
  }

  public void setLicenseEnvironment(String env) {
    licenseEnvironment = env;
  }

  public boolean isLicensed() {
    return LicenseHandler.getInstance().isLicensed("Molecular Descriptors",
        licenseEnvironment);
  }

  /*This method contains the call to the licensing features.*/
  private void checkLicense() throws LicenseException {
    LicenseHandler.getInstance().checkLicense("Molecular Descriptors",
        licenseEnvironment);
  }

  public Pharmacophore3DFingerprint clone() {
    return new Pharmacophore3DFingerprint(this);
  }

  public String getName() {
    return "3D pharmacophore fingerprint";
  }

  public String getShortName() {
    return "PF3D";
  }

  public String getParametersClassName() {
    return "beldetia.descriptors.PF3DParameters";
  }

  public void setParameters(MDParameters parameters) {
    params = parameters;
    // An existing array is kept when it is at least as long as needed, and clear() then zeroes all
    // of it, including any extra cells.
    if (fp == null || fp.length < params.getLength()) {
      fp = new float[params.getLength()];
    }
    clear();
  }

  public void setParameters(String parameters) throws MDParametersException {
    // The first call builds a parameters object from the string; later calls parse into the
    // existing object, which other fingerprints sharing it also see.
    if (params == null) {
      params = new PF3DParameters(parameters);
    } else {
      params.fromString(parameters);
    }
    if (fp == null || fp.length < params.getLength()) {
      fp = new float[params.getLength()];
    }
    clear();
  }

  /**
   * Writes each float as four big-endian bytes starting at offset 1, so cell i fills bytes 4i+1 to
   * 4i+4. For example, 1.0f has bits 0x3F800000 and becomes 3F 80 00 00. Byte 0 holds the
   * compression code.
   */
  public byte[] toData() {
    byte[] d = params.getData();
    d[0] = (byte) NO_COMPRESSION_CODE;
    for (int i = 0; i < fp.length; i++) {
      int v = Float.floatToIntBits(fp[i]);
      for (int j = 3; j >= 0; j--) {
        d[i * 4 + j + 1] = (byte) (v & 0xFF);
        v >>>= 8;
      }
    }
    return compress(d);
  }

  /**
   * The licence is checked before any bytes are read, so an unlicensed call changes no bins.
   */
  public void fromData(byte[] dbRepr) {
    checkLicense();
    readData(dbRepr);
  }

  /** Reads the cells from the data of {@link #toData()}; no licence check. */
  void readData(byte[] dbRepr) {
    byte[] data = decompress(dbRepr);
    for (int i = 0; i < fp.length; i++) {
      int v = 0;
      for (int j = 0; j < 4; j++) {
        v <<= 8;
        // Adding 256 and taking the remainder turns a signed byte into 0..255; for example, byte
        // -128 becomes 128 before it is shifted in.
        v += ((data[i * 4 + j + 1] + 256) % 256);
      }
      fp[i] = Float.intBitsToFloat(v);
    }
  }

  /**
   * Zero runs are replaced by a zero byte followed by the run length, and runs longer than 255 are
   * split. For example, 600 zeros become 0 255 0 255 0 90. The first pass only counts the output
   * length.
   */
  private byte[] compress(byte[] d) {
    int to = 1;
    int from = 1;

    while (from < d.length) {
      if (d[from] != 0) {
        to++;
        from++;
      } else {
        int zLen = 0;
        while (from < d.length && d[from] == 0) {
          from++;
          zLen++;
        }
        while (zLen > 0) {
          to++;
          int cLen = (zLen > 255) ? 255 : zLen;
          to++;
          zLen -= cLen;
        }
      }
    }
    // If the packed form would keep more than 70% of the original length, the raw data goes out
    // with code 0 and the second pass is skipped.
    if (to > 0.7 * d.length) {
      // we can't get a reasonable compression, so do nothing with it
      d[0] = (byte) NO_COMPRESSION_CODE;
      return d;
    }

    to = 1;
    from = 1;
    // Second pass: the packed bytes are written into d itself, from index 1.
    while (from < d.length) {
      if (d[from] != 0) {
        d[to++] = d[from++];
      } else {
        int zLen = 0;
        while (from < d.length && d[from] == 0) {
          from++;
          zLen++;
        }
        while (zLen > 0) {
          d[to++] = 0;
          int cLen = (zLen > 255) ? 255 : zLen;
          d[to++] = (byte) cLen;
          zLen -= cLen;
        }
      }
    }
    d[0] = (byte) ZERO_SEQUENCE_COMPRESSION_CODE;
    PF3DParameters p = (PF3DParameters) params;
    // The result is copied into a buffer cached in the parameters, one for each packed length, so
    // a later compression of the same length writes into the same array that was returned here.
    if (p.compressedData[to] == null) {
      p.compressedData[to] = new byte[to];
    }
    System.arraycopy(d, 0, p.compressedData[to], 0, to);
    return p.compressedData[to];
  }

  protected byte[] decompress(byte[] data) {
    // Data that is not zero-run coded is returned as is, and readData then reads its floats
    // directly.
    if (data[0] != ZERO_SEQUENCE_COMPRESSION_CODE) {
      return data;
    }
    byte[] d = params.getData();
    int di = 1;
    for (int i = 1; i < data.length; i++) {
      if (data[i] != 0) {
        d[di++] = data[i];
      } else {
        // A zero byte is always followed by a run length, so the index skips it and writes that
        // many zeros into the parameters' data buffer.
        i++;
        int zLen = (data[i] + 256) % 256;
        for (int j = 0; j < zLen; j++) {
          d[di++] = 0;
        }
      }
    }
    return d;
  }

  public String[] generate(Molecule m) throws MDGeneratorException {
    String[] res = null;
    try {
      // A NullPointerException, for example from unset parameters, is turned into
      // MDGeneratorException after its stack trace is printed.
      res = ((PF3DParameters) params).generate(m, this);
    } catch (NullPointerException ne) {
      ne.printStackTrace();
      throw new MDGeneratorException("Parameters are not set properly.");
    }
    return res;
  }

  public final void inc(int fa, int fb, float dist) {
    PF3DParameters p = (PF3DParameters) params;
    // Distances outside [minDist, maxDist] are clamped, so they are counted in the first or last
    // distance step.
    if (dist < p.getMinDist())
      dist = p.getMinDist();
    if (dist > p.getMaxDist())
      dist = p.getMaxDist();
    // The larger feature index always comes first, so pairs (1,3) and (3,1) at the same distance
    // update the same bin.
    if (fa >= fb) {
      incBin(index(fa, fb, dist), 1);
    } else {
      incBin(index(fb, fa, dist), 1);
    }
  }

  public final void inc(int bin) {
    fp[bin]++;
  }

  public final void put(int bin, int newValue) {
    fp[bin] = newValue;
  }

  public final void put(int bin, float newValue) {
    fp[bin] = newValue;
  }

  public final float get(int fa, int fb, float dist) {
    PF3DParameters p = (PF3DParameters) params;
    // Uses the same ordering of the feature pair as inc, so callers may pass the two features in
    // either order.
    if (fa >= fb) {
      return getBin(index(fa, fb, dist));
    } else {
      return getBin(index(fb, fa, dist));
    }
  }

  public final float get(int bin) {
    return fp[bin];
  }

  public final void clear() {
    for (int i = 0; i < fp.length; i++) {
      fp[i] = 0;
    }
  }

  public final String toString() {
    return toHistogramString(", ", true);
  }

  /**
   * Parses the histogram format: for each row, two feature symbols, then one value for each
   * distance step from minDist to maxDist. Spaces, bars, equals signs and commas all act as
   * separators. All bins are cleared first, so rows that are not listed read as zero.
   */
  public final void fromString(String pfp) throws ParseException {
    PF3DParameters p = (PF3DParameters) params;
    clear();
    checkLicense();
    try {
      StringTokenizer st = new StringTokenizer(pfp, " |=,");
      while (st.hasMoreTokens()) {
        int fa = p.getSymbolIndex(st.nextToken());
        int fb = p.getSymbolIndex(st.nextToken());
        for (float d = p.getMinDist(); d <= p.getMaxDist(); d += p.getResolution()) {
          String hs = st.nextToken();
          putBin(index(fa, fb, d), Float.parseFloat(hs));
        }
      }
    } catch (NullPointerException | NoSuchElementException npe) {
      throw new ParseException(pfp + " too short", 0);
    } catch (NumberFormatException nfe) {
      throw new ParseException(pfp + " contains invalid numbers", 0);
    }
  }

  public final String toString(String sep, boolean nonZeroOnly) {
    PF3DParameters p = (PF3DParameters) params;
    DecimalFormat df = params.getDecForm();
    StringBuffer sb = new StringBuffer();
    float v;
    for (int fa = 0; fa < p.getNumberOfFeatures(); fa++) {
      // Visits only pairs with fb <= fa, the same ordered pairs that inc writes to.
      for (int fb = 0; fb <= fa; fb++) {
        // The distance is stepped by repeated float addition, so the number of steps follows the
        // parameters. For example, min 0, max 2 and resolution 0.5 give 0, 0.5, 1, 1.5, 2, which
        // is five entries.
        for (float dist = p.getMinDist(); dist <= p.getMaxDist(); dist += p.getResolution()) {
          if ((v = get(fa, fb, dist)) != 0 || !nonZeroOnly) {
            if (sb.length() > 0)
              sb.append(sep);
            sb.append(p.getSymbol(fa) + " " + p.getSymbol(fb) + " @ " + dist + " = ");
            sb.append(df.format(v));
          }
        }
      }
    }
    return sb.toString();
  }

  /**
   * Writes one row per feature pair, such as "A B = | 0 2 1 |", in the format fromString reads.
   * When nonZeroOnly is set, rows whose bins are all zero are left out.
   */
  public final String toHistogramString(String sep, boolean nonZeroOnly) {
    PF3DParameters p = (PF3DParameters) params;
    DecimalFormat df = params.getDecForm();
    StringBuffer sb = new StringBuffer();
    StringBuffer hb = new StringBuffer();
    float v;
    for (int fa = 0; fa < p.getNumberOfFeatures(); fa++) {
      for (int fb = 0; fb <= fa; fb++) {
        boolean nzFound = false;
        hb.delete(0, hb.length());
        hb.append(p.getSymbol(fa) + " " + p.getSymbol(fb) + " = | ");
        for (float dist = p.getMinDist(); dist <= p.getMaxDist(); dist += p.getResolution()) {
          if ((v = get(fa, fb, dist)) != 0) {
            nzFound = true;
          }
          // Values are cast to int, so fractional bins are cut off in this form; for example, 2.7
          // prints as 2.
          hb.append((int) v).append(' ');
        }
        if (nzFound || !nonZeroOnly) {
          if (sb.length() > 0) sb.append(sep);
          sb.append(hb. toString()).append("|");
        }
      }
    }
    return sb.toString();
  }

  public final String toDecimalString() {
    PF3DParameters p = (PF3DParameters) params;
    DecimalFormat df = params.getDecForm();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < fp.length; i++) {
      if (sb.length() > 0) {
        sb.append('\t');
      }
      float v = get(i);
      sb.append(df.format(v));
    }
    return sb.toString();
  }

  public float[] toFloatArray() {
    return fp.clone();
  }

  /**
   * When an array already exists, fp.length values are copied, so descr must be at least that
   * long. Otherwise a copy of descr becomes the bins.
   */
  public void fromFloatArray(float[] descr) {
    if (fp == null) {
      fp = descr.clone();
    } else {
      for (int i = 0; i < fp.length; i++) {
        fp[i] = descr[i];
      }
    }
  }

  /**
   * @return As pharmacophore features consists of an atom set, a unique color is assigned to
   * each atomset
   */
  public Color[] getAtomSetColors() {
    return ((PF3DParameters) params).getAtomSetColors();
  }

  /**
   * @return the name of atomsets
   */
  public String[] getAtomSetNames() {
    return ((PF3DParameters) params).getAtomSetNames();
  }

  /**
   * Involved atom indices corresponding to feature className
   *
   * @param mol the molecule to be sampled
   * @return for every atomset an array of indices of atoms occurring in the molecule
   */
  public int[] getAtomSetIndexes(Molecule mol) {
    return ((PF3DParameters) params).getAtomSetIndexes(mol, this);
  }

  public String[] getDissimilarityMetrics() {
    return metrics;
  }

  public float[] getDefaultDissimilarityMetricThresholds() {
    return defaultThresholds;
  }

  /**
   * Plain distance, or, when normalized, distance divided by the sum of both vector norms. For
   * example, (3,0) against (0,4) gives 5 / (3+4) ≈ 0.714.
   */
  public final float getEuclidean(Pharmacophore3DFingerprint f) {
    boolean norm = params.isNormalized();
    double d;
    double sumSq = 0;

    double normA = 0, normB = 0;
    for (int i = 0; i < fp.length; i++) {
      d = fp[i] - f.fp[i];
      sumSq += d * d;
      if (norm) {
	normA += (double) (fp[i] * fp[i]);
	normB += (double) (f.fp[i] * f.fp[i]);
      }
    }
    double sqrtD = Math.sqrt(sumSq);
    return (float) (norm ? sqrtD / (Math.sqrt(normA) + Math.sqrt(normB)) : sqrtD);
  }

  public final float getAsymmetricEuclidean(Pharmacophore3DFingerprint f) {
    PF3DParameters p = (PF3DParameters) params;
    boolean norm = params.isNormalized();
    double k1 = (double) p.getAsymmetryFactor();
    double k2 = (double) 1 - k1;
    double d;
    double sumSq = 0;
    double normA = 0, normB = 0;
    for (int i = 0; i < fp.length; i++) {
      d = fp[i] - f.fp[i];
      // Squared differences where this fingerprint is larger are weighted by k1, and the others by
      // 1-k1. With k1 = 0.8, a difference of +2 adds 3.2 and -2 adds 0.8.
      sumSq += (d >= 0 ? k1 : k2) * (d * d);
      if (norm) {
	normA += (double) (fp[i] * fp[i]);
	normB += (double) (f.fp[i] * f.fp[i]);
      }
    }
    double sqrtD = Math.sqrt(sumSq);
    return (float) (norm ? sqrtD / (Math.sqrt(normA) + Math.sqrt(normB)) : sqrtD);
  }

  public final float getWeightedEuclidean(Pharmacophore3DFingerprint f) {
    double d;
    double sumSq = 0;
    boolean norm = params.isNormalized();
    double normA = 0, normB = 0;
    float[] weights = params.getWeights();
    for (int i = 0; i < fp.length; i++) {
      d = fp[i] - f.fp[i];
      // Each bin's squared difference is scaled by the parameters' weight at the same index, so
      // the weights array must cover fp.length.
      sumSq += weights[i] * (d * d);
      if (norm) {
	normA += (double) (fp[i] * fp[i]);
	normB += (double) (f.fp[i] * f.fp[i]);
      }
    }
    double sqrtD = (float) Math.sqrt(sumSq);
    return (float) (norm ? sqrtD / (Math.sqrt(normA) + Math.sqrt(normB)) : sqrtD);
  }

  public final float getWeightedAsymmetricEuclidean(Pharmacophore3DFingerprint f) {
    boolean norm = params.isNormalized();
    double k1 = (double) params.getAsymmetryFactor();
    double k2 = 1d - k1;
    double d;
    double sumSq = 0;
    double normA = 0, normB = 0;
    float[] weights = params.getWeights();
    for (int i = 0; i < fp.length; i++) {
      d = fp[i] - f.fp[i];
      sumSq += (d >= 0 ? k1 : k2) * (double) weights[i] * (d * d);
      if (norm) {
	normA += (double) (fp[i] * fp[i]);
	normB += (double) (f.fp[i] * f.fp[i]);
      }
    }
    double sqrtD = (float) Math.sqrt(sumSq);
    return (float) (norm ? sqrtD / (Math.sqrt(normA) + Math.sqrt(normB)) : sqrtD);
  }

  /**
   * Returns 1 minus Tanimoto similarity from the sums set by calculateXYZ. For example, (2,1)
   * against (1,3) gives min-sum 2 and totals 3 and 4, so 1 - 2/(3+4-2) = 0.6. The asymmetric form
   * with alpha 0.5 gives 1 - 2/3.5 ≈ 0.43.
   */
  public final float getTanimoto(Pharmacophore3DFingerprint f) {
    PF3DParameters p = (PF3DParameters) params;
    calculateXYZ(f);
    if (p.isAsymmetric()) {
      float alpha = p.getAsymmetryFactor();
      return 1 - p.xyz[0] / (alpha * (p.xyz[1] - p.xyz[0]) + (1 - alpha) * (p.xyz[2] - p.xyz[0]) + p.xyz[0]);
    } else {
      return 1 - p.xyz[0] / (p.xyz[1] + p.xyz[2] - p.xyz[0]);
    }
  }

  public float getTversky(Pharmacophore3DFingerprint f) {
    return Metrics.tversky(
	fp, params.getTverskyAlpha(), f.fp, params.getTverskyBeta());
  }

  public final float getScaledTanimoto(Pharmacophore3DFingerprint f, Pharmacophore3DFingerprint hypothesis) {
    PF3DParameters p = (PF3DParameters) params;
    if (hypothesis == null) {
      return getTanimoto(f);
    }
    // Same formula as getTanimoto, but the sums are weighted by the hypothesis bins.
    calculateXYZ(f, hypothesis);
    if (p.isAsymmetric()) {
      float alpha = p.getAsymmetryFactor();
      return 1 - p.xyz[0] / (alpha * (p.xyz[1] - p.xyz[0]) + (1 - alpha) * (p.xyz[2] - p.xyz[0]) + p.xyz[0]);
    } else {
      return 1 - p.xyz[0] / (p.xyz[1] + p.xyz[2] - p.xyz[0]);
    }
  }

  private void calculateXYZ(Pharmacophore3DFingerprint f) {
    PF3DParameters p = (PF3DParameters) params;
    // The sums live in the shared parameters object, so fingerprints using the same parameters
    // share this scratch array between calls. xyz[0] sums bin minima, xyz[1] this fingerprint, and
    // xyz[2] the other.
    p.xyz[2] = p.xyz[1] = p.xyz[0] = 0;
    for (int i = 0; i < fp.length; i++) {
      p.xyz[0] += Math.min(fp[i], f.fp[i]);
      p.xyz[1] += fp[i];
      p.xyz[2] += f.fp[i];
    }
  }

  private void calculateXYZ(Pharmacophore3DFingerprint f, Pharmacophore3DFingerprint hypothesys) {
    PF3DParameters p = (PF3DParameters) params;
    float sf = p.getScaleFactor();
    p.xyz[2] = p.xyz[1] = p.xyz[0] = 0;
    float csf;
    for (int i = 0; i < fp.length; i++) {
      // Bins where the hypothesis is zero count with weight 1. Others count with scaleFactor times
      // the hypothesis value; for example, scale factor 2 and hypothesis value 3 give weight 6.
      csf = (hypothesys.get(i) == 0) ? 1 : sf * hypothesys.get(i);
      p.xyz[0] += csf * Math.min(fp[i], f.fp[i]);
      p.xyz[1] += csf * fp[i];
      p.xyz[2] += csf * f.fp[i];
    }
  }

  private void incBin(int bi, int value) {
    fp[bi] += value;
  }

  private void incBin(int bi, float value) {
    fp[bi] += value;
  }

  private void putBin(int bi, int newValue) {
    fp[bi] = newValue;
  }

  private void putBin(int bi, float newValue) {
    fp[bi] = newValue;
  }

  private float getBin(int bi) {
    return fp[bi];
  }

  public int index(int fa, int fb, float dist) {
    PF3DParameters p = (PF3DParameters) params;
    return p.tripletIndex(fa, fb, dist);
  }

  public float getDissimilarity(MolecularDescriptor fp2) {
    return getDissimilarity(fp2, params.getCurrentMetricIndex());
  }

  /**
   * Selects the metric in the parameters first, then branches on the internal index. Tanimoto and
   * Tversky results are capped at 1, Euclidean results only when normalized, and index 2 throws.
   */
  public float getDissimilarity(MolecularDescriptor fp2, int metricIndex) {
    params.setCurrentParametrizedMetric(metricIndex);
    int mi = params.getInternalMetricIndex();
    PF3DParameters p = (PF3DParameters) params;
    float pena = 1, diss = 0;
    boolean as = p.isAsymmetric();

    switch (mi) {
      case 0: //Tanimoto
	diss = pena * (p.isScaled() ? getScaledTanimoto((Pharmacophore3DFingerprint) fp2,
	    (Pharmacophore3DFingerprint) p.getScalingHypothesis()) : getTanimoto((Pharmacophore3DFingerprint) fp2));
	return diss > 1 ? 1 : diss;
      case 1: //Euclidean
	boolean w = p.isWeighted();
	// The asymmetry and weighting flags together pick one of the four Euclidean variants.
	if (!as && !w) {
	  diss = pena * getEuclidean((Pharmacophore3DFingerprint) fp2);
	} else if (as && !w) {
	  diss = pena * getAsymmetricEuclidean((Pharmacophore3DFingerprint) fp2);
	} else if (!as && w) {
	  diss = pena * getWeightedEuclidean((Pharmacophore3DFingerprint) fp2);
	} else {
	  diss = pena * getWeightedAsymmetricEuclidean((Pharmacophore3DFingerprint) fp2);
	}
	return (p.isNormalized()) ? diss > 1 ? 1 : diss : diss;
      case 2:
	throw new UnsupportedOperationException("FBPA not supported yet");
      case 3: //Tversky
	diss = getTversky((Pharmacophore3DFingerprint) fp2);
	return diss > 1 ? 1 : diss;
      default:
	throw new IllegalArgumentException("Invalid metricIndex (" + metricIndex +
	    ") passed to PharmacophoreFingerprint.getDissimilarity()");
    }
  }

  public float getLowerBound(MolecularDescriptor fp2) {
    return 0;
  }

  /**
   * True when no bin is larger than the matching bin of d, checked over params.getLength() bins,
   * so an all-zero fingerprint is a subset of any other.
   */
  public boolean isSubsetOf(Pharmacophore3DFingerprint d) {
    for (int i = 0; i < params.getLength(); i++) {
      if (get(i) > d.get(i)) return false;
    }
    return true;
  }

  /**
   * The following accessors pass through to the PF3DParameters held in params and fail if another
   * parameters type is set.
   */
  public float getMaxDist() {
    return ((PF3DParameters) params).getMaxDist();
  }

  public float getMinDist() {
    return ((PF3DParameters) params).getMinDist();
  }

  public float getResolution() {
    return ((PF3DParameters) params).getResolution();
  }

  public int getNumberOfFeatures() {
    return ((PF3DParameters) params).getNumberOfFeatures();
  }

  public String getSymbol(int feature) {
    return ((PF3DParameters) params).getSymbol(feature);
  }

}
