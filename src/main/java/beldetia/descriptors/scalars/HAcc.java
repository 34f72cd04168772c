package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Implements generation of molecular descriptors for the number of
 * hydrogen-bond acceptor sites.
 * <br><i>Number of descriptor values produced: 1</i>
 * @see beldetia.descriptors.scalars.HDon
 * @see beldetia.descriptors.MolecularDescriptor
 * @see beldetia.descriptors.ScalarDescriptor
 */
public class HAcc extends ScalarDescriptor {

  public HAcc() {
    super();
  }

  public HAcc(HBParameters params) {
    super(params);
  }

  public HAcc(String params) {
    super(params);
  }

  public HAcc(ScalarDescriptor sd) {
    super(sd);
  }

  public HAcc clone() {
    return new HAcc(this);
  }

  public String getName() {
    return "H-bond acceptor atom count";
  }

  public String getShortName() {
    return "HAcc";
  }

  /**
   * @throws beldetia.descriptors.MDParametersException direct new HBParameters(..) error, or parameters is not HBParameters
   */
  public void setParameters(String parameters) throws MDParametersException {
    if (params == null)
      super.setParameters(new HBParameters(parameters));
    else
      params.fromString(parameters);
  }

  public String getParametersClassName() {
    return "beldetia.descriptors.scalars.HBParameters";
  }

  public String[] generate(Molecule m) throws MDGeneratorException {
    super.generate(m);
    try {
      descrValue = ((HBParameters)params).generate(m);
    } catch (NullPointerException ne) {
      ne.printStackTrace();
      throw new MDGeneratorException("Parameters are not set properly.");
    }
    return null;
  }

}
