package beldetia.descriptors;

/**
 * A general exception for descriptor writers.
 */
public class MDWriterException extends Exception {

    /**
     * Constructor for the MDWriterException object
     */
    public MDWriterException() {
        super("An error occured in MolecularDescriptorWriter");
    }


    /**
     * Constructor for the MDWriterException object
     *
     * @param msg the detail message
     */
    public MDWriterException(String msg) {
        super(msg);
    }


    /**
     * Constructor for the MDWriterException object
     *
     * @param msg   the detail message
     * @param cause the cause
     */
    public MDWriterException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
