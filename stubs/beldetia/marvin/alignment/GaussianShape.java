/*
 * Plain stand-in: the small geometry core shared by the 3D alignment stand-ins of this
 * package (the flexible alignment engine is not rebuilt). It computes from the molecule's
 * own coordinates:
 * - the heavy atoms (all atoms if there are none) as Gaussian spheres (Grant-Pickup:
 *   p = 2.7, alpha = pi (3p / (4 pi r^3))^(2/3) from the van der Waals radius r), the
 *   overlap O_AB = sum over atom pairs of p^2 (pi / (a_i + a_j))^(3/2) exp(-a_i a_j d^2 / (a_i + a_j)),
 *   and the Tanimoto O_AB / (O_AA + O_BB - O_AB);
 * - a colour overlap: the same sum over pairs of atoms of the same colour (a few
 *   pharmacophore rules, or element and aromaticity);
 * - a rigid superposition: centroids, principal axes (Jacobi), the four proper axis sign
 *   flips, optional random starting orientations, each refined by a local search of small
 *   rotations and translations; the motion with the best overlap is kept.
 * It hands on to nothing.
 */
package beldetia.marvin.alignment;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Random;

final class GaussianShape {

    private static final double P = 2.7;

    /** The proper sign flips of the three principal axes. */
    private static final double[][] FLIPS = {{1, 1, 1}, {1, -1, -1}, {-1, 1, -1}, {-1, -1, 1}};

    final double[][] xyz;
    final double[] alpha;
    final int[] colour;
    /** Self overlap: [0] all pairs, [1] pairs of the same colour. */
    final double[] self;

