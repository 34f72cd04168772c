/*
 * Stand-in for the Markush library's exception for structures its screen cannot
 * handle. It hands on to nothing.
 */
package beldetia.markush.graph;

public class UnsupportedMarkushException extends Exception {

    public UnsupportedMarkushException(String msg) {
        super(msg);
    }
}
