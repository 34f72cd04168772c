package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import beldetia.util.expression.function.BitSetUtil;
import beldetia.util.expression.function.FullSearch;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Base class of atom specific chemical expressions. An expression is split
 * into two parts: a searcher expression which runs a search for every
 * molecule constant referenced in the expression, and a selector expression
 * which is evaluated for the atoms of the input molecule.
 *
 * @see ChemExpression
 * @see AtomConditionExpression
 * @see AtomSetExpression
 */

public abstract class AtomExpression extends ChemExpression {

    protected String searcherExpression = null;
    protected String selectorExpression = null;
    protected ChemJEP searcherJEP = new ChemJEP();
    protected ChemJEP selectorJEP = new ChemJEP();

    private String atomIndexName = "ATOMINDEX";

    public AtomExpression() {
    }

    public AtomExpression(StaticContext sctx) {
        super(sctx);
    }

    protected final void setAtomIndexName(String name) {
        this.atomIndexName = name;
    }

    public abstract String getResultType();

    /**
     * Compiles the expression.
     *
     * @param expression chemical expression
     * @exception ParseException
     */
    public void compile(String expression) throws ParseException {

        expression = removeWhitespace(expression);

        ArrayList searchers = new ArrayList();
        ArrayList molconsts = new ArrayList();

        String searcherString = createSearcherString(expression, searchers,
                molconsts);
        searcherExpression = searcherString.length() > 0 ? searcherString
                : "1.0";

        String selectorString = createSelectorString(expression, molconsts);
        selectorString = addSelectorContainments(selectorString);
        selectorExpression = selectorString.length() > 0 ? selectorString
                : "1.0";

        searcherJEP.setStaticContext(staticContext);
        selectorJEP.setStaticContext(staticContext);

        searcherJEP.compile(searcherExpression);
        selectorJEP.compile(selectorExpression);
    }

    /**
     * Creates the search expression from the given expression.
     *
     * @param expression the expression
     * @param searchers list of {@link FullSearch}
     * @param molconsts list of the molecule constant names
     * @throws ParseException
     */
    protected String createSearcherString(String expression,
            ArrayList searchers, ArrayList molconsts) throws ParseException {
        StringBuffer buffer = new StringBuffer();

        StringTokenizer st = new StringTokenizer(expression,
                " \t\r\n()!&|:,");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (staticContext.isConstantName(token)) {
                String sid = "SEARCH" + searchers.size();
                FullSearch search = new FullSearch();
                search.setSearcher(new ExpressionSearch(staticContext));

                searcherJEP.addChemFunction(sid, search);
                selectorJEP.addFunction(sid, search);
                searchers.add(search);

                if (searchers.size() > 1)
                    buffer.append("&&");
                buffer.append(sid + "(" + token + ")");
                molconsts.add(token);
            }
        }
        return new String(buffer);
    }

    /**
     * Creates the selector expression from the given expression.
     *
     * @param expression the expression
     * @param molconsts list of the molecule constant names
     * @throws ParseException
     */
    protected String createSelectorString(String expression, ArrayList molconsts)
            throws ParseException {
        return createSelectorString(expression, molconsts, 0);
    }

    /**
     * Creates the selector expression from the given expression.
     *
     * @param expression the expression
     * @param molconsts list of the molecule constant names
     * @param base the first searcher index
     * @throws ParseException
     */
    protected String createSelectorString(String expression, ArrayList molconsts,
            int base) throws ParseException {
        StringBuffer buffer = new StringBuffer(expression);

        // insert plugins and function references
        if (staticContext != null) {
            String[] names = staticContext.getSortedPluginNames();
            transformPluginReferences(buffer, names, atomIndexName);

            names = staticContext.getMajorMsFunctionNames();
            transformFunctionReferences(buffer, names, atomIndexName);
            expression = new String(buffer);
        }

        // insert searcher functions
        buffer = new StringBuffer();
        int start = 0, end = 0;
        char c = ' ';
        int len = expression.length();
        for (int i = 0, n = molconsts.size(); i < n; i++) {
            String molconst = (String) molconsts.get(i);
            end = expression.indexOf(molconst, start);
            buffer.append(expression.substring(start, end));

            buffer.append("SEARCH" + (base + i) + "(" + atomIndexName);

            end += molconst.length();

            if (end == len) {
                buffer.append(")");
                break;
            }
            c = expression.charAt(end);
            if (c == ':') {
                // selected atoms
                buffer.append(",");
                end++;
                start = end;

                if (end == len)
                    throw new ParseException(
                            "Unexpected end of expression after ':'");
                c = expression.charAt(end);
                while (c == ',' || Character.isDigit(c)) {
                    buffer.append(c);
                    if (++end >= len)
                        break;
                    c = expression.charAt(end);
                }
            }

            buffer.append(")");
            start = end;
        }
        buffer.append(expression.substring(end, len));

        return new String(buffer);
    }

    /**
     * Replaces the <code>{...}</code> parts of the given expression with
     * <code>CONTAINS(...,atomindex)</code> calls.
     * 
     * @param expression the expression
     * @throws ParseException
     */
    protected String addSelectorContainments(String expression)
            throws ParseException {

        selectorJEP.addFunction("CONTAINS", new BitSetUtil());

        StringBuffer buffer = new StringBuffer(expression);
        int i = 0;
        char c = ' ';
        try {
            while (true) {
                c = buffer.charAt(i);
                if (c == '{') {
                    buffer.replace(i, i + 1, "CONTAINS(");
                    try {
                        while (buffer.charAt(i) != '}')
                            i++;
                        buffer.replace(i, i + 1, "," + atomIndexName + ")");
                        i += 10;
                    } catch (IndexOutOfBoundsException ex) {
                        throw new ParseException("Unmatched '{'");
                    }
                }
                i++;
            }
        } catch (IndexOutOfBoundsException ex) {
            // end of the expression reached
        }
        return new String(buffer);
    }

    public abstract Object evaluate() throws ParseException;

    public abstract boolean evaluate_boolean() throws ParseException;

}
