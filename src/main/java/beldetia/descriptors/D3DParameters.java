/*
 * Holds the settings for a distance-range molecular descriptor, on top of those inherited from
 * MDParameters. Most accessors here pass straight through to one DistanceRangeSetFactory, and
 * generate(m) builds the DistanceRangeSet from whatever atom, color, step and hydrogen settings
 * were applied before the call. Tolerance, similarity type and the parametrized metric are kept in
 * this class's own fields.
 */
package beldetia.descriptors;

import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AtmSim;
import beldetia.marvin.alignment.DistanceRangeSet;
import beldetia.marvin.alignment.DistanceRangeSetFactory;
import beldetia.struc.Molecule;

public class D3DParameters extends
        MDParameters{
    public enum SimilarityType{
        BASIC,
        SORTED,
        TRIPLET,
        COMBINATORIAL
    };

    /**
     * Created once in the constructor; every forwarding accessor reads or writes this same
     * instance, so settings carry over between generate calls.
     */
    DistanceRangeSetFactory fac;
    double tolerance = .1;
    /**
     * Starts as BASIC; no method in this class changes it.
     */
    SimilarityType st = SimilarityType.BASIC;
    private AtmSim parametrizedMetric;

    
    
    public D3DParameters() {
        super();
        fac = new DistanceRangeSetFactory();
    }
    public void setStoreColorsOnly(boolean storeColorsOnly) {
        fac.setStoreColorsOnly(storeColorsOnly);
    }

    public void setEvery(int every) {
        fac.setEvery(every);
    }

    public void setConnHydrDiff(boolean connHydrDiff) {
        fac.setConnHydrDiff(connHydrDiff);
    }

    public boolean isStoreColorsOnly() {
        return fac.isStoreColorsOnly();
    }

    public boolean isConnHydrDiff() {
        return fac.isConnHydrDiff();
    }

    public int getEvery() {
        return fac.getEvery();
    }

    /**
     * Uses the factory's current settings at call time; any AlignmentException from the factory
     * reaches the caller unchanged.
     */
    public DistanceRangeSet generate(Molecule m) throws AlignmentException{
        return fac.generate(m);
    }

    public void setCol(DistanceRangeSetFactory.ColorSelection col) {
        fac.setCol(col);
    }

    public void setAts(DistanceRangeSetFactory.AtomSelection ats) {
        fac.setAts(ats);
    }

    public DistanceRangeSetFactory.ColorSelection getCol() {
        return fac.getCol();
    }

    public DistanceRangeSetFactory.AtomSelection getAts() {
        return fac.getAts();
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public void setParametrizedMetric(AtmSim parametrizedMetric) {
        this.parametrizedMetric = parametrizedMetric;
    }

}
