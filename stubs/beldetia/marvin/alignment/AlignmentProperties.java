/*
 * Plain stand-in for the 3D alignment engine's properties; only the colouring schemes.
 * The stand-in colours atoms by a few pharmacophore rules or by element and aromaticity
 * (see GaussianShape.colour).
 */
package beldetia.marvin.alignment;

public class AlignmentProperties {

    /** How atoms are coloured for the colour overlap. */
    public enum ColoringScheme {
        PHARMACOPHORE, EXTENDED_ATOMTYPES
    }
}
