package beldetia.descriptors;

/**
 * Error while reading descriptor sets.
 */
public class MDReaderException extends Exception {

    public MDReaderException(String msg) {
        super(msg);
    }
}
