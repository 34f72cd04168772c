/*
 * Stand-in for the toolkit's search attributes, read from the Search element of
 * an expression configuration and applied by ExpressionSearch to its MolSearch
 * options. Substructure search without exact atom, stereo or order matching by
 * default. It hands on to nothing.
 */
package beldetia.util;

public class SearchAttributes {

    private boolean stereoSearch = true;

    public void setStereoSearch(boolean stereoSearch) {
        this.stereoSearch = stereoSearch;
    }

    /** @return whether stereo is taken into account (StereoCareChecking) */
    public boolean isStereoSearch() {
        return stereoSearch;
    }

    /** @return the double-bond stereo matching mode, 0: default */
    public int getDoubleBondStereoMatchingMode() {
        return 0;
    }

    /** @return true: substructure search, false would be full-structure search */
    public boolean isSubgraphSearch() {
        return true;
    }

    public boolean isExactAtomMatching() {
        return false;
    }

    public boolean isExactStereoMatching() {
        return false;
    }

    public boolean isOrderSensitiveSearch() {
        return false;
    }
}
