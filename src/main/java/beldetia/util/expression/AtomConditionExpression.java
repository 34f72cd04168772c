package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.util.expression.function.SearchMap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Atom expression which combines named sub-expressions with a logical
 * expression referring to them by their keys. The result of the evaluation is
 * a boolean value.
 *
 * @see ChemExpression
 * @see AtomSetExpression
 */

public class AtomConditionExpression extends AtomExpression {

    public AtomConditionExpression() {
    }

    public AtomConditionExpression(StaticContext sctx) {
        super(sctx);
    }

    @Override
    public String getResultType() {
        return "Boolean";
    }

    /**
     * Compiles the searcher expression from a table of named expressions and
     * builds the selector expression by substituting the referenced
     * expressions into the logic. The entries of the table are replaced by
     * their selector strings. The selector expression is compiled separately
     * by {@link #compileSelector}.
     *
     * @param exprtable table with named expressions
     * @param logic logical expression with the keys of the expressions to combine
     * @param mapname name of the map function supplying the atom index
     * @exception ParseException
     */
    public void compile(Properties exprtable, String logic, String mapname)
            throws ParseException {

        ArrayList searchers = new ArrayList();
        ArrayList molconsts = new ArrayList();

        StringBuffer searcherBuffer = new StringBuffer();

        int base = 0;
        for (Enumeration keys = exprtable.propertyNames(); keys
                .hasMoreElements();) {
            String key = (String) keys.nextElement();
            String expr = exprtable.getProperty(key);
            setAtomIndexName(mapname + "(" + key + ")");

            // base is the running count of constants collected for all earlier keys, read before
            // the list is cleared. If the first two keys yield 2 and 3 constants, the third key's
            // selector is built with base 5.
            base += molconsts.size();
            molconsts.clear();
            String searcherString = createSearcherString(expr, searchers,
                    molconsts);
            searcherBuffer.append(searcherString);
            String selectorString = createSelectorString(expr, molconsts, base);
            // Only values of existing keys are replaced, so the key set stays the same; afterwards
            // the caller's table holds selector strings.
            exprtable.put(key, selectorString);
        }
        searcherExpression = searcherBuffer.length() > 0 ? new String(
                searcherBuffer) : "1.0";
        // An empty table makes the selector the constant 1.0, which reads as true. The searcher
        // also falls back to 1.0 whenever no searcher text was produced.
        selectorExpression = exprtable.isEmpty() ? "1.0"
                : createCondString(exprtable, logic);

        searcherJEP.setStaticContext(staticContext);
        selectorJEP.setStaticContext(staticContext);

        // Only the searcher is compiled here. The selector waits for compileSelector, so that
        // functions such as map from setMapFunction can be added first.
        searcherJEP.compile(searcherExpression);
    }

    /**
     * Runs the searches and evaluates the selector expression, returning the
     * result as a Java object.
     *
     * @exception ParseException
     */
    public Object evaluate() throws ParseException {
        initEvaluation();
        if (dynamicContext == null)
            throw new ParseException("no dynamic context given");
        searcherJEP.setDynamicContext(dynamicContext);
        // The boolean result is discarded; the searcher is run only so that its searches are done
        // before the selector is evaluated in the same dynamic context.
        searcherJEP.evaluate_boolean();
        selectorJEP.setDynamicContext(dynamicContext);
        return selectorJEP.evaluate();
    }

    /**
     * Evaluates this expression and returns the boolean value of the result.
     *
     * @exception ParseException
     */
    public boolean evaluate_boolean() throws ParseException {
        // Any non-zero number counts as true, including NaN, since NaN != 0.
        return ((Number) evaluate()).doubleValue() != 0;
    }

    public void setMapFunction(SearchMap map) throws ParseException {
        selectorJEP.addFunction("map", map);
    }

    public void compileSelector() throws ParseException {
        selectorJEP.compile(selectorExpression);
    }
}
