package beldetia.descriptors;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenStorage;
import beldetia.struc.Molecule;

import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Descriptor for screening markush structures.
 * The descriptor must be configured before use through {@link #setParameters}
 * with an XML configuration document.
 * The matching screen handler is retrieved through the Java {@link java.util.ServiceLoader}
 * class from the available {@link beldetia.sss.screen.MarkushScreenHandlerFactory}
 * implementations.
 * Descriptor instances cache
 * their results: the targets and query instances store the actual data passed by
 * {@link #generate} or {@link #generateTargetDescriptor} and 
 * {@link #generateQueryDescriptor} respectively. These methods operate on the compounds
 * passed for descriptor generation or in {@link #fromData} from the internal persistent data.
 *
 */
public final class MarkushDescriptor extends MolecularDescriptor {

    /**
     * The descriptor's short name.
     */
    public static final String SHORT_NAME = "MSCR";

    private static final Log LOG = LogFactory.getLog(MarkushDescriptor.class);

    //cached internal data, set up by generate(), generateQueryDescriptor() or fromData()
    MarkushScreenStorage storage = null;

    //cached screen options if the descriptors is the query
    MarkushScreenOptions screenOptions = null;

    /** Default constructor.
     */
    public MarkushDescriptor() {
    }

    public MarkushDescriptor(MarkushDescriptorParameters params) {
        super(params);
    }

    /** Constructor when using descriptor's stand-alone.
     * @param params The XML document describing the parameters of the descriptor.
     */
    public MarkushDescriptor(String params) {
        setParameters(params);
    }

    /**
     * Constant 0.5.
     *
     * @return Constant 0.5
     */
    @Override
    public float getDefaultThreshold(int metricIndex) {
        return .5f;
    }

    /**
     * Special case for MarkushDescriptor.
     *
     * @return [0.5]
     */
    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return new float[] {0.5f};
    }

    public MarkushDescriptor(MarkushDescriptor md) {
        super(md.params);
        throw new UnsupportedOperationException("Not supported.");
        // FIXME implement MarkushDescriptor.copy constructor
    }

    /**
     * @throws UnsupportedOperationException always, copying is not supported
     */
    @Override
    public MarkushDescriptor clone() {
        return new MarkushDescriptor(this);
    }

    @Override
    public String getName() {
        return "Markush screen descriptor";
    }

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.MarkushDescriptorParameters";
    }

    /** Set parameters of the descriptor. This is an XML file describing the
     * settings of the MarkushScreen.
     * @param parameters The XML document describing the parameters of the descriptor.
     * @throws MDParametersException
     */
    @Override
    public void setParameters(String parameters) throws MDParametersException {
        if (params == null) {
            super.setParameters(new MarkushDescriptorParameters(parameters));
        } else {
            params.fromString(parameters);
        }
        storage = null;
    }

    /** Generate target descriptor.
     * @param m The molecule to generate the descriptor from.
     * @return always <tt>null</tt>
     * @throws MDGeneratorException
     */
    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        generateTargetDescriptor(m);
        return null;
    }


    /**
     * Returns number of persistent bytes needed to represent this
     * MarkushScreen target.
     * @return number of persistent bytes needed to represent this
     * MarkushScreen target.
     */
    public int getDataSize() {
        if(storage == null || ((MarkushDescriptorParameters) params).screenHandler == null) {
            return 1;
        }
        return storage.getRawDataSize();
    }

    /**
     * Creates the target descriptor data.
     * @return {0} when the target has not been generated successfully or if not configured
     */
    @Override
    public byte[] toData() {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) params).screenHandler;
            if(storage == null || screenHandler == null) {
                return new byte[]{0};
            }
            return storage.toRawData();
        } catch(Exception e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
        }
        return new byte[]{0};
    }

    /** Sets the state of the descriptor object from the given data.
     * @param dbRepr Binary data set from a database table column.
     */
    @Override
    public void fromData(byte[] dbRepr) {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) params).screenHandler;
            if(dbRepr == null || dbRepr.length <= 1 || screenHandler == null) {
                storage = null;
            } else {
                storage = screenHandler.fromRawData(dbRepr);
            }
        } catch(Exception e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }

    @Override
    public String toString() {
        byte[] data = toData();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < data.length; i++) {
            if(i > 0) {
                sb.append(' ');
            }
            sb.append(data[i]);
        }
        return sb.toString();
    }

    @Override
    public String toDecimalString() {
        return toString();
    }

    /**{@inheritDoc}
     * @throws {@link UnsupportedOperationException}
     */
    @Override
    public void fromString(String descr) throws ParseException {
        throw new UnsupportedOperationException("Not supported."); // FIXME implement correctly
    }

    /**{@inheritDoc}
     * @throws {@link UnsupportedOperationException}
     */
    @Override
    public float[] toFloatArray() {
        throw new UnsupportedOperationException("Not supported."); // FIXME implement correctly
    }

    /**{@inheritDoc}
     * @throws {@link UnsupportedOperationException}
     */
    @Override
    public void fromFloatArray(float[] descr) {
        throw new UnsupportedOperationException("Not supported."); // FIXME implement correctly
    }

    /**{@inheritDoc}
     * @return serialized String of stored byte array
     */
    @Override
    public String toBinaryString() {
        return toString();
    }

    /**
     * @return a pseudo metric for compatibility only, real metrics are defined in the markush configuration. 
     */
    @Override
    public String[] getDissimilarityMetrics() {
        return new String[] {"Similarity"};
    }

    /**{@inheritDoc}
     * @throws {@link UnsupportedOperationException}
     */
    @Override
    public float getDissimilarity(MolecularDescriptor other) {
        throw new UnsupportedOperationException("Not supported."); // FIXME implement correctly
    }

    /** Gets the dissimilarity coefficient of this descriptor and its argument.
     * This method can be omitted
     * albeit for other than empty descriptor implementation the user must be
     * provided by a getter of this metric.
     * @param other The descriptor to be compared.
     * @param parametrizedMetricIndex The index of the metric to be used. This
     * should be the one returned by one of the getXXXXIndex() methods.
     */
    @Override
    public float getDissimilarity(MolecularDescriptor other, int parametrizedMetricIndex) {
        return getDissimilarity(other);
    }

    /**
     * For MarkushDescriptor descriptor generation is done in two independent steps: here the
     * target is generated, the other is {@link #generateQueryDescriptor}.
     * @param targetMol target
     */
    public void generateTargetDescriptor(Molecule targetMol) throws MDGeneratorException {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) params).screenHandler;
            if(screenHandler == null) {
                storage = null;
            } else {
                storage = screenHandler.generateTargetDescriptor(targetMol);
            }
        } catch(UnsupportedMarkushException e) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + e.getMessage(), e);
            }
            storage = null;
        } catch (Exception e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }

    /** For MarkushDescriptor descriptor generation is done in two independent steps: here the
     * query is generated, the other is {@link #generateTargetDescriptor}.
     * @param queryMol query
     * @param screenOptions options to use
     * @throws MDGeneratorException
     */
    public void generateQueryDescriptor(Molecule queryMol, MarkushScreenOptions screenOptions) throws MDGeneratorException {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) params).screenHandler;
            if (screenHandler == null) {
                storage = null;
            } else {
                this.screenOptions = screenHandler.convertScreenOptions(screenOptions, queryMol);
                storage = screenHandler.generateQueryDescriptor(queryMol, this.screenOptions);
            }
        } catch(UnsupportedMarkushException e) {
            if(LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + e.getMessage(), e);
            }
            storage = null;
        } catch (Exception e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            storage = null;
        }
    }

    /** Passed when this instance is the query.
     * @param targetDescr target descriptor
     * @return decision
     */
    public boolean acceptTarget(MarkushDescriptor targetDescr) {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) params).screenHandler;
            if (storage == null || targetDescr.storage == null || screenHandler == null) {
                return true;
            }
            return screenHandler.accept(storage, targetDescr.storage, screenOptions);
        } catch(Exception e) {
            if(LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
        }
        return true;
    }
}
