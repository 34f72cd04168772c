/*
 * Stand-in for the toolkit's ring/chain classifier of atoms and bonds. Ring
 * perception is handed on to CDK's RingSearch.
 */
package beldetia.core.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.ringsearch.RingSearch;

public class BondClassifier {

    /** Neighbour atom indices of each atom, filled by {@link #classify}. */
    protected int[][] ctab;

    private RingSearch rings;

    public BondClassifier() {
    }

    /** Finds the ring atoms and ring bonds of the molecule. */
    public void classify(Molecule m) {
        IAtomContainer ac = CdkBridge.toCdk(m);
        ctab = GraphUtil.toAdjList(ac);
        rings = new RingSearch(ac, ctab);
    }

    public boolean isRingAtom(int a) {
        return rings.cyclic(a);
    }

    /** True if the bond between atoms a and b lies in a ring. */
    public boolean isRingBond(int a, int b) {
        return rings.cyclic(a, b);
    }
}
