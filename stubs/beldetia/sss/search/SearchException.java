/*
 * Stand-in for the structure-search library's checked search exception.
 * It hands on to nothing.
 */
package beldetia.sss.search;

public class SearchException extends Exception {

    public SearchException(String msg) {
        super(msg);
    }

    public SearchException(Throwable cause) {
        super(cause);
    }
}
