package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * An ordered set of molecular descriptors of one molecule, with its id,
 * natural id and set parameters (descriptor weights and metrics).
 */
public class MDSet implements Cloneable {

    /** Dissimilarity value stored by the users of the set. */
    public float dissim;

    private MolecularDescriptor[] descriptors;
    private int id = 0;
    private String naturalId = null;
    private MDSetParameters parameters = null;

    public MDSet() {
        this(0);
    }

    /** Creates a set of n empty slots. */
    public MDSet(int n) {
        descriptors = new MolecularDescriptor[n];
    }

    /**
     * Deep copy: the descriptors are cloned, the parameters are shared.
     */
    public MDSet(MDSet s) {
        descriptors = new MolecularDescriptor[s.descriptors.length];
        for (int i = 0; i < descriptors.length; ++i) {
            if (s.descriptors[i] != null) {
                descriptors[i] = s.descriptors[i].clone();
            }
        }
        id = s.id;
        naturalId = s.naturalId;
        parameters = s.parameters;
        dissim = s.dissim;
    }

    /** Returns a deep copy, see {@link #MDSet(MDSet)}. */
    public Object clone() {
        return new MDSet(this);
    }

    public int size() {
        return descriptors.length;
    }

    public MolecularDescriptor getDescriptor(int i) {
        return descriptors[i];
    }

    public void setDescriptor(int i, MolecularDescriptor d) {
        descriptors[i] = d;
    }

    public void setDescriptors(MolecularDescriptor[] d) {
        descriptors = d;
    }

    /** Puts the descriptor into the first empty slot, or appends it. */
    public void addDescriptor(MolecularDescriptor d) {
        for (int i = 0; i < descriptors.length; ++i) {
            if (descriptors[i] == null) {
                descriptors[i] = d;
                return;
            }
        }
        MolecularDescriptor[] a = new MolecularDescriptor[descriptors.length + 1];
        System.arraycopy(descriptors, 0, a, 0, descriptors.length);
        a[descriptors.length] = d;
        descriptors = a;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNaturalId() {
        return naturalId;
    }

    public void setNaturalId(String naturalId) {
        this.naturalId = naturalId;
    }

    public MDSetParameters getParameters() {
        return parameters;
    }

    public void setParameters(MDSetParameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Generates every descriptor of the set from the molecule.
     * @return the names of the properties set in the molecule, or null if none
     */
    public String[] generate(Molecule m) throws MDGeneratorException {
        ArrayList tags = new ArrayList();
        for (int i = 0; i < descriptors.length; ++i) {
            String[] t = descriptors[i].generate(m);
            for (int j = 0; t != null && j < t.length; ++j) {
                if (!tags.contains(t[j])) {
                    tags.add(t[j]);
                }
            }
        }
        return tags.size() == 0 ? null : (String[]) tags.toArray(new String[tags.size()]);
    }

    /**
     * Returns the weighted sum of the descriptor dissimilarities, each by the
     * metric the set parameters give (by the current metric without parameters).
     */
    public float getDissimilarity(MDSet s) {
        float sum = 0;
        for (int i = 0; i < descriptors.length; ++i) {
            if (parameters == null) {
                sum += descriptors[i].getDissimilarity(s.descriptors[i]);
            } else {
                sum += parameters.getWeight(i) * descriptors[i].getDissimilarity(
                        s.descriptors[i], parameters.getMetricIndex(i));
            }
        }
        return sum;
    }

    /** Returns the weighted sum of the descriptor dissimilarity lower bounds. */
    public float getLowerBound(MDSet s) {
        float sum = 0;
        for (int i = 0; i < descriptors.length; ++i) {
            float w = (parameters == null) ? 1 : parameters.getWeight(i);
            sum += w * descriptors[i].getLowerBound(s.descriptors[i]);
        }
        return sum;
    }
}
