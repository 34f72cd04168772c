/*
 * Stand-in for the toolkit's molecule export error; an IOException so that
 * the callers' I/O handlers catch it.
 */
package beldetia.marvin.io;

import java.io.IOException;

public class MolExportException extends IOException {

    public MolExportException(String msg) {
        super(msg);
    }

    public MolExportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
