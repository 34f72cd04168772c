/*
 * Stand-in for the Markush screen's stored descriptor data (raw bytes for
 * persistence). No served package does Markush screening.
 */
package beldetia.sss.screen;

public interface MarkushScreenStorage {

    /** Returns the number of bytes of {@link #toRawData()}. */
    int getRawDataSize();

    /** Returns the persistent form of the descriptor. */
    byte[] toRawData();
}
