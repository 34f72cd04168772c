/*
 * Holds the configuration of a 3D pharmacophore fingerprint, read from an XML document whose
 * default is DEFAULT_XML_CONFIG, and turns molecules into fingerprint counts. processDocument
 * selects the definition, fingerprint and color nodes into fields, and readValues reads Mol
 * structures, AtomSet symbols, the distance range and colors from them. initParameters sizes the
 * fingerprint as one block of distance bins per unordered pair of point types, then initGenerator
 * builds the PMapper that perceives points. generate standardizes a molecule, gets or perceives
 * its pharmacophore map, and for every pair of atoms that carry points increments each bin between
 * their minimum and maximum distance. tripletIndex is the single mapping from a point-type pair
 * and a distance to a cell.
 */
package beldetia.descriptors;

import beldetia.formats.MFileFormatUtil;
import beldetia.jchem.version.VersionInfo;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.MinMaxDistance;
import org.nfunk.jep.ParseException;
import beldetia.pharmacophore.ColorDecoder;
import beldetia.pharmacophore.PMap;
import beldetia.pharmacophore.PMapper;
import beldetia.pharmacophore.PSymbols;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A parameter class for 3D pharmacophore fingerprint descriptors 
 *
 * 
 */
public class PF3DParameters extends MDParameters {

    /**
     * The default resolution of the Euclidian distance between two pharmacophore points.
     */
    public final static float DEFAULT_RESOLUTION = 1.0f;

    /**
     * The default Euclidian distance fuzziness factor.
     */
    public final static float DEFAULT_FUZZINESS_FACTOR = 1f;
    
    /**
     * The default highest limit of descritising the Euclidian distances.
     */
    public final static float DEFAULT_FUZZY_CUTOFF = 10f;
    
    /**
     * The default lower limit of descritising the Euclidian distances.
     */
    public final static int DEFAULT_FUZZY_LOWER_BOUND = 1;
    
