package beldetia.pharmacophore;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import org.nfunk.jep.ParseException;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.expression.DynamicContext;
import beldetia.util.expression.MolEvaluator;
import beldetia.util.expression.MultipleExpression;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Creates the pharmacophore map of structures using a pharmacophore configuration file.
 */
public class PMapper implements Licensable {
    private static final String lineSep = System.getProperty("line.separator");
    private static final String helptext =
        lineSep +
        "PMapper " + VersionInfo.JCHEM_VERSION + ", (C) 1999-2013 Acme Molecular." + lineSep +
        "Determination of pharmacophore properties." + lineSep +
        lineSep +
        "Usage:"+lineSep+
        "  pmapper [options] [input files]"+lineSep +
        lineSep +
        "Options: " + lineSep +
        "  -h, --help                    this help message" + lineSep +
        "  -c, --config <filepath>       path of the XML configuration file" + lineSep +
        "  -o, --output <filepath>       output file path (default: stdout)" + lineSep +
        "  -t, --tag                     name of the SDFile tag to store the" + lineSep +
        "                                Pharmacophore Map (default: "+PMapper.DEFAULT_TAG_NAME+")" + lineSep +
        "  -S, --sdf-output              SDF output (otherwise only PMAP list)" + lineSep +
        "  -g, --ignore-error                  continue with next molecule on error" + lineSep +
        "  -v, --verbose                 print calculation warnings to the console" + lineSep +
        lineSep +
        "Examples:" + lineSep +
        "  pmapper -c Pharmacophores.xml m.mol" + lineSep +
        "  pmapper -S -t PHARMACOPHORES -c Pharmacophores.xml m.mol -o o.sdf" + lineSep;

    /**
     * Default tag name.
     */
    public static final String DEFAULT_TAG_NAME = "PMAP";

    private PSymbols symbols = null;

    /* Symbol -> id */
    private Properties symbol2id = null;
    private Standardizer standardizer = null;
    private MultipleExpression expression = null;

    private ArrayList atomList = null;
    private int[] atomIndexMap=null;
    private int atomIndexMapLength=0;

    private String licenseEnvironment = "";

    /**
     * Creates an instance with the given configuration file.
     *
     * @param config pharmacophore XML configuration file.
     *
     * @see #PMapper(File,Standardizer)
     */
    public PMapper(File config) throws IOException, ParseException,
            StandardizerException {
        this(config, null);
    }

    /**
     * Creates an instance with the given configuration file
     * and <tt>Standardizer</tt> instance.
     *
     * @param config pharmacophore XML configuration file.
     *
     * @param standardizer <tt>Standardizer</tt> instance.
     * If the standardizer is <tt>null</tt> then tries to
     * read the <tt>Standardizer</tt> instance from
     * the configuration (Standardizer or StandardizerConfiguration
     * element).
     *
     */
    public PMapper(File config, Standardizer standardizer) throws IOException, ParseException,
            StandardizerException {

        Element root = null;
        try {
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(config);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            // Both parse failures are turned into ParseException, so callers handle a single type.
            // Only the message is kept.
            throw new ParseException(e.getMessage());
        } catch (SAXException e) {
            throw new ParseException(e.getMessage());
        }

        // A standardizer given by the caller takes priority over one in the configuration. Files
        // the configuration refers to are resolved against the configuration file's directory.
        if (standardizer==null) {
            // The Standardizer element is looked up at the document root, before root may move
            // down to PharmacophoreDefinition.
            Element stelem = (Element)root.selectSingleNode("Standardizer | StandardizerConfiguration");
            if (stelem != null) {
                standardizer = new Standardizer(stelem, config.getParent());
            }
        }

        Element defelem = (Element) root.selectSingleNode(
            "PharmacophoreDefinition");
        // Accepts both a wrapping PharmacophoreDefinition element and a bare definition as the
        // root.
        if (defelem!=null) {
            root = defelem;
        }

        init(root, standardizer, config.getParent());
    }

    /**
     * Creates an instance with the given configuration.
     *
     * @param config pharmacophore XML configuration.
     *
     */
    public PMapper(String config) throws IOException, ParseException,
            StandardizerException {
        this(config, null);
    }

