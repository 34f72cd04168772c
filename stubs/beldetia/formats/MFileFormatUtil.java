/*
 * Stand-in for the toolkit's file-format helper (own code).
 */
package beldetia.formats;

import java.io.File;

public class MFileFormatUtil {

    private MFileFormatUtil() {
    }

    /**
     * True if the string is a URL (http, https, ftp or file scheme) or the name
     * of an existing file; false for inline structures such as SMILES or SMARTS.
     */
    public static boolean isURLOrFileName(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        String l = s.toLowerCase();
        if (l.startsWith("http:") || l.startsWith("https:") || l.startsWith("ftp:") || l.startsWith("file:")) {
            return true;
        }
        return new File(s).isFile();
    }
}
