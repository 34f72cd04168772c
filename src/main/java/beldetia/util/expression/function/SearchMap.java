package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommand;
import beldetia.struc.Molecule;

import java.util.Stack;

/**
 * Holds the hits of a search and answers which target atoms are matched by
 * the query atoms of given atom map numbers. A hit is indexed by query atom and
 * holds the target atom index.
 * As the function <code>map(n)</code> it returns the target atom matched by
 * the query atom with map number n in the current hit, -1 if none.
 */
public class SearchMap extends PostfixMathCommand {

    /* atom map number of each query atom */
    private int[] queryMaps = new int[0];
    private int[][] hits = null;
    private int[] hit = null;

    public SearchMap() {
        numberOfParameters = 1;
        curNumberOfParameters = 1;
    }

    /**
     * Reads the atom map numbers of the query atoms.
     *
     * @param query the query molecule
     */
    public void setQuery(Molecule query) {
        queryMaps = new int[query == null ? 0 : query.getAtomCount()];
        for (int i = 0; i < queryMaps.length; i++) {
            queryMaps[i] = query.getAtom(i).getAtomMap();
        }
        setHits(null);
    }

    /**
     * Sets the only (and current) hit.
     */
    public void setHit(int[] hit) {
        setHits(hit == null ? null : new int[][] {hit});
    }

    /**
     * Sets all hits, the first being the current one.
     *
     * @param hits the hits, null if there are none
     */
    public void setHits(int[][] hits) {
        this.hits = hits;
        hit = hits != null && hits.length > 0 ? hits[0] : null;
    }

    /**
     * @param mapNo query atom map number
     * @return the target atom matched in the current hit, -1 if none
     */
    public int map(int mapNo) {
        if (hit != null) {
            for (int q = 0; q < queryMaps.length && q < hit.length; q++) {
                if (queryMaps[q] == mapNo) {
                    return hit[q];
                }
            }
        }
        return -1;
    }

    /**
     * @return true if some hit matches the target atom
     */
    public boolean contains(int atom) {
        return contains(atom, null);
    }

    /**
     * @return true if some hit matches the target atom with a query atom of the map number
     */
    public boolean contains(int atom, int mapNo) {
        return contains(atom, new int[] {mapNo});
    }

    /**
     * @param mapNos query atom map numbers, null for any query atom
     * @return true if some hit matches the target atom with a query atom of one of the map numbers
     */
    public boolean contains(int atom, int[] mapNos) {
        if (hits == null) {
            return false;
        }
        for (int h = 0; h < hits.length; h++) {
            for (int q = 0; q < hits[h].length; q++) {
                if (hits[h][q] == atom && (mapNos == null
                        || q < queryMaps.length && contains(mapNos, queryMaps[q]))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(int[] a, int x) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == x) {
                return true;
            }
        }
        return false;
    }

    public void run(Stack s) throws ParseException {
        Object p = s.pop();
        if (!(p instanceof Number)) {
            throw new ParseException("Parameter is not a number: " + p);
        }
        s.push(Integer.valueOf(map(((Number) p).intValue())));
    }
}
