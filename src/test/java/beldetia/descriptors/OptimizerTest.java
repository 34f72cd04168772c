package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptimizerTest {

    /** Bounded variables, the first two independent in [0, 1], the rest dependent in [0, 1]. */
    private abstract static class Problem implements OptimizerProblem {
        final int n;
        int calls = 0;
        float[] first = null;

        Problem(int n) {
            this.n = n;
        }

        public int nVariables() {
            return n;
        }

        public float variableMinValue(int i) {
            return 0;
        }

        public float variableMaxValue(int i) {
            return 1;
        }

        public boolean isIndependentVariable(int i) {
            return i < 2;
        }
    }

    @Test
    void maximumInsideTheBounds() {
        Problem p = new Problem(2) {
            public float f(float[] x) {
                calls++;
                // The maximum is at (0.3, 0.65), inside the box [0, 1]², where f is 0, so a search
                // that stalls on a bound fails the first two asserts.
                return -(x[0] - 0.3f) * (x[0] - 0.3f) - (x[1] - 0.65f) * (x[1] - 0.65f);
            }
        };
        Optimizer o = new Optimizer(p);
        o.optimize(100, 0.05f, 0.05f);
        assertEquals(0.3f, o.getVariables()[0], 0.05f);
        assertEquals(0.65f, o.getVariables()[1], 0.05f);
        // Fewer than 100 evaluations of f must be enough; the count is shown if the assert fails.
        assertTrue(p.calls < 100, "" + p.calls);
    }

    @Test
    void maximumOnABoundAndRelativeVariables() {
        // weights of two dependent variables: best when the second is a third of the first
        Problem p = new Problem(4) {
            public float f(float[] x) {
                if (first == null) {
                    // A copy, so that later changes to the array passed in cannot alter the
                    // recorded start.
                    first = (float[]) x.clone();
                }
                // The best value is 1 at x = {1, 0, c, c/3}, where the penalty vanishes; the max
                // with 1e-3 keeps the division finite when x[2] is 0.
                return x[0] - x[1] - Math.abs(x[3] - x[2] / 3) / Math.max(x[2], 1e-3f);
            }
        };
        Optimizer o = new Optimizer(p);
        o.optimize(100, 0.05f, 0.05f);
        // the start: as MDMetricOptimizer's problem is set up, independent at min, weights at max
        assertArrayEquals(new float[] {0, 0, 1, 1}, p.first);
        float[] x = o.getVariables();
        assertEquals(1, x[0]);
        assertEquals(0, x[1]);
        assertEquals(1, Math.max(x[2], x[3]));
        assertEquals(1 / 3f, x[3] / x[2], 0.05f);
    }
}
