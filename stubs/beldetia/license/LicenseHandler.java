/*
 * Stand-in for the licence server client. No licence server can be had, so this
 * stand-in always refuses: isLicensed is false and checkLicense throws.
 * It hands on to nothing.
 */
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** Always false: the stand-in grants no licence. */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /** Always refuses. */
    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid licence for " + product);
    }
}
