/*
 * Stand-in for the toolkit's R-group molecule. The stand-in importers never
 * produce one; it is its own root.
 */
package beldetia.struc;

public class RgMolecule extends Molecule {

    private static final long serialVersionUID = 1L;

    public RgMolecule() {
    }

    /** The root structure: the molecule itself. */
    public Molecule getRoot() {
        return this;
    }
}
