package beldetia.descriptors;

/**
 * Interface for MD hypothesis creators. */

public interface MDHypothesisGenerator {

  /**
   * Adds a new MDSet to the current hypothesis set. */
  public void add(MDSet hypothesisComponent);


  /**
   * Generates a new MDSet which is the hypothesis of the previously
   * added MDSets.
   */
  public MDSet generate();


  /**
   * Returns the short name of the hypothesis type.
   */
  public String getTypeName();

}
