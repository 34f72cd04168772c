/*
 * Stand-in for the toolkit's atom class: a small own graph node (element,
 * charge, isotope, implicit H, atom map, flags, coordinates, bonds).
 * Masses are taken from CDK's isotope table.
 */
package beldetia.struc;

import org.openscience.cdk.config.Isotopes;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class MolAtom implements Serializable {

    private static final long serialVersionUID = 1L;

    int atno;
    int charge;
    int massno;
    int implicitH;
    int atomMap;
    int flags;
    double x, y, z;
    /** Bonds of this atom; the k-th ligand is the other end of the k-th bond. */
    final ArrayList<MolBond> bonds = new ArrayList<MolBond>();

    /**
     * Creates an unattached atom. Atomic numbers above 118 (and 0) stand for
     * non-element atoms, exported as "*".
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** Copies the atom's own properties (not its bonds nor its coordinates). */
    public void set(MolAtom a) {
        atno = a.atno;
        charge = a.charge;
        massno = a.massno;
        implicitH = a.implicitH;
        atomMap = a.atomMap;
        flags = a.flags;
    }

    public int getAtno() {
        return atno;
    }

    public int getCharge() {
        return charge;
    }

    /** Isotope mass number, 0 when unspecified. */
    public int getMassno() {
        return massno;
    }

    public int getImplicitHcount() {
        return implicitH;
    }

    /** Number of explicit hydrogen neighbour atoms. */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).atno == 1) {
                n++;
            }
        }
        return n;
    }

    /** Atom map number, 0 when none. */
    public int getAtomMap() {
        return atomMap;
    }

    /** Flags; bit 64 marks a stereo centre. */
    public int getFlags() {
        return flags;
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int k) {
        return bonds.get(k);
    }

    public MolAtom getLigand(int k) {
        return bonds.get(k).getOtherAtom(this);
    }

    public boolean isBoundTo(MolAtom a) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == a) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAromaticBond() {
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of the bond orders plus the implicit H count. Aromatic bonds count
     * with the Kekule order kept from import, or 1.5 when none is known.
     */
    public int getValence() {
        int sum = 0;
        int arom = 0;
        for (MolBond b : bonds) {
            if (b.getType() == MolBond.AROMATIC) {
                if (b.kekule > 0) {
                    sum += b.kekule;
                } else {
                    arom++;
                }
            } else {
                sum += b.getType();
            }
        }
        return sum + (int) Math.round(arom * 1.5) + implicitH;
    }

    /** Average atomic weight, or the isotope's mass when a mass number is set. */
    public double getMass() {
        if (atno < 1 || atno > 118) {
            return 0;
        }
        Isotopes iso = isotopes();
        if (massno > 0) {
            return iso.getExactMass(atno, massno);
        }
        return iso.getNaturalMass(atno);
    }

    static Isotopes isotopes() {
        try {
            return Isotopes.getInstance();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load isotope table", e);
        }
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }
}
