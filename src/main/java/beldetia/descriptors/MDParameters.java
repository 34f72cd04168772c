package beldetia.descriptors;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.standardizer.StandardizerUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * This class holds the parameters of a descriptor type together with their XML document.
 * Per-metric values live in parallel lists that are indexed like the ParametrizedMetric nodes.
 */
public class MDParameters {
    
    /** The default scale factor (used if a scale factor is not given).
     * The current default value is 1.0 for all parametrized descriptors.
     */
    static final public float DEFAULT_SCALE_FACTOR = 1.0f;
    
    /** The default asymmetry factor (used if an asymmetry factor was not given). 
     * The enabling of asymmetric weighting should be done with calling MDParameters.isAsymmetric() first.
     */
    static final public float DEFAULT_ASYMMETRY_FACTOR = 0.0f;

    /** The default for the weight (used if a weight was not given).
     * The enabling of weighting should be done with calling MDParameters.isWeighted() first.
     */
    static final public float DEFAULT_WEIGHT = 1.0f;
    
    /** Default number of digits after the decimal point in XML output. */
    static final public int DEFAULT_OUTPUT_PRECISION = 2;
    
    
    /** The MolecularDescriptor or Fingerprint cell size (size of features in bits, size of similarity counters in bits.)
    */
    protected int cellSize = 0;
    
    /** The MolecularDescriptor or Fingerprint length (length of MolecularDescriptor vectors in cells).
    */
    protected int length = 0;
    
    /** The MolecularDescriptor or Fingerprint size in bytes.
    */
    protected int internalSize = 0;
    
    /**
     * A MolecularDescriptor whose parameters determine the parameters:
     * TAverage, LeadScreen targets, virtual Sample should be otherwise compatible with it.
     */
    private MolecularDescriptor scalingHypothesis = null;
    
    
    /** Fingerprint or MolecularDescriptor data related to a Sample or to a LeadScreen target.
     */
    protected byte[] data=null;
    
    /**
     * Path to XML parameter configuration file.
     * Path name is set when reading XML parameter files.
     */
    protected String configFilePath = null;
    
    /** SAX reader used for parsing XML configurations. */
    private SAXReader reader = null;
    /**
     * Parameter configuration read and to be output in XML format.
     */
    protected Document document = null;
    
    /**
     * The standardizer configuration node.
     */
    protected Node standardizerConfigurationNode = null;
    
    /** Similarity node. */
    protected Element similarityNode = null;
    
    /**
     * Screening configuration node.
     * (The name is general to be able to handle different screening tasks)
     */
    protected Node screeningConfigurationNode = null;
    
    /**
     * Parametrized mertics configuration node.
     */
    protected Element parametrizedMetricsNode = null;
    
    /**
     * Parametrized mertic nodes.
     */
    protected List parametrizedMetricNodes = null;
    
    /**
     * The list of utilized parametrized distance metrics.
     * The keys are unique and can also be unique names associated with
     * actual metrics  which in turn associated with MolecularDescriptor on which they are applied
     */
     protected ArrayList parametrizedMetrics = new ArrayList();
     
     /** The list of metric indexes belonging to metrics. */
     protected ArrayList metricIndexes = new ArrayList();
     
     /** The list of scale factors (storage of parameters).
      *  Null means not given.
     */
    protected ArrayList scaleFactors = new ArrayList();
    
    /**
     * Alpha value in case of Tversky calculations.
     */
    protected ArrayList<Float> tverskyA = new ArrayList();
    
    /**
     * Beta value in case of Tversky calculations.
     */
    protected ArrayList<Float> tverskyB = new ArrayList();
    
     /** The list of (optional) asymmetry factors (storage of parameters).
      *  Null means not given.
     */
    protected ArrayList asymmetryFactors = new ArrayList();
    
     /** The list of optional thresholds (storage of parameters).
      *  Null means not given.
     */
    protected ArrayList thresholds = new ArrayList();
    
     /** Lists of normalized parameters (storage of parameters).
      *  Null means not given.
     */
    protected ArrayList normalized = new ArrayList();
    
    /** The (optional) default weight (for weights other than the leadscreen targets');
     *  only defined for normalized weights.
    **/
    protected float defaultWeight = DEFAULT_WEIGHT;
    
    /** The weight vectors of the metrics, null if a metric is not weighted.
    *      Dimensions: [metricIndex][weightIndex].
    *  If cellwiseWeights[mi] is true then the i. weight element belongs to the i. cell.
     */
     protected ArrayList weights = new ArrayList();
    
   /** Linking weights with cells.
       * Tells if weights are location dependent or not. If true then the i. weight element belongs to the i. cell.
    */
    protected ArrayList cellwiseWeights = new ArrayList();
    
    /** Number of precision digits in XML output. */
    protected int outputPrecision = DEFAULT_OUTPUT_PRECISION;
    
    /**
     * Currently selected parametrized metric index (-1 if none is selected yet).
     */
    protected int currentMetricIndex = -1;
    
    /** MolecularDescriptor object based on this MDParameters object. */
    protected MolecularDescriptor md = null;
    
     /** Factory for writing XML attributes that need floating point numbers.
       * Uses dot decimal separator (only applicable if grouping is not used). */
    protected NumberFormat decForm = null;

    /** The generator of actual descriptors. */
    protected MDGenerator generator = null;
    
    /** Mandatory structure standardizer. */
    protected Standardizer standardizer = null;
    
    
    
