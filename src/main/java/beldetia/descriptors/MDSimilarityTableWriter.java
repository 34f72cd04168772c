package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Descriptor similarity writes the best matching queries (that can have
 * different descriptor types) as items of a table structure
 * where the compound names are the row labels and the query descriptors
 * are the column labels.
 *
 */
public class MDSimilarityTableWriter extends MDSimilarityResultWriter {

    private static final int DEFAULT_OUTPUT_PRECISION = 2;
    private static final String separator = "\t";

    /**
     * Name of the decimal formatter to set the number of digits displayed
     */
    private NumberFormat decimalForm;

    private boolean printId         = false;
    private boolean printNaturalId  = false;
    private String  naturalIdName = "ID";


    /**
     * Constructor for the one without precision paramter.
     *
     * @param output default decimal precision is set
     */
    public MDSimilarityTableWriter(final PrintStream output) {
        this.output = output;
        decimalForm = NumberFormat.getInstance();
        setPrecision(DEFAULT_OUTPUT_PRECISION);
    }


    /**
     * Constructor of <tt>MDSimilarityTableWriter</tt>
     *
     * @param output    output pipe for the matching records
     * @param precision number of digits after decimal point
     */
    public MDSimilarityTableWriter(final PrintStream output, final int precision) {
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
        if (decimalForm instanceof DecimalFormat) {
            decimalForm.setMinimumFractionDigits(precision);
            decimalForm.setMaximumFractionDigits(precision);
            decimalForm.setGroupingUsed(false);
            // the symbols are returned as a copy, so they have to be set back
            DecimalFormatSymbols symbols = ((DecimalFormat) decimalForm).getDecimalFormatSymbols();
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
        MDSet sample = similarity.getQuery(0);
        createLabels(sample);
        int pi = 0;
        for (int q = 0; q < nQueries; q++) {
            if (similarity.isComponentWise()) {
                for (int d = 0; d < sample.size(); d++) {
                    final MolecularDescriptor descr = sample.getDescriptor(d);
                    for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                        if (similarity.isUsedMetric(d, m)) {
                            output.print(separator + labels.get(pi++));
                        }
                    }
                }
            }
            else {
                output.print(separator + labels.get(pi++));
            }
        }
        output.println();
    }


    /**
     * Interface method for the Counter that writes the matching compounds and the
     * distances from the queries.
     */
    public void write(final MDSet descr, final boolean passed) {
        if (passed) {
            if (printId) {
                output.print(descr.getId());
            }
            if (printNaturalId) {
                if (printId) {
                    output.print(separator);
                }
                output.print(descr.getNaturalId());
            }
            for (int q = 0; q < similarity.getNrOfQueries(); q++) {
                if (similarity.isComponentWise()) {
                    for (int d = 0; d < descr.size(); d++) {
                        MolecularDescriptor descrComp = descr.getDescriptor(d);
                        for (int m = 0; m < descrComp.getNumberOfMetrics(); m++) {
                            if (similarity.isUsedMetric(d, m)) {
                                output.print(separator);
                                output.print(decimalForm.format(similarity.getDissimilarityCoeff(q, d, m)));
                            }
                        }
                    }
                }
                else {
                    output.print(separator);
                    output.print(decimalForm.format(similarity.getDissimilarityCoeff(q, 0, 0)));
                }
            }
            output.println();
        }
        count();
    }


    /**
     * Closes the output.
     */
    public void close() {
        output.close();
    }
}
