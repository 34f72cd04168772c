/*
 * Reads the inherited reader one line at a time, strips pipe characters and passes the rest to the
 * inherited string2IntArray to build an int array. It returns null once the input is exhausted.
 */
package beldetia.descriptors;

import java.io.IOException;
import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenerateMDParser extends InHouseDefaultParser {

    private static Logger logger =
            Logger.getLogger(beldetia.descriptors.GenerateMDParser.class.getName());

    public int[] readLine() throws IOException, ParseException {

        int[] a=null;
        lastLine = null;
        lastLine = b.readLine();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Line to be parsed from output: \n" + lastLine);
        }

        if (lastLine == null) {
            return null;
        } else {
            a = string2IntArray(cleanPipes(lastLine));
        }
        return a;
    }

    public static String cleanPipes(String inputStr) {
        inputStr = inputStr.trim();
        // The escaped code point matches a literal '|' rather than regex alternation. Pipes are
        // dropped, not replaced by spaces, so "0101|1100" becomes "01011100", which removes byte
        // separators like those FPRetriever.toBinaryString writes.
        String patternStr = "\\u007c";
        String replaceStr = "";

        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(inputStr);
        String outputStr = matcher.replaceAll(replaceStr);
        return outputStr.trim();
    }
}