    /**
     * Constructs MDParameters with defaults.
    */
    protected MDParameters(){
        // The number format comes from the default locale, so the separator is forced to a dot and
        // grouping is turned off. Attribute values then read back with Float parsing in any
        // locale. For example, 1234.5 at precision 2 is written as "1234.50", not "1.234,50". The
        // settings only apply when the instance is a DecimalFormat.
        reader = createReader();
        decForm = NumberFormat.getInstance();
        if(decForm instanceof DecimalFormat){
            ((DecimalFormat)decForm).setMaximumFractionDigits(outputPrecision);
            ((DecimalFormat)decForm).setMinimumFractionDigits(outputPrecision);
            ((DecimalFormat)decForm).setGroupingUsed(false);
            DecimalFormatSymbols dfs = ((DecimalFormat)decForm).getDecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            ((DecimalFormat)decForm).setDecimalFormatSymbols(dfs);
        }
    }
    
    /**
     * Creates a SAX reader that does not resolve external entities.
     */
    private static SAXReader createReader(){
        // External entities and external DTDs are switched off for parsing. A parser that lacks a
        // feature keeps its own default for it.
        SAXReader saxReader = new SAXReader();
        try{
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }catch(SAXException e){
            // the parser does not support these features, its defaults are kept
        }
        return saxReader;
    }
    
    
    /**
     * Initializes parameter adding the descripor parameter configuration frame to the document
     * and creates parameterization arrays.
     * At least a default parametrized metric is set up over the default metric if none.
     */
    protected void initParameters(){
        // The document is built only once. Later calls keep it and only reset the index and the
        // default metric.
        if(document == null) {
            try {
                String def = getDefaultDocumentFrame();
                if(def != null){
                    document = reader.read(new StringReader(def));
                    processDocument(true);
                    readValues(true);
                }
                else{
                    createStandardizer();
                }
            }catch(Exception e){
                throw new RuntimeException("Failed to create default XML configuration.", e);
            }
        }
        //at this point metric parameter arrays are initialized
        currentMetricIndex = 0;
        //create default parametrized metric if none
        if( parametrizedMetrics.size() == 0 ){
            // The default metric uses the first dissimilarity metric name as both its name and its
            // metric. It is added to the lists only, and no ParametrizedMetric node is created for
            // it.
            appendParametrizedMetric(md.getDissimilarityMetrics()[0], md.getDissimilarityMetrics()[0]);
        }
    }
    
   /**
    * Creates parameters from string containing XML document.
    * Old parameter keys, metric and weight lists get lost.
    * Replaces standardizer configuration (if any) or installs a default one if missing.
    */
    public void fromString(String parameterString) throws MDParametersException {
        
        // When the whole document is replaced, merge has no effect. The standardizer is rebuilt
        // from the new document or from the default configuration.
        readFromXmlString(parameterString, false, true);
        initParameters();
    }
    
   /**
    * Creates parameters from an XML parameter file.
    * Old parameter keys, metric and weight lists get lost.
    * Replaces standardizer configuration (if any) or installs a default one if missing.
    */    
    public void fromFile(File parameterFile) throws MDParametersException {

        readFromXmlFile(parameterFile, false, true);
        initParameters();
    }
    
    /**
     * Adds metric and weight vector definitions from string containing XML document.
     * Only metric and weight lists are appended.
     * The current standardizer configuration is kept.
     */
    public void addParameters(String parameterString) throws MDParametersException {
        
        // The metrics are appended to the existing ParametrizedMetrics element, and the
        // standardizer is left as it is.
        readFromXmlString(parameterString, true, false);

    }
    
    /**
     * Adds metric and weight vector definitions from XML file.
     * Only metric and weight lists are appended.
     * The current standardizer configuration is kept.
     */
    public void addParameters(File parameterFile) throws MDParametersException {
        
        readFromXmlFile(parameterFile, true, false);
        
    }
    
   /**
    * Replaces parameters from string containing XML document.
    * Old parameter keys, metric and weight lists get lost. The existing standardizer
    * configuration is kept.
    */
    public void setParameters(String parametersString) throws MDParametersException {
        
        // The ParametrizedMetrics element is replaced, and the standardizer is left as it is.
        readFromXmlString(parametersString, false, false);
    }
    
    /**
     * Replaces parameters from an XML parameter file.
     * Old parameter keys, metric and weight lists get lost. The existing standardizer
    * configuration is kept.
     */
    public void setParameters(File parametersFile) throws MDParametersException {
        
        readFromXmlFile(parametersFile, false, false);
    }
    
    /**
     * Returns the whole document in XML format or an empty parameter frame.
    */
    @Override
    public String toString(){
        if(document != null)    //document is set
            return document.asXML();
        else
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n<MDParametersConfiguration Version =\"0.1\">\n</MDParametersConfiguration>\n";
    }
    
