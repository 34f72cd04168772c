/*
 * Stand-in for the toolkit's command-line argument error (checked).
 */
package beldetia.util;

public class ArgumentException extends Exception {

    public ArgumentException(String msg) {
        super(msg);
    }
}
