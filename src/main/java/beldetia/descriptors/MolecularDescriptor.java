package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.text.ParseException;

/**
 * The base of every molecular descriptor. A descriptor holds the values
 * generated from one molecule; its parameters (configuration, metrics,
 * thresholds, generator) live in a shared {@link MDParameters} object.
 * <code>toString()</code> and <code>fromString(String)</code> round-trip,
 * descriptor files are written and read that way.
 */
public abstract class MolecularDescriptor implements Cloneable {

    /** Known descriptor classes, searched for short names (getShortName()). */
    private static final String[] KNOWN_TYPES = {
        "beldetia.descriptors.ChemicalFingerprint",
        "beldetia.descriptors.PharmacophoreFingerprint",
        "beldetia.descriptors.Pharmacophore3DFingerprint",
        "beldetia.descriptors.ECFP",
        "beldetia.descriptors.BCUT",
        "beldetia.descriptors.MarkushDescriptor",
        "beldetia.descriptors.Descriptor3D",
        "beldetia.descriptors.scalars.Heavy",
        "beldetia.descriptors.scalars.Mass",
        "beldetia.descriptors.scalars.HAcc",
        "beldetia.descriptors.scalars.HDon",
        "beldetia.descriptors.scalars.LogP",
        "beldetia.descriptors.scalars.LogD",
        "beldetia.descriptors.scalars.TPSA"
    };

    /** The parameters, shared by descriptors of the same kind. */
    protected MDParameters params = null;

    public MolecularDescriptor() {
    }

    public MolecularDescriptor(MDParameters params) {
        this.params = params;
    }

    /**
     * Copies the parameters reference; subclasses copy the values.
     */
    public MolecularDescriptor(MolecularDescriptor d) {
        params = d.params;
    }

    /**
     * Creates an empty descriptor (no parameters set) of the given type.
     * @param type a full class name, a class name of
     * <code>beldetia.descriptors</code> or <code>beldetia.descriptors.scalars</code>,
     * or a short name (the <code>getShortName()</code> value, like CF, PF, ECFP)
     * @throws MDParametersException if the type is unknown or cannot be created
     */
    public static MolecularDescriptor newInstance(String type)
            throws MDParametersException {
        String[] names = (type.indexOf('.') != -1) ? new String[] {type}
                : new String[] {"beldetia.descriptors." + type,
                                "beldetia.descriptors.scalars." + type};
        for (int i = 0; i < names.length; ++i) {
            Class c = findClass(names[i]);
            if (c != null) {
                return create(c);
            }
        }
        for (int i = 0; i < KNOWN_TYPES.length; ++i) {
            Class c = findClass(KNOWN_TYPES[i]);
            try {
                MolecularDescriptor md = (c != null) ? create(c) : null;
                if (md != null && type.equals(md.getShortName())) {
                    return md;
                }
            } catch (MDParametersException e) {
                // a class that cannot be created has no instance to return
            }
        }
        throw new MDParametersException("Unknown descriptor type: " + type);
    }

    private static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static MolecularDescriptor create(Class c) throws MDParametersException {
        if (!MolecularDescriptor.class.isAssignableFrom(c)) {
            throw new MDParametersException(c.getName()
                    + " is not a molecular descriptor");
        }
        try {
            return (MolecularDescriptor) c.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new MDParametersException("Cannot create descriptor "
                    + c.getName(), e);
        }
    }

    public abstract MolecularDescriptor clone();

    /** Returns the long name of the descriptor type. */
    public abstract String getName();

    /** Returns the short name of the descriptor type (like CF). */
    public abstract String getShortName();

    /** Returns the full class name of the parameters class of this type. */
    public abstract String getParametersClassName();

    /** Returns if the descriptor needs an XML configuration; true by default. */
    public boolean needsConfig() {
        return true;
    }

    public MDParameters getParameters() {
        return params;
    }

    /** Sets the parameters (by reference). */
    public void setParameters(MDParameters params) throws MDParametersException {
        this.params = params;
    }

    /** Sets the parameters from an XML configuration string. */
    public abstract void setParameters(String xml) throws MDParametersException;

    public abstract byte[] toData();

    public abstract void fromData(byte[] data);

    /** Returns the descriptor in the form <code>fromString</code> reads. */
    public abstract String toString();

    public abstract String toDecimalString();

    /**
     * Returns the bit string form; only bit vector descriptors have one.
     * @throws UnsupportedOperationException for other descriptors
     */
    public String toBinaryString() {
        throw new UnsupportedOperationException(getName()
                + " has no binary string form");
    }

    /** Reads the descriptor from the form <code>toString</code> writes. */
    public abstract void fromString(String s) throws ParseException;

    public abstract float[] toFloatArray();

    public abstract void fromFloatArray(float[] f);

    /**
     * Generates the descriptor from a molecule.
     * @return the names of the properties the generation set in the molecule, or null
     */
    public abstract String[] generate(Molecule m) throws MDGeneratorException;

    /**
     * Generates the descriptor from a molecule given in a molecule format.
     * @param mol molecule source (SMILES, molfile, ...)
     */
    public String[] generate(String mol) throws MDGeneratorException {
        try {
            return generate(MolImporter.importMol(mol));
        } catch (MolFormatException e) {
            throw new MDGeneratorException("Cannot import molecule: "
                    + e.getMessage(), e);
        }
    }

    /** Returns the names of the dissimilarity metrics, the first is the default. */
    public abstract String[] getDissimilarityMetrics();

    public abstract float[] getDefaultDissimilarityMetricThresholds();

    /** Returns the internal index of the default metric; 0 by default. */
    public int getDefaultMetricIndex() {
        return 0;
    }

    /** Returns the default threshold of a metric given by internal index. */
    public float getDefaultThreshold(int metricIndex) {
        return getDefaultDissimilarityMetricThresholds()[metricIndex];
    }

    /**
     * Returns the internal index of a dissimilarity metric.
     * @throws IllegalArgumentException if the descriptor has no such metric
     */
    public int getDissimilarityMetricIndex(String metric) {
        String[] metrics = getDissimilarityMetrics();
        for (int i = 0; i < metrics.length; ++i) {
            if (metrics[i].equals(metric)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown metric " + metric
                + " for " + getName());
    }

    /** Returns the number of parametrized metrics. */
    public int getNumberOfMetrics() {
        return params.getNumberOfMetrics();
    }

    /** Returns the index of a parametrized metric by name, -1 if none. */
    public int getMetricIndex(String name) {
        return params.getMetricIndex(name);
    }

    /** Returns the name of the current parametrized metric. */
    public String getMetricName() {
        return params.getMetricName();
    }

    /** Dissimilarity by the current parametrized metric. */
    public abstract float getDissimilarity(MolecularDescriptor d);

    /** Dissimilarity by the given parametrized metric. */
    public abstract float getDissimilarity(MolecularDescriptor d, int parametrizedMetricIndex);

    /** Returns a lower bound of the dissimilarity; 0 by default. */
    public float getLowerBound(MolecularDescriptor d) {
        return 0;
    }
}