    /**
     * Creates an instance with the given configuration
     * and <tt>Standardizer</tt> instance.
     *
     * @param config pharmacophore XML configuration.
     *
     * @param standardizer <tt>Standardizer</tt> instance.
     *
     */
    public PMapper(String config, Standardizer standardizer) throws IOException, ParseException,
            StandardizerException {

        Element root = null;
        try {
            StringReader sR = new StringReader(config);
            SAXReader reader = new SAXReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(sR);
            root = doc.getRootElement();
        } catch (DocumentException e) {
            throw new ParseException(e.getMessage());
        } catch (SAXException e) {
            throw new ParseException(e.getMessage());
        }

        Element defelem = (Element) root.selectSingleNode(
            "PharmacophoreDefinition");
        if (defelem!=null) {
            root = defelem;
        }

        // A configuration given as a string has no directory and no standardizer from the XML,
        // only the one passed in.
        init(root, standardizer, null);
    }

    /**
     * Creates an instance with the given configuration element.
     *
     * @param config pharmacophore XML config.
     *
     * @param dir the PMapper config directory
     * holding the referenced files -- use <tt>null</tt> if not available
     *
     * @see #PMapper(Element,Standardizer,String)
     */
    public PMapper(Element config, String dir) throws IOException,ParseException {
        this(config,(Standardizer)null,dir);
    }

    /**
     * Creates an instance with the given configuration element.
     * @param config pharmacophore XML config.
     */
    public PMapper(Element config) throws IOException,ParseException {
        this(config,(Standardizer)null);
    }

    /**
     * Creates an instance with the given configuration element
     * and <tt>Standardizer</tt> instance.
     *
     * @param config pharmacophore XML config.
     *
     * @param standardizer <tt>Standardizer</tt> instance.
     * 
     * @param dir the PMapper config directory
     * holding the referenced files -- use <tt>null</tt> if not available
     */
    public PMapper(Element config, Standardizer standardizer, String dir) throws IOException,ParseException {
        init(config, standardizer, dir);
    }

    /**
     * Creates an instance with the given configuration element
     * and <tt>Standardizer</tt> instance.
     * @param config pharmacophore XML config.
     * @param standardizer <tt>Standardizer</tt> instance.
     */
    public PMapper(Element config, Standardizer standardizer) throws IOException,ParseException {
        init(config, standardizer);
    }

    /**
     * Creates an instance with the given configuration element
     * and <tt>Standardizer</tt> element.
     * @param config pharmacophore XML config.
     * @param stconfig <tt>Standardizer</tt> XML config.
     */
    public PMapper(Element config, Element stconfig, String dir) throws IOException,ParseException,
            StandardizerException {
        // The same directory is used both for the standardizer's referenced files and for the
        // pharmacophore configuration's files.
        init(config, new Standardizer(stconfig, dir), dir);
    }

    /**
     * Creates an instance with the given configuration element
     * and <tt>Standardizer</tt> element.
     * @param config pharmacophore XML config.
     * @param stconfig <tt>Standardizer</tt> XML config.
     */
    public PMapper(Element config, Element stconfig) throws IOException,ParseException,
            StandardizerException {
        init(config, new Standardizer(stconfig));
    }

    private void init(Element config, Standardizer standardizer) throws IOException,ParseException {
        init(config, standardizer, null);
    }

    private void init(Element config, Standardizer standardizer, String dir) throws IOException,ParseException {
        this.standardizer = standardizer;

        // atomList is needed only for standardizing, which runs only when a standardizer is set.
        if (standardizer!=null) {
            atomList = new ArrayList();
        }

        MolEvaluator me = new MolEvaluator();
        me.setConfig(config,dir);
        me.setFunctions();

        Element expressionRoot = (Element) config.selectSingleNode("Pharmacophores");

        setFeatureData(expressionRoot);

        expression = new MultipleExpression(me.getStaticContext());
        expression.setDynamicContext(new DynamicContext());
        expression.compile(expressionRoot);
    }

    private void setFeatureData(Element expressionRoot) throws ParseException {
        // Thrown before compiling, so a configuration without a Pharmacophores element fails here
        // with a clear message.
        if (expressionRoot == null)
            throw new ParseException("invalid XML configuration");

        symbol2id = new Properties();

        List atomsetNodes = expressionRoot.selectNodes("AtomSet");
        int size = atomsetNodes.size();
        ArrayList v = new ArrayList(size);

        Element atomsetElement;
        String id;
        String symbol;
        for (int i=0; i<size; i++) {
            atomsetElement = (Element)atomsetNodes.get(i);
            id = atomsetElement.attributeValue("ID");
            symbol = atomsetElement.attributeValue("Symbol");
            // An AtomSet without an ID or a Symbol gets no symbol. If a Symbol repeats, the ID
            // from its last AtomSet is kept.
            if (id == null || symbol == null)
                continue;
            symbol2id.put(symbol, id);
            v.add(symbol);
        }

        symbols = new PSymbols(v);
    }

