/*
 * Stand-in for the toolkit's element-configured standardizer. It hands on to
 * the beldetia.standardizer.Standardizer stand-in (the same action engine).
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.standardizer.StandardizerUtil;

import org.dom4j.Element;

public class Standardizer {

    private final beldetia.standardizer.Standardizer engine;

    /**
     * @param config a Standardizer or StandardizerConfiguration element
     * @throws StandardizerException if it names an unknown action
     */
    public Standardizer(Element config) throws StandardizerException {
        try {
            engine = new beldetia.standardizer.Standardizer(config.asXML());
            StandardizerUtil.checkStandardizer(engine);
        } catch (IllegalArgumentException e) {
            throw new StandardizerException(e.getMessage(), e);
        }
    }

    /**
     * @param dir directory of the configuration; the supported actions
     *        reference no files, so it is not used
     */
    public Standardizer(Element config, String dir) throws StandardizerException {
        this(config);
    }

    /** Standardizes in place, keeping the MolAtom objects of surviving atoms. */
    public void standardize(Molecule m) {
        engine.standardize(m);
    }
}
