package beldetia.descriptors;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Creates Median values for descriptors.
 * If the percentage of empty cells (i.e. having zero value)
 * reaches the predefined threshold the hypothesis
 * value for the corresponding cell is zero.
 * Usage: call add(MDSet) for each component, then
 * call generate() to get the final hypothesis.
 * The predefined threshold can be set/get by the methods
 * setZeroPercentageThreshold() and getZeroPercentageThreshold().
 * Note: the median of an even number of non-zero elements is the average
 * of the element values in the middle. For example the median of
 * {1.0, 2.0, 3.0, 4.0, 5.0, 6.0} is (3.0 + 4.0) / 2.
 * 
 */

public class MDMedHypothesisGenerator implements MDHypothesisGenerator {

  private ArrayList hypoComponents = null;

  //if at least this percentage of the same cell of different descriptors
  //representing different molecules is zero then we consider the median to be 0
  private float zeroThreshold = 50.0f;


  public MDMedHypothesisGenerator() {
  }


  public void add(MDSet hypothesisComponent) {
    if (hypoComponents == null) {
      hypoComponents = new ArrayList();
    }
    hypoComponents.add(hypothesisComponent.clone());
  }


  /**
   * Sets the percentage of zero cells in the entries that the median
   * can not take non-zero values.
   */
  public void setZeroPercentageThreshold(float threshold) {
    if (threshold < 0.0f || threshold > 100.0f)  {
      throw new IllegalArgumentException("Median hypothesis zero threshold is out of bounds");
    }
    this.zeroThreshold = threshold;
  }


  /**
   * Returns the percentage of zero cells in the entries that the median
   * can not take non-zero values.
   */
  public float getZeroPercentageThreshold() {
    return zeroThreshold;
  }


  public MDSet generate() {
    if (this.hypoComponents == null) {
      throw new RuntimeException("Bad usage. No components have been added yet.");
    }

    MDSet sample = (MDSet) this.hypoComponents.get(0); //no need to clone
    int nDescriptors = sample.size();
    int nHypoComponents = this.hypoComponents.size();

    //reset the descriptors but keep their parameters
    MDSet toReturn = new MDSet(sample);
    float[][] floatDescrs = new float[nHypoComponents][];

    for (int d = 0; d < nDescriptors; d++) { //loop through the descriptors

      //build up the array of cell data
      for (int c = 0; c < nHypoComponents; c++) { //loop through the current type of parallel descriptors
        floatDescrs[c] = ((MDSet) this.hypoComponents.get(c))
          .getDescriptor(d).toFloatArray();
      }

      toReturn.getDescriptor(d).fromFloatArray(calcMedianValues(floatDescrs));
    }
    return toReturn;
  }


  public String getTypeName() {
    return "Median";
  }


  /**
   * Calculates the median value for each cell using the current threshold
   * for zero cells percentage.
   */
  private float[] calcMedianValues(float[][] descriptors) {
    int nDescriptors = descriptors.length;
    int nCells = descriptors[0].length;
    float[] toReturn = new float[nCells];
    float []sortedCells = new float[nDescriptors];
    int nCountingZeros = (int) Math.ceil((this.zeroThreshold / 100) * nDescriptors);

    for (int i = 0; i < nCells; i++) { //collect medians for all the cells of one descriptor
      for (int j = 0; j < nDescriptors; j++) { //copy cell vals from all descriptors
        sortedCells[j] = descriptors[j][i];
      }
      Arrays.sort(sortedCells);

      //count the leading zeros
      int nZeros = 0;
      while (nZeros < nDescriptors && sortedCells[nZeros] == 0.0f) {
        nZeros++;
      }

      if (nZeros >= nCountingZeros) { //discard this cell
        toReturn[i] = 0.0f;
      }
      else {
        //calculate the median of the non-zero values

        int nNonZeros = nDescriptors - nZeros;
        int medIndex = nZeros + (nNonZeros / 2);

        //for even number of values we average the two mid elements
        if (nNonZeros % 2 == 0) {
          toReturn[i] = (sortedCells[medIndex - 1] + sortedCells[medIndex]) / 2.0f;
        }
        else {
          toReturn[i] = sortedCells[medIndex];
        }
      }
    }

    return toReturn;
  }

}