    /**
     * Returns the XML representation of screening configuration with only the metrics
     * whose given attribute has the given non-empty value.
     * The ScreeningConfiguration/ParametrizedMetrics tags are kept 
     * to let to separate between the ParametrizedMetrics and the ParametrizedMetric tags.
     * @param nodeName a unique descriptor type name like 'MolecularDescriptor' (not used).
     * @param attrib the name of the attribute which will be used 
     * for filtering the metrics (like 'ActiveFamily' or 'Metric')
     * @param value this will be used for filtering the metrics
     */
    public String getScreeningConfigurationString(String nodeName, String attrib, String value ) throws MDParametersException {
       
        
        // The screening configuration is cloned into a separate document so the filtering below
        // never changes the live document.
        Document configDoc = reader.getDocumentFactory().createDocument();
        Node copiedNode = (Node) screeningConfigurationNode.clone();
        configDoc.add(copiedNode.detach());
        //keep only the ParametrizedMetrics tag
        Element pm = null;
        Iterator configIterator = configDoc.getRootElement().elementIterator();
        Element e;
        while(configIterator.hasNext()){
            e = (Element)configIterator.next();
            if(e.getName().equals("ParametrizedMetrics")){
                pm = e;
            }else{
                e.detach();
            }
        }
        //metrics are collected first and detached after the loop
        ArrayList detachThese = new ArrayList();
        Iterator metricIterator = pm.elementIterator();
        while(metricIterator.hasNext()){
            e = (Element)metricIterator.next();
            // A metric is kept only if the attribute is present, non-empty and equal to value. An
            // empty or null value therefore never keeps any metric.
            if(! ( e.attributeValue(attrib, "").length() != 0 && e.attributeValue(attrib).equals(value) ) ){
                detachThese.add(e);
            }  
        }
        Iterator detachIterator = detachThese.iterator();
        while(detachIterator.hasNext()){
            ((Element)detachIterator.next()).detach();
        }
        return configDoc.asXML();
    }
    
    /**
     * Return the XML representation of a node.
     */
   protected String toString(Node node) throws MDParametersException{
        return node.asXML();
    }
    
     
    
    /** Sets the cell size in bits from 1 to 32. */
    public void setCellSize(int cellSize){
        // The bounds are inclusive: 1 and 32 are accepted, 0 and 33 are rejected.
        if(1 <= cellSize && cellSize <= 32){
            this.cellSize = cellSize;
        }else{
            throw new IllegalArgumentException(cellSize + " is out of range [1..32]");
        }
    }
    
   /**
    * Sets the MolecularDescriptor length in cells.
    * @throws MDParametersException in case of bad (non-positive) length value .
    */
    public void setLength(int length) throws MDParametersException {
        if(length < 1){
            throw new MDParametersException("Invalid MolecularDescriptor length: " + length + ", should be positive");
        }
        this.length = length;
    }

   /**
     * Sets scaling hypothesis: the MolecularDescriptor which is currently used
     * as scaling hypothesis (it determines the extreme values of the feature cell vectors for scaling).
    */
    public void setScalingHypothesis(MolecularDescriptor scalingHypothesis){
        this.scalingHypothesis = scalingHypothesis;
    }
    
    /** Sets scale factor of the current metric.
     * Scale factor must be a positive value.
     * @throws IllegalArgumentException if scaleFactor <= 0.
     */
    public void setScaleFactor(float scaleFactor){
        // Zero is rejected as well as negative values.
        if(scaleFactor <= 0){
            throw new IllegalArgumentException(scaleFactor + " <= 0 " + " is not allowed, should be greater than 0");
        }
        // The list entry and the XML node share currentMetricIndex, so both must already exist for
        // the current metric.
        scaleFactors.set(currentMetricIndex, new Float(scaleFactor));
        // The XML value is rounded to outputPrecision, while the stored Float is exact. For
        // example, 0.333 is written as "0.33".
        writeMetricParameter(scaleFactors, "ScaleFactor", currentMetricIndex, true);
    }
    
   /**
     * Sets asymmetry factor of the current metric.
     * Asymmetry factor of 0 means no asymmetric weighting.
     * Any value is accepted.
     */
    public void setAsymmetryFactor(float af){
        asymmetryFactors.set(currentMetricIndex, new Float(af));
        writeMetricParameter(asymmetryFactors, "AsymmetryFactor", currentMetricIndex, true);
    }
    
    
    /** Sets dissimilarity threshold of the current metric. 
     * Threshold values in case of MolecularDescriptor in the range of [0..inf].
     * For similarity metrics it is usually in [0..1.0].
     * If not set, the default threshold of the metric is used, see {@link #getThreshold(int)}.
     * Any value is accepted (even negative ones).
     */
    public void setThreshold(float th){
        thresholds.set(currentMetricIndex, new Float(th));
        writeMetricParameter(thresholds, "Threshold", currentMetricIndex, true);
    }

   /**
    * Sets weights of the current metric and marks them as cellwise weights.
    */
    public void setWeights(float[] w){
        weights.set(currentMetricIndex , w);
        setCellwiseWeights(true);
        Element n = (Element)parametrizedMetricNodes.get(currentMetricIndex);
        StringBuffer sb = new StringBuffer();
        float[] fws =  (float[])weights.get(currentMetricIndex);
        // Each weight is rounded to outputPrecision and followed by a space, including after the
        // last one. For example, {0.5f, 2f} is written as "0.50 2.00 ". The in-memory array keeps
        // full precision, and the array passed in is stored itself, not a copy.
        for(int i=0; i<fws.length; i++){
            sb.append( decForm.format(fws[i] ) + " " );
        }
        n.addAttribute("Weights", sb.toString());
    }
    
    /**
     * Sets wether the current weight vector will be used for cell- or sample-position
     * related weighting or not.
     * Default value is false.
     */
    public void setCellwiseWeights(boolean c){
        cellwiseWeights.set(currentMetricIndex, new Boolean(c));
    }
    