    /**
     * Enables/disables verbose mode.
     */
    public void setVerbose(boolean verbose) {
    	expression.getStaticContext().setVerbose(verbose);
    }

    /**
     * Accesses the molecule instance assigned uniquely to an ID element for further queries/editing.
     * 
     * @return the molecule assigned to the ID, or null.
     */
    public Molecule getMolConstant(String id) {
    	try {
    		return (Molecule)expression.getStaticContext().getVariable(id);
    	} catch (ClassCastException e) {
    		return null;
    	}
    }
    
    /**
     * Gets the pharmacophore symbols.
     * @return pharmacophore symbols.
     */
    public PSymbols getSymbols() {
        return symbols;
    }

    /**
     * Gets the ID for the given pharmacophore symbol.
     * @param symbol pharmacophore symbol.
     * @return AtomSet ID.
     */
    public String getID(String symbol) {
        return symbol2id.getProperty(symbol);
    }

    /**
     * Creates the pharmacophore map of the given target molecule.
     *
     * @param target target molecule.
     * @return PMap
     * @throws SearchException
     */
    public PMap createFeatureMap(Molecule target) throws SearchException, ParseException, LicenseException {
        // The license is checked on every call, before the target is modified.
        checkLicense();
        // Standardization changes the caller's molecule in place.
        if (standardizer!=null) {
            standardize(target);
        }
        expression.getDynamicContext().setInputMolecule(target);
        HashMap result = (HashMap) expression.evaluate();
        if (standardizer!=null) {
            reorderBitSets(result);
        }
        // With a standardizer, the map covers the original atoms, which matches the bit positions
        // after reorderBitSets.
        int count = standardizer!=null?atomIndexMapLength:target.getAtomCount();
        return new PMap(count, getFeatureArray(result));
    }

    /*
     * Standardizes the molecule and records, for each original atom,
     * its index in the standardized molecule (-1 if removed).
     */
    private void standardize(Molecule target) throws SearchException {
        // Holds the atom count before standardization. The PMap size and the reordering both rely
        // on it, because standardization can add or remove atoms.
        atomIndexMapLength = target.getAtomCount();
        // remember the original atoms (none are left over from a failed call)
        atomList.clear();
        for (int i=0; i<atomIndexMapLength; i++) {
            atomList.add(target.getAtom(i));
        }

        standardizer.standardize(target);

        // The array is reused across molecules and only grows, so it is not reallocated on every
        // call.
        if (atomIndexMap==null || atomIndexMap.length<atomIndexMapLength) {
            atomIndexMap = new int[atomIndexMapLength];
        }

        MolAtom atom;
        for (int i=0; i<atomIndexMapLength; i++) {
            atom = (MolAtom)atomList.get(i);
            atomIndexMap[i] = target.indexOf(atom);
        }
        // Clearing the list keeps the atom references from living until the next call.
        atomList.clear();
    }

    private void reorderBitSets(HashMap fmap) {
        Iterator keys = fmap.keySet().iterator();
        Object key;
        BitSet bitset;
        while (keys.hasNext()) {
            key = keys.next();
            bitset = (BitSet)fmap.get(key);
            // Entries without a bit set are skipped.
            if (bitset!=null) {
                reorderBitSet(bitset);
            }
        }
    }

    /**
     * Rewrites the bits in place so they refer to original atom indexes instead of standardized
     * ones. Example: if original atom 3 is at standardized index 1, a set bit 1 becomes a set bit
     * 3. Removed atoms (-1) never get a bit.
     */
    private void reorderBitSet(BitSet bitset) {
        // The copy keeps the standardized-index bits; the loops below read from it while
        // overwriting the original.
        BitSet bs = (BitSet)bitset.clone();
        int length = bitset.length();
        for (int i=0; i<length; i++) {
            bitset.clear(i);
        }
        // Only the first atomIndexMapLength entries belong to the current molecule; entries past
        // that may be left over from a larger earlier one.
        for (int i=0; i<atomIndexMapLength; i++) {
            if (atomIndexMap[i]!=-1) {
                if (bs.get(atomIndexMap[i])) {
                    bitset.set(i);
                }
            }
        }
    }