    /** The default XML configuration file content. */
    public static final String DEFAULT_XML_CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
    	    "<!-- Pharmacophore configuration file -->\n" + 
    	    "<PharmacophoreFingerprintConfiguration Version =\"0.3\" schemaLocation=\"pharmacophores.xsd\">\n" + 
    	    "     <PharmacophoreDefinition>\n" + 
    	    "        <Search StereoCareChecking=\"false\"/>\n" + 
    	    "        <Mols>\n" + 
    	    "            <Mol ID=\"pos\" Structure=\"[*+]\"/>\n" + 
    	    "            <Mol ID=\"nitro\" Structure=\"[O:2]~[N:1]=[O:3]\"/>\n" + 
    	    "            <Mol ID=\"amine\" Structure=\"C[N:1]\"/>\n" + 
    	    "            <Mol ID=\"tertamine\" Structure=\"C[N:1](C)C\"/>\n" + 
    	    "            <Mol ID=\"aniline\" Structure=\"c[N:1]\"/>\n" + 
    	    "            <Mol ID=\"amide\" Structure=\"[#7:1][C,P,S:2]=O\"/>\n" + 
    	    "            <Mol ID=\"hydrazine\" Structure=\"NN\"/>\n" + 
    	    "            <Mol ID=\"phenylhydrazine\" Structure=\"c[N:1][N:2]\"/>\n" + 
    	    "            <Mol ID=\"hydrazide\" Structure=\"[#7:1]NC=O\"/>\n" + 
    	    "            <Mol ID=\"amidine\" Structure=\"[#7:2][C,P,S:1]=[N:3]\"/>\n" + 
    	    "            <Mol ID=\"neg\" Structure=\"[*-]\"/>\n" + 
    	    "            <Mol ID=\"carbox\" Structure=\"[H][O:3][C:1]=[O:2]\"/>\n" + 
    	    "            <Mol ID=\"carboxylate\" Structure=\"[O-:3][C:1]=[O:2]\"/>\n" + 
    	    "            <Mol ID=\"sulfonyl\" Structure=\"[H][O:3][S:1](=[O:2])=[O:4]\"/>\n" + 
    	    "            <Mol ID=\"sulfonate\" Structure=\"[O-:3][S:1](=[O:4])=[O:2]\"/>\n" + 
    	    "            <Mol ID=\"phosphonyl\" Structure=\"[H][O:4][P:1]([O:2])=[O:3]\"/>\n" + 
    	    "            <Mol ID=\"phosphonate\" Structure=\"[O:4][P:1]([O-:2])=[O:3]\"/>\n" + 
    	    "            <Mol ID=\"arom\" Structure=\"[*;a]\"/>\n" + 
    	    "            <Mol ID=\"cx\" Structure=\"[C,F,Cl,Br,I,At]\"/>\n" + 
    	    "            <Mol ID=\"nos\" Structure=\"[#7,#8,#16]\"/>\n" + 
    	    "            <Mol ID=\"pyr\" Structure=\"[nX3]\"/>\n" + 
    	    "            <Mol ID=\"qh\" Structure=\"[!#1!#6:1][H]\"/>\n" + 
    	    "        </Mols>\n" + 
    	    "        <Pharmacophores>\n" + 
    	    "            <AtomSet ID=\"Aromatic\" Symbol=\"r\">arom</AtomSet>\n" + 
    	    "            <AtomSet ID=\"Cationic\" Symbol=\"+\">\n" + 
    	    "                <![CDATA[ !neg && ((pos && !nitro:1) || ((amine:1 || hydrazine || amidine:2,3) && !(tertamine:1 || amide:1 || nitro:1 || aniline:1 || phenylhydrazine:2))) ]]>\n" + 
    	    "            </AtomSet>\n" + 
    	    "            <AtomSet ID=\"Anionic\" Symbol=\"-\">\n" + 
    	    "                <![CDATA[ !pos && ((neg && !nitro:2,3) || carbox:2,3 || carboxylate:2,3 || sulfonyl:2,3,4 || sulfonate || phosphonyl:2,3,4 || phosphonate) ]]>\n" + 
    	    "            </AtomSet>\n" + 
    	    "            <AtomSet ID=\"HydrogenBondDonor\" Symbol=\"d\">\n" + 
    	    "                <![CDATA[ qh:1 || tertamine:1 && !{Anionic}]]>\n" + 
    	    "            </AtomSet>\n" + 
    	    "            <AtomSet ID=\"HydrogenBondAcceptor\" Symbol=\"a\">\n" + 
    	    "                <![CDATA[ nos && !tertamine:1 && !pyr && !amide:1,2 && !aniline:1 && !sulfonyl:1 && !sulfonate:1 && !{Cationic} && !nitro:1 ]]>\n" + 
    	    "            </AtomSet>\n" + 
    	    "            <AtomSet ID=\"Hydrophobic\" Symbol=\"h\">\n" + 
    	    "                <![CDATA[ cx && !{Aromatic} && !{Cationic} && !{Anionic} && !{HydrogenBondDonor} && !{HydrogenBondAcceptor} ]]>\n" + 
    	    "            </AtomSet>\n" + 
    	    "        </Pharmacophores>\n" + 
    	    "        <PharmacophoreFingerprintParameters MinimalDistance=\"1\" MaximalDistance=\"10\" />\n" + 
    	    "    </PharmacophoreDefinition>\n" + 
    	    "    <StandardizerConfiguration Version =\"0.1\">\n" + 
    	    "        <Actions>              \n" + 
    	    "            <Removal ID=\"keepOne\" Method=\"keepLargest\" Measure=\"molMass\"/>\n" + 
    	    "            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n" +  
    	    "        </Actions>\n" + 
    	    "    </StandardizerConfiguration>\n" +
    	    "    <ScreeningConfiguration>\n" + 
    	    "        <PharmacophorePointColors>\n" + 
    	    "            <Color Symbol=\"+\" Value=\"red\"/>\n" + 
    	    "            <Color Symbol=\"-\" Value=\"blue\"/>\n" + 
    	    "            <Color Symbol=\"r\" Value=\"green\"/>\n" + 
    	    "            <Color Symbol=\"h\" Value=\"black\"/>\n" + 
    	    "            <Color Symbol=\"d\" Value=\"navy\"/>\n" + 
    	    "            <Color Symbol=\"a\" Value=\"maroon\"/>\n" + 
    	    "            <Color Symbol=\"a/d\" Value=\"purple\"/>\n" + 
    	    "            <Color Symbol=\"+/d\" Value=\"lime\"/>\n" + 
    	    "            <Color Symbol=\"-/a\" Value=\"aqua\"/>\n" + 
    	    "            <Color Symbol=\"empty\" Value=\"gray\"/>\n" + 
    	    "            <Color Symbol=\"other\" Value=\"fuchsia\"/>\n" + 
    	    "        </PharmacophorePointColors>        \n" + 
    	    "        <ParametrizedMetrics>\n" + 
    	    "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" \n" + 
    	    "                Metric=\"Tanimoto\" Threshold=\"0.2\"/>\n" + 
    	    "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" \n" + 
    	    "                Metric=\"Euclidean\" Threshold=\"15\" />\n" + 
    	    "            <ParametrizedMetric Name=\"Tversky\" ActiveFamily=\"Generic\"\n" + 
    	    "                     Metric=\"Tversky\" Threshold=\"0.5\" TverskyAlpha=\"1\" TverskyBeta=\"1\"/>\n" + 
    	    "            <ParametrizedMetric Name=\"UnityTversky\" ActiveFamily=\"Generic\"\n" + 
    	    "                     Metric=\"Tversky\" Threshold=\"0.5\" TverskyAlpha=\"0.\" TverskyBeta=\"0.\"/>\n" + 
    	    "        </ParametrizedMetrics>\n" + 
    	    "    </ScreeningConfiguration>\n" + 
    	    "</PharmacophoreFingerprintConfiguration>\n";
    
