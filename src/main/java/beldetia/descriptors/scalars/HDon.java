package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Implements generation of molecular descriptors for the number of
 * hydrogen-bond donor sites.
 * <br><i>Number of descriptor values produced: 1</i>
 * @see beldetia.descriptors.scalars.HAcc
 * @see beldetia.descriptors.MolecularDescriptor
 * @see beldetia.descriptors.ScalarDescriptor
 */
public class HDon extends ScalarDescriptor {

  public HDon() {
    super();
  }

  public HDon(HBParameters params) {
    super(params);
  }

  public HDon(String params) {
    super(params);
  }

  public HDon(ScalarDescriptor sd) {
    super(sd);
  }

  public MolecularDescriptor clone() {
    return new HDon(this);
  }

  public String getName() {
    return "H-bond donor atom count";
  }

  public String getShortName() {
    return "HDon";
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
