/*
 * Stand-in for the toolkit's hydrogen bond donor/acceptor calculator. The
 * original works on pH-dependent macrostates; no served package predicts them,
 * so this plain stand-in uses own per-atom rules on the structure as given and
 * ignores the pH:
 *  - donor sites of N and O: their hydrogens (implicit and explicit);
 *  - acceptor sites of O: its free lone pairs (2 - charge);
 *  - acceptor sites of N: one lone pair, except for positively charged N, amide N
 *    (bonded to a C or S that has a double bond to O or S), N bonded to an
 *    aromatic atom (aniline-type), and aromatic N with three connections
 *    (pyrrole-type).
 * Aromaticity is perceived with CDK 2.12 on a copy.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

public class Interaction {

    private Molecule mol;
    private int[] donorSites;
    private int[] acceptorSites;

    public void setMolecule(Molecule m) {
        mol = m;
    }

    /** Counts the sites of the molecule set, at any pH. */
    public void calcAcceptorDonorCount() {
        IAtomContainer ac = CdkCopies.typed(mol);
        int n = ac.getAtomCount();
        donorSites = new int[n];
        acceptorSites = new int[n];
        for (int i = 0; i < n; i++) {
            IAtom a = ac.getAtom(i);
            int atno = a.getAtomicNumber();
            if (atno != 7 && atno != 8) {
                continue;
            }
            int hcount = a.getImplicitHydrogenCount() == null ? 0 : a.getImplicitHydrogenCount();
            for (IAtom b : ac.getConnectedAtomsList(a)) {
                if (b.getAtomicNumber() == 1) {
                    hcount++;
                }
            }
            int charge = a.getFormalCharge() == null ? 0 : a.getFormalCharge();
            donorSites[i] = hcount;
            if (atno == 8) {
                acceptorSites[i] = Math.max(0, 2 - charge);
            } else if (charge <= 0 && !isDelocalizedN(ac, a, hcount)) {
                acceptorSites[i] = 1 - charge;
            }
        }
    }

    /** The pH is ignored by this stand-in. */
    public void calcAcceptorDonorCount(float pH) {
        calcAcceptorDonorCount();
    }

    /** Amide, aniline-type and pyrrole-type N: their lone pair is not free. */
    private static boolean isDelocalizedN(IAtomContainer ac, IAtom n, int hcount) {
        if (n.isAromatic()) {
            return ac.getConnectedBondsCount(n) + hcount == 3;
        }
        for (IAtom b : ac.getConnectedAtomsList(n)) {
            if (b.isAromatic()) {
                return true;
            }
            if (b.getAtomicNumber() == 6 || b.getAtomicNumber() == 16) {
                for (IBond bond : ac.getConnectedBondsList(b)) {
                    IAtom o = bond.getOther(b);
                    if (bond.getOrder() == IBond.Order.DOUBLE && o != n
                            && (o.getAtomicNumber() == 8 || o.getAtomicNumber() == 16)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Donor sites of each atom. */
    public int[] getDonorSiteCountListOfMacroState() {
        return donorSites;
    }

    /** Acceptor sites of each atom. */
    public int[] getAcceptorSiteCountListOfMacroState() {
        return acceptorSites;
    }

    /** Number of atoms with a donor site. */
    public int getDonorAtomNumberOfMacroState() {
        return countPositive(donorSites);
    }

    /** Number of atoms with an acceptor site. */
    public int getAcceptorAtomNumberOfMacroState() {
        return countPositive(acceptorSites);
    }

    private static int countPositive(int[] sites) {
        int n = 0;
        for (int s : sites) {
            if (s > 0) {
                n++;
            }
        }
        return n;
    }
}
