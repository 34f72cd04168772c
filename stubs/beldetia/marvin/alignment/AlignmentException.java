/*
 * Plain stand-in for the 3D alignment engine's exception (checked). Thrown by the
 * stand-in classes of this package when there is nothing to align or compare, when
 * a molecule has no 3D coordinates, or when an AlignmentMolecule record cannot be read.
 */
package beldetia.marvin.alignment;

public class AlignmentException extends Exception {

    public AlignmentException(String msg) {
        super(msg);
    }

    public AlignmentException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
