package beldetia.pharmacophore;

import beldetia.util.HTMLTools;

import java.awt.Color;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A utility class to assign colors and atom set indexes to pharmacophore codes.
 */
public class ColorDecoder {
    private Color[] colors = null;
    private ArrayList colorKeysIn = null;
    private ArrayList colorValues = null;
    private ArrayList colorKeys = null;

    /**
     * Create the utility.
     *
     * @param colorKeys list of strings. Each string is a ordered list (with ‘/’) of PSymbol strings. Different PSymbol
     *                  strings determine a different color. The default color («other») is associated with «other» string,
     *                  while the color for the «no feature» set is associated with the «empty» string.
     * @param colorValues list of strings. A string describes a color in the standard HTML way (#rrggbb, or a color name
     *                    in lowercase). The match between keys and colors is based on position in the lists.
     */
    public ColorDecoder(ArrayList colorKeys, ArrayList colorValues) {
        colorKeysIn = colorKeys;
        this.colorValues = colorValues;
        init();
    }

    /**
     * Create the utility.
     * @param colorProp  A set of [key,color] properties, where the key is a ordered list (with ‘/’) of PSymbol strings,
     *                   and the value is a color string, describing a color in the standard HTML way (#rrggbb, or a color
     *                   name in lowercase). Different PSymbol strings determine a different color.
     */
    public ColorDecoder(Properties colorProp) {
        Enumeration e = colorProp.keys();
        ArrayList symbols = new ArrayList();
        ArrayList colorStrings = new ArrayList();

        for (int i = 0; e.hasMoreElements(); i++) {
            String key = (String) e.nextElement();
            symbols.add(key);
            colorStrings.add((String) colorProp.get(key));
        }
        colorKeysIn = symbols;
        colorValues = colorStrings;
        init();
    }

    /**
     * Get the assigned colors. The position of the colors is corresponding to the indexes from the
     * <tt>getAtomSetIndexes()</tt> method.
     *
     * @return the colors
     *
     * @see #getAtomSetIndexes(String)
     */
    public Color[] getColors() {
        return colors;
    }

    /**
     * Get the pharmacophore codes that are assigned to <tt>colors</tt> and <em>atom set indexes</em>.
     *
     * @return a set of pharmacophore codes, which is result from merging (<tt>union</tt>)
     * the pharmacophore codes, used in <tt>colorKeys</tt>.
     *
     * @see #getAtomSetIndexes(String)
     */
    public String[][] getSetProperties() {
        String[][] result = new String[62][];
        String props;
        StringTokenizer st;
        int num;

        for (int x = 0; x < colorKeys.size(); x++) {
            props = (String) colorKeys.get(x);
            st = new StringTokenizer(props, "/");
            num = st.countTokens();
            result[x] = new String[num];
            for (int y = 0; y < num; y++) {
                result[x][y] = st.nextToken();
            }
        }
        return result;
    }

    /**
     * Get the assigned HTML color strings. The order of elements is corresponding to the indexes from the
     * <tt>getAtomSetIndexes()</tt> method.
     * @return the HTML color strings
     * 
     * @see #getAtomSetIndexes(String)
     */
    public String[] getColorsAsHTMLString() {
        if (colors == null) {
            return null;
        }
        String[] hc = new String[colors.length];
        for (int x = 0; x < colors.length; x++) {
            hc[x] = HTMLTools.getHTMLColorString(colors[x]);
        }
        return hc;
    }

    /**
     * Decode the color, the atom set indexes of the atoms in the molecule.
     *
     * @param   symbols  The Pharmacophore Map structure, which is a string holding the pharmacophore codes, enclosed in a ";"
     *                   for each atom; thus the number of ";" characters in it must be the same as the number of atoms.
     *
     * @return  an array containing <em>atom set indexes</em> corresponding to the distinct pharmacophore codes.
     */
    public int[] getAtomSetIndexes(String symbols) {
        StringTokenizer st = new StringTokenizer(symbols, ";", true);
        ArrayList atoms = new ArrayList();

        boolean lastWasDelim = true;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals(";")) {
                if (lastWasDelim) {
                    atoms.add(new String());
                }
                lastWasDelim = true;
                continue;
            }
            //token != ;
            lastWasDelim = false;
            atoms.add(token);
        }
        if (lastWasDelim) {
            atoms.add(new String());
        }

        int[] setSeq = new int[atoms.size()];
        int num;
        String newAtomSt, atomSt;

        for (int x = 0; x < atoms.size(); x++) {
            atomSt = (String) atoms.get(x);
            if (atomSt.length() > 0) {
                newAtomSt = orderTokens(atomSt, "/");
                atoms.set(x, newAtomSt);

                if ((num = colorKeys.indexOf(newAtomSt)) != -1) {
                    setSeq[x] = num + 1;
                } else {
                    setSeq[x] = 63;
                }
            }
        }
        return setSeq;
    }

    private void init() {
        colors = new Color[64];
        colorKeys = new ArrayList();
        String key, colorSt;
        Color color;

        for (int x = 0; x < colorKeysIn.size(); x++) {
            key = (String) colorKeysIn.get(x);
            colorSt = (String) colorValues.get(x);
            color = HTMLTools.getColor(colorSt);
            if (color == null) {
                System.err.println("Unknown color string: \"" + colorSt + "\".");
                color = Color.black;
            }
            if (key.equals("other")) {
                colors[63] = color;
            } else {
                if (key.equals("empty")) {
                    colors[0] = color;
                } else {
                    colors[colorKeys.size() + 1] = color;
                    colorKeys.add(orderTokens(key, "/"));
                }
            }
        }
    }

    private static String orderTokens(String input, String delimiter) {
        StringTokenizer st = null;
        if (delimiter == null) {
            return null;
        } else {
            if (delimiter.length() == 0) {
                return null;
            } else {
                st = new StringTokenizer(input, delimiter.substring(0, 1));
            }
        }

        ArrayList list = new ArrayList();
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
        Collections.sort(list);
        String newSt = "";
        for (int y = 0; y < list.size(); y++) {
            if (y > 0) {
                newSt += delimiter;
            }
            newSt += ((String) list.get(y));
        }
        return newSt;
    }

    /**
     * Test using a fixed color definition file.
     *
     * @param args not used.
     */
    public static void main(String[] args) {
        try {
            Properties p = new Properties();
            p.load(new FileInputStream("c:\\cvs\\jchem\\test\\pharmacophore\\Colors.ini"));

            Enumeration e = p.keys();
            ArrayList symbols = new ArrayList();
            ArrayList colorStrings = new ArrayList();
            for (int i = 0; e.hasMoreElements(); i++) {
                String key = (String) e.nextElement();
                symbols.add(key);
                colorStrings.add((String) p.get(key));
            }

            ColorDecoder u = new ColorDecoder(symbols, colorStrings);
            Color[] colors = u.getColors();
            String[][] setProps;

            int[] seq = u.getAtomSetIndexes(";;a/d;");

            System.out.println("Colors:");
            for (int x = 0; x < colors.length; x++) {
                System.out.println(x + " : " + colors[x] + " " + HTMLTools.getHTMLColorString(colors[x]));
            }
            System.out.println("Sequences:");
            for (int x = 0; x < seq.length; x++) {
                System.out.println(x + " : " + seq[x]);
            }

            System.out.println("\n--------------\n");
            setProps = u.getSetProperties();

            for (int x = 0; x < setProps.length; x++) {
                String[] row = setProps[x];
                if (row != null) {
                    System.out.print(x + " : ");
                    for (int y = 0; y < row.length; y++) {
                        System.out.print(row[y] + " ");
                    }
                    System.out.println();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
