/*
 * Stand-in for the toolkit's string utilities: the two members the descriptor
 * file reader and writer call. Own code on java.lang.String; hands on to nothing.
 */
package beldetia.util;

public class StringUtil {

    private StringUtil() {
    }

    /** Replaces every literal occurrence of <code>from</code> by <code>to</code>. */
    public static String replaceString(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** Converts CR LF and lone CR line ends to LF. */
    public static String convertToUNIXStyle(String s) {
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
