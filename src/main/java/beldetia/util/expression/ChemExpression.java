package beldetia.util.expression;

import org.nfunk.jep.ParseException;

import java.util.Properties;

/**
 * A parsable and executable <strong>chemical expression</strong> which is
 * compiled into an internal tree, and which can be evaluated on different
 * inputs.
 *
 * @see ChemJEP
 * @see AtomExpression
 */
public abstract class ChemExpression {

    /**
     * Removes white space outside of quoted strings from the given
     * expression.
     *
     * @param str the expression
     */
    protected static final String removeWhitespace(String str) {
        StringBuffer s = new StringBuffer();
        char c;
        boolean instring = false;
        for (int i = 0, len = str.length(); i < len; ++i) {
            c = str.charAt(i);
            // Each '"' toggles quoting and is kept itself; an unmatched quote keeps all whitespace
            // after it. For example, a + "b c" becomes a+"b c".
            if (c == '"') instring = !instring;
            if (instring || !Character.isWhitespace(c))
                s.append(c);
        }
        return new String(s);
    }

    /**
     * Inserts the given argument as the first argument of every plugin
     * reference in the given text. A plugin name without parentheses or with
     * empty parentheses gets <code>(arg)</code>.
     *
     * @param text the expression
     * @param arg argument of the plugin
     * @throws ParseException
     */
    protected final String insertPluginArg(String text, String arg)
            throws ParseException {
        // Without a static context or plugin names the text is returned unchanged.
        if (staticContext == null)
            return text;

        String[] names = staticContext.getSortedPluginNames();
        if (names.length == 0)
            return text;

        int[] nameinds = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            nameinds[i] = text.indexOf(names[i]);
        }