    /**
     * Spheres of the heavy atoms of m (of all atoms if it has no heavy atom).
     * @param scheme colouring, or null for no colours
     */
    GaussianShape(Molecule m, AlignmentProperties.ColoringScheme scheme) {
        int n = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() != 1) {
                n++;
            }
        }
        boolean all = n == 0;
        if (all) {
            n = m.getAtomCount();
        }
        xyz = new double[n][];
        alpha = new double[n];
        colour = new int[n];
        for (int i = 0, k = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (all || a.getAtno() != 1) {
                double r = radius(a.getAtno());
                xyz[k] = new double[]{a.getX(), a.getY(), a.getZ()};
                alpha[k] = Math.PI * Math.pow(3 * P / (4 * Math.PI * r * r * r), 2.0 / 3.0);
                colour[k] = scheme == null ? 0 : colour(a, scheme);
                k++;
            }
        }
        self = overlap(this, this, Fit.identity());
    }

    int size() {
        return xyz.length;
    }

    /** Bondi van der Waals radius (1.7 for elements not listed). */
    private static double radius(int atno) {
        switch (atno) {
            case 1: return 1.20;
            case 7: return 1.55;
            case 8: return 1.52;
            case 9: return 1.47;
            case 15: return 1.80;
            case 16: return 1.80;
            case 17: return 1.75;
            case 35: return 1.85;
            case 53: return 1.98;
            default: return 1.70;
        }
    }

    /**
     * Colour of an atom, 0 for none. PHARMACOPHORE: 1 cation, 2 anion, 3 N/O with H (donor),
     * 4 N/O without H (acceptor), 5 aromatic, 6 C, S or heavy halogen (hydrophobic).
     * EXTENDED_ATOMTYPES: element and aromaticity. The two ranges do not meet.
     */
    private static int colour(MolAtom a, AlignmentProperties.ColoringScheme scheme) {
        int z = a.getAtno();
        if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES) {
            return 100 + 2 * z + (a.hasAromaticBond() ? 1 : 0);
        }
        if (a.getCharge() > 0) {
            return 1;
        }
        if (a.getCharge() < 0) {
            return 2;
        }
        if (z == 7 || z == 8) {
            return a.getImplicitHcount() + a.getExplicitHcount() > 0 ? 3 : 4;
        }
        if (a.hasAromaticBond()) {
            return 5;
        }
        return z == 6 || z == 16 || z == 17 || z == 35 || z == 53 ? 6 : 0;
    }

    /** Overlaps of a with b moved by f: [0] all pairs, [1] pairs of the same colour. */
    static double[] overlap(GaussianShape a, GaussianShape b, Fit f) {
        double all = 0;
        double same = 0;
        for (int j = 0; j < b.size(); j++) {
            double[] y = f.apply(b.xyz[j]);
            for (int i = 0; i < a.size(); i++) {
                double[] x = a.xyz[i];
                double dx = x[0] - y[0], dy = x[1] - y[1], dz = x[2] - y[2];
                double s = a.alpha[i] + b.alpha[j];
                double v = P * P * Math.pow(Math.PI / s, 1.5)
                        * Math.exp(-a.alpha[i] * b.alpha[j] * (dx * dx + dy * dy + dz * dz) / s);
                all += v;
                if (a.colour[i] != 0 && a.colour[i] == b.colour[j]) {
                    same += v;
                }
            }
        }
        return new double[]{all, same};
    }

    /** O_AB / (O_AA + O_BB - O_AB), 0 when there is nothing to overlap. */
    static double tanimoto(double ab, double aa, double bb) {
        double d = aa + bb - ab;
        return d > 0 ? ab / d : 0;
    }

    /**
     * Best rigid motion of b onto a, by the overlap of all pairs plus colourWeight times
     * the overlap of same-colour pairs. Tries the four proper principal-axis orientations and
     * `starts` random ones, each refined by at most `steps` local moves; a move is taken
     * while it gains more than the relative `limit`.
     */
    static Fit superpose(GaussianShape a, GaussianShape b, double colourWeight, int starts, int steps, double limit) {
        double[] ca = centroid(a.xyz);
        double[] cb = centroid(b.xyz);
        double[][] ea = axes(a.xyz, ca);
        double[][] eb = axes(b.xyz, cb);
        Random rnd = new Random(1);
        Fit best = null;
        for (int k = 0; k < 4 + starts; k++) {
            double[][] r = new double[3][3];
            if (k < 4) {
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        for (int m = 0; m < 3; m++) {
                            r[i][j] += ea[i][m] * FLIPS[k][m] * eb[j][m];
                        }
                    }
                }
            } else {
                r = rotation(new double[]{rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()},
                        Math.PI * rnd.nextDouble());
            }
            Fit f = new Fit(r, sub(ca, mulv(r, cb)));
            f.score = score(a, b, f, colourWeight);
            f = climb(a, b, f, cb, colourWeight, steps, limit);
            if (best == null || f.score > best.score) {
                best = f;
            }
        }
        return best;
    }

    private static double score(GaussianShape a, GaussianShape b, Fit f, double colourWeight) {
        double[] o = overlap(a, b, f);
        return o[0] + colourWeight * o[1];
    }

    /** Local search: rotations about the moved centroid c of b and translations along x, y, z. */
    private static Fit climb(GaussianShape a, GaussianShape b, Fit f, double[] cb, double colourWeight,
                             int steps, double limit) {
        double angle = 0.2;
        double shift = 0.5;
        for (int it = 0; it < steps && angle > 0.005; it++) {
            double[] c = f.apply(cb);
            Fit best = null;
            for (int axis = 0; axis < 3; axis++) {
                for (int sign = -1; sign <= 1; sign += 2) {
                    double[] u = new double[3];
                    u[axis] = 1;
                    double[][] q = rotation(u, sign * angle);
                    // x -> q (r x + d - c) + c
                    Fit g = new Fit(mul(q, f.r), add(mulv(q, sub(f.d, c)), c));
                    Fit h = new Fit(f.r, f.d.clone());
                    h.d[axis] += sign * shift;
                    for (Fit t : new Fit[]{g, h}) {
                        t.score = score(a, b, t, colourWeight);
                        if (best == null || t.score > best.score) {
                            best = t;
                        }
                    }
                }
            }
            if (best.score > f.score * (1 + limit)) {
                f = best;
            } else {
                angle /= 2;
                shift /= 2;
            }
        }
        return f;
    }

    /** Moves all atoms of m by f, in place. */
    static void move(Molecule m, Fit f) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            double[] y = f.apply(new double[]{a.getX(), a.getY(), a.getZ()});
            a.setX(y[0]);
            a.setY(y[1]);
            a.setZ(y[2]);
        }
    }

    static double[] centroid(double[][] x) {
        double[] c = new double[3];
        for (double[] p : x) {
            for (int k = 0; k < 3; k++) {
                c[k] += p[k] / x.length;
            }
        }
        return c;
    }

    /**
     * Principal axes of the points about c (eigenvectors of their covariance by Jacobi
     * rotations), as the columns of a proper rotation matrix, largest spread first.
     */
    static double[][] axes(double[][] x, double[] c) {
        double[][] a = new double[3][3];
        for (double[] p : x) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    a[i][j] += (p[i] - c[i]) * (p[j] - c[j]);
                }
            }
        }
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int sweep = 0; sweep < 50; sweep++) {
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    if (Math.abs(a[p][q]) < 1e-12) {
                        continue;
                    }
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    double t = (theta >= 0 ? 1 : -1) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    double cs = 1 / Math.sqrt(t * t + 1);
                    double sn = t * cs;
                    for (int k = 0; k < 3; k++) {
                        double kp = a[k][p], kq = a[k][q];
                        a[k][p] = cs * kp - sn * kq;
                        a[k][q] = sn * kp + cs * kq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double pk = a[p][k], qk = a[q][k];
                        a[p][k] = cs * pk - sn * qk;
                        a[q][k] = sn * pk + cs * qk;
                    }
                    for (int k = 0; k < 3; k++) {
                        double kp = v[k][p], kq = v[k][q];
                        v[k][p] = cs * kp - sn * kq;
                        v[k][q] = sn * kp + cs * kq;
                    }
                }
            }
        }
        int[] order = {0, 1, 2};
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                if (a[order[j]][order[j]] > a[order[i]][order[i]]) {
                    int t = order[i];
                    order[i] = order[j];
                    order[j] = t;
                }
            }
        }
        double[][] e = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                e[i][j] = v[i][order[j]];
            }
        }
        double det = e[0][0] * (e[1][1] * e[2][2] - e[1][2] * e[2][1])
                - e[0][1] * (e[1][0] * e[2][2] - e[1][2] * e[2][0])
                + e[0][2] * (e[1][0] * e[2][1] - e[1][1] * e[2][0]);
        if (det < 0) {
            for (int i = 0; i < 3; i++) {
                e[i][2] = -e[i][2];
            }
        }
        return e;
    }

    /** Rotation by angle about the axis u (Rodrigues). */
    private static double[][] rotation(double[] u, double angle) {
        double n = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        double x = u[0] / n, y = u[1] / n, z = u[2] / n;
        double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
        return new double[][]{
                {t * x * x + c, t * x * y - s * z, t * x * z + s * y},
                {t * x * y + s * z, t * y * y + c, t * y * z - s * x},
                {t * x * z - s * y, t * y * z + s * x, t * z * z + c}};
    }

    private static double[][] mul(double[][] a, double[][] b) {
        double[][] r = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    r[i][j] += a[i][k] * b[k][j];
                }
            }
        }
        return r;
    }

    private static double[] mulv(double[][] a, double[] x) {
        return new double[]{
                a[0][0] * x[0] + a[0][1] * x[1] + a[0][2] * x[2],
                a[1][0] * x[0] + a[1][1] * x[1] + a[1][2] * x[2],
                a[2][0] * x[0] + a[2][1] * x[1] + a[2][2] * x[2]};
    }

    private static double[] add(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]};
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /** A rigid motion x -> r x + d, with the score it reached. */
    static final class Fit {
        final double[][] r;
        final double[] d;
        double score;

        Fit(double[][] r, double[] d) {
            this.r = r;
            this.d = d;
        }

        static Fit identity() {
            return new Fit(new double[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}}, new double[3]);
        }

        double[] apply(double[] x) {
            return add(mulv(r, x), d);
        }
    }
}
