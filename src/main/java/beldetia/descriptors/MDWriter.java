package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * This class defines writer streams for descriptors. In order to instantiate
 * a more specific, higher level writer class one has to implement the put( )
 * and close( ) methods for the specific output.
 */
public abstract class MDWriter {

    /**
     * Names of the descriptors to be written.
     */
    protected String[] mdNames = null;


    /**
     * Constructor for the MDWriter object
     */
    protected MDWriter() {
    }


    /**
     * initiates a local array to store descriptor names
     *
     * @param descriptorCount number of descriptors to be written
     */
    protected MDWriter(int descriptorCount) {
        mdNames = new String[descriptorCount];
    }


    /**
     * Gets the descriptor parameters.
     *
     * @param index of the descriptor in the set to be written
     * @return MDParameters parameters of the descriptor
     */
    public abstract MDParameters getMDParameters(int index);


    /**
     * Puts a molecule into the writer stream.
     *
     * @param mol the molecule to be written
     * @throws MDWriterException if writing fails
     */
    public abstract void put(Molecule mol, int index)
            throws MDWriterException;


    /**
     * Finalizes the writer stream
     *
     * @throws MDWriterException if closing fails
     */
    public abstract void close()
            throws MDWriterException;
}
