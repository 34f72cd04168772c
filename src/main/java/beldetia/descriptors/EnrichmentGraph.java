/*
 * Builds enrichment curves from space-separated result files, where the caller marks each file's
 * rows as actives or decoys. readFile parses rows into one shared in-memory list and counts
 * actives and decoys, accumulating across calls. graph sorts that list best-first by tanimoto or
 * score and writes the percentage of actives recovered at each rank to a file. enrichment reads
 * the same curve near a chosen fraction of the list, and writeGeneralInfo prints the average time
 * with enrichment at 1% and 10%. Files must be read before graphing, since the list and both
 * counts are shared state.
 */
package beldetia.descriptors;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

class EnrichmentGraph {

    /**
     * Modes for the comparator: any other value makes compare throw IllegalArgumentException.
     */
    static final int TANIMOTO = 0;
    static final int SCORE = 1;

    /**
     * Counts of accepted rows; activeCount is the divisor of every recovered-active percentage, so
     * with no actives those percentages are NaN.
     */
    private int activeCount = 0;

    private int decoyCount = 0;

    private Vector<DataElement> v = new Vector<DataElement>();

    public EnrichmentGraph() {
        activeCount = 0;
        decoyCount = 0;
    }

    private static class DataElement {
        int seq;

        double tanimoto;

        boolean active;

        /**
         * Summed over all rows by averageTime.
         */
        long t;

        double score;

        public DataElement(int seq, double tanimoto, boolean active, long t,
                           double score) {
            this.seq = seq;
            this.tanimoto = tanimoto;
            this.active = active;
            this.t = t;
            this.score = score;
        }

        public String toString() {
            String s = this.seq + " " + this.tanimoto + " " + this.score +
                    "" + this.active + " " + t;

            return s;

        }
    }

    private static class DataElementComparator implements
            Comparator<DataElement> {
        int mode;

        public DataElementComparator(int mode) {
            this.mode = mode;
        }

        /**
         * Descending order, so higher values rank first, e.g. 0.9 sorts before 0.4.
         */
        public int compare(DataElement o1, DataElement o2) {
            if (mode == TANIMOTO) {
                if (o1.tanimoto < o2.tanimoto) {
                    return 1;
                } else if (o1.tanimoto > o2.tanimoto) {
                    return -1;
                } else {
                    return 0;
                }
            } else if (mode == SCORE) {
                if (o1.score < o2.score) {
                    return 1;
                } else if (o1.score > o2.score) {
                    return -1;
                } else {
                    return 0;
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
    }

    private DataElement parse(String s, boolean active) {
        String[] fields = s.split(" ");

        // Only rows of exactly seven single-space-separated fields are used, so doubled spaces or
        // a header row starting with "seq." are dropped; fields are seq, score, tanimoto, time,
        // and the last three are ignored.
        if (fields.length != 7 || fields[0].equals("seq.")) {
            return null;
        }

        int seq = Integer.parseInt(fields[0]);
        double sc = Double.parseDouble(fields[1]);
        double tani = Double.parseDouble(fields[2]);

        // A score of -1 drops the row.
        if (sc == -1) {
            return null;
        }

        long t = Long.parseLong(fields[3]);

        return new DataElement(seq, tani, active, t, sc);
    }

    void readFile(String s, boolean active) {

        BufferedReader in = null;
        IOException t = null;
        try {
            in = new BufferedReader(new FileReader(s));
            String str;
            while ((str = in.readLine()) != null) {
                // Non-numeric fields throw NumberFormatException, an IllegalArgumentException, so
                // a bad line is reported and skipped without stopping the read.
                try {
                    DataElement d = parse(str, active);
                    if (d != null) {
                        v.add(d);
                        if (d.active) {
                            activeCount++;
                        } else {
                            decoyCount++;
                        }
                    }
                } catch (IllegalArgumentException ill) {
                    ill.printStackTrace();
                }
            }
        } catch (IOException e) {
            // The failure is kept and printed only after the reader is closed.
            t = e;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (t != null) {
            t.printStackTrace();
        }
    }

    double averageTime() {
        double av = 0;
        for (DataElement dataElement : v) {
            av += dataElement.t;
        }
        // An empty list gives 0/0, which is NaN.
        return av / v.size();
    }

    void graph(int sort) {
        // Sorts the shared list in place, so the order persists for later calls.
        Collections.sort(v, new EnrichmentGraph.DataElementComparator(sort));
        int currentActives = 0;

        String l = "SCORE";
        if (sort == TANIMOTO) {
            l = "TANI";
        }
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(
                    "enrichment_" + l + ".txt"));

            out.write("dbRatio unbiased " + l + "_ranked " + "\n");

            for (int i = 0; i < v.size(); i++) {
                DataElement da = v.elementAt(i);
                System.err.println(da);
                // Percentage of the list ranked above row i, starting at 0: with 200 rows, i = 2
                // gives 1.0.
                double x = ((double) i / v.size()) * 100.0;
                // Reduces to i / size * 100, the same as x, giving the diagonal a random ranking
                // would follow.
                double yUnbiased = ((double) activeCount * (double) i / v
                        .size()) / activeCount * 100;
                if (da.active) {
                    currentActives++;
                }
                // Includes row i itself: with 4 actives and an active ranked first, this is 25.
                double yBiased = ((double) currentActives / activeCount) * 100;
                out.write(x + " " + yUnbiased + " " + yBiased + "\n");
            }
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String enrichment(double percent) {
        // Always ranks by tanimoto.
        int sort = TANIMOTO;
        Collections.sort(v, new EnrichmentGraph.DataElementComparator(sort));
        int currentActives = 0;

        String l = "SCORE";
        if (sort == TANIMOTO) {
            l = "TANI";
        }
        double dist = -1d;
        double enrichment = 0d;
        double xE = 0d;
        for (int i = 0; i < v.size(); i++) {
            DataElement da = v.elementAt(i);
            double x = ((double) i / v.size()) * 100.0;
            if (da.active) {
                currentActives++;
            }
            double yBiased = ((double) currentActives / activeCount) * 100;
            double distCurr = Math.abs(x - percent);
            // Keeps the row whose x is nearest the requested percent; strict > keeps the earliest
            // row on ties. With 200 rows and percent 1.0, i = 2 matches exactly.
            if (dist == -1.0d || dist > distCurr) {
                dist = distCurr;
                xE = x;
                enrichment = yBiased;
            }
        }
        DecimalFormat df = new DecimalFormat("0.0");
        return "Enrichment at: " + df.format(xE) + "% " + df.format(enrichment);
    }

    void writeGeneralInfo() {
        try {
            // Each enrichment call re-sorts the list by tanimoto.
            String s = "Average time: " + averageTime() + "\n" +
                    enrichment(1.0) + "\n" + enrichment(10.0) + "\n";

            System.err.println(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