    /**
     * Sets wether the current distance values will be normalized or not.
     */
    public void setNormalized(boolean yes) {
        normalized.set(currentMetricIndex, new Boolean(yes));
        writeMetricParameter(normalized, "Normalized", currentMetricIndex, false);
    }
    
    
    /**
     * Sets precision in XML output.
     */
    public void setOutputPrecision(int precision){
        outputPrecision = precision;
        ((DecimalFormat)decForm).setMaximumFractionDigits(outputPrecision);
        ((DecimalFormat)decForm).setMinimumFractionDigits(outputPrecision);
    }
    
    /**
     * Sets current parametrized metric index.
     * @throws IllegalArgumentException in case of out of range index.
     */
    public void setCurrentParametrizedMetric(int metricIndex) {
        if(metricIndex >= parametrizedMetrics.size()) {
            throw new IllegalArgumentException("Invalid parametrized metric  index: " + metricIndex);
        }
        currentMetricIndex = metricIndex ;
    }
    
    /**
     * Sets wether to create statistics file in XML format.
     */
    public void setCreateStatistics(boolean createStatistics){
        generator.setCreateStatistics(createStatistics);
    }
    
    /**
     * Adds a new parametrized metric and its parameters to configuration.
     * The metric type will be identified by the value of metric.
     * The metric should be already successfully tested for being a correct metric.
     * The activeFamily defines which descriptor type will be handles specified by the metric.
     * If the family is not defined then "Generic" is used.
     * If the metric name is not defined then a default unique name is assigned.
     * @param activeFamily use descriptor types defined in type ID groups.
     * @returns the new metric's index unique for a descriptor type.
     * @throws IllegalArgumentException if the metric is missing.
     */
    public int addParametrizedMetric(String name, String metric, String activeFamily) throws MDParametersException {
        
        int mi;
        
        if(metric == null || metric.length() == 0) {
            throw new IllegalArgumentException("Missing metric name.");
        }
        else{    
        
            if(activeFamily == null || activeFamily.length() == 0) {
                activeFamily = new String("Generic");
            }
            // The composed name must be unique too. A second call with the same family and metric
            // and no name therefore fails.
            if(name == null || name.length() == 0){   //compose a metric name
                name = new String(activeFamily + " by " + metric);
            }
            mi = parametrizedMetrics.indexOf(name);
            if(mi != -1){
                throw new MDParametersException("Metric name " + name + " is not unique");
            }
            
            // The lists are extended first, then the node is added, and then the node list is
            // re-queried, so list index and node index stay equal.
            mi = appendParametrizedMetric(name, metric);
            addParametrizedMetricNode(name, activeFamily, metric);
            parametrizedMetricNodes = parametrizedMetricsNode.selectNodes("ParametrizedMetric");
        }
        
        return mi;
        
    }
    
    /**
     * Returns MolecularDescriptor element length in cells.
    */
    public int getLength(){
        return(length);
    }

    /**
     * Returns cell size in bits.
    */
    public int getCellSize(){
        return(cellSize);
    }

    /**
     * Returns MolecularDescriptor length in bytes or 0 if not defined yet.
    */
    public int getInternalSize(){
        return(internalSize);
    }
    
    /**
     * Returns descriptor or fingerprint data as a byte array.
    */
    public byte[] getData(){
        return(data);
    }
    
    /**
     * Returns the index of the current parametrized metric.
    * MolecularDescriptor parameters can be used referred as family members by an array index.
     */
    public int getCurrentMetricIndex(){
        return(currentMetricIndex);
    }
    
    /**
     * Returns the number  of parametrized metrics/parameterized MolecularDescriptor family members.
     */
    public int getNumberOfMetrics(){
        return(parametrizedMetrics.size());
    }
    
    /**
     * Returns the number of weight elements of the current metric.
     */
    public int getNumberOfWeights(){
        return(getNumberOfWeights(this.currentMetricIndex));
    }
    
     /**
     * Returns the number of weight elements of a parametrized metric; 0 in this class.
     */
     protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException{
        return(0);
     }
     
    /**
     * Returns dissimilarity threshold of a metric specified by the metric index.
     * Throws an IndexOutOfBoundsException if metricIndex is out of range.
     * The default dissimilarity threshold will be returned if not defined in the document.
     */
    public float getThreshold(int metricIndex){
        float out;
        Object dt = thresholds.get(metricIndex);
        if(dt != null){
            out = ((Float)dt).floatValue();
        }
        else{                   //use default value
            // With no threshold of its own, the metric's internal index selects a default
            // threshold from the descriptor.
            out = md.getDefaultDissimilarityMetricThresholds()[((Integer)metricIndexes.get(metricIndex)).intValue()];
        }
        return(out);
    }
    
    /**
     * Returns dissimilarity threshold of the current metric.
     * The default dissimilarity threshold will be returned if not defined.
     */
    public float getThreshold(){
        return(getThreshold(currentMetricIndex));
    }
    
    /**
     * Returns the MolecularDescriptor used as scaling hypothesis.
     */
    public MolecularDescriptor getScalingHypothesis(){
        return(scalingHypothesis);
    }
    
