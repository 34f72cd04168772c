package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import beldetia.util.expression.function.Search;

/**
 * Implements a conditional molecular expression with a 'search' function 
 * that can be used as
 * <pre>
 * <i>n</i> = search(<i>search-expression</i>);
 * <i>n</i> = search(<i>search-expression</i>: <i>condition-expression</i>);
 * </pre>
 * See function {@link beldetia.util.expression.function.Search Search} for more details.
 */

public class MolConditionExpression extends ChemExpression {

    private String expression = null;
    private ChemJEP jep = new ChemJEP();


    /**
     * Constructs an expression
     */
    public MolConditionExpression() {
    }

    /**
     * Constructs an expression
     * @param staticContext to be used during evaluation
     */
    public MolConditionExpression( StaticContext staticContext) {
        super( staticContext);
    }


    /**
     * Returns the type of the result evaluation would give
     */
    public String getResultType() {
        return "Boolean";
    }


    /**
     * Compiles the expression and adds a Search function for each search() found in it.
     *
     * <p> When executed a search will execute the search expression it contains and 
     * evaluates the condition for each candidate found.
     * <pre>
     * search(<i>search-expression</i>: <i>condition-expression</i>)
     * </pre>
     * It also checks that the parentheses of each search() are closed.
     * @param expr the condition expression
     * @see #evaluate()
     * @see #evaluate_boolean()
     */
    public void compile( String expr) throws ParseException {
        expr = removeWhitespace( expr);

        String searchexpr = null;
        StringBuffer expression = new StringBuffer( expr);

        int i, start, end=0, sepPos=0, depth = 0;
        char ch = ' ';
        String searchid;
        int searchcount = 0;

        start = 0;

        while ((start=indexOf( expression, "search(", start))!=-1) {
            searchid = "SEARCH"+(searchcount++);
            Search customFunc = new Search();
            jep.addChemFunction( searchid, customFunc);
            
            expression.replace( start, start+6, searchid);
            i = start+searchid.length()+1;
            depth = 1; sepPos = -1;
            
            while (depth>0) {
                try {
                    ch = expression.charAt( i++);
                } catch (IndexOutOfBoundsException ex) {
                    throw new ParseException( "malformed expression: "+expression);
                }

                if (ch=='(')
                    depth++;
                else if (ch==')')
                    depth--;
                else if (ch==':' && depth==1)
                    sepPos = i-1;
            }
            
            end = i-1;
            if (sepPos!=-1) {

                // there is a condition
                searchexpr = expression.substring( sepPos+1, end);
                createSubExpression( customFunc, searchexpr);

                expression.delete( sepPos, end);
                end = sepPos;
            }
            else {
                
                // no condition, but a search is required anyway
                customFunc.setSearcher( new ExpressionSearch());

            }

            start = end;
        }


        if (staticContext!=null) {
            String plugins[] = staticContext.getSortedPluginNames();
            transformPluginReferences( expression, plugins);
        }

        this.expression = new String( expression);

        jep.setStaticContext( staticContext);
        jep.compile( this.expression);

    }


    /**
     * Sets up the condition for the given search function
     */
    private void createSubExpression( Search customFunc, String searchexpr) throws ParseException {

        if (searchexpr.length()==0) {
            searchexpr = "1";
        }

        MolConditionExpression subExpr = new MolConditionExpression( staticContext);
        subExpr.setDynamicContext( new DynamicContext());

        subExpr.setTop( false);
        subExpr.jep.addFunction( "map", customFunc);
        subExpr.compile( searchexpr);

        customFunc.setSearcher( new ExpressionSearch( subExpr, staticContext));
    }


    /**
     * Evaluates the expression setting the correct context for this moment's dynamic context.
     * @see beldetia.util.expression.DynamicContext
     * @return the result of the evaluation
     * @throws ParseException if something went wrong
     */
    public Object evaluate() throws ParseException {
        initEvaluation();
        jep.setDynamicContext( dynamicContext);
        return jep.evaluate();
    }

    /**
     * Evaluates the boolean expression setting the correct context for this moment's dynamic context.
     * @see #evaluate()
     * @see beldetia.util.expression.DynamicContext
     * @return true or false
     * @throws ParseException if something went wrong
     */
    public boolean evaluate_boolean() throws ParseException {
        initEvaluation();
        jep.setDynamicContext( dynamicContext);
        return jep.evaluate_boolean();
    }


}
