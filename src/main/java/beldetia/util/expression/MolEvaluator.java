package beldetia.util.expression;

import beldetia.formats.MolImporter;
import org.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import beldetia.util.SearchAttributes;
import beldetia.util.expression.function.AtomProperties;
import beldetia.util.expression.function.Max;
import beldetia.util.expression.function.Min;
import beldetia.util.expression.function.MolUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.dom4j.Element;

/**
 * Builds the {@link StaticContext} of chemical expressions from a configuration
 * element:
 * <pre>
 * &lt;Search StereoCareChecking="false"/&gt;
 * &lt;Mols&gt;
 *     &lt;Mol ID="amine" Structure="C[N:1]"/&gt;
 *     &lt;Mol ID="ring" Structure="ring.mol"/&gt;
 * &lt;/Mols&gt;
 * </pre>
 * Each <code>Mol</code> becomes a molecule constant named by its ID. Its
 * Structure is a file (resolved against the configuration directory) or the
 * structure itself as SMARTS, SMILES or molfile text; atom maps are kept.
 * The optional <code>Search</code> element gives the search attributes.
 * {@link #setFunctions()} adds the functions
 * <code>min</code>, <code>max</code>, <code>molutil</code> and
 * <code>atomproperties</code>.
 *
 * @see StaticContext
 */
public class MolEvaluator {

    private StaticContext staticContext = new StaticContext();

    /**
     * Reads the molecule constants and the search attributes.
     *
     * @param config element holding the Mols and the optional Search element
     * @param dir directory of the referenced structure files, null for the
     *            working directory
     * @throws IOException if a structure file cannot be read
     * @throws ParseException if a Mol has no ID or an invalid Structure
     */
    public void setConfig(Element config, String dir) throws IOException, ParseException {
        Element search = (Element) config.selectSingleNode("Search");
        if (search != null) {
            SearchAttributes attrs = new SearchAttributes();
            String stereo = search.attributeValue("StereoCareChecking");
            if (stereo != null)
                attrs.setStereoSearch(Boolean.valueOf(stereo).booleanValue());
            staticContext.setSearchAttributes(attrs);
        }

        List mols = config.selectNodes("Mols/Mol");
        for (int i = 0; i < mols.size(); i++) {
            Element e = (Element) mols.get(i);
            String id = e.attributeValue("ID");
            String structure = e.attributeValue("Structure");
            if (id == null || structure == null)
                throw new ParseException("Mol without ID or Structure");
            staticContext.addConstant(id, readStructure(id, structure, dir));
        }
    }

    private Molecule readStructure(String id, String structure, String dir)
            throws IOException, ParseException {
        File file = new File(structure);
        if (!file.isAbsolute())
            file = new File(dir, structure);
        if (file.isFile()) {
            MolImporter imp = new MolImporter(file.getPath());
            Molecule mol;
            try {
                mol = imp.read();
            } finally {
                imp.close();
            }
            if (mol == null)
                throw new ParseException("no structure in " + file);
            return mol;
        }
        try {
            return MolImporter.importMol(structure);
        } catch (IOException ex) {
            throw new ParseException("invalid Structure of Mol " + id + ": "
                    + ex.getMessage());
        }
    }

    /**
     * Adds the functions <code>min</code>, <code>max</code>,
     * <code>molutil</code> and <code>atomproperties</code> to the static
     * context.
     */
    public void setFunctions() {
        staticContext.addFunction("min", new Min());
        staticContext.addFunction("max", new Max());
        staticContext.addFunction("molutil", new MolUtil());
        staticContext.addFunction("atomproperties", new AtomProperties());
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }
}
