/*
 * Stand-in for the toolkit's lookup of the per-user settings directory: ".beldetia" in the
 * user's home (the system property user.home, read at each call). It never throws; the
 * directory is made by SettingsHandler when settings are saved. Hands on to nothing.
 */
package beldetia.util;

import java.io.File;

public class DotfileUtil {

    /** The per-user settings directory (it need not exist yet). */
    public static File getDotDir() {
        return new File(System.getProperty("user.home", ""), ".beldetia");
    }
}
