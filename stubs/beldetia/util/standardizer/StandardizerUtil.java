/*
 * Stand-in for the toolkit's standardizer helper: the default configuration
 * (aromatize, then remove explicit H) and a check that runs a standardizer
 * on a small probe molecule (a salt with an explicit H and a ring).
 */
package beldetia.util.standardizer;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.standardizer.Standardizer;

public class StandardizerUtil {

    public static final String DEFAULT_STANDARDIZER_CONFIG =
            "<StandardizerConfiguration Version=\"0.1\">\n"
            + "    <Actions>\n"
            + "        <Action ID=\"aromatize\" Act=\"aromatize\"/>\n"
            + "        <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"
            + "    </Actions>\n"
            + "</StandardizerConfiguration>\n";

    private StandardizerUtil() {
    }

    /**
     * @throws IllegalArgumentException if the standardizer is missing, names an
     *         unsupported action or fails on the probe molecule
     */
    public static void checkStandardizer(Standardizer s) {
        if (s == null) {
            throw new IllegalArgumentException("No standardizer");
        }
        try {
            s.standardize(MolImporter.importMol("[H]Oc1ccccc1.[Na+].[Cl-]"));
        } catch (MolFormatException e) {
            throw new IllegalStateException(e);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Standardizer fails: " + e.getMessage(), e);
        }
    }
}
