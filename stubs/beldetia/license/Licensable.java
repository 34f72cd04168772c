/*
 * Stand-in for the licence library's interface of licence-checked products.
 */
package beldetia.license;

public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String environment);
}