    /**
     * Returns the internal metric index identifying the current metric.
     * Return the default metric index - this is the ID of the default metric
     * associated with the descriptor type of the current metric.
    * MolecularDescriptor parameters can be referred as family members by an array index.
     */
    public int getInternalMetricIndex(){
        Object mi = metricIndexes.get(currentMetricIndex);
        // A null internal index falls back to the descriptor's default metric.
        return(mi == null  ? md.getDefaultMetricIndex() : ((Integer)mi).intValue());
    }
    
    /**
     * Returns a name of a metric.
    * MolecularDescriptor parameters can be referred as family members by metric name.
     */
    public String getMetricName(){
        return( (String)parametrizedMetrics.get(currentMetricIndex) );
    }
    
   /**
    * Returns a name of a parametrized metric specified by an index.
     */
    public String getMetricName(int metricIndex){
        return( (String)parametrizedMetrics.get(metricIndex) );
    }
    
   /**
    * Returns a metric index associated a metric name.
     */
    public int getMetricIndex(String name){
        return( parametrizedMetrics.indexOf(name) );
    }
    
    /**
     * Returns scale factor of the current metric.
     * The default scale factor will be returned if not defined.
     */
    public float getScaleFactor(){
        Object sf = scaleFactors.get(currentMetricIndex);
        return((sf ==null  ? DEFAULT_SCALE_FACTOR : ((Float)sf).floatValue()));
    }
    
    /**
     * Returns asymmetry factor of the current metric.
     */
    public float getAsymmetryFactor(){
        Object af = asymmetryFactors.get(currentMetricIndex);
        return((af ==null  ? DEFAULT_ASYMMETRY_FACTOR : ((Float)af).floatValue()));
    }
    
   /**
    * Returns the weight vector of the current metric or null if not weighted.
    */
    public float[] getWeights(){
        return( (float[]) weights.get(currentMetricIndex) );
    }
    
    /**
     * Returns alpha of the current metirc.
     */
    public float getTverskyAlpha(){
        return tverskyA.get(currentMetricIndex).floatValue();
    }
    
    /**
     * Returns beta of the current metirc.
     */
    public float getTverskyBeta(){
        return tverskyB.get(currentMetricIndex).floatValue();
    }
    
    /**
     * Returns same package access to the generator instance.
     */
    MDGenerator getGenerator(){
        return(generator);
    }

    
     /** Returns if the weight elemetns can be applied cellwise (or only sample, according to cell bit code). */
    public boolean isCellwiseWeights(){
        return(  ((Boolean)cellwiseWeights.get(currentMetricIndex)).booleanValue() );
    }
    
    /**
     * Returns decimal format used in XML encoding.
     */
    public DecimalFormat getDecForm(){
        return((DecimalFormat)decForm);
    }

    /**
     * Delivers if the current metric will result scaled descriptor values.
    */
    public boolean isScaled(){
        // This is true whenever a scale factor was given, even if it equals DEFAULT_SCALE_FACTOR.
        return( scaleFactors.get(currentMetricIndex) != null);
    }
    
    /**
     * Delivers is the current metric will result asymmetric descriptor values.
    */
    public boolean isAsymmetric(){
        return( asymmetryFactors.get(currentMetricIndex) != null);
    }

    /**
     * Delivers is the current metric will result weighted descriptor values.
    */
    public boolean isWeighted(){
        return( weights.get(currentMetricIndex) !=null );
    }
    
    /** Delivers if the current metric will result normalized descriptor values. */
    public boolean isNormalized(){
        Boolean n = ((Boolean)normalized.get(currentMetricIndex));
        // A missing value counts as not normalized.
        return(  n == null ? false : n.booleanValue() );
    }
    
    /** Returns if utilizing a structure standardizer is mandatory. */
    public boolean isStandardizationMandatory(){
        return(true);
    }
    
    /** Returns the default structure standardizer configuration.
     * @see StandardizerUtil#DEFAULT_STANDARDIZER_CONFIG
     */
    public static String getDefaultStandardizerConfiguration(){
        return StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG;
    }
    
    /**
     * Provides the XML string of the default document frame used when a new parameter object is created.
     * The return value is null when the descriptor parameter provides no default document frame.
     */
    public String getDefaultDocumentFrame(){
        return(null);
    }
    
    /**
     * Standardize molecule using the standardizer (if any).
     * The given molecule is cloned before standardization, so it is not changed.
     * @return the standardized molecule (it may be returned unchanged) 
     */
    public Molecule standardize(Molecule m){
        Molecule sm;
        if(standardizer != null){
            // The molecule is cloned only when a standardizer exists. Otherwise the same instance
            // is returned, so changes made by the caller affect the input.
            sm = m.cloneMolecule();
            standardizer.standardize(sm);
        }
        else{
            sm = m;
        }
        return sm;
    }

    
    /**
     * Reads parameter arraylists and members from config file. Replaces 
     * or keeps the current standardizer configuration depending on reading all or not.
     * @param file a file containing the XML configuration. 
     * @param merge true means the loaded metrics are appended to the present ones.
     * @param all true means the whole document is replaced.
     * Its structure must be checked outside of this method.
     * Existing configurations are re-used to fill in.
     * Expected XML root element must be <DescriptorType>Configuration.
     * @throws MDParametersException in case of bad values.
     */
    protected void readFromXmlFile(File file, boolean merge, boolean all) throws MDParametersException{

        // The directory is recorded before parsing, so it is set even if the file turns out to be
        // unreadable.
        configFilePath = getFilePath(file);
        try {
            // The steps run in a fixed order: replace or import nodes, then rebind the node
            // fields, then read values. readValues relies on the fields set by processDocument.
            Document doc = reader.read(file);
            if(all){
                document = doc;
            }else{
                importNodes(doc, merge);
            }
            processDocument(all);
            readValues(all);
        } catch (DocumentException de) {
            throw new MDParametersException("Bad XML config file.", de);
        }catch (Exception e) {
            throw new MDParametersException("Cannot read XML configuration file", e);
        }
    }

