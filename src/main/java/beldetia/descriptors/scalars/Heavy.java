/*
 * Counts the non-hydrogen atoms of a molecule as a scalar descriptor. Each constructor hands its
 * parameters to ScalarDescriptor and builds its own ElementalAnalyser. generate binds the molecule
 * to that analyser, stores the difference of two atom counts in descrValue and returns null, so
 * callers read the value from the descriptor and not from the return value.
 */
package beldetia.descriptors.scalars;

import beldetia.calculations.ElementalAnalyser;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.SDParameters;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Implementation of <i>heavy</i> atom count.
 * @see beldetia.descriptors.scalars.HAcc
 * @see beldetia.descriptors.MolecularDescriptor
 * @see beldetia.descriptors.ScalarDescriptor
 */
public class Heavy extends ScalarDescriptor {
  private ElementalAnalyser hacCalc = null;

  /**
   * Parameterless constructor
   */
  public Heavy() {
    super();
    hacCalc = new ElementalAnalyser();
  }

  /**
   * Constuctor with general parameters
   */
  public Heavy(SDParameters params) {
    super(params);
    hacCalc = new ElementalAnalyser();
  }

  /**
   * Constructor with string parameters
   */
  public Heavy(String params) {
    super(params);
    hacCalc = new ElementalAnalyser();
  }

  /**
   * Copy constructor behind clone. The copy builds a fresh analyser instead of sharing this one.
   */
  public Heavy(ScalarDescriptor sd) {
    super(sd);
    hacCalc = new ElementalAnalyser();
  }

  public MolecularDescriptor clone() {
    return new Heavy(this);
  }

  public String getName() {
    return "Number of heavy atoms";
  }

  public String getShortName() {
    return "Heav";
  }

  public void setParameters(String parameters) throws MDParametersException {
    // On the first call a new SDParameters is parsed from the string and installed through the
    // superclass. Later calls re-parse the string into the existing object in place.
    if (params == null)
      super.setParameters(new SDParameters(parameters));
    else
      params.fromString(parameters);
  }

  public String getParametersClassName() {
    return "beldetia.descriptors.SDParameters";
  }

  public boolean needsConfig() {
    return false;
  }

  public String[] generate(Molecule m) throws MDGeneratorException {
    super.generate(m);
    try {
      // The molecule is bound before either count is taken. For example, a molecule of 9 atoms
      // with 6 hydrogens gives 3.
      hacCalc.setMolecule(m);
      // all atoms minus hydrogens
      descrValue = hacCalc.atomCount() - hacCalc.atomCount(1);
    } catch (NullPointerException ne) {
      ne.printStackTrace();
      // A null pointer raised while counting is printed and then rethrown as a generator error.
      throw new MDGeneratorException("Parameters are not set properly.");
    }
    return null;
  }

}
