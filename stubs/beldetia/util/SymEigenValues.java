/*
 * Stand-in for the toolkit's eigenvalue utility used by BCUTGenerator: the
 * eigenvalues of a real symmetric matrix, in ascending order. Own code (cyclic
 * Jacobi rotations); it hands on to nothing.
 */
package beldetia.util;

import java.util.Arrays;

public class SymEigenValues {

    private double[] values = new double[0];

    /**
     * Sets the symmetric matrix and computes its eigenvalues.
     * The matrix is not changed.
     */
    public void setSymMatr(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][];
        for (int i = 0; i < n; i++) {
            a[i] = m[i].clone();
        }
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    off += a[p][q] * a[p][q];
                }
            }
            if (off < 1e-30) {
                break;
            }
            for (int p = 0; p < n; p++) {
                for (int q = p + 1; q < n; q++) {
                    if (a[p][q] != 0) {
                        rotate(a, p, q);
                    }
                }
            }
        }
        values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = a[i][i];
        }
        Arrays.sort(values);
    }

    /** Zeroes a[p][q] by one Jacobi rotation. */
    private static void rotate(double[][] a, int p, int q) {
        double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
        double t = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
        if (theta == 0) {
            t = 1;
        }
        double c = 1 / Math.sqrt(t * t + 1);
        double s = t * c;
        for (int k = 0; k < a.length; k++) {
            double akp = a[k][p];
            double akq = a[k][q];
            a[k][p] = c * akp - s * akq;
            a[k][q] = s * akp + c * akq;
        }
        for (int k = 0; k < a.length; k++) {
            double apk = a[p][k];
            double aqk = a[q][k];
            a[p][k] = c * apk - s * aqk;
            a[q][k] = s * apk + c * aqk;
        }
    }

    /** Returns the i-th eigenvalue in ascending order. */
    public double getRealEigenvalue(int i) {
        return values[i];
    }

    /** Returns the number of eigenvalues (the matrix order). */
    public int size() {
        return values.length;
    }
}
