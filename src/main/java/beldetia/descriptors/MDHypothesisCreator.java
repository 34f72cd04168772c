/*
 * Builds a hypothesis generator from a type name, accepting either the full name or its
 * three-letter form; main reads pharmacophore fingerprints from a molecule file, adds each one to
 * the generator and prints the resulting hypothesis.
 */
package beldetia.descriptors;

import java.io.File;

/**
 * 
 * Creates MDHypothesisGenerator instances by hypothesis type name.
 *
 */
public class MDHypothesisCreator {
  public static final String []typeNames = {"Minimum", "Average", "Median"};
  public static final String defaultTypeName = "Minimum";

  /**
   * Names are matched exactly and case-sensitively; any other name raises
   * IllegalArgumentException, and a null name fails on the first equals call.
   */
  public static final MDHypothesisGenerator create(String hypothesisTypeName) {
    if (hypothesisTypeName.equals("Minimum") || hypothesisTypeName.equals("Min")) {
      return new MDMinHypothesisGenerator();
    }
    if (hypothesisTypeName.equals("Average") || hypothesisTypeName.equals("Avg")) {
      return new MDAvgHypothesisGenerator();
    }
    if (hypothesisTypeName.equals("Median") || hypothesisTypeName.equals("Med")) {
      return new MDMedHypothesisGenerator();
    }
    throw new IllegalArgumentException("Unknown hypothesis type name");
  }

  /**
   * Main method for test.
   * Usage: configFile molFile hypoType
   */
  public static void main(String []args) {
    try {
      MDSet ms = new MDSet(1);
      PFParameters par = new PFParameters(new File(args[0]));
      PharmacophoreFingerprint cfp = new PharmacophoreFingerprint(par);
      ms.addDescriptor(cfp);

      MDFileReader r = new MDFileReader(args[1], ms);
      r.setCloneResult(false);

      MDHypothesisGenerator gen = create(args[2]);
      // The loop ends when next returns null.
      ms = r.next();
      while (ms != null) {
        System.out.println("read: " + ms.getDescriptor(0));
        gen.add(ms);
        ms = r.next();
      }
      // generate is called twice, once for each printed form.
      System.out.println(gen.generate().getDescriptor(0));
      System.out.println(gen.generate().getDescriptor(0).toDecimalString());
    } catch (Exception e) {
      e.printStackTrace();
      
    }
  }
}
