/*
 * Stand-in for the toolkit's user settings store: a java.util.Properties file ".jchem" in the
 * per-user directory of DotfileUtil.getDotDir(). Hands on to java.util.Properties.
 */
package beldetia.jchem.db;

import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SettingsHandler {

    private final File file = new File(DotfileUtil.getDotDir(), ".jchem");

    /** The saved settings; empty when none have been saved. */
    public Properties getSettings() throws IOException {
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /** Saves the settings, making the directory when needed. */
    public void save(Properties props) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
    }
}