    /**
     * The root node of the PharmacophoreFingerprintConfiguration/PharmacophoreDefinition.
     */
    private Element pharmacophoreDefinitionNode = null;
    
    /**
     * The node set of the PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/Mols/Mol.
     */
	private List molNodes = null;
    
	/**
	 * The node set of the PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/Pharmacophores/AtomSet.
	 */
	private List atomSetNodes = null;
    
    /**
     * The node of the PharmacophoreFingerprintConfiguration/PharmacophoreDefinition/PharmacophoreFingerprintParameters.
     */
	private Element fingerprintNode = null;
	
    /**
     * The root node of the PharmacophoreFingerprintConfiguration/ScreeningConfiguration/PharmacophorePointColors.
     */
    private Element pharmacophorePointColorsNode = null;
    
    /**
     * The node set of the PharmacophoreFingerprintConfiguration/ScreeningConfiguration/PharmacophorePointColors/Color.
     */
	private List colorNodes = null;

	/**
	 * Built from the Symbol attribute of every AtomSet node; its symbol count becomes nFeatures
	 * and so sets the fingerprint length.
	 */
	private PSymbols ppSymbols = null;
	/** Pharmacophore mapper */
	PMapper pmapper = null;

    /**
     * Lower end of the distance range. Together with maxDist and resolution it fixes nDist, and
     * tripletIndex clamps distances into this range. It stays -1 until readFingerprintParameters
     * runs.
     */
    private float minDist = -1;
    /** The maximum calculated distance between 2 pharmacophore point */
    private float maxDist = -1;
    /** The resolution of the fingerprint */
    private float resolution = PF3DParameters.DEFAULT_RESOLUTION; 
    
    /** The number of distances beteween two points */
    private int nDist = -1;
	
    /** The number of features (pharmacophore properties) */
    private int nFeatures = 0;

    /** fingerprint color properties */
    protected ColorDecoder colDec = null;

    /** pharmacophoric point type names */
    protected String[] pptNames = null;

	/**
	 * Allocated by initParameters with length * 4 + 1 entries.
	 */
	protected byte[][] compressedData = null;

	/**
	 * Three-element coordinate buffer, allocated by init.
	 */
	public float[] xyz = null;
	public float asymmetricXYZSum = 0.0f;

	/** Pharmacophore map (parsed pmap string) */
	private PMap pmap = null;
	/**
	 * When true, generate reads an existing map from the molecule property named pMapTagName
	 * instead of perceiving one; it is off by default.
	 */
	private boolean usePMAP = false;
	/**
	 * Name of the molecule property that holds the map string. newTags mirrors it as the
	 * one-element array that generate returns, and setPMAPTagName updates both.
	 */
	private String pMapTagName = "PMAP";
	private String[] newTags = { pMapTagName };

	private int[] nodes1 = null;
	private int[] nodes2 = null;

	/**
	 * One distance calculator is reused for every atom pair and every generate call; generate sets
	 * its molecule and calls resetMap before each pair.
	 */
	MinMaxDistance mm = new MinMaxDistance();

	/**
	 * init runs before the default XML is parsed, so cellSize, xyz and the descriptor object md
	 * are already set.
	 */
	public PF3DParameters() {
		init();
		fromString(DEFAULT_XML_CONFIG);
	}

	/**
	 * After the file is read, initParameters sizes the fingerprint from nDist and nFeatures and
	 * builds the point mapper; configuration errors are reported as MDParametersException.
	 */
	public PF3DParameters(File configFile) throws MDParametersException {
		init();
		readFromXmlFile(configFile, false, true);
		initParameters();
	}

	/**
	 * Same steps as the file constructor, with the configuration given as an XML string.
	 */
	public PF3DParameters(String XMLconfig) throws MDParametersException {
		init();
		readFromXmlString(XMLconfig, false, true);
		initParameters();
	}

