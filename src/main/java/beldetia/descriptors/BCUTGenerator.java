package beldetia.descriptors;

import beldetia.calculations.AtomPolarizability;
import beldetia.calculations.Charge;
import beldetia.calculations.Interaction;
import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.SymEigenValues;

/**
 * Generates BCUT type molecular descriptors.
 * 
 *
 */
public class BCUTGenerator extends MDGenerator {

    /**
     * Eigenvalue calculator.
     */
    private SymEigenValues ev=null;
    
    /**
     * Calculates charges.
     */
    private Charge chargeCalculator = null;
    
    /**
     * Calculates hydrogen bonds.
     */
    private Interaction hBondCalculator = null;
    
    /**
     * Creates a new instance.
     */
    public BCUTGenerator() {
        ev = new SymEigenValues();   
        chargeCalculator = new Charge();
        hBondCalculator = new Interaction();
    }
    
    /**
     * Generates BCUT descriptors for the molecule provided.
     * @throws MDGeneratorException if the BCUT type is unknown
     */
    @Override
    public String [] generate(Molecule m,
    						MolecularDescriptor d) throws MDGeneratorException {
        BCUTParameters params = (BCUTParameters)d.getParameters();
        BCUT b = (BCUT)d;        
        b.startGeneration();
        Molecule stdMol = params.standardize(m);
        int atomCount = stdMol.getAtomCount();
        if (atomCount==0) {
            generateEmpty(d);
            return null;
        }                
        double [][] burden = new double[atomCount][atomCount];

        BondTable conn = stdMol.getBondTable();
        for(int i = 0; i < atomCount;i++) {
            for(int j = 0; j < i;j++) {
                if(conn.getBondIndex(i, j) == -1) {
                    burden[i][j]=.001;
                } else {
                    MolBond bond = stdMol.getBond(conn.getBondIndex(i, j));   
                    burden[i][j]
                            = (  bond.getFlags() & MolBond.AROMATIC) != 0
                                ? .15 : bond.getType()*.1;                   
                    if (bond.getAtom1().getBondCount() == 1 || bond.getAtom2().getBondCount() == 1) {
                        burden[i][j] += .01;
                    }
                }                                    
                burden[j][i] = burden[i][j];                
            }
        }
        
        if (params.getType().equals("Burden")) {
            for (int i=0;i<atomCount;i++)
                burden[i][i] = stdMol.getAtom(i).getAtno();
        }
        
        else if (params.getType().equals("Charge")) {
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();

            for (int i=0;i<atomCount;i++)
                burden[i][i] = chargeCalculator.getAccumulatedCharge(i);                  
        }

        else if (params.getType().equals("Polarizability")) {
            AtomPolarizability atomPolarizability = new AtomPolarizability(stdMol);
            
            for (int i=0;i<atomCount;i++)
                burden[i][i] = atomPolarizability.calculate(i);                
        }
        
        else if (params.getType().equals("HBond")) {
            hBondCalculator.setMolecule(stdMol);
            hBondCalculator.calcAcceptorDonorCount();
            
            for (int i=0;i<atomCount;i++)
                burden[i][i] = hBondCalculator.getDonorSiteCountListOfMacroState()[i]+
                               hBondCalculator.getAcceptorSiteCountListOfMacroState()[i];                  
        }
        else 
        	throw new MDGeneratorException(
        				"Unknown BCUT descriptor type: "+params.getType());
        ev.setSymMatr(burden);
        
        for (int i=0;i<params.getLowestEigenvaluesCount();i++)
            b.setLowestEigenvalue(i, (float)ev.getRealEigenvalue(i));            

        for (int i=0;i<params.getHighestEigenvaluesCount();i++)
            b.setHighestEigenvalue(i,(float)ev.getRealEigenvalue(ev.size()-1-i));       
        return null;
    }
    
    /**
     * Sets all BCUT eigenvalues to zero.
     * @param d the descriptor to clear
     */
    private void generateEmpty(MolecularDescriptor d) {
        BCUTParameters params = (BCUTParameters)d.getParameters();
        BCUT b = (BCUT)d;        
        for (int i=0;i<params.getLowestEigenvaluesCount();i++)
            b.setLowestEigenvalue(i,0);            

        for (int i=0;i<params.getHighestEigenvaluesCount();i++)
            b.setHighestEigenvalue(i,0);         
    }
    
}
