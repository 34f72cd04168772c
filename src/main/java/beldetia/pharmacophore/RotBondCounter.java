/*
 * Counts rotatable bonds along a path of atom indices, using the bond table and classification
 * prepared by setMolecule, which must run before calcRotBonds. A bond counts when it is not a ring
 * bond, its type equals 1, and both atoms have more than one ctab entry.
 */
package beldetia.pharmacophore;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.util.BondTable;
import beldetia.struc.Molecule;

/**
 * A helper class to calculate and count rotatable bonds.
 */
public class RotBondCounter extends BondClassifier {
    private Molecule mol = null;
    private BondTable bTab = null;

    public RotBondCounter(){
    }
    public void setMolecule(Molecule m) {
        mol = m;
        bTab = m.getBondTable();
        classify(mol);
    }
    /**
     * Checks each consecutive pair of nodes, so nodesLength 4 tests the pairs (0,1), (1,2) and
     * (2,3), and nodesLength 0 or 1 returns 0.
     */
    public int calcRotBonds(int[] nodes, int nodesLength) {
        int rbc=0;
        for(int i=0; i<nodesLength-1; i++)
            if(!isRingBond(nodes[i],nodes[i+1]))
                if(rotBond(nodes[i],nodes[i+1]))
                    rbc++;
        return rbc;
    }
    
    private boolean rotBond(int a, int b) {
        return 
            (mol.getBond(bTab.getBondIndex(a,b)).getType()==1)
            && (ctab[a].length>1)
            && (ctab[b].length>1);
    }
}
