/*
 * Computes logD for a molecule by delegating to its LDParameters object, which both holds the
 * settings and does the calculation. The parameters come from a constructor or from setParameters.
 * generate then casts params to LDParameters, stores the result in descrValue and returns null.
 */
package beldetia.descriptors.scalars;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.descriptors.ScalarDescriptor;
import beldetia.struc.Molecule;

/**
 * Implementation for logD.
 */
public class LogD extends ScalarDescriptor {

  /**
   * Constructor.
   */
  public LogD() {
    super();
  }

  /**
   * Constuctor with LDParameters parameter.
   */
  public LogD(LDParameters params) {
    super(params);
  }

  /**
   * Constructor with string parameter.
   */
  public LogD(String params) {
    super(params);
  }

  /**
   *  Copy constructor.
   */  
  public LogD(ScalarDescriptor sd) {
    super(sd);
  }

  public MolecularDescriptor clone() {
    return new LogD(this);
  }

  public String getName() {
    return "logD descriptor";
  }

  public String getShortName() {
    return "logD";
  }

  /**
   * @throws beldetia.descriptors.MDParametersException direct new LDParameters(..) error, or parameters is not LDParameters
   */
  public void setParameters(String parameters) throws MDParametersException {
    // The first string creates a new LDParameters. Once one exists, later strings are parsed into
    // it in place.
    if (params == null)
      super.setParameters(new LDParameters(parameters));
    else
      params.fromString(parameters);
  }

  /**
   * Must name the same class that setParameters constructs.
   */
  public String getParametersClassName() {
    return "beldetia.descriptors.scalars.LDParameters";
  }


  /**
   * @see beldetia.descriptors.MolecularDescriptor#generate(beldetia.struc.Molecule)
   */
  public String[] generate(Molecule m) throws MDGeneratorException {
    super.generate(m);

        try {
            // If params was never set, this dereference throws a null pointer, which the catch
            // below turns into a generator error.
            descrValue = ((LDParameters)params).generate(m);
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            throw new MDGeneratorException("Parameters are not set properly.");
        }

    return null;
    }

}