	/**
	 * The mapper is rebuilt after the superclass parses the string, so perception follows the new
	 * PharmacophoreDefinition.
	 */
	@Override
	public void fromString(String parameterString) throws MDParametersException {
		super.fromString(parameterString);
		initGenerator();
	}
	
	/**
	 * Same mapper rebuild for a configuration read from a file.
	 */
	@Override
    public void fromFile(File parameterFile) throws MDParametersException {
    	super.fromFile(parameterFile);
    	initGenerator();
    }
	
	/**
	 * writeMols first rewrites Mol nodes given by path or file name as SMILES strings, so the
	 * serialized document carries the structures themselves; null is returned if an
	 * MDParametersException is raised.
	 */
	@Override
	public String toString() {
		try {
			writeMols();
			return super.toString();
		} catch (MDParametersException e) {
		}
		return null;
	}
	
	/**
	 * Only the point type names are rebuilt here; the File variant also calls initParameters
	 * first, so the lengths and mapper match the new file.
	 */
	@Override
	public void setParameters(String parametersString) throws MDParametersException {
		super.setParameters(parametersString);
		makePPTNames();
	}
	
	@Override
    public void setParameters(File parametersFile) throws MDParametersException {
    	super.setParameters(parametersFile);
    	initParameters();
    	makePPTNames();
    }
	
	/** Sets whether a PMap stored in the molecule properties is used instead of perceiving it */
	public void setUsePMAP(boolean use) {
		usePMAP = use;
	}

	/**
	 * Sets cellSize to 32, allocates the coordinate buffer and creates the descriptor object
	 * before any configuration is read.
	 */
	protected void init() {
		cellSize = 32;
		xyz = new float[3];
		md = new Pharmacophore3DFingerprint();
	}

	/**
	 * newTags[0] is updated too, so the array returned by generate names the property actually
	 * written.
	 */
	public void setPMAPTagName(String tagName) {
		this.pMapTagName = tagName;
		this.newTags[0] = pMapTagName;
	}

	public String getPMAPTagName() {
		return this.pMapTagName;
	}

	/**
	 * Fills d with pair-distance counts for m and returns the names of the properties it sets on
	 * the standardized molecule. The map is kept in the pmap field, so each call overwrites the
	 * previous one.
	 */
	public String[] generate(Molecule m, Pharmacophore3DFingerprint d) throws MDGeneratorException {
		try {
			// standardize molecule
			Molecule stdMol = standardize(m);

			// get PMap and the molecule it indexes
			Molecule mol = stdMol;
			// A stored map is used only when usePMAP is on and m has that property; distances are
			// then taken on m rather than on the standardized copy.
			if (usePMAP && m.getProperty(pMapTagName) != null) {
				pmap = PMap.create(m.getProperty(pMapTagName), getPSymbols());
				// Copies the stored string onto the standardized molecule, so both branches leave
				// the map under pMapTagName on stdMol.
				stdMol.setProperty(pMapTagName, m.getProperty(pMapTagName));
				mol = m;
			} else {
				pmap = pmapper.createFeatureMap(stdMol);
				// Perceived points are serialized with the current symbols and recorded on stdMol,
				// so getPMap on that molecule returns them without perceiving again.
				stdMol.setProperty(pMapTagName, pmap.toString(getPSymbols()));
			}

			// Counts from a previous molecule are cleared, since the loop below only increments.
			d.clear();

			mm.setMolecule(mol);
			int n = mol.getAtomCount();

			// Visits each unordered atom pair i < j once. Atoms without any pharmacophore feature
			// are skipped before the inner loop and before any distance work.
			for (int i = 0; i < n - 1; i++) {
				int[] fi = pmap.getFeatures(i);
				if (fi.length > 0) {
					for (int j = i + 1; j < n; j++) {
						int[] fj = pmap.getFeatures(j);
						if (fj.length > 0) {
							// Clears state left by the previous pair before the two atoms are set.
							mm.resetMap();
							mm.setAtom1(i);
							mm.setAtom2(j);
							// Both distances are computed once per atom pair and shared by all
							// feature combinations of the two atoms.
							float min = (float) mm.calcMinDist();
							float max = (float) mm.calcMaxDist();

							for (int k = 0; k < fi.length; k++) {
								for (int l = 0; l < fj.length; l++) {
									// The larger feature index goes first because tripletIndex
									// assumes f1 >= f2, which makes (a, b) and (b, a) hit the same
									// block.
									int mint = Math.min(fi[k], fj[l]);
									int maxt = Math.max(fi[k], fj[l]);
									int minPos = tripletIndex(maxt, mint, min);
									int maxPos = tripletIndex(maxt, mint, max);
									// Every bin from the minimum to the maximum distance is
									// counted. With defaults (range 1 to 10, resolution 1, nDist
									// 10) and features 2 and 1, the pair block starts at 4 * 10 =
									// 40. A min of 2.3 gives 41 and a max of 4.8 gives 43, so
									// cells 41, 42 and 43 each go up by one.
									for (int o = minPos; o <= maxPos; o++)
										d.inc(o);
								}
							}
						}
					}
				}
			}
			// The returned tags name the property written on stdMol, not on m.
			return newTags;
		} catch (AlignmentException al) {
			// Each checked failure is printed and rethrown as MDGeneratorException carrying only
			// the cause's message.
			al.printStackTrace();
			throw new MDGeneratorException("Failure during min/max distance calculation: " + al.getMessage());
		} catch (ParseException pe) {
			pe.printStackTrace();
			throw new MDGeneratorException("Mapping pharmacophore types failed, reason: " + pe.getMessage());
		} catch (SearchException se) {
			se.printStackTrace();
			throw new MDGeneratorException("Mapping pharmacophore types failed, reason: " + se.getMessage());
		}
	}

