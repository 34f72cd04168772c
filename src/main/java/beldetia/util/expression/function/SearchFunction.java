package beldetia.util.expression.function;

import org.nfunk.jep.ParseException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.expression.ExpressionSearch;

/**
 * A function that wraps ExpressionSearch methods.
 * The searcher is bound when <code>setSearcher()</code> is invoked.
 */
public class SearchFunction extends ChemFunction {
    /**
     * Null until setSearcher is called; every method below dereferences it, so binding must come
     * first.
     */
    private ExpressionSearch searcher = null;

    public SearchFunction() {
        super( -1);
    }

    public void setSearcher(ExpressionSearch searcher) {
        this.searcher = searcher;
    }

    /**
     * Returns the map of the most recent search run through the bound searcher.
     */
    public SearchMap getSearchMap() {
        return searcher.getMap();
    }

    /**
     * Does a search in the target molecule and returns the first hit.
     *
     * @param target match in this molecule
     * @param query search for this
     * @return the first hit, null if there was no hit
     */
    public int[] findFirst(Molecule target, Molecule query) throws
            ParseException, SearchException {
        // Target and query are set on the shared searcher, so each call replaces the state used by
        // getSearchMap.
        searcher.setTarget(target);
        searcher.setQuery(query);
        return searcher.findFirst();
    }

    /**
     * Does a search in the target molecule and returns all hits.
     *
     * @param target match in this molecule
     * @param query search for this
     * @return all hits
     */
    public int[][] findAll(Molecule target, Molecule query) throws
            ParseException, SearchException {
        searcher.setTarget(target);
        searcher.setQuery(query);

        return searcher.findAll();
    }
}