        int len = text.length();
        int k = 0, m, t, j;
        StringBuffer s = new StringBuffer();
        while (k < len) {
            m = len; // index of the next plugin to be in the text
            j = -1; // index of this plugin in names[]

            // find the next plugin to be in the text
            for (int i = 0; i < names.length; i++) {
                if (nameinds[i] == -1)
                    continue;
                // A cached position behind k is stale and is searched again from k. A value of -1
                // marks a name absent from the rest of the text, and it is never searched again.
                if (nameinds[i] < k) {
                    nameinds[i] = text.indexOf(names[i], k);
                    if (nameinds[i] == -1)
                        continue;
                }

                // The comparison is strict, so among names found at the same position the earlier
                // one in the array wins; the array order decides between names sharing a prefix.
                if (nameinds[i] < m) {
                    m = nameinds[i];
                    j = i;
                }
            }

            if (j == -1) {
                s.append(text.substring(k));
                break;
            }

            // found a plugin in the text in the current position
            t = m + names[j].length();
            s.append(text.substring(k, t));
            // t <= len - 2 makes sure a character follows '('. A '(' as the very last character is
            // treated as no argument list, so "Num(" becomes "Num(arg)(".
            if (t <= len - 2 && text.charAt(t) == '(') {
                if (text.charAt(t + 1) == ')') {
                    // With arg "a", "Num()" gives "Num(a)", "Num(x)" gives "Num(a,x)" and a bare
                    // "Num" gives "Num(a)".
                    s.append("(" + arg + ")");
                    // Append the arg to a plugin that has no arguments
                    k = t + 2;
                } else {
                    s.append("(" + arg + ",");
                    // Only "(arg," is written, and k stays on the first argument, so the original
                    // arguments and the closing ')' are copied unchanged.
                    k = t + 1;
                }
            } else {
                s.append("(" + arg + ")");
                k = t;
            }
        }
        return new String(s);
    }

    /**
     * Creates an expression from a logical expression whose numbers are
     * replaced by the parenthesized expressions stored in the table under
     * these keys.
     *
     * @param comptable table of the expressions
     * @param logic the logical expression
     * @throws ParseException
     */
    protected static final String createCondString(Properties comptable,
            String logic) throws ParseException {
        StringBuffer s = new StringBuffer();
        String key = "";
        char c;
        // Running up to k == len with a blank sentinel flushes a key that ends the logic.
        for (int k = 0, len = logic.length(); k <= len; ++k) {
            c = k < len ? logic.charAt(k) : ' ';
            // Every maximal run of digits is a key, so a numeric literal in the logic is looked up
            // too and throws if absent. With 1 -> "a" and 2 -> "b", "1 & !2" becomes "(a)&!(b)".
            if (Character.isDigit(c)) {
                key += String.valueOf(c);
            } else {
                if (key.length() > 0) {

                    String comp = comptable.getProperty(key);
                    if (comp == null)
                        throw new ParseException("Expression with index "
                                + key
                                + " referenced by the logic "
                                + logic
                                + " does not exist.");
                    s.append("(");
                    s.append(comp);
                    s.append(")");
                    key = "";
                }
                if (k < len && !Character.isWhitespace(c))
                    s.append(c);
            }
        }
        return new String(s);
    }

    /**
     * Appends the given argument as the last argument of every call of the
     * named functions.
     *
     * @param buffer StringBuffer containing the expression
     * @param names function names
     * @param arg argument to append
     * @throws ParseException
     */
    protected static final void transformFunctionReferences(StringBuffer buffer,
            String[] names, String arg) throws ParseException {
        int arglen = arg.length();
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            int len = name.length();
            int k = 0;
            while ((k = indexOf(buffer, name + "(", k)) != -1) {

                // find closing parenthesis
                k += len + 1;
                k = indexOf(buffer, ")", k);
                if (k == -1)
                    throw new ParseException("malformed expression: "
                            + buffer);

                // insert arg
                if (buffer.charAt(k - 1) == '(') {
                    buffer.insert(k, arg);
                    k += arglen;
                } else {
                    buffer.insert(k, "," + arg);
                    k += arglen + 1;
                }
            }
        }
    }

    /**
     * Converts the plugin references of the given expression into
     * <code>PLUGIN(name,...)</code> calls without appending an argument.
     *
     * @param buffer StringBuffer containing the expression
     * @param names sorted plugin names
     * @throws ParseException
     */
    protected static final void transformPluginReferences(StringBuffer buffer,
            String[] names) throws ParseException {
        transformPluginReferences(buffer, names, null);
    }

    /**
     * Converts the plugin references of the given expression into
     * <code>PLUGIN(name,...)</code> calls. If <code>arg</code> is not null,
     * it is appended as the last argument. A name which is the continuation of
     * an already processed plugin reference is skipped.
     * <p>
     * Example for arg="arg":
     * <pre>
     * original expression        modified expression
     * ---------------------------------------
     * Num                        PLUGIN(Num,arg)
     * Num()                      PLUGIN(Num,arg)
     * Num(x)                     PLUGIN(Num,x,arg)
     * </pre>
     *
     * @param buffer StringBuffer containing the expression
     * @param names sorted plugin names
     * @param arg argument of the plugin
     * @throws ParseException
     */
    protected static final void transformPluginReferences(StringBuffer buffer,
            String[] names, String arg) throws ParseException {

        int arglen = arg != null ? arg.length() : 0;
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            int len = name.length();
            int k = 0;
            char c = ' ';

            while ((k = indexOf(buffer, name, k)) != -1) {

                // skip references already processed with a previous name
                boolean prevproc = false;
                // Walks back to the nearest "PLUGIN(" before this match; j stops at 6 so that j -
                // 6 stays in range. If an earlier name starts with the text from there through
                // this match, the match lies inside an already wrapped longer name and is skipped.
                // For example, once NumAtoms has become PLUGIN(NumAtoms, finding Num at its start
                // gives "Num", which NumAtoms starts with.
                for (int j = k - 1; j >= 6; --j) { // 6 : length("PLUGIN(")-1
                    if (buffer.charAt(j) == '('
                            && buffer.charAt(j - 1) == 'N'
                            && buffer.charAt(j - 2) == 'I'
                            && buffer.charAt(j - 3) == 'G'
                            && buffer.charAt(j - 4) == 'U'
                            && buffer.charAt(j - 5) == 'L'
                            && buffer.charAt(j - 6) == 'P') {
                        String substr = buffer.substring(j + 1, k + name.length());
                        for (int l = i - 1; l >= 0; --l) {
                            if (names[l].startsWith(substr)) {
                                prevproc = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                if (prevproc) {
                    ++k;
                    continue;
                }

                // arg insertion
                buffer.insert(k, "PLUGIN(");
                // k now points just past the name: 7 for "PLUGIN(" plus the name's length.
                k += 7 + len;
                try {
                    c = buffer.charAt(k);
                } catch (IndexOutOfBoundsException ex) {
                    buffer.append(arg != null ? "," + arg + ")" : ")");
                    break;
                }

                if (c != '(') {
                    // the plugin has no arguments
                    if (arg != null) {
                        buffer.insert(k, "," + arg + ")");
                        k += 2 + arglen;
                    } else {
                        buffer.insert(k, ')');
                        ++k;
                    }
                } else {
                    try {
                        c = buffer.charAt(k + 1);
                    } catch (IndexOutOfBoundsException ex) {
                        throw new ParseException("malformed expression: "
                                + buffer);
                    }

                    if (c == ')') {
                        // empty argument list
                        if (arg != null) {
                            // "Num()" becomes "PLUGIN(Num,arg)": the '(' turns into the separator
                            // and the original ')' closes the call.
                            buffer.setCharAt(k, ',');
                            buffer.insert(k + 1, arg);
                            k += 1 + arglen;
                        } else {
                            // Without arg, the '(' becomes a space, giving "PLUGIN(Num )".
                            buffer.setCharAt(k, ' ');
                            ++k;
                        }
                    } else {
                        // arguments
                        buffer.setCharAt(k, ',');
                        if (arg != null) {
                            int b = 1;
                            // Counting depth finds the ')' matching the original '(', so calls
                            // nested in the arguments are passed over; "Num(f(x))" becomes
                            // "PLUGIN(Num,f(x),arg)".
                            while (b > 0) {
                                try {
                                    ++k;
                                    c = buffer.charAt(k);
                                } catch (IndexOutOfBoundsException ex) {
                                    throw new ParseException(
                                            "malformed expression: " + buffer);
                                }
                                if (c == '(')
                                    ++b;
                                else if (c == ')')
                                    --b;
                            }
                            buffer.insert(k, "," + arg);
                        }
                    }
                }
            }
        }
    }

    protected static final int indexOf(StringBuffer buffer, String str,
            int fromIndex) {
        int strlen = str.length();
        // An empty search string yields -1 instead of a match at fromIndex.
        if (strlen == 0)
            return -1;
        char firstChar = str.charAt(0);
        // This is the last start position that leaves room for the whole string, so k + t never
        // runs past the buffer.
        int len = buffer.length() - strlen + 1;
        for (int k = fromIndex; k < len; k++) {
            if (buffer.charAt(k) == firstChar) {
                int t = 1;
                while (t < strlen && buffer.charAt(k + t) == str.charAt(t))
                    ++t;
                if (t == strlen)
                    return k;
            }
        }
        return -1;
    }

    private String ID = null;
    private boolean top = true;

    protected StaticContext staticContext = null;
    protected DynamicContext dynamicContext = null;

    public ChemExpression() {
    }

    public ChemExpression(StaticContext sctx) {
        setStaticContext(sctx);
    }

    public void setStaticContext(StaticContext sctx) {
        this.staticContext = sctx;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public void setDynamicContext(DynamicContext ctx) {
        this.dynamicContext = ctx;
    }

    public DynamicContext getDynamicContext() {
        return dynamicContext;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getID() {
        return ID;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isTop() {
        return top;
    }

    protected void initEvaluation() throws ParseException {
        // top is true by default; an expression with top set to false leaves plugin initialization
        // out of its evaluation.
        if (top && staticContext != null)
            staticContext.initPlugins();
    }

    /**
     * Return the type of the value returned with evaluate, ie. "BitSet" in case
     * of AtomSetExpression or "Boolean" in case of AtomConditionExpression.
     *
     * @return the type
     */
    public abstract String getResultType();

    /**
     * Compiles an expression.
     *
     * @param expression the expression
     * @throws ParseException
     */
    public abstract void compile(String expression) throws ParseException;

    /**
     * Evaluates this expression and returns the result. The type of the result
     * depends on the type of the expression.
     *
     * @return the result
     * @throws ParseException
     */
    public abstract Object evaluate() throws ParseException;

    /**
     * Evaluates this expression and returns a boolean value.
     *
     * @return true if the expression could be evaluated as true
     * @throws ParseException
     */
    public abstract boolean evaluate_boolean() throws ParseException;
}
