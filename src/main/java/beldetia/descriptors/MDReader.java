package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Reads descriptor sets (MDSet) one by one from a source: descriptor files,
 * molecule files or arrays.
 */
public abstract class MDReader {

    /** The set filled by next(); returned itself or cloned, see cloneResult. */
    protected MDSet mdSet = null;

    /** If true, next() returns a new copy of the set each time. */
    protected boolean cloneResult = false;

    /** If true, next() numbers the sets from 0 (from the last reset). */
    protected boolean generateId = false;

    /** The next id to be given. */
    protected int id = 0;

    /** The last molecule read (when the reader keeps it). */
    protected Molecule lastReadMolecule = null;

    /** Name of the molecule property holding the natural id, null if none. */
    protected String idTagName = null;

    /** Property names holding ready descriptor strings, by descriptor index. */
    protected ArrayList takeTags = new ArrayList();

    public MDReader() {
    }

    public MDReader(MDSet mdSet) {
        this.mdSet = mdSet;
    }

    /**
     * Returns the next descriptor set, or null at the end.
     */
    public abstract MDSet next() throws MDReaderException;

    public abstract void close() throws MDReaderException;

    /** Restarts reading; ids are generated from 0 again. */
    public void reset() throws MDReaderException {
        id = 0;
    }

    public boolean getCloneResult() {
        return cloneResult;
    }

    public void setCloneResult(boolean cloneResult) {
        this.cloneResult = cloneResult;
    }

    public void setGenerateId(boolean generateId) {
        this.generateId = generateId;
    }

    /**
     * The i-th descriptor is taken from the given molecule property when the
     * molecule has it, instead of being generated.
     */
    public void setTakeTag(int i, String tag) {
        while (takeTags.size() <= i) {
            takeTags.add(null);
        }
        takeTags.set(i, tag);
    }

    /**
     * Creates the i-th descriptor of the set.
     * @param type descriptor type, see {@link MolecularDescriptor#newInstance(String)}
     * @param param XML configuration of the descriptor
     */
    protected void createMDSetComponent(int i, String type, String param)
            throws MDParametersException {
        MolecularDescriptor md = MolecularDescriptor.newInstance(type);
        md.setParameters(param);
        mdSet.setDescriptor(i, md);
    }
}
