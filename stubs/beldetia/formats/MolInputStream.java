/*
 * Stand-in for the toolkit's molecule input stream: a BufferedInputStream
 * that sniffs the format of its content (own code): "$$$$" gives sdf,
 * "M  END" or a V2000/V3000 counts line gives mol, an XML start gives mrv,
 * anything else is taken as SMILES, one molecule per line.
 */
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MolInputStream extends BufferedInputStream {

    private static final int SNIFF = 1 << 16;

    private final String format;

    public MolInputStream(InputStream in) throws IOException {
        super(in, SNIFF);
        mark(SNIFF);
        byte[] head = new byte[SNIFF];
        int n = 0;
        int r;
        while (n < SNIFF && (r = read(head, n, SNIFF - n)) > 0) {
            n += r;
        }
        reset();
        String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        String start = text.stripLeading();
        if (start.startsWith("<?xml") || start.startsWith("<cml") || start.startsWith("<MDocument")) {
            format = "mrv";
        } else if (text.contains("$$$$")) {
            format = "sdf";
        } else if (text.contains("M  END") || text.contains("V2000") || text.contains("V3000")) {
            format = "mol";
        } else {
            format = "smiles";
        }
    }

    /** Lower-case name of the sniffed format: "sdf", "mol", "mrv" or "smiles". */
    String getFormat() {
        return format;
    }
}
