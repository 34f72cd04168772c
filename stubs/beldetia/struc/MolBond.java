/*
 * Stand-in for the toolkit's bond class: a small own graph edge. The type is
 * 1, 2, 3, 4 (aromatic) or 0 (order unspecified); the low 4 bits of the
 * flags equal the type, bits 16/32 hold a wedge (up/down) from atom 1.
 */
package beldetia.struc;

import java.io.Serializable;

public class MolBond implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Aromatic bond type; also usable as a mask on {@link #getFlags()}. */
    public static final int AROMATIC = 4;

    static final int WEDGE_UP = 16;
    static final int WEDGE_DOWN = 32;

    private final MolAtom atom1;
    private final MolAtom atom2;
    private int type;
    /** Kekule order (1 or 2) of an aromatic bond, 0 when unknown. */
    int kekule;
    /** Flag bits above the type. */
    int stereo;

    public MolBond(MolAtom a1, MolAtom a2, int type) {
        atom1 = a1;
        atom2 = a2;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * Sets the type. Turning a single or double bond aromatic keeps its order
     * as the Kekule order.
     */
    public void setType(int t) {
        if (t == AROMATIC && type != AROMATIC) {
            kekule = type;
        }
        type = t;
    }

    public int getFlags() {
        return type | stereo;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }
}
