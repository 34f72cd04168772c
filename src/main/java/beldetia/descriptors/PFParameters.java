package beldetia.descriptors;

import org.nfunk.jep.ParseException;
import beldetia.pharmacophore.PMap;
import beldetia.pharmacophore.PMapper;
import beldetia.pharmacophore.PSymbols;
import beldetia.pharmacophore.RotBondCounter;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * A parameter class for 2D (topological) pharmacophore fingerprint descriptors.
 * <p>
 * The configuration is the PharmacophoreFingerprintConfiguration document of the 3D sibling:
 * the pharmacophore definition, the point symbols, the distance range and the colours are read
 * by a {@link PF3DParameters} object whose document this object shares. Distances are bond
 * counts. The fuzzy smoothing options and the PMAP tag are attributes of the
 * PharmacophoreFingerprintParameters element:
 * <pre>
 * &lt;PharmacophoreFingerprintParameters MinimalDistance="1" MaximalDistance="10"
 *     FuzzySmoothingFactor="0.5" GaussianCutoff="10" SmoothingBound="1"
 *     AsymmetricalSmoothing="false" IgnoreRotatableBonds="false" PMAPTag="PMAP"&gt;
 *     &lt;FuzzySmoothingVector Values="1 0.5 0.1"/&gt;
 *     &lt;FuzzySmoothingVector PointPair="a d" Values="1 0.3"/&gt;
 * &lt;/PharmacophoreFingerprintParameters&gt;
 * </pre>
 * A smoothing vector holds the values added at distances d, d&#177;1, ... around a pair's
 * distance d; the one without PointPair is the default of all pairs. The FBPA metric's
 * FuzzinessFactor is an attribute of its ParametrizedMetric.
 */
public class PFParameters extends MDParameters {

    /** Reads the pharmacophore definition, symbols, distances and colours of the shared document; its PMapper maps the features. */
    PF3DParameters pf3d = null;

    /** The PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/PharmacophoreFingerprintParameters node. */
    private Element fingerprintNode = null;

    /** Gaussian smoothing factor (sigma in bonds), 0 for crisp fingerprints. */
    private float fuzzySmoothingFactor = 0;
    /** No smoothing beyond this many sigmas. */
    private float fuzzyCutOff = PF3DParameters.DEFAULT_FUZZY_CUTOFF;
    /** No smoothing onto distances below this bound. */
    private int fuzzyLowerBound = PF3DParameters.DEFAULT_FUZZY_LOWER_BOUND;
    /** Smoothing onto shorter distances too. */
    private boolean symmetricalFuzzy = true;
    /** Smoothing not widened by the rotatable bonds of the path. */
    private boolean ignoreRotatableBonds = false;
    /** Smoothing vectors by feature pair index, null if none is given. */
    private float[][] smoothingVectors = null;

    /** The FBPA fuzziness factors of the metrics (null: default). */
    private ArrayList fuzzinessFactors = new ArrayList();

    private boolean usePMAP = false;
    private String pMapTagName = PMapper.DEFAULT_TAG_NAME;

    private RotBondCounter rotBondCounter = new RotBondCounter();

    /** Reduced weights and their cellwise expansion. */
    private float[] reducedWeights = null;
    private float[] expandedWeights = null;

    /**
     * Creates parameters of the default configuration of the 3D sibling.
     */
    public PFParameters() {
        this(new PF3DParameters());
    }

    public PFParameters(File configFile) throws MDParametersException {
        this(new PF3DParameters(configFile));
    }

    public PFParameters(String XMLconfig) throws MDParametersException {
        this(new PF3DParameters(XMLconfig));
    }

    private PFParameters(PF3DParameters pf3d) throws MDParametersException {
        md = new PharmacophoreFingerprint();
        share(pf3d);
    }

    @Override
    public void fromString(String parameterString) throws MDParametersException {
        share(new PF3DParameters(parameterString));
    }

    @Override
    public void fromFile(File parameterFile) throws MDParametersException {
        share(new PF3DParameters(parameterFile));
    }

    /**
     * Takes the document read by the given 3D parameters and reads the 2D values from it.
     */
    private void share(PF3DParameters p) throws MDParametersException {
        // the metrics of the old document get lost
        ArrayList[] lists = {parametrizedMetrics, metricIndexes, scaleFactors, tverskyA, tverskyB, asymmetryFactors,
                             thresholds, normalized, weights, cellwiseWeights, fuzzinessFactors};
        for (int i = 0; i < lists.length; i++) {
            lists[i].clear();
        }
        pf3d = p;
        document = p.document;
        configFilePath = p.configFilePath;
        processDocument(true);
        readValues(true);
        initParameters();
    }

