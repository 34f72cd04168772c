package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * A statistical writer.
 * It writes the distances and the distances divided by the queri
 * descriptor centrality for each metrics.
 *
 */
public class MDSimilarityStatWriter extends MDSimilarityResultWriter {

    private static final int DEFAULT_OUTPUT_PRECISION = 2;
    private static final String separator = "\t";

    /**
     * Name of the decimal formatter to set the number of digits displayed
     */
    private NumberFormat decimalForm;

    private boolean printId         = false;
    private boolean printNaturalId  = false;
    private String  naturalIdName = "ID";

    private float[][] d1 = null;
    private float[][] d2 = null;


    /**
     * Constructor for the one without precision paramter.
     *
     * @param output default decimal precision is set
     */
    public MDSimilarityStatWriter(final PrintStream output) {
        this.output = output;
        decimalForm = NumberFormat.getInstance();
        setPrecision(DEFAULT_OUTPUT_PRECISION);
    }


    /**
     * Constructor of <tt>MDSimilarityStatWriter</tt>
     *
     * @param output    output pipe for the matching records
     * @param precision number of digits after decimal point
     */
    public MDSimilarityStatWriter(final PrintStream output, final int precision) {
        this.output = output;
        decimalForm = NumberFormat.getInstance();
        setPrecision(precision);
    }


    /**
     * Sets the displayed precision.
     *
     * @param precision number of digits after decimal point
     */
    public void setPrecision(final int precision) {
        // Only a DecimalFormat is adjusted; any other format keeps its locale defaults.
        if (decimalForm instanceof DecimalFormat) {
            decimalForm.setMinimumFractionDigits(precision);
            decimalForm.setMaximumFractionDigits(precision);
            decimalForm.setGroupingUsed(false);
            // the symbols are returned as a copy, so they have to be set back
            DecimalFormatSymbols symbols = ((DecimalFormat) decimalForm).getDecimalFormatSymbols();
            // The separator is forced to '.' whatever the locale.
            symbols.setDecimalSeparator('.');
            ((DecimalFormat) decimalForm).setDecimalFormatSymbols(symbols);
        }
    }


    /**
     * Option to prepend the id column to the table.
     * Default is <tt>false</tt>.
     *
     * @param printId boolean value for including id column into the table
     */
    public void setPrintId(final boolean printId) {
        this.printId = printId;
    }


    /**
     * Sets the d1 and d2 distance matrices.
     *
     * @param d1 matrix of values of the primary searching metrics for each finding
     * @param d2 matrix of values of the secondary searching metrics for each finding
     */
    public void setD1D2(final float[][] d1, final float[][] d2) {
        // Both matrices are indexed [q1][q2] with q2 < q1 and must be set before write receives a
        // passed record.
        this.d1 = d1;
        this.d2 = d2;
    }


    /**
     * Option to print the generic natural ID of the molecules if present.
     * The id is only printed if it is present in the descriptor set.
     * Default is <tt>false</tt>.
     *
     * @param printNaturalId boolean value for including the natural id column into the table
     */
    public void setPrintNaturalId(final boolean printNaturalId) {
        this.printNaturalId = printNaturalId;
    }


    /**
     * Sets the column name for the molecule's natural ID.
     *
     * @param idName column name string
     */
    public void setNaturalIdName(final String idName) {
        this.naturalIdName = idName;
    }


    /**
     * Calls the superclass to open the output pipe.
     * Creates the label array and prints the header of the table.
     */
    public void open(final MDSimilarity cdSimilarity) {
        super.open(cdSimilarity);
        if (printId) {
            output.print("id");
        }
        if (printNaturalId) {
            if (printId) {
                output.print(separator);
            }
            output.print(naturalIdName);
        }

        final int nQueries = similarity.getNrOfQueries();
        // The descriptor layout of query 0 defines the columns for every query.
        MDSet sample = similarity.getQuery(0);
        createLabels(sample);
        int pi = 0;
        for (int q = 0; q < nQueries; q++) {
            for (int d = 0; d < sample.size(); d++) {
                final MolecularDescriptor descr = sample.getDescriptor(d);
                for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                    if (similarity.isUsedMetric(d, m)) {
                        // pi runs over all queries, so labels needs one entry per used metric per
                        // query.
                        output.print(separator + labels.get(pi++));
                    }
                }
            }
        }
        output.println();
    }


    /**
     * Interface method for the Counter that writes the matching compounds and the
     * distances from the queries.
     */
    public void write(final MDSet descr, final boolean passed) {
        // Rows are written only for records that passed. The record is still counted at the end
        // either way.
        for (int q1 = 0; passed && q1 < similarity.getNrOfQueries(); q1++) {
            int d1t = 0;
            MolecularDescriptor d1desc = descr.getDescriptor(d1t);
            // The first metric is metric 1 of descriptor 0. The second metric is metric 2 of
            // descriptor 1.
            int m1 = 1;
            d1desc = descr.getDescriptor(d1t+1);
            int m2 = 2;
            float d1tq1 = similarity.getDissimilarityCoeff(q1, d1t, m1);
            
            // Only pairs with q2 < q1 are visited, so each unordered pair of queries is checked
            // once and a query is never paired with itself.
            for (int q2 = 0; q2 < q1; q2++) {
                float d1tq2 = similarity.getDissimilarityCoeff(q2, d1t, m1);
                // The record is reported when the pair's d1 distance is larger than the record's
                // distance to at least one of the two queries in the first metric...
                if (d1[q1][q2] > d1tq1 || d1[q1][q2] > d1tq2) {
                    float d2tq1 = similarity.getDissimilarityCoeff(q1, d1t+1, m2);
                    float d2tq2 = similarity.getDissimilarityCoeff(q2, d1t+1, m2);
                    // ...and the pair's d2 distance is smaller than the record's distance to both
                    // queries in the second metric.
                    if (d2[q1][q2] < d2tq1 && d2[q1][q2] < d2tq2) {
                        //label centrality & proximity
                        output.print(descr.getId() + " " + q1 + " " + q2 + " ");
                        output.print(d1tq1);output.print(' ');
                        output.print(d1tq2);output.print(' ');
                        output.print(d1[q1][q2]);
                        output.print("   ");
                        output.print(d2tq1);output.print(' ');
                        output.print(d2tq2);output.print(' ');
                        output.print(d2[q1][q2]);
                        //normalized 
                        output.print(' ');
                        // Float division by zero yields Infinity or NaN rather than an exception,
                        // so zero distances show up as such in these ratios.
                        output.print(d1tq1 / d2tq1);output.print(' ');
                        output.print(d1tq2 / d2tq2);output.print(' ');
                        output.print(d1[q1][q2] / d2[q1][q2]);
                        output.print("   ");
                        // Pair ratio divided by the record's ratio for each query; for example
                        // 0.8/0.4 = 2 over 0.5/0.5 = 1 gives 2.
                        output.print((d1[q1][q2] / d2[q1][q2]) / (d1tq1 / d2tq1));output.print(' ');
                        output.print((d1[q1][q2] / d2[q1][q2]) / (d1tq2 / d2tq2));output.print(' ');
                        output.println();

                    }
                }
            }
        }
        count();
    }
    
    
    /**
     * Writes the footer of the output and closes it.
     */
    public void close() {
        output.println("End of table");
        output.close();
    }
}
