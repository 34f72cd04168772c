/*
 * Plain stand-in provider of the Markush screen for the default type "AtomStat"
 * (registered in META-INF/services). No served package does Markush screening;
 * this provider screens on element counts: a descriptor is the number of heavy
 * atoms of each element, and a target is accepted when it has at least as many
 * atoms of every element as the query. Structures with R-group, pseudo or any
 * atoms are not supported (UnsupportedMarkushException), so they pass the screen.
 */
package beldetia.sss.screen;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.struc.Molecule;

public class AtomStatScreenHandlerFactory implements MarkushScreenHandlerFactory {

    public MarkushScreenHandler constructScreenHandler(String type, String config) {
        if (!"AtomStat".equals(type)) {
            throw new IllegalArgumentException("Unknown Markush screen type: " + type);
        }
        return new Handler();
    }

    /** Heavy atom counts per element, stored as one byte per element (counts capped at 255). */
    static class Counts implements MarkushScreenStorage {
        final byte[] data;

        Counts(byte[] data) {
            this.data = data;
        }

        public int getRawDataSize() {
            return data.length;
        }

        public byte[] toRawData() {
            return data.clone();
        }
    }

    static class Handler implements MarkushScreenHandler {

        public MarkushScreenStorage fromRawData(byte[] data) {
            return new Counts(data.clone());
        }

        public MarkushScreenStorage generateTargetDescriptor(Molecule m) throws UnsupportedMarkushException {
            byte[] counts = new byte[119];
            for (int i = 0; i < m.getAtomCount(); i++) {
                int atno = m.getAtom(i).getAtno();
                if (atno < 1 || atno > 118) {
                    throw new UnsupportedMarkushException("AtomStat screen: R-group, pseudo or any atom " + i);
                }
                if (atno > 1 && (counts[atno] & 0xff) < 255) {
                    counts[atno]++;
                }
            }
            return new Counts(counts);
        }

        public MarkushScreenOptions convertScreenOptions(MarkushScreenOptions options, Molecule query) {
            return options;
        }

        public MarkushScreenStorage generateQueryDescriptor(Molecule m, MarkushScreenOptions options)
                throws UnsupportedMarkushException {
            return generateTargetDescriptor(m);
        }

        public boolean accept(MarkushScreenStorage query, MarkushScreenStorage target, MarkushScreenOptions options) {
            byte[] q = ((Counts) query).data;
            byte[] t = ((Counts) target).data;
            for (int i = 0; i < q.length; i++) {
                if ((q[i] & 0xff) > (t[i] & 0xff)) {
                    return false;
                }
            }
            return true;
        }
    }
}
