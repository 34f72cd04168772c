/*
 * Stand-in for the structure-search library's molecule-format helper.
 * It hands on to nothing.
 */
package beldetia.sss.search;

public class MoleculePropertiesUtil {

    /**
     * @return true for the Daylight line formats (smiles, smarts, cxsmiles, cxsmarts)
     */
    public static boolean isDaylightFormat(String format) {
        String f = format == null ? "" : format.toLowerCase();
        return f.equals("smiles") || f.equals("smarts") || f.equals("cxsmiles") || f.equals("cxsmarts");
    }
}
