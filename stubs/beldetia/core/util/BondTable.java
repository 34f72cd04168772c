/*
 * Stand-in for the toolkit's atom-pair to bond-index table (own code).
 */
package beldetia.core.util;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;

public class BondTable {

    private final HashMap<Long, Integer> index = new HashMap<Long, Integer>();

    public BondTable(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            index.put(key(m.indexOf(b.getAtom1()), m.indexOf(b.getAtom2())), i);
        }
    }

    /** Index of the bond between atoms a and b, -1 when they are not bonded. */
    public int getBondIndex(int a, int b) {
        Integer i = index.get(key(a, b));
        return i == null ? -1 : i;
    }

    private static Long key(int a, int b) {
        return ((long) Math.min(a, b) << 32) | Math.max(a, b);
    }
}
