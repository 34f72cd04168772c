/*
 * Stand-in for the structure-search library's hit: one mapping of the query
 * atoms to target atoms. It hands on to nothing.
 */
package beldetia.sss.search;

public class SearchHit {

    private final int[] hit;

    public SearchHit(int[] hit) {
        this.hit = hit;
    }

    /**
     * @return the target atom index of each query atom, indexed by query atom
     */
    public int[] getSingleHit() {
        return hit;
    }
}
