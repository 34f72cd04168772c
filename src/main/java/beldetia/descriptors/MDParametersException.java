/*
 * Unchecked exception for chemical descriptor parametrization errors, optionally wrapping the
 * underlying cause.
 */
package beldetia.descriptors;

public class MDParametersException extends RuntimeException {
    /**
     * Uses a generic fixed message when the caller gives no detail.
     */
    public MDParametersException() {
        super("Unclassified error in Chemical Descriptor parametrization");
    }
    public MDParametersException(String msg) {
        super(msg);
    }
	public MDParametersException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