   /**
    * Reads parameter arraylists and members from config string. Does nothing for a null or empty string.
    * @param xml a string containing the XML configuration.
    * @param merge true means the loaded metrics are appended to the present ones.
    * @param all true means the whole document is replaced.
    * Its structure must be checked outside of this method.
    * Existing configurations are re-used to fill in.
    * Expected XML root element must be <DescriptorType>Configuration.
    * @throws MDParametersException in case of bad values.
    */
    protected void readFromXmlString(String xml, boolean merge, boolean all) throws MDParametersException{
        
        // A null or empty string leaves the current state unchanged.
        if(xml == null || xml.length() == 0) {
            return;
        }
        try {
            Document doc = reader.read(new StringReader(xml));
            if(all){
                document = doc;
            }else{
                importNodes(doc, merge);
            }
            processDocument(all);
            readValues(all);
        } catch (DocumentException de) {
            throw new MDParametersException("Bad XML configuration string: " + xml, de);
        }
    }

    /**
     * Checks the document version; does nothing in this class.
     */
    protected void checkDocumentVersion(String docType, String version) throws MDParametersException{
    }
    
    /**
     * Parses the document and assigns node members to XML DOM nodes.
     * @param all if true then the standardizer configuration is also processed
     * (a default one is installed if missing) and the standardizer is re-created.
     */
    protected void processDocument(boolean all) throws MDParametersException{
        // The standardizer configuration is touched only when the whole document was replaced.
        // Merging or replacing metrics keeps the current standardizer.
        if(all){
            standardizerConfigurationNode = document.selectSingleNode("//*/StandardizerConfiguration");
            if(standardizerConfigurationNode == null && isStandardizationMandatory() ){
                createDefaultStandardizerConfiguration();
            }
            createStandardizer();
        }    

        screeningConfigurationNode = document.selectSingleNode("//*/ScreeningConfiguration");
        // Without a ScreeningConfiguration, the node fields keep whatever values they held before.
        if( screeningConfigurationNode == null ) {
            return;
        }
        parametrizedMetricsNode = (Element) screeningConfigurationNode.selectSingleNode("ParametrizedMetrics");
        // A ScreeningConfiguration is expected to contain a ParametrizedMetrics element.
        parametrizedMetricNodes =  parametrizedMetricsNode.selectNodes("ParametrizedMetric");
    }
    
    /** Builds a StandardizerConfiguration node from the default configuration XML string
     * and adds it to the document root.
     * @see #getDefaultStandardizerConfiguration()
     * @see Document#selectSingleNode(String)
     */
    private void createDefaultStandardizerConfiguration(){
        try{
            Document doc = reader.read(new StringReader(getDefaultStandardizerConfiguration()));
            standardizerConfigurationNode = doc.selectSingleNode("StandardizerConfiguration");
            if(standardizerConfigurationNode == null){
                throw new RuntimeException("Internal error: bad or missing default standardizer configuration.");
            }
            // A dom4j node can have only one parent, so it is detached from the temporary document
            // before it is added to the root.
            standardizerConfigurationNode.detach();
            document.getRootElement().add(standardizerConfigurationNode);
            if(standardizerConfigurationNode == null)
                throw new RuntimeException("Failed to set up standardizer configuration.");
        }catch (Exception e) {
            throw new RuntimeException("Internal error: failure to set up default standardizer configuration.", e);
        }
    }
    
    /**
     * Creates the standardizer instance from the standardizer configuration node,
     * or from the default configuration if there is no such node.
     * Standardizer failures are converted to MDParametersExceptions.
     * @throws MDParametersException if the standardizer cannot be initialized.
     */
    private void createStandardizer() throws MDParametersException{
        String standardizerConfigurationString = getDefaultStandardizerConfiguration();
        if(standardizerConfigurationNode != null){
            // The configuration is copied into its own document, so serializing it does not move
            // the live node out of the parameter document.
            Document document = DocumentHelper.createDocument();
            document.setRootElement(((Element) standardizerConfigurationNode).createCopy());
            StringWriter strwriter = new StringWriter();
            XMLWriter xmlwriter = new XMLWriter(strwriter, OutputFormat.createPrettyPrint());
            
            try{
                xmlwriter.write(document);
            }catch(java.io.IOException e){
                throw new MDParametersException("Initialization of Standardizer failed", e);
            }finally{ 
                try{
                    xmlwriter.close();
                } catch(IOException e){}
            }
                standardizerConfigurationString = strwriter.toString();
        }
        // With no configuration node, the default configuration string is used. A standardizer is
        // therefore always created.
        standardizer = new Standardizer(standardizerConfigurationString);
        try {
            StandardizerUtil.checkStandardizer(standardizer);
        } catch(IllegalArgumentException e) {
            // Only the IllegalArgumentException from the check is converted. Exceptions from the
            // Standardizer constructor propagate unchanged.
            throw new MDParametersException("Initialization of Standardizer failed", e);
        }
    }
    
