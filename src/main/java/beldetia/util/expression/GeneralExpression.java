package beldetia.util.expression;

import org.nfunk.jep.ParseException;

/**
 * Implements a general expression where references to plug-ins are replaced by
 * the plug-in objects given by the static context.
 * 
 * Type of the result can be specified. The default type is Object.
 */

public class GeneralExpression extends ChemExpression {

    private String expression = null;
    private ChemJEP jep = new ChemJEP();
    private String type = "Object";


    /**
     * Creates an empty general expression
     */
    public GeneralExpression() {
    }

    /**
     * Creates an empty general expression
     * @param staticContext used during evaluation
     */
    public GeneralExpression( StaticContext staticContext) {
        super( staticContext);
    }


    /**
     * Sets the type of the result to be returned. 
     */
    public void setResultType( String type) {
        this.type = type;
    }

    /**
     * Returns the type of the result to be returned.
     */
    public String getResultType() {
        return type;
    }

    /**
     * Compiles the expression. Reference to plug-ins are replaced by
     * the actual plug-in objects.
     * @see #evaluate()
     * @see #evaluate_boolean()
     */
    public void compile( String expression) throws ParseException {
        this.expression = removeWhitespace( expression);

        if (staticContext!=null) {
            String plugins[] = staticContext.getSortedPluginNames();
            StringBuffer expr = new StringBuffer( this.expression);
            transformPluginReferences( expr, plugins);
            this.expression = new String( expr);
        }

        jep.setStaticContext( staticContext);
        jep.compile( this.expression);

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
     * @see beldetia.util.expression.DynamicContext
     * @see #evaluate()
     * @return true or false
     * @throws ParseException if something went wrong
     */
    public boolean evaluate_boolean() throws ParseException {
        initEvaluation();
        jep.setDynamicContext( dynamicContext);
        return jep.evaluate_boolean();
    }


}
