/*
 * Stand-in for the toolkit's version constants, written into headers and
 * configuration documents.
 */
package beldetia.jchem.version;

public class VersionInfo {

    public static final String JCHEM_VERSION = "5.12";

    public static final String JCHEM_TABLE_VERSION = "5.12";
}