	/****************************************************************************
	 * Convert a Molecule to PMap string. If the PMAP exists in the molecule
	 * properties then the function returns that, else a PMap is created from
	 * the molecule. The created PMap will be added to the properties with the
	 * "PMAP" tag name (see getPMAPTagName & setPMAPTagName)
	 */
	public String getPMap(Molecule m, PSymbols pSym) throws MDGeneratorException {
		// An existing property is returned as is, whatever pSym is, and no perception runs.
		if (m.getProperty(pMapTagName) != null)
			return m.getProperty(pMapTagName);
		try {
			// create real PMap
			PMap map = pmapper.createFeatureMap(m);
			String ms = map.toString(pSym);
			m.setProperty(pMapTagName, ms);
			return ms;
		} catch (Exception e) {
			e.printStackTrace();
			throw new MDGeneratorException("Pharmacophore point perception failed.");
		}
	}

	/**
	 * Generates pharmacophore point definitions from the current parameter
	 * document.
	 */
	protected void initGenerator() throws MDParametersException {
		// Until processDocument has selected the definition node there is nothing to build, so
		// this returns without creating a mapper and pmapper keeps its previous value.
		if (pharmacophoreDefinitionNode == null) {
			return;
		}
		try {
			pmapper = new PMapper(pharmacophoreDefinitionNode, configFilePath);
			// makePPTNames looks up point IDs through pmapper, so it must run after the mapper is
			// built.
			makePPTNames();
		} catch (IOException io) {
			io.printStackTrace();
			throw new MDParametersException("Error in configuration file: " + io.getMessage());
		} catch (ParseException ce) {
			throw new MDParametersException("Bad expression in the pharmacophore configuration string." + ce.getMessage());
		}
	}

	@Override
	protected void initParameters() {
		super.initParameters();
		// The fingerprint has one block of nDist bins per unordered pair of types, self-pairs
		// included. With 5 AtomSets and nDist 10 there are 5 * 6 / 2 = 15 pairs, so length is 150.
		setLength(nDist * (nFeatures * (nFeatures + 1) / 2));
		internalSize = length;
		// The data buffer holds four bytes per cell plus one; for a length of 150 that is 601
		// bytes.
		data = new byte[internalSize * 4 + 1];
		compressedData = new byte[length * 4 + 1][];
		// initGenerator runs after the sizes are set. It does nothing if no definition node has
		// been read.
		initGenerator();
	}
	
	public void setCurrentParametrizedMetric(int metricIndex) {
		// Returns early when the index is unchanged, skipping the superclass work.
		if (currentMetricIndex == metricIndex) return;
		super.setCurrentParametrizedMetric(metricIndex);
	}

	/**
	 * Sets the tag and turns stored-map reading on in one call.
	 */
	public void setUsePMAP(String pmapTagName) {
		setPMAPTagName(pmapTagName);
		setUsePMAP(true);
	}

	/**
	 * Given a metric rule, returns the node describing the weights for the metric. 
	 */
	private Element findWeightsNode(Element metricNode) {
		// Returns null when the metric node has no Weights child.
		return (Element) metricNode.selectSingleNode("Weights");
	}

	/**
	 * Returns the number of distinct pharmacophore properties.
	 */
	public int getNumberOfFeatures() {
		return nFeatures;
	}

	/**
	 * Returns the symbols of pharmacophore point types.
	 */
	public PSymbols getPSymbols() {
		return ppSymbols;
	}

