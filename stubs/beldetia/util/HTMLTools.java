/*
 * Stand-in for the toolkit's HTML helper: HTML colour strings (#rrggbb and the
 * sixteen HTML 4 colour names) to java.awt.Color and back. It hands on to nothing.
 */
package beldetia.util;

import java.awt.Color;

public class HTMLTools {

    private static final String[] NAMES = {"black", "silver", "gray", "white", "maroon", "red",
        "purple", "fuchsia", "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};

    private static final int[] RGBS = {0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000,
        0x800080, 0xff00ff, 0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff};

    /**
     * @param s "#rrggbb" or an HTML colour name
     * @return the colour, or null if the string is not a colour
     */
    public static Color getColor(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() == 7 && s.charAt(0) == '#') {
            try {
                return new Color(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(s)) {
                return new Color(RGBS[i]);
            }
        }
        return null;
    }

    /**
     * @return "#rrggbb" for the colour, null for null
     */
    public static String getHTMLColorString(Color c) {
        return c == null ? null : String.format("#%06x", c.getRGB() & 0xffffff);
    }
}
