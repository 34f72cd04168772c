/*
 * Stand-in for the licence library's exception (unchecked), thrown by the
 * LicenseHandler stand-in when it refuses a product.
 */
package beldetia.license;

public class LicenseException extends RuntimeException {

    public LicenseException(String msg) {
        super(msg);
    }
}
