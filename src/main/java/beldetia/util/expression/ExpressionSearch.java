package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.SearchMap;

/**
 * Molecule search used by the 'search' function, that can be used as 
 * <pre>
 * <i>n</i> = search(<i>search-expression</i>);
 * <i>n</i> = search(<i>search-expression</i>: <i>condition-expression</i>);
 * </pre>
 * Hits are only accepted if the condition expression, if any, evaluates to true.
 * See function {@link beldetia.util.expression.function.Search Search} for more details.
 */

public class ExpressionSearch extends MolSearch {

    /**
     * The expression that is to be evaluated whenever there's a match
     */
    private ChemExpression expression = null;

    /**
     * Static context used while evaluating the condition expression
     */
    private StaticContext staticContext = null;

    /**
     * Handling of the 'map()' function during search
     */
    private SearchMap map = new SearchMap();


    /**
     * Constructs an expression search
     */
    public ExpressionSearch() {
        this(null, null);
    }

    /**
     * Constructs an expression search
     * @param staticContext used while evaluating the condition expression
     */
    public ExpressionSearch(StaticContext staticContext) {
        this(null, staticContext);
    }

    /**
     * Constructs an expression search
     * @param expression the condition expression
     */
    public ExpressionSearch(ChemExpression expression) {
        this(expression, null);
    }

    /**
     * Constructs an expression search
     * @param expression the condition expression
     * @param staticContext used while evaluating the condition expression
     */
    public ExpressionSearch(ChemExpression expression, StaticContext staticContext) {
        this.expression = expression;
        this.staticContext = staticContext;
        // Attributes are read from the static context only here and in setSearchAttributes().
        // Changing the context later through setStaticContext does not re-apply them.
        setSearchAttributes();
    }

    /**
     * Sets the expression that is to be evaluated whenever there's a match
     */
    public void setExpression(ChemExpression expression) {
        this.expression = expression;
    }

    /**
     * Returns the expression that is to be evaluated whenever there's a match
     */
    public ChemExpression getExpression() {
        return expression;
    }

    /**
     * Sets the static context to be used during evaluation of condition expressions
     */
    public void setStaticContext(StaticContext staticContext) {
        this.staticContext = staticContext;
    }

    /**
     * Returns the static context used during evaluation of the condition expression
     */
    public StaticContext getStaticContext() {
        return staticContext;
    }

    /**
     * Checks if the given object is constant according to the static context
     */
    private boolean isConstant(Object o) {
        // With no static context nothing is treated as constant.
        return staticContext != null ?  staticContext.isConstant( o) : false;
    }

    /**
     * Sets the input molecule in the dynamic context of the expression
     */
    private void setInputMolecule(Molecule mol) {
        // Without a condition there is no dynamic context to feed.
        if (expression == null) return;

        DynamicContext context = expression.getDynamicContext();
        // A dynamic context is created on first use, so the condition can always read the input
        // molecule.
        if (context == null) {
            context = new DynamicContext();
            expression.setDynamicContext( context);
        }
            
        context.setInputMolecule( mol);
    }

    //-- implementation of getters and setters -----------------------

    /**
     * Return the handling of map()
     */
    public SearchMap getMap() {
        return map;
    }

    /**
     * Sets this search's attributes basend on the attributes stored in the static context.
     */
    public void setSearchAttributes() {
        if (staticContext!=null) {
            setSearchAttributes(staticContext.getSearchAttributes());
        }
    }

