/*
 * Abstract base for turning a Molecule into a String array through a MolecularDescriptor, with
 * optional running statistics on how full each descriptor is. Subclasses implement generate and
 * can pass each result to updateStatistics, which tracks the min, max and sum of the filled ratio
 * and a ten-bucket histogram, read back through the getters. calcFreqCount returns 0 here, so
 * unless it is overridden every ratio is 0.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * 
 * Abstract class to generate descriptor
 * settings MolecularDescriptor instance.
 *
 */
public abstract class MDGenerator {
  protected boolean createStatistics = false;

  protected int molCount = 0;
  protected float minNonEmptyPercent = 1;
  protected int minNonEmptyId = -1;
  protected float maxNonEmptyPercent = 0;
  protected int maxNonEmptyId = -1;
  protected float sumNonEmptyPercent = 0;
  protected int []freqCount = null;
  protected int []density = new int[10 + 1]; //10 percentage intervals plus the full one

  public MDGenerator() {
  }

  public abstract String [] generate(Molecule mol,  MolecularDescriptor md) throws MDGeneratorException;

  /**
   * If true calculates some simple statistics (e.g. avg molecular fingerprint
   * density) while the fingerprint generation. Not used by
   * default.
   *
   */
  public void setCreateStatistics(boolean createStatistics) {
    this.createStatistics = createStatistics;
  }

  protected void updateStatistics(MolecularDescriptor d) {
    if (freqCount == null) {
      // Sized once, from the parameter length of the first descriptor seen.
      freqCount = new int[d.getParameters().getLength()];
    }
    molCount++;
    float nz = calcFreqCount(d);
    nz /= d.getParameters().getLength();
    // Min starts at 1 and max at 0, so the first molecule sets both; the stored ids are 1-based
    // molecule counts.
    if (nz < minNonEmptyPercent) {
      minNonEmptyPercent = nz;
      minNonEmptyId = molCount;
    }
    if (nz > maxNonEmptyPercent) {
      maxNonEmptyPercent = nz;
      maxNonEmptyId = molCount;
    }
    sumNonEmptyPercent += nz;
    // Buckets by tenths: a ratio of 0.37 goes to slot 3, and exactly 1.0 goes to the extra slot
    // 10.
    density[(int) (10 * nz)]++;
  }

  protected int calcFreqCount(MolecularDescriptor d) {
    return 0;
  }

  public int getMoleculeCount() {
    return molCount;
  }
  public float getAverageNonZeroRatio() {
    // Gives NaN before any molecule has been counted.
    return sumNonEmptyPercent/molCount;
  }

  public float getMaximumBitRatio() {
    return maxNonEmptyPercent;
  }
  public int getBrightestMolId() {
    return maxNonEmptyId;
  }

  public float getMinimumBitRatio() {
    return minNonEmptyPercent;
  }
  public int getDarkestMolId() {
    return minNonEmptyId;
  }

  public int[] getDensityCounts() {
    return this.density;
  }

  public int[] getFrequencyCounts() {
    return this.freqCount;
  }
}