   /**
    * Reads/sets internal values and document nodes.
    */
   protected void readValues(boolean all) throws MDParametersException{

   }
    
    /**
     * Reads parametrized metrics and related parameter values values using all associations between
     * metric(s) and their parameters indirectly associated with a ParametrizedMetric node.
     * @throws MDParametersException if no metrics are defined or a required attribute is missing
     * (like the metric name).
     */
    protected void readMetricParameters() throws  MDParametersException {
        if(parametrizedMetricNodes == null || parametrizedMetricNodes.size() == 0 ){
            throw new MDParametersException("No metrics defined.");
        }
        currentMetricIndex = 0;
        //create arraylist elements
        for(int i=0; i < parametrizedMetricNodes.size() ; i++){
            Element mp = (Element)parametrizedMetricNodes.get(i);
            //default family is Generic
            String family = mp.attributeValue("ActiveFamily");
            if(family == null){
                family = new String("Generic");
            }
            String metric = mp.attributeValue("Metric");
            if(metric == null){
                throw new MDParametersException("Missing Metric name attribute");
            }            
            String name = mp.attributeValue("Name");
            // The composed name is written back to the node, so the XML and the list keep the same
            // unique key, for example "Generic by Tanimoto". The default family is not written
            // back.
            if(name == null){
                name = new String(family + " by " + metric);
                mp.addAttribute("Name", name);
            }
            // Reusing the index of an existing name means a re-read overwrites that metric's
            // parameters instead of adding a duplicate entry.
            int mi = parametrizedMetrics.indexOf(name);
            if(mi == -1){            //if a metric is new
                mi = appendParametrizedMetric(name, metric);
            }
                
            //read parameters

            String alpha = mp.attributeValue("TverskyAlpha");      //optional descriptor parameter
            // Each optional attribute that is missing resets its list entry to null, so stale
            // values from an earlier read do not survive. Text that is not a number makes new
            // Float throw NumberFormatException, which is not wrapped here.
            tverskyA.set(mi, alpha != null ? new Float(alpha) : null);
            String beta = mp.attributeValue("TverskyBeta" );      //optional descriptor parameter
            tverskyB.set(mi, beta != null ?  new Float(beta) : null);
            
            String sf = mp.attributeValue("ScaleFactor");      //optional descriptor parameter
            scaleFactors.set(mi, sf != null ? new Float(sf) : null);
            
            String af = mp.attributeValue("AsymmetryFactor");      //optional descriptor parameter
            asymmetryFactors.set(mi, af != null ? new Float(af) : null);

            String th = mp.attributeValue("Threshold");     //optional descriptor parameter
            thresholds.set(mi, th != null ? new Float(th) : null);
            
            String nm = mp.attributeValue("Normalized");
            // Any text other than "true" (case ignored) becomes false.
            normalized.set(mi, nm != null ? new Boolean(nm) : null);
            
            readMetricWeights(mp, mi);    //reads and assigns weights to the metric

        }

    }
    
    /**
     * Reads metric weight information from a parametrized metric node.
     * This method may be overwritten for a different algorithm for parsing the weigths
     * of a new weighted descriptor type.
     * The weight vector is read from the space separated values of the 'Weights' attribute;
     * the weights of the metric are set to null if the attribute is missing.
     * @throws MDParametersException in case of bad weight elements or parameters
     */
    protected void readMetricWeights(Element parametrizedMetric, int metricIndex) throws MDParametersException{
        // The cellwise flag is reset to false on every read. Only setWeights turns it on.
        cellwiseWeights.set(metricIndex, new Boolean(false));
        String wstr = parametrizedMetric.attributeValue("Weights");
        if(wstr != null){
            // Tokens are split on spaces, and runs of spaces are skipped. For example, "0.5 1 2 "
            // gives {0.5, 1.0, 2.0}. An attribute that is empty or all spaces gives a zero-length
            // array, not null, so the metric still counts as weighted.
            StringTokenizer stok = new StringTokenizer(wstr, " ");
            float[]  fws = new float[stok.countTokens()];
            int wi=0;
            while(stok.hasMoreTokens()){
                // Text that is not a number throws NumberFormatException.
                fws[wi] = Float.parseFloat( stok.nextToken());
                wi++;
            }
            weights.set(metricIndex, fws);
        }
        else{
            weights.set(metricIndex, null);
        }
    }
    
    /**
     * Adds a parameter as an attribute to a parametrized metric tag.
     * @param pl one of the parameter arrays.
     * @param mi metric index.
     */
    protected void writeMetricParameter(ArrayList pl, String attr, int mi, boolean useDecForm){
       // A null parameter leaves any existing attribute in place. useDecForm may only be true for
       // lists that hold Float values.
       if(pl.get(mi) != null){
            Element n = (Element)parametrizedMetricNodes.get(mi);
            n.addAttribute(attr, useDecForm ? decForm.format((Float) pl.get(mi)) : pl.get(mi).toString());
        }
    }
    
