package beldetia.descriptors;

/**
 * A function of bounded variables to be maximized by an {@link Optimizer}.
 */
public interface OptimizerProblem {

    /**
     * Returns the value of the goal function at the given variable values.
     */
    public float f(float[] x);

    /**
     * Returns the number of variables.
     */
    public int nVariables();

    /**
     * Returns the lowest allowed value of the i-th variable.
     */
    public float variableMinValue(int i);

    /**
     * Returns the highest allowed value of the i-th variable.
     */
    public float variableMaxValue(int i);

    /**
     * Returns false if the i-th variable only matters relative to the other
     * dependent variables (like the elements of a weight vector).
     */
    public boolean isIndependentVariable(int i);
}