	/**
	 * Returns the symbol of the pharmacophore point type with the given index.
	 */
	public String getSymbol(int i) {
		if (ppSymbols == null) {
			return null;
		}
		return ppSymbols.getSymbol(i);
	}

	/**
	 * Returns the index of the pharmacophore point type with the given symbol.
	 */
	public int getSymbolIndex(String symbol) throws IllegalArgumentException {
		if (ppSymbols == null) {
			throw new IllegalArgumentException("Pharmacophore point symbols have not yet been defined.");
		}
		return ppSymbols.getIndex(symbol);
	}

	/**
	 * Returns the minimum distance considered in the fingerprint.
	 */
	public float getMinDist() {
		return minDist;
	}

	/**
	 * Returns the max distance considered in the fingerprint.
	 */
	public float getMaxDist() {
		return maxDist;
	}

	/**
	 * Returns the resolution of the fingerprint.
	 */
	public float getResolution() {
		return resolution;
	}

	/**
	 * Returns the number of different distances considered in the fingerprint.
	 */
	public int getNDists() {
		return nDist;
	}

	/**
	 * The weight count depends on the dissimilarity metric index. Indexes 0 and 3 take no weights,
	 * and 2 takes one weight per point type plus one per distance bin. Index 1 takes either that
	 * count or one weight per cell, depending on its cellwise flag; with 5 types and 10 bins that
	 * is 15 against 150. Any other index throws IllegalArgumentException.
	 */
	protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
		int dissimilarityMetricIndex = ((Integer) metricIndexes.get(parametrizedMetricIndex)).intValue();

