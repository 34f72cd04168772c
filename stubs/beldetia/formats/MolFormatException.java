/*
 * Stand-in for the toolkit's molecule import error; an IOException so that
 * the callers' I/O handlers catch it.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String msg) {
        super(msg);
    }

    public MolFormatException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
