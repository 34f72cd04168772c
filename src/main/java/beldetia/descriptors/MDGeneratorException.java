/*
 * Checked exception for failures while generating a MolecularDescriptor; the no-argument form
 * supplies a default message.
 */
package beldetia.descriptors;

public class MDGeneratorException extends Exception {
  public MDGeneratorException() {
    super("Failed to generate a MolecularDescriptor");
  }

  public MDGeneratorException(String msg) {
    super(msg);
  }

  public MDGeneratorException(String message, Throwable cause){
    super(message, cause);
  }

  public MDGeneratorException(Throwable cause){
    super(cause);
  }
}
