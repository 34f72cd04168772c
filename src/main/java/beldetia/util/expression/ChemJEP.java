/*
 * Compiles expression strings with a JEP parser and evaluates the parsed tree, passing context
 * objects into every registered ChemFunction along the way. compile first copies the static
 * context's variables and functions into the parser's tables and hands that context to each
 * recorded ChemFunction, then parses. Each evaluate method copies the dynamic context's variables
 * and input molecule in the same way before walking the tree from the last compile. Both contexts
 * are held in fields, so they can be swapped between calls.
 */
package beldetia.util.expression;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.PostfixMathCommandI;
import beldetia.util.expression.function.ChemFunction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A JEP parser extended with {@link ChemFunction}s. Variables and functions
 * are taken from an optional {@link StaticContext} at compilation, variables
 * and the input molecule from an optional {@link DynamicContext} at
 * evaluation.
 *
 * @see ChemFunction
 * @see StaticContext
 * @see DynamicContext
 */

public class ChemJEP extends JEP {

    private StaticContext staticContext = null;

    private DynamicContext dynamicContext = null;

    /**
     * Every ChemFunction registered through addChemFunction or addFunctions, kept so compile and
     * evaluation can push contexts into it; entries are never removed.
     */
    private ArrayList chemFunctions = new ArrayList(); // of ChemFunction

    private boolean verbose = false;

    public ChemJEP() {
        this(null);
    }

    public ChemJEP(StaticContext staticContext) {
        // Lets a compiled expression name variables that only a dynamic context supplies at
        // evaluation time.
        setAllowUndeclared(true);
        setStaticContext(staticContext);
    }

    /**
     * Each key must be a String or the cast throws ClassCastException.
     */
    public void addVariablesAsObject(Hashtable vartab) {
        Enumeration names = vartab.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            addVariable(name, vartab.get(name));
        }
    }

    public void addFunctions(Hashtable funtab) throws ParseException {
        Enumeration names = funtab.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            PostfixMathCommandI function = (PostfixMathCommandI) funtab
                    .get(name);
            // ChemFunctions are routed through addChemFunction so they are also recorded for
            // context injection; other commands only enter the parser's function table.
            if (function instanceof ChemFunction)
                addChemFunction(name, (ChemFunction) function);
            else
                addFunction(name, function);
        }
    }

    public void addChemFunction(String functionName, ChemFunction function)
            throws ParseException {
        chemFunctions.add(function);
        addFunction(functionName, function);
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

    public void compile(String expression) throws ParseException {
        initCompilation();
        parseExpression(expression);
        // JEP's parseExpression records errors instead of throwing, so they are raised here as a
        // ParseException.
        if (hasError()) throw new ParseException(getErrorInfo());
    }

    public Object evaluate() throws ParseException {
        initEvaluation();
        return evaluate(getTopNode());
    }

    public double evaluate_double() throws ParseException {
        initEvaluation();
        Object value = evaluate(getTopNode());
        // A non-numeric result, such as a string, becomes NaN.
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    public boolean evaluate_boolean() throws ParseException {
        // 1.0 gives true and 0.0 gives false; NaN also gives false, because any comparison with
        // NaN is false.
        return evaluate_double() > 0.5;
    }

    private void initCompilation() throws ParseException {
        if (staticContext != null) {
            addVariablesAsObject(staticContext.getVariables());
            addFunctions(staticContext.getFunctions());
        }

        for (int i = chemFunctions.size() - 1; i >= 0; --i) {
            ChemFunction cf = (ChemFunction) chemFunctions.get(i);
            // This also runs when the static context is null, clearing the context each function
            // held.
            cf.setStaticContext(staticContext);
        }
    }

    private void initEvaluation() throws ParseException {
        // With no dynamic context, ChemFunctions keep the input molecule from the previous
        // evaluation.
        if (dynamicContext != null) {
            addVariablesAsObject(dynamicContext.getVariables());
            for (int i = chemFunctions.size() - 1; i >= 0; --i) {
                ChemFunction cf = (ChemFunction) chemFunctions.get(i);
                cf.setInputMolecule(dynamicContext.getInputMolecule());
            }
        }
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isVerbose() {
        return verbose;
    }
}
