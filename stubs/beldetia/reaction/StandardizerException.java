/*
 * Stand-in for the toolkit's standardizer configuration error (checked).
 */
package beldetia.reaction;

public class StandardizerException extends Exception {

    public StandardizerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
