package beldetia.descriptors;

import java.util.ArrayList;

/**
 * An implementation of the abstract MDReader class that processes MDSets
 * stored in an array rather than in a file or database. Useful in conjunction
 * with the MDConverter class to get an MDArray out of another readable
 * input type -- MDFileReader and MDDatabaseReader.
 *
 * @see MDReader
 * @see Generator
 */
public class MDArrayReader extends MDReader{

    private MDSet[] elements=null;

    private int nextElement=0;

    /**
     * Creates a reader over the given MDSet elements.
     *
     * @param theElements the MDSet elements to be handled by this reader
     * @see #getCloneResult()
     * @see #setCloneResult(boolean)
     */
    public MDArrayReader(final MDSet[] theElements) {
        elements=theElements;
        if (elements.length>0) mdSet=new MDSet(elements[0]);
        nextElement=0;
    }

    /**
     * This constructor uses the MDReader provided as a parameter to create
     * the array which will be returned by this class.
     * @param reader MDReader containing the elements
     * @throws MDReaderException if the passed reader throws an exception
     */
    public MDArrayReader(final MDReader reader) throws MDReaderException {
        final ArrayList readerElements=new ArrayList();

        boolean wasCloned=reader.getCloneResult();
        reader.setCloneResult(true);

        MDSet c=reader.next();
        while(c!=null) {
            readerElements.add(c);
            c=reader.next();
        }

        reader.setCloneResult(wasCloned);

        elements=new MDSet[readerElements.size()];

        for(int i=0; i<elements.length; i++)
            elements[i]=(MDSet)(readerElements.get(i));

        mdSet=reader.mdSet;
        nextElement=0;
        cloneResult=reader.cloneResult;
    }

    public void reset() throws MDReaderException {
        super.reset();
        nextElement=0;
    }

    public MDSet next() throws MDReaderException {
        MDSet mds;

        if (nextElement==elements.length) return null;

        mds=(cloneResult)?(MDSet)(mdSet.clone()):mdSet;

        mds.setId(id);
        if (generateId) id++;

        final MDSet toCopy;
        toCopy=elements[nextElement++];
        if (!generateId) mds.setId(toCopy.getId());

        for(int d=0; d<toCopy.size(); d++)
            mds.setDescriptor(d, toCopy.getDescriptor(d));

        return mds;
    }

    /**
     * Returns the size of the array holding the molecules.
     *
     * @return the number of molecules in the array
     */
    public int size() {
        return elements.length;
    }

    /**
     * Resets the reading position to the start of the array.
     *
     * @throws MDReaderException declared for the MDReader contract
     */
    public void close() throws MDReaderException {
        nextElement=0;
    }
}
