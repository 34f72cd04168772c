/*
 * Computes the topological polar surface area of a molecule as a scalar descriptor. The field
 * refers to the calculator class of the same simple name in beldetia.calculations, so it is fully
 * qualified to avoid a clash with this class. Each instance builds its own calculator. generate
 * passes the molecule straight to it, stores the result as a float in descrValue and returns null.
 */
package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.SDParameters;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Returns the value of the Topological Polar Surface Area.
 */
public class TPSA extends ScalarDescriptor {
  private beldetia.calculations.TPSA TPSAcalc = null;

  /**
   * Parameterless constructor
   */
  public TPSA() {
    super();
    TPSAcalc = new beldetia.calculations.TPSA();
  }

  /**
   * Constuctor with general parameters
   */
  public TPSA(SDParameters params) {
    super(params);
    TPSAcalc = new beldetia.calculations.TPSA();
  }

  /**
   * Constructor with string parameters
   */
  public TPSA(String params) {
    super(params);
    TPSAcalc = new beldetia.calculations.TPSA();
  }

  /**
   * Copy constructor used by clone. A new calculator is built for the copy.
   */
  public TPSA(ScalarDescriptor sd) {
    super(sd);
    TPSAcalc = new beldetia.calculations.TPSA();
  }

  public MolecularDescriptor clone() {
    return new TPSA(this);
  }

  public String getName() {
    return "Topological Polar Surface Area";
  }

  public String getShortName() {
    return "TPSA";
  }

  public void setParameters(String parameters) throws MDParametersException {
    // Parameters are created from the string on the first call and re-parsed in place on later
    // calls.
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
      descrValue = (float) TPSAcalc.getTPSA(m);
    } catch (NullPointerException ne) {
      ne.printStackTrace();
      throw new MDGeneratorException("Parameters are not set properly.");
    }
    return null;
  }

}