    private BitSet[] getFeatureArray(HashMap fmap) {
        int size = symbols.getSymbolCount();
        BitSet[] farray = new BitSet[size];
        for (int i=0; i<size; i++) {
            // Array slots follow the order of the symbols. A slot is null when the evaluation
            // produced no entry for that symbol's ID.
            farray[i] = (BitSet)fmap.get(symbol2id.get(symbols.getSymbol(i)));
        }
        return farray;
    }

    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Pharmacophore Recognition", licenseEnvironment);
    }

    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Pharmacophore Recognition", licenseEnvironment);
    }

    /**
     * Command-line tool to create the pharmacophore maps of molecules.
     */
    public static void main(String[] args) throws Exception {
        CLQ clq = new CLQ(args, null);
        CLQ.Parameter out;
        String input = null; 
        InputStream is = null; 
        PrintStream os = null; 
        String tag = null;
        Standardizer st=null;
        // With no arguments at all, the tool shows help instead of failing on the missing
        // configuration.
        if (clq.lookup("-h", "--help", "", 1, false, false)!=null || args.length==0) {
            System.out.println(helptext);
            return;
        }

        File config = new File(clq.lookup("-c", "--config", "", 2, true, false).getString());
        // Plain PMAP text is the default; -S switches to SDF output.
        boolean onlyPMAP = clq.lookup("-S", "--sdf-output", "", 1, false, false)==null;
        boolean ignoreError = clq.lookup("-g","--ignore-error", "", 1, false, false)!=null;
        boolean verbose = (clq.lookup("-v", "--verbose", "", 1, false, false) !=null);

        CLQ.Parameter t = clq.lookup("-t","--tag", "", 2, false, false);
        if (t!=null) {
            tag = t.getString();
        } else {
            tag = DEFAULT_TAG_NAME;
        }

        PMapper pm=null;
        try {
            pm = new PMapper(config);
            pm.setVerbose(verbose);
        } catch (Exception e) {
            System.err.println(e);
            return;
        }

        out = clq.lookup("-o","--output", "", 2, false, false);
        if (out!=null) {
            os = new PrintStream(new BufferedOutputStream(new FileOutputStream(out.getString())));
        } else {
            os = new PrintStream(new BufferedOutputStream(System.out));
        }

        PMap pmap=null;
        String result = null;
        PSymbols symbols = pm.getSymbols();
        // createFeatureMap standardizes the target in place, so SDF output writes a copy made
        // beforehand. Only then does the original structure get the tag.
        boolean cloning = !onlyPMAP && (pm.standardizer!=null);
        Molecule target = null;
        int molCount = 0;
        // No exporter exists in PMAP mode, and the finally block relies on that to decide between
        // closing and flushing.
        MolExporter exporter = onlyPMAP ? null : new MolExporter(os, "sdf");

        MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);
        try {
            for (int i = 0; i < ins.length; i++) {
                MolImporter molimp = ins[i];
                while ((target = ConfigTools.readMol(molimp, ignoreError)) != null) {
                    Molecule target2 = target;
                    if (cloning) {//should be deep cloned
                        target2 = (Molecule)target.clone();
                    }

                    pmap = pm.createFeatureMap(target);
                    result = pmap.toString(symbols);

                    if (onlyPMAP) {
                        os.println(result);
                        // The read-error note is written to stderr after the PMAP line, using a
                        // 1-based molecule number.
                        if (ConfigTools.isReadErrorMol(target)) {
                            System.err.println("Import error when reading molecule " + (molCount + 1) + ": " +
                                ConfigTools.getReadErrorMessage(target));
                        }                        
                        os.println();
                    } else {
                        target2.setProperty(tag, result);
                        ConfigTools.writeMol(target2, exporter, ignoreError);
                    }
                    molCount++;
                }
            }
        } catch (LicenseException e) {
            System.err.println(e);
        } finally {
            if(exporter!=null) {
                exporter.close();
            } else {
                os.flush();
            }

        }
        // Only a stream opened for -o is closed, so System.out stays open.
        if (out!=null) {
            os.close();
        }
    }
}
