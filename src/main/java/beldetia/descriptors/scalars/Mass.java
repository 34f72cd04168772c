/*
 * Computes the total mass of a molecule as a scalar descriptor. Each constructor gives the
 * instance its own ElementalAnalyser. generate binds the molecule to that analyser, stores its
 * mass narrowed to float in descrValue and returns null, so the value is read from the descriptor
 * afterwards.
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
 * Returns the mass of the whole molecule.
 */
public class Mass extends ScalarDescriptor {
  private ElementalAnalyser massCalc = null;

  /**
   * Parameterless constructor
   */
  public Mass() {
    super();
    massCalc = new ElementalAnalyser();
  }

  /**
   * Constuctor with general parameters
   */
  public Mass(SDParameters params) {
    super(params);
    massCalc = new ElementalAnalyser();
  }

  /**
   * Constructor with string parameters
   */
  public Mass(String params) {
    super(params);
    massCalc = new ElementalAnalyser();
  }

  /**
   * Copy constructor behind clone. The copy builds a new analyser instead of sharing the one that
   * holds this instance's molecule.
   */
  public Mass(ScalarDescriptor sd) {
    super(sd);
    massCalc = new ElementalAnalyser();
  }

  public MolecularDescriptor clone() {
    return new Mass(this);
  }

  public String getName() {
    return "Mass";
  }

  public String getShortName() {
    return "Mass";
  }

  public void setParameters(String parameters) throws MDParametersException {
    // The first call installs a new SDParameters parsed from the string. Later calls re-parse the
    // string into that object.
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
      // The molecule must be set on the analyser before the mass is asked for.
      massCalc.setMolecule(m);
      descrValue = (float) massCalc.mass();
    } catch (NullPointerException ne) {
      ne.printStackTrace();
      throw new MDGeneratorException("Parameters are not set properly.");
    }
    return null;
  }

}