		switch (dissimilarityMetricIndex) {
		case 0:
		case 3:
			return 0;

		case 1:
			boolean cellwise = ((Boolean) cellwiseWeights.get(parametrizedMetricIndex)).booleanValue();
			return cellwise ? getLength() : (nFeatures + nDist);

		case 2:
			return nFeatures + nDist;

		default:
			throw new IllegalArgumentException("Invalid metric index " + dissimilarityMetricIndex);
		}
	}

	/**
	 * Same standardizer section as in DEFAULT_XML_CONFIG: keep the fragment with the largest
	 * molMass, then aromatize.
	 */
	public static String getDefaultStandardizerConfiguration() {
		return "<StandardizerConfiguration Version =\"0.1\" > "
		+ "<Actions> "
		+ "<Removal ID=\"keepOne\" Method=\"keepLargest\" Measure=\"molMass\"/> "
		+ "<Action ID=\"aromatize\" Act=\"aromatize\"/> "
		+ "</Actions> "
		+ "</StandardizerConfiguration> ";
	}
	
    /**
     * Returns the default document string of the PharmacophoreFingerprintConfiguration.
     */
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }
	
	/**
	 * Returns the pharmacophore point color array of this object.
	 */
	public Color[] getAtomSetColors() {
		// Null until readColors has built a ColorDecoder.
		return colDec != null ? colDec.getColors() : null;
	}
	
	/**
	 * Returns the pharmacophore point type names used in this object.
	 */
	public String[] getAtomSetNames() {
		return pptNames;
	}

	/**
	 * Returns the atom set indexes of the molecule's pharmacophore map, or null
	 * if no colors are defined or the map cannot be created.
	 */
	public int[] getAtomSetIndexes(Molecule m, Pharmacophore3DFingerprint pfp) {
		// Without a color decoder no indexes can be produced.
		if (colDec == null) {
			return null;
		}
		String pmapName = getPMAPTagName();
		String pmapStr = m.getProperty(pmapName);

		// When m has no stored map, one is perceived on m through getPMap, which also stores it on
		// m so later calls reuse it. A perception failure is printed and yields null.
		if (pmapStr == null) {
			try {
				standardize(m);
				pmapStr = getPMap(m, ppSymbols);
			} catch (MDGeneratorException e) {
				e.printStackTrace();
				return null;
			}
		}
		return colDec.getAtomSetIndexes(pmapStr);
	}
	
    /**
     * With all false, only the color nodes are reselected, and the definition and fingerprint
     * nodes from an earlier full pass are kept. A missing required section shows up as a
     * NullPointerException during selection and is reported as MDParametersException.
     */
    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("PharmacophoreFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        try {
            if (all) {
                pharmacophoreDefinitionNode = (Element)document.selectSingleNode("//PharmacophoreFingerprintConfiguration/PharmacophoreDefinition");
                molNodes = pharmacophoreDefinitionNode.selectNodes("Mols/Mol");
                atomSetNodes = pharmacophoreDefinitionNode.selectNodes("Pharmacophores/AtomSet");
                fingerprintNode =(Element)pharmacophoreDefinitionNode.selectSingleNode("PharmacophoreFingerprintParameters");
            }
            pharmacophorePointColorsNode = (Element)document.selectSingleNode("//PharmacophoreFingerprintConfiguration/ScreeningConfiguration/PharmacophorePointColors");
            colorNodes = pharmacophorePointColorsNode.selectNodes("Color");
        	super.processDocument(all);
        } catch (NullPointerException ne) {
            throw new MDParametersException("Pharmacophore Fingerprint parameter configuration error. ");
        } 

    }

    /**
     * Performs initializations based on the new values set in the new document.
     */
    protected void readValues(boolean all) throws MDParametersException {
        // nFeatures is taken from ppSymbols, so the symbols are read first. Colors and metric
        // parameters are reread even on partial passes.
        if (all) {
        	readMols();
        	readPharmacophoreSymbols();
        	nFeatures = ppSymbols.getSymbolCount();
            readFingerprintParameters();
        }
    	readColors();
        readMetricParameters();
    }

    /**
     * Reads the pharmacophore point symbols of the AtomSet nodes.
     */
    private void readPharmacophoreSymbols() {
    	// Collects the Symbol attribute of each AtomSet in document order; a missing attribute
    	// adds null.
    	ArrayList pharmacophores = new ArrayList();
    	for ( int i = 0; i<atomSetNodes.size(); i++ ) {
    		Element ppNode = (Element)atomSetNodes.get(i);
    		pharmacophores.add(ppNode.attributeValue("Symbol"));
    	}
    	this.ppSymbols = new PSymbols(pharmacophores);
    }
    
    /**
     * Reads the fingerprint parameters
     * @throws MDParametersException
     */
    private void readFingerprintParameters() throws MDParametersException {
        try {
            // A missing MinimalDistance or MaximalDistance makes parseFloat throw
            // NullPointerException, which is reported below as missing fingerprint parameters. A
            // non-numeric value throws NumberFormatException, which is not caught here.
            minDist = Float.parseFloat(fingerprintNode.attributeValue("MinimalDistance"));
            maxDist = Float.parseFloat(fingerprintNode.attributeValue("MaximalDistance"));
            // Resolution is optional. Without it the current value stays, which is
            // DEFAULT_RESOLUTION unless an earlier document set another.
            if ( fingerprintNode.attributeValue("Resolution") != null )
            	resolution = Float.parseFloat(fingerprintNode.attributeValue("Resolution"));
            // Number of bins, rounded up. The default range 1 to 10 at resolution 1 gives ceil(10
            // / 1) = 10; resolution 0.5 gives ceil(10 / 0.5) = 20.
            nDist = (int)Math.ceil((double)(maxDist-minDist+1f)/resolution);
        	
            // FuzzySmoothingVector nodes are only checked here. Each needs a Values attribute, and
            // a vector without PointPair is accepted only in first position.
            List l = document.selectNodes("FuzzySmoothingVector");
            if (l.size() != 0)
            	ppSymbols.getSymbolCount();

            for (int i = 0; i < l.size();  i++) {
            	String pp = ((Element)l.get(i)).attributeValue("PointPair");
            	String fsv = ((Element)l.get(i)).attributeValue("Values");
            	if (fsv == null) throw new MDParametersException("Missing smoothing Values attribute.");
            	if ((pp == null) && ((i != 0) && (l.size() != 1)))
            		throw new MDParametersException("FuzzySmoothingVector without a PointPair specification should be the first.");
            }
        } catch (NullPointerException np) {
            throw new MDParametersException("Missing fingerprint parameters");
        }
    }

    /**
     * Reads the pharmacophore point type colors.
     */
    private void readColors() {
    	// Without color nodes, the previous decoder, if any, is kept.
    	if (colorNodes == null) { 
    		return;
    	}
    	ArrayList symbols = new ArrayList();
    	ArrayList colorNames = new ArrayList();
    	// Symbols and color names are kept as parallel lists, so entry i of each comes from the
    	// same Color node.
    	for ( int i = 0; i<colorNodes.size(); i++ ) {
    		Element col = (Element)colorNodes.get(i);
    		symbols.add(col.attributeValue("Symbol"));
    		colorNames.add(col.attributeValue("Value"));
    	}
    	
    	colDec = new ColorDecoder(symbols, colorNames);
    }
    
    /**
     * Creates pharmacophore point type names.
     */
    private void makePPTNames() {
    	// Without color nodes, the names are left as they were. Otherwise both colDec and pmapper
    	// must already exist.
    	if (colorNodes == null) { 
    		return;
    	}

    	// Entry 0 is reserved for atoms with no property, so set i from the decoder lands at i +
    	// 1; null sets leave null names.
    	String[][] setProps = colDec.getSetProperties();
    	pptNames = new String[setProps.length + 2];
    	pptNames[0] = new String("No pharmacophoric property");
    	for ( int i = 0; i<setProps.length; i++ ) {
    		if ( setProps[i] != null ) {
    			StringBuffer names = new StringBuffer();
    			for ( int j = 0; j<setProps[i].length; j++ ) {
    				if ( j != 0 )
    					names.append(" and ");
    				// Each symbol in a combined set is shown by its mapper ID, falling back to the
    				// symbol itself, and the parts are joined with " and ".
    				String name = pmapper.getID(setProps[i][j]);
    				names.append(name == null ? setProps[i][j] : name);
    			}
    			pptNames[i+1] = names.toString();
    		}
    	}
    	// Index 63 is fixed to "Other".
    	pptNames[63] = new String("Other");
    }
    
    /**
     * Reads the definition of PF3DParameters.molNodes's strings. The string definitions can contain new line characters, stored as "\\n" in xml attributes. 
     */
	private void readMols() {
		// Attributes store line breaks as the two characters backslash and n. Each pair is turned
		// into a real newline and written back, so later parsing sees multi-line structures.
		for (int i=0; i<molNodes.size(); i++) {
			Element mn = ((Element) molNodes.get(i));
			String mol = mn.attributeValue("Structure");
			if (mol != null) {
				mol = StringUtil.replaceString(mol, "\\n", "\n");
				mn.addAttribute("Structure", mol);
			}
		}
	}
	
    /**
     * Writes the structure references as String in the Mol nodes. 
     */
	private void writeMols() {
    	// Nothing is rewritten before processDocument has selected the Mol nodes.
    	if ( molNodes == null ) {
    		return;
    	}
		for ( int i = 0; i<molNodes.size(); i++ ) {
			Element mn = (Element)molNodes.get(i);
			// A node counts as a reference when its Type is Path or its Structure looks like a URL
			// or file name. The structure the mapper loaded under the node's ID is then written
			// back as SMILES with Type String, so pmapper must already exist.
			if ( mn.attributeValue("Type") != null && mn.attributeValue("Type").equals("Path") ||
			     MFileFormatUtil.isURLOrFileName(mn.attributeValue("Structure")) ) {
				Molecule m = pmapper.getMolConstant(mn.attributeValue("ID"));
				mn.addAttribute("Type", "String");
				mn.addAttribute("Structure", m.toFormat("smiles"));
			}
		}
	}

    /**
     * Imports the parameters in nodes from the given document to the appropriate paremeter sets. 
     */
	protected boolean importNodes(Document doc, boolean merge) {
		// After the superclass import, a colors section in doc is moved into this document. It is
		// merged under the existing node, or replaces that node when merge is false. A doc without
		// that section leaves the colors unchanged.
		boolean imported = super.importNodes(doc, merge);
		try {
			Element newColorsNode = (Element) doc.selectSingleNode("//PharmacophoreFingerprintConfiguration/ScreeningConfiguration/PharmacophorePointColors");
			if ( newColorsNode == null ) {
				return imported;
			}
			// Detaching first removes the node from doc, so it can be attached to this document's
			// tree.
			newColorsNode.detach();
			if ( merge ) {
				pharmacophorePointColorsNode.appendContent(newColorsNode);
			} else {
				pharmacophorePointColorsNode.detach();
				((Element) screeningConfigurationNode).add(newColorsNode);
				pharmacophorePointColorsNode = newColorsNode;
			}
		} catch (MDParametersException e) {
			e.printStackTrace();
		}
		return imported;
	}
	
	/** Returns the index of the pharmacophore pair & distance */
	public int tripletIndex(int f1, int f2, float d) {
		// clamp to min and max
		if ( d > maxDist) {
			// Distances outside the range are clamped, so anything beyond maxDist lands in the
			// last bin of its pair and anything below minDist in the first. With defaults, 12.0
			// becomes 10 and maps to bin 9.
			d = maxDist;
		}
		if ( d < minDist ) {
			d = minDist; 
		}
		// The pair index f1(f1+1)/2 + f2 numbers lower-triangle pairs: (0,0)=0, (1,0)=1, (1,1)=2,
		// (2,0)=3, (2,1)=4. For (2,1) at distance 3.7 with defaults, the result is 4 * 10 + 2.7 =
		// 42.7, truncated to 42, since the int cast applies after the addition.
		return (int) (((f1 * (f1 + 1) / 2 + f2) * nDist) + (d - minDist) /
				resolution);
	}

}
