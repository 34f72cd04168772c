package beldetia.descriptors;

import java.io.PrintStream;

/**
 * Descriptor similarity writes the best matching queries (that can have
 * different descriptor types) where their similarity coefficent is stored in a
 * property.
 *
 */
public class MDSimilaritySDfileWriter extends MDSimilarityResultWriter {

    /**
     * Constructor for the <tt>MDSimilaritySDfileWriter</tt> object
     *
     * @param output output pipe for the matching records
     */
    public MDSimilaritySDfileWriter(final PrintStream output) {
        this.output = output;
        this.writesMolecules = true;
    }


    /**
     * Interface method for the Counter that writes the best similarity matches
     * of the molecule in the SD field.
     */
    public void write(final MDSet descr, final boolean passed) {
        if (passed && mol != null) {
            if (labels == null) {
                createLabels(descr);
            }
            storeResults(descr);
            output.print(mol.toFormat("sdf"));
        }
        count();
    }


    /**
     * Closes the output.
     */
    public void close() {
        output.close();
    }


    /**
     * Stores the similarity results as properties of the molecule.
     */
    private void storeResults(final MDSet cds) {
        int pi = 0;
        // for all query findings and metrics
        for (int q = 0; q < similarity.getNrOfQueries(); q++) {
            if (similarity.isComponentWise()) {
                for (int d = 0; d < cds.size(); d++) {
                    final MolecularDescriptor descr = cds.getDescriptor(d);
                    for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                        if (similarity.isUsedMetric(d, m)) {
                            mol.setProperty((String) labels.get(pi++),
                                "" + similarity.getDissimilarityCoeff(q, d, m));
                        }
                    }
                }
            }
            else {
                mol.setProperty((String) labels.get(pi++),
                        "" + similarity.getDissimilarityCoeff(q, 0, 0));
            }
        }
    }
}
