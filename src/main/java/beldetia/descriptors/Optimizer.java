package beldetia.descriptors;

import java.util.Arrays;

/**
 * A derivative-free maximizer of a function of bounded variables: coordinate
 * pattern search, the steps starting at the whole range of the variables and halved
 * after each sweep without improvement (goal functions counting hits are flat
 * between jumps, so the search first tries far points).
 * <p>
 * The search starts from the values the problem was set up with before the call:
 * independent variables at their lowest, dependent (relative) variables at their
 * highest value. Dependent variables are rescaled after each step so that their
 * largest value is their upper bound, so only their ratios change; they are never
 * all zero.
 */
public class Optimizer {

    private OptimizerProblem problem = null;
    private float[] x = null;
    private float fx = 0;

    public Optimizer(OptimizerProblem problem) {
        this.problem = problem;
    }

    /**
     * Maximizes the goal function of the problem.
     * @param nrOfIterations the maximal number of search sweeps over all variables
     * @param maxErrorInF the relative change of the goal function regarded as no change
     * @param maxErrorInX the step size, relative to the variable's range, at which the search stops
     */
    public void optimize(int nrOfIterations, float maxErrorInF, float maxErrorInX) {
        int n = problem.nVariables();
        x = new float[n];
        float[] step = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = problem.isIndependentVariable(i) ? problem.variableMinValue(i) : problem.variableMaxValue(i);
            step[i] = problem.variableMaxValue(i) - problem.variableMinValue(i);
        }
        fx = problem.f(x);
        for (int it = 0; it < nrOfIterations; it++) {
            float before = fx;
            boolean moved = false;
            for (int i = 0; i < n; i++) {
                moved |= tryMove(i, step[i]) || tryMove(i, -step[i]);
            }
            boolean small = true;
            for (int i = 0; i < n; i++) {
                if (!moved) {
                    step[i] /= 2;
                }
                small &= step[i] < maxErrorInX * (problem.variableMaxValue(i) - problem.variableMinValue(i));
            }
            if (small && (!moved || fx - before <= maxErrorInF * Math.abs(before))) {
                break;
            }
        }
    }

    /**
     * Returns the variable values of the best goal function value found.
     */
    public float[] getVariables() {
        return x;
    }

    /**
     * Moves the i-th variable by d (within its bounds) if that increases the goal function.
     */
    private boolean tryMove(int i, float d) {
        float[] y = x.clone();
        y[i] = Math.max(problem.variableMinValue(i), Math.min(problem.variableMaxValue(i), y[i] + d));
        if (!problem.isIndependentVariable(i) && !normalize(y) || Arrays.equals(x, y)) {
            return false;
        }
        float fy = problem.f(y);
        if (fy > fx) {
            x = y;
            fx = fy;
            return true;
        }
        return false;
    }

    /**
     * Rescales the dependent variables so that the largest reaches its upper bound.
     * @return false if they are all zero
     */
    private boolean normalize(float[] y) {
        float scale = Float.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < y.length; i++) {
            if (!problem.isIndependentVariable(i) && y[i] > 0) {
                scale = Math.min(scale, problem.variableMaxValue(i) / y[i]);
                any = true;
            }
        }
        if (!any) {
            return false;
        }
        for (int i = 0; i < y.length; i++) {
            if (!problem.isIndependentVariable(i)) {
                y[i] *= scale;
            }
        }
        return true;
    }
}