    /**
     * Sets this search's attributes based on the passed SearchAttributes.
     * @param attrs SearchAttributes instance to be set.
     */
    public void setSearchAttributes(SearchAttributes attrs) {
        if (attrs!=null) {
            searchOptions.setStereoSearchType(attrs.isStereoSearch()?0:1);
            searchOptions.setDoubleBondStereoMatchingMode(attrs.getDoubleBondStereoMatchingMode());
            searchOptions.setSearchType(attrs.isSubgraphSearch()?2:4);
            boolean isExactAtomMatching = attrs.isExactAtomMatching();
            // Exact atom matching switches radical, charge and isotope matching together.
            // Non-exact matching relaxes all three.
            if(isExactAtomMatching) {
                searchOptions.setRadicalMatching(1);
                searchOptions.setChargeMatching(1);
                searchOptions.setIsotopeMatching(1);
            } else {
                searchOptions.setRadicalMatching(0);
                searchOptions.setChargeMatching(0);
                searchOptions.setIsotopeMatching(0);
            }

            searchOptions.setExactQueryAtomMatching(isExactAtomMatching);

            searchOptions.setStereoSearchType(
                    attrs.isExactStereoMatching()?
                            2
                            :(searchOptions.getStereoSearchType()==2?0:searchOptions.getStereoSearchType())
            );
            searchOptions.setOrderSensitiveSearch(attrs.isOrderSensitiveSearch());
        }
    }

    /**
     * Sets the target molecule to be searched in.
     * @param target target molecule where the search is performed
     */
    public void setTarget(Molecule target) {
        // The target is re-set unless it is the same object and the static context reports it
        // constant. With no static context nothing counts as constant, so the target is always
        // re-set.
        if (getTarget()!=target || !isConstant(target)) {
            super.setTarget(target);
            setInputMolecule(target);
        }
    }
        
    /**
     * Sets the query molecule and rebuilds the search data.
     * @param query query molecule
     */
    public void setQuery(Molecule query) {
        // Same rule as setTarget. The map() handling gets the query only when the search is
        // rebuilt.
        if (getQuery()!=query || !isConstant(query)) {
            super.setQuery(query);
            map.setQuery(query);
        }
    }

    //-- overrides of MolSearch methods -----------------------------

    /**
     * Executes the search returning the atom map of the first match found, or null if no matches found.
     * Evaluates the condition expression if any and returns the first hit for which that 
     * expression evaluates like "true".
     * @return SearchHit data object containing the match found.
     */
    public SearchHit findFirstHit() throws SearchException {
        SearchHit hit = super.findFirstHit();
        if (expression!=null&&hit!=null) {
            // The hit must reach map() before evaluation, so that map() calls inside the condition
            // see this match.
            map.setHit(hit.getSingleHit());
        
            try {
                if (expression.evaluate_boolean()) {
                    return hit;
                }
            } catch (ParseException ex) {
                throw new SearchException( ex);
            }

            // If the first hit fails the condition, the search continues with findNextHit, which
            // loops until a hit passes or none remain.
            return findNextHit();
        }
        return hit;
    }

    /**
     * Executes the search returning the atom map of the next match found, or null if no more matches found.
     * Evaluates the condition expression if any and returns the hit for which that 
     * expression evaluates like "true".
     * It uses the earlier matches as reference, so the new match is different.
     * @return SearchHit data object containing the match found.
     */
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit = null;

        try {

            do {
                hit = super.findNextHit();

                if (expression==null || hit==null) {
                    // A missing condition accepts every hit, and running out of hits ends the loop
                    // with null.
                    return hit;
                }

                // Each candidate is published to map() before the condition is tested against it.
                map.setHit( hit.getSingleHit());
            } while (!(expression.evaluate_boolean() || hit==null));

            return hit;

        } catch (ParseException ex) {
            // A ParseException from the condition is wrapped as a SearchException that keeps the
            // message and cause.
            throw (SearchException) new SearchException( ex.getMessage()).initCause( ex);
        }
    }

    /**
     * Executes the search returning the atom maps of all possible matches found.
     * The atom maps of the hits are also passed to the handling of map().
     * @return array of SearchHit data objects containing all the matches found.
     */
    public SearchHit[] findAllHits() throws SearchException {
        SearchHit hits[] = super.findAllHits();
        int singleHits[][] = null;

        if (hits!=null) {
            singleHits = new int[ hits.length][];
            
            for (int i = 0; i<hits.length; i++) {
                singleHits[i] = hits[i].getSingleHit();
            }
        }

        // When the search returns null, map() receives null rather than an empty array.
        map.setHits( singleHits);
        return hits;
    }

}