    /**
     * Adds to metric list and sets all parametes for the new metric to null.
     * @param name the unique descriptor name associated with the metric, see parametrizedMetrics.
     * @param metric descriptor family specific metric name like path, fingerprint, MolecularDescriptor, etc.
     * @returns index of the new metric. 
     */
    protected int appendParametrizedMetric(String name, String metric){
        // All parameter lists are parallel and are indexed by the position of the name in
        // parametrizedMetrics. Because mi is size-1, each add(mi, ...) appends only while every
        // list is as long as parametrizedMetrics was before this call.
        parametrizedMetrics.add(name);
        int mi = parametrizedMetrics.size()-1;
        // This stores the internal metric index the descriptor reports for the metric name.
        // getThreshold and getInternalMetricIndex look it up.
        metricIndexes.add(mi, new Integer(md.getDissimilarityMetricIndex(metric)));
        scaleFactors.add(mi, null);
        asymmetryFactors.add(mi, null);
        weights.add(mi, null);
        cellwiseWeights.add(mi, new Boolean(false));
        normalized.add(mi, null);
        thresholds.add(mi, null);
        tverskyA.add(mi,null);
        tverskyB.add(mi,null);
        return(mi);
    }

    /**
     * Appends a ParametrizedMetircs node to the document tree.
     */
    protected void addParametrizedMetricsNode(){
        if(parametrizedMetricsNode == null){
            // The newline text keeps child elements on separate lines in the XML output.
            parametrizedMetricsNode = ((Element)screeningConfigurationNode).addElement("ParametrizedMetrics").addText("\n");
        }    
    }
    
    /**
     * Adds a parametrized metric node with attributes.
     * @returns the parametrized metrics node.
     */
    protected Element addParametrizedMetricNode(String name, String activeFamily, String metric){
        if(parametrizedMetricsNode == null){
            addParametrizedMetricsNode();
        }
        parametrizedMetricsNode.addElement("ParametrizedMetric").addAttribute("Name", name).addAttribute("ActiveFamily", activeFamily).addAttribute("Metric", metric).addText("\n");
        return(parametrizedMetricsNode);
    }
    
    /**
     * Imports a parametrized metric and weight information from the given document into the current 
     * document tree, appending to or replacing the old information.
     * All metric parameters linked in up a ParametrizedMetrics node are copied.
     * @returns false if no parametrized mertics node or other problem
	 * @param doc source xml document
	 * @param merge tells if appending the loaded metrics to the ones already present in the original document
     */
    protected boolean importNodes(Document doc, boolean merge){
        try{
            Node newMetricNode = doc.selectSingleNode("//ScreeningConfiguration/ParametrizedMetrics");
            if(newMetricNode == null) {
                return(false);
            }
            // The node is cloned and detached so the source document is left untouched, and the
            // copy can be added under another parent.
            Element imported = (Element)newMetricNode.clone();
			imported.detach();
    			if(merge){
                //copy all nodes
				List metrics = imported.elements();
				Iterator it = metrics.iterator();
				while(it.hasNext()) {
                    Node nn = (Node)it.next();
					nn.detach();
					parametrizedMetricsNode.add(nn);
				}
			} else {
				// Without merge, the old ParametrizedMetrics element is swapped for the imported
				// copy. The parametrizedMetricsNode field still points at the detached element
				// until processDocument reassigns it.
				parametrizedMetricsNode.detach();
				((Element)screeningConfigurationNode).add(imported);
			}
            
            //clear old parameter lists etc
            setCurrentParametrizedMetric(0);
			// The lists are emptied so they can be refilled from the resulting ParametrizedMetric
			// nodes, for example by readMetricParameters. Until then, the lists and the XML nodes
			// do not match by index.
			parametrizedMetrics.clear();
            metricIndexes.clear();
            scaleFactors.clear();
            asymmetryFactors.clear();
            weights.clear();
            cellwiseWeights.clear();
            normalized.clear();
            thresholds.clear();
            return(true);
        }catch(MDParametersException p){ // technical exception should not reach this point
            p.printStackTrace();
        }
        return(false);
    }

    /**
        *
        * GetFilePath returns the parameters files' directory path
        *
        */

    private String  getFilePath(File f) {
        String fp = null;
        try{
            fp = f.getCanonicalPath();
            // This keeps the directory part of the canonical path. For example, "/a/b/p.xml"
            // becomes "/a/b". An IOException yields null.
            fp = fp.substring(0, fp.lastIndexOf(System.getProperty("file.separator")) );
        }
        catch (IOException e){
            return(null);
        }
        return(fp);
    }
    
     /******************************************************************
      *
      *        MDParameters Factory methods
      *
      *******************************************************************/


    /**
     * Returns the name of the type of the appropiate evaluatable descriptor type
     * extracted from the configuration string, or null if the configuration is null or empty.
     */
    public static String  getDescriptorTypeName(String xmlConfig)  {
        
        String docTypeName = null;
        
        int configStrPos = 0;
        
        // A null or empty configuration returns null without parsing.
        if(xmlConfig == null || xmlConfig.length() == 0){
            return(null);
        }
        
        SAXReader reader = createReader();
        Document doc = null;

        try {

                doc = reader.read(new StringReader(xmlConfig));
                Element r = doc.getRootElement();
                docTypeName = r.getName();
                
                // The name is cut at the first "Configuration". For example,
                // "MolecularDescriptorConfiguration" gives "MolecularDescriptor". Text after that
                // word is dropped rather than rejected.
                configStrPos = docTypeName.indexOf("Configuration");
                if(configStrPos == -1){
                    throw new MDParametersException("Malformed descriptor configuration. Document type name does not end with 'Configuration'. ");
                }
                return(docTypeName.substring(0, configStrPos ));
        }catch(DocumentException de) {
            throw new MDParametersException("Bad XML configuration file", de);
        }

    }
}