    /**
     * Returns the document with the structure references written as strings.
     */
    @Override
    public String toString() {
        return pf3d.toString();
    }

    @Override
    protected void initParameters() {
        super.initParameters();
        setLength(pf3d.getLength());
        internalSize = length;
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        if (all) {
            fingerprintNode = (Element) document.selectSingleNode(
                    "//PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/PharmacophoreFingerprintParameters");
        }
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            readFuzzyParameters();
        }
        readMetricParameters();
    }

    /**
     * Reads the fuzzy smoothing options and the PMAP tag.
     */
    private void readFuzzyParameters() throws MDParametersException {
        try {
            String a = fingerprintNode.attributeValue("FuzzySmoothingFactor");
            fuzzySmoothingFactor = a != null ? Float.parseFloat(a) : 0;
            a = fingerprintNode.attributeValue("GaussianCutoff");
            fuzzyCutOff = a != null ? Float.parseFloat(a) : PF3DParameters.DEFAULT_FUZZY_CUTOFF;
            a = fingerprintNode.attributeValue("SmoothingBound");
            fuzzyLowerBound = a != null ? Integer.parseInt(a) : PF3DParameters.DEFAULT_FUZZY_LOWER_BOUND;
            symmetricalFuzzy = !"true".equals(fingerprintNode.attributeValue("AsymmetricalSmoothing"));
            ignoreRotatableBonds = "true".equals(fingerprintNode.attributeValue("IgnoreRotatableBonds"));
            a = fingerprintNode.attributeValue("PMAPTag");
            usePMAP = a != null;
            pMapTagName = a != null ? a : PMapper.DEFAULT_TAG_NAME;

            List l = fingerprintNode.selectNodes("FuzzySmoothingVector");
            smoothingVectors = l.size() == 0 ? null : new float[pairIndex(getNumberOfFeatures(), 0)][];
            for (int i = 0; i < l.size(); i++) {
                Element v = (Element) l.get(i);
                String values = v.attributeValue("Values");
                if (values == null) {
                    throw new MDParametersException("Missing smoothing Values attribute.");
                }
                StringTokenizer st = new StringTokenizer(values, " ");
                float[] vector = new float[st.countTokens()];
                for (int k = 0; k < vector.length; k++) {
                    vector[k] = Float.parseFloat(st.nextToken());
                }
                String pp = v.attributeValue("PointPair");
                if (pp == null) {
                    if (i != 0) {
                        throw new MDParametersException("FuzzySmoothingVector without a PointPair specification should be the first.");
                    }
                    Arrays.fill(smoothingVectors, vector);
                } else {
                    st = new StringTokenizer(pp, " ");
                    int f1 = pf3d.getSymbolIndex(st.nextToken());
                    int f2 = pf3d.getSymbolIndex(st.nextToken());
                    smoothingVectors[pairIndex(Math.max(f1, f2), Math.min(f1, f2))] = vector;
                }
            }
        } catch (IllegalArgumentException | NoSuchElementException e) {
            throw new MDParametersException("Bad fingerprint parameters: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the metrics, the cellwise flag of their weights (cellwise if there is a weight
     * for each cell) and their fuzziness factors.
     */
    @Override
    protected void readMetricParameters() throws MDParametersException {
        super.readMetricParameters();
        for (int i = 0; i < parametrizedMetricNodes.size(); i++) {
            Element mp = (Element) parametrizedMetricNodes.get(i);
            int mi = parametrizedMetrics.indexOf(mp.attributeValue("Name"));
            float[] w = (float[]) weights.get(mi);
            cellwiseWeights.set(mi, Boolean.valueOf(w != null && w.length == pf3d.getLength()));
            String ff = mp.attributeValue("FuzzinessFactor");
            fuzzinessFactors.set(mi, ff != null ? Float.valueOf(ff) : null);
        }
    }

    @Override
    protected int appendParametrizedMetric(String name, String metric) {
        fuzzinessFactors.add(null);
        return super.appendParametrizedMetric(name, metric);
    }

    public String[] generate(Molecule m, PharmacophoreFingerprint d) throws MDGeneratorException {
        Molecule stdMol = standardize(m);
        PSymbols symbols = pf3d.getPSymbols();
        // the molecule the pharmacophore map indexes
        Molecule mol = stdMol;
        PMap pmap;
        String pmapString = m.getProperty(pMapTagName);
        if (usePMAP && pmapString != null) {
            pmap = PMap.create(pmapString, symbols);
            mol = m;
        } else {
            try {
                pmap = pf3d.pmapper.createFeatureMap(stdMol);
            } catch (ParseException pe) {
                throw new MDGeneratorException("Mapping pharmacophore types failed, reason: " + pe.getMessage(), pe);
            } catch (SearchException se) {
                throw new MDGeneratorException("Mapping pharmacophore types failed, reason: " + se.getMessage(), se);
            }
            m.setProperty(pMapTagName, pmap.toString(symbols));
        }

        d.clear();
        boolean rotBonds = isFuzzyFingerprint() && !ignoreRotatableBonds;
        if (rotBonds) {
            rotBondCounter.setMolecule(mol);
        }
        int n = Math.min(mol.getAtomCount(), pmap.getAtomCount());
        int[] dist = new int[mol.getAtomCount()];
        int[] pred = new int[mol.getAtomCount()];
        int[] path = new int[mol.getAtomCount()];
        for (int i = 0; i < n - 1; i++) {
            int[] fi = pmap.getFeatures(i);
            if (fi.length == 0) {
                continue;
            }
            shortestPaths(mol, i, dist, pred);
            for (int j = i + 1; j < n; j++) {
                int[] fj = pmap.getFeatures(j);
                if (fj.length == 0 || dist[j] < 0) {
                    continue;
                }
                int r = 0;
                if (rotBonds) {
                    for (int k = dist[j], a = j; k >= 0; k--, a = pred[a]) {
                        path[k] = a;
                    }
                    r = rotBondCounter.calcRotBonds(path, dist[j] + 1);
                }
                for (int k = 0; k < fi.length; k++) {
                    for (int l = 0; l < fj.length; l++) {
                        add(d, Math.max(fi[k], fj[l]), Math.min(fi[k], fj[l]), dist[j], r);
                    }
                }
            }
        }
        return new String[] {pMapTagName};
    }

    /**
     * Breadth-first search of the bond counts (-1: not connected) and the
     * predecessors on a shortest path from atom a.
     */
    private static void shortestPaths(Molecule mol, int a, int[] dist, int[] pred) {
        Arrays.fill(dist, -1);
        int[] queue = new int[dist.length];
        int first = 0, last = 0;
        queue[last++] = a;
        dist[a] = 0;
        pred[a] = -1;
        while (first < last) {
            int v = queue[first++];
            for (int k = 0; k < mol.getAtom(v).getBondCount(); k++) {
                int w = mol.indexOf(mol.getAtom(v).getLigand(k));
                if (dist[w] < 0) {
                    dist[w] = dist[v] + 1;
                    pred[w] = v;
                    queue[last++] = w;
                }
            }
        }
    }

    /**
     * Adds a feature pair (f1 &gt;= f2) found at the given bond count to the fingerprint:
     * 1 to the bin of the distance (clamped into the fingerprint's range), and, for fuzzy
     * fingerprints, the smoothing values to the neighbouring bins. The Gaussian's sigma is
     * the smoothing factor times sqrt(1 + rotatable bonds of the path).
     */
    private void add(PharmacophoreFingerprint d, int f1, int f2, int distance, int rotBonds) {
        int center = pf3d.tripletIndex(f1, f2, distance);
        int first = pf3d.tripletIndex(f1, f2, pf3d.getMinDist());
        int last = pf3d.tripletIndex(f1, f2, pf3d.getMaxDist());
        float[] vector = smoothingVectors == null ? null : smoothingVectors[pairIndex(f1, f2)];
        if (vector == null && fuzzySmoothingFactor <= 0) {
            d.inc(center);
            return;
        }
        double sigma = fuzzySmoothingFactor * Math.sqrt(1 + rotBonds);
        for (int bin = first; bin <= last; bin++) {
            float delta = (bin - center) * pf3d.getResolution();
            if (bin != center && (pf3d.getMinDist() + (bin - first) * pf3d.getResolution() < fuzzyLowerBound
                    || delta < 0 && !symmetricalFuzzy)) {
                continue;
            }
            int k = Math.abs(bin - center);
            if (vector != null) {
                if (k < vector.length) {
                    d.inc(bin, vector[k]);
                }
            } else if (Math.abs(delta) <= fuzzyCutOff * sigma) {
                d.inc(bin, (float) Math.exp(-delta * delta / (2 * sigma * sigma)));
            }
        }
    }

    /** Returns the index of a feature pair (f1 &gt;= f2) in the fingerprint, counted in pairs. */
    private static int pairIndex(int f1, int f2) {
        return f1 * (f1 + 1) / 2 + f2;
    }

    /**
     * Sets the Gaussian smoothing factor (sigma in bonds) of fuzzy fingerprints; 0 means crisp.
     */
    public void setFuzzySmoothingFactor(float factor) {
        fuzzySmoothingFactor = factor;
        fingerprintNode.addAttribute("FuzzySmoothingFactor", Float.toString(factor));
    }

    public float getFuzzySmoothingFactor() {
        return fuzzySmoothingFactor;
    }

    /**
     * Returns true if the fingerprints are smoothed by a smoothing factor or vector.
     */
    public boolean isFuzzyFingerprint() {
        return fuzzySmoothingFactor > 0 || smoothingVectors != null;
    }

    /**
     * Sets the number of sigmas beyond which the Gaussian smoothing adds nothing.
     */
    public void setFuzzyCutOff(float cutOff) {
        fuzzyCutOff = cutOff;
        fingerprintNode.addAttribute("GaussianCutoff", Float.toString(cutOff));
    }

    /**
     * Sets the lowest distance smoothing adds to.
     */
    public void setFuzzyLowerBound(int bound) {
        fuzzyLowerBound = bound;
        fingerprintNode.addAttribute("SmoothingBound", Integer.toString(bound));
    }

    /**
     * Sets whether smoothing adds to shorter distances too (true) or only to longer ones.
     */
    public void setSymmetricalFuzzy(boolean symmetrical) {
        symmetricalFuzzy = symmetrical;
        fingerprintNode.addAttribute("AsymmetricalSmoothing", Boolean.toString(!symmetrical));
    }

    /**
     * Sets whether smoothing ignores the rotatable bonds between the pharmacophore points.
     */
    public void setIgnoreRotatableBonds(boolean ignore) {
        ignoreRotatableBonds = ignore;
        fingerprintNode.addAttribute("IgnoreRotatableBonds", Boolean.toString(ignore));
    }

    /**
     * Takes the pharmacophore map from the molecule property of the given name
     * (PMapper's PMAP format) where there is one, instead of perceiving it.
     * @param pmapTagName the property name, null for the default PMAP
     */
    public void setUsePMAP(String pmapTagName) {
        usePMAP = true;
        pMapTagName = pmapTagName != null ? pmapTagName : PMapper.DEFAULT_TAG_NAME;
        fingerprintNode.addAttribute("PMAPTag", pMapTagName);
    }

    /**
     * Sets the fuzziness factor of the current (FBPA) metric: the FBPA metric compares
     * a bin with its neighbours at k bins weighted by exp(-k*k/factor).
     */
    public void setFuzzinessFactor(float factor) {
        fuzzinessFactors.set(currentMetricIndex, new Float(factor));
        writeMetricParameter(fuzzinessFactors, "FuzzinessFactor", currentMetricIndex, true);
    }

    public float getFuzzinessFactor() {
        Float f = (Float) fuzzinessFactors.get(currentMetricIndex);
        return f == null ? PF3DParameters.DEFAULT_FUZZINESS_FACTOR : f.floatValue();
    }

    /**
     * Sets the reduced weights of the current metric: a weight for each pharmacophore
     * point type and one for each distance. The weight of a cell is the product of the
     * weights of its two point types and its distance.
     */
    public void setWeights(float[] featureWeights, float[] distanceWeights) {
        float[] w = new float[featureWeights.length + distanceWeights.length];
        System.arraycopy(featureWeights, 0, w, 0, featureWeights.length);
        System.arraycopy(distanceWeights, 0, w, featureWeights.length, distanceWeights.length);
        super.setWeights(w);
        setCellwiseWeights(false);
    }

    /**
     * Returns the weight of each cell for the current metric (reduced weights expanded), or null.
     */
    float[] getCellWeights() {
        float[] w = getWeights();
        if (w == null || w.length == getLength()) {
            return w;
        }
        if (w != reducedWeights) {
            int nF = getNumberOfFeatures();
            int nD = getNDists();
            expandedWeights = new float[getLength()];
            for (int f1 = 0; f1 < nF; f1++) {
                for (int f2 = 0; f2 <= f1; f2++) {
                    for (int k = 0; k < nD; k++) {
                        expandedWeights[pairIndex(f1, f2) * nD + k] = w[f1] * w[f2] * w[nF + k];
                    }
                }
            }
            reducedWeights = w;
        }
        return expandedWeights;
    }

    @Override
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        int dissimilarityMetricIndex = ((Integer) metricIndexes.get(parametrizedMetricIndex)).intValue();
        switch (dissimilarityMetricIndex) {
        case 0:
        case 3:
            return 0;
        case 1:
            boolean cellwise = ((Boolean) cellwiseWeights.get(parametrizedMetricIndex)).booleanValue();
            return cellwise ? getLength() : (getNumberOfFeatures() + getNDists());
        case 2:
            return getNumberOfFeatures() + getNDists();
        default:
            throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
        }
    }

    /**
     * Returns the number of distinct pharmacophore point types.
     */
    public int getNumberOfFeatures() {
        return pf3d.getNumberOfFeatures();
    }

    /**
     * Returns the number of distances (bins) of a point pair.
     */
    public int getNDists() {
        return pf3d.getNDists();
    }
}
