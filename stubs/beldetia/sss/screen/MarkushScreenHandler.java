/*
 * Stand-in for the Markush screen handler interface: builds target and query
 * descriptors and decides whether a target can match a query. No served package
 * does Markush screening.
 */
package beldetia.sss.screen;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.Molecule;

public interface MarkushScreenHandler {

    /** Restores a descriptor from its persistent form. */
    MarkushScreenStorage fromRawData(byte[] data);

    /** Builds the descriptor of a target. */
    MarkushScreenStorage generateTargetDescriptor(Molecule target) throws UnsupportedMarkushException;

    /** Adapts the screen options to the query. */
    MarkushScreenOptions convertScreenOptions(MarkushScreenOptions options, Molecule query);

    /** Builds the descriptor of a query. */
    MarkushScreenStorage generateQueryDescriptor(Molecule query, MarkushScreenOptions options)
            throws UnsupportedMarkushException;

    /** Returns false only if the target cannot contain the query. */
    boolean accept(MarkushScreenStorage query, MarkushScreenStorage target, MarkushScreenOptions options);
}
