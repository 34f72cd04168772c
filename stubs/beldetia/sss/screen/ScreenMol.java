/*
 * Stand-in for the toolkit's screening fingerprint: the two fingerprint forms
 * CFGenerator calls. Own code (a hashed linear-path fingerprint) on the
 * beldetia.struc graph; it hands on to nothing. CDK's path fingerprinter sets
 * one bit per path and cannot be restricted to start atoms, so it is not used.
 *
 * Every linear path of 0 to bondCount bonds (no atom twice) is written as its
 * atomic numbers and bond types, read in the direction giving the smaller
 * sequence, so a path hashes the same from both ends. The (mixed) hash seeds a
 * java.util.Random that picks bitsPerPattern bit positions to set.
 */
package beldetia.sss.screen;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

public class ScreenMol {

    private ScreenMol() {
    }

    /**
     * Fingerprint of all paths of the molecule.
     * @param nBytes fingerprint length in bytes (the result has exactly this length)
     * @param bondCount maximal number of bonds in a path
     * @param bitsPerPattern number of bits set for a path
     * @param unusedInt ignored (its meaning is not known from the callers; they pass -1)
     * @param unusedFlag ignored (its meaning is not known from the callers; they pass true)
     */
    public static byte[] fingerprint(Molecule m, int nBytes, int bondCount,
            int bitsPerPattern, int unusedInt, boolean unusedFlag) {
        return fingerprint(m, null, nBytes, bondCount, bitsPerPattern, unusedInt,
                unusedFlag);
    }

    /**
     * Fingerprint of the paths that start at the given atoms (all atoms if
     * atomIdxs is null). The arguments are those of the other form.
     */
    public static byte[] fingerprint(Molecule m, int[] atomIdxs, int nBytes,
            int bondCount, int bitsPerPattern, int unusedInt, boolean unusedFlag) {
        byte[] fp = new byte[nBytes];
        int[] path = new int[2 * bondCount + 1];
        Set<MolAtom> inPath = Collections.newSetFromMap(new IdentityHashMap<MolAtom, Boolean>());
        int n = (atomIdxs == null) ? m.getAtomCount() : atomIdxs.length;
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(atomIdxs == null ? i : atomIdxs[i]);
            walk(a, path, 0, inPath, bondCount, fp, bitsPerPattern);
        }
        return fp;
    }

    private static void walk(MolAtom a, int[] path, int len, Set<MolAtom> inPath,
            int bondCount, byte[] fp, int bitsPerPattern) {
        inPath.add(a);
        path[len++] = a.getAtno();
        setBits(path, len, fp, bitsPerPattern);
        if (len / 2 < bondCount) {
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolAtom next = a.getLigand(k);
                if (!inPath.contains(next)) {
                    path[len] = a.getBond(k).getType();
                    walk(next, path, len + 1, inPath, bondCount, fp, bitsPerPattern);
                }
            }
        }
        inPath.remove(a);
    }

    private static void setBits(int[] path, int len, byte[] fp, int bitsPerPattern) {
        // direction: the smaller of the sequence and its reverse
        boolean reverse = false;
        for (int i = 0; i < len; ++i) {
            if (path[i] != path[len - 1 - i]) {
                reverse = path[len - 1 - i] < path[i];
                break;
            }
        }
        long h = len;
        for (int i = 0; i < len; ++i) {
            h = 31 * h + path[reverse ? len - 1 - i : i];
        }
        h = (h ^ (h >>> 33)) * 0xff51afd7ed558ccdL; // mix, as nearby seeds give
        h = (h ^ (h >>> 33)) * 0xc4ceb9fe1a85ec53L; // nearby first values
        Random r = new Random(h ^ (h >>> 33));
        int nBits = fp.length * 8;
        for (int i = 0; i < bitsPerPattern; ++i) {
            int bit = r.nextInt(nBits);
            fp[bit >> 3] |= (byte) (0x80 >>> (bit & 7));
        }
    }
}
