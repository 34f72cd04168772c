/*
 * Stand-in for the structure-search library's search options, the settings
 * ExpressionSearch passes on to MolSearch. MolSearch uses the search type
 * (2 substructure, 4 full structure) and, for queries that are not SMARTS,
 * charge and isotope matching (1: exact). Stereo, radical, exact-query-atom and
 * order settings are kept but not used: the stand-in search ignores stereo.
 * It hands on to nothing.
 */
package beldetia.sss.search;

public class MolSearchOptions {

    private int searchType = 2;
    private int stereoSearchType = 0;
    private int doubleBondStereoMatchingMode = 0;
    private int radicalMatching = 0;
    private int chargeMatching = 0;
    private int isotopeMatching = 0;
    private boolean exactQueryAtomMatching = false;
    private boolean orderSensitiveSearch = false;

    public int getSearchType() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    public int getStereoSearchType() {
        return stereoSearchType;
    }

    public void setStereoSearchType(int stereoSearchType) {
        this.stereoSearchType = stereoSearchType;
    }

    public void setDoubleBondStereoMatchingMode(int mode) {
        this.doubleBondStereoMatchingMode = mode;
    }

    public void setRadicalMatching(int radicalMatching) {
        this.radicalMatching = radicalMatching;
    }

    public int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int chargeMatching) {
        this.chargeMatching = chargeMatching;
    }

    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    public void setIsotopeMatching(int isotopeMatching) {
        this.isotopeMatching = isotopeMatching;
    }

    public void setExactQueryAtomMatching(boolean exact) {
        this.exactQueryAtomMatching = exact;
    }

    public void setOrderSensitiveSearch(boolean orderSensitive) {
        this.orderSensitiveSearch = orderSensitive;
    }
}
