/*
 * Stand-in for the toolkit's structure standardizer. Own small engine for the
 * actions the project's configurations name, run in document order:
 * aromatize (<Action Act="aromatize"/> or <Aromatize/>, CDK's Daylight
 * aromaticity model), RemoveExplicitH and <Removal Method="keepLargest"/>.
 * Any other action makes standardize() throw IllegalArgumentException (see
 * StandardizerUtil.checkStandardizer). Molecules are changed in place; the
 * MolAtom objects of surviving atoms are kept.
 */
package beldetia.standardizer;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.ConnectedComponents;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.xml.sax.SAXException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

public class Standardizer {

    private static final String AROMATIZE = "aromatize";
    private static final String REMOVE_H = "removeExplicitH";
    private static final String KEEP_LARGEST = "keepLargest";

    private final List<String> actions = new ArrayList<String>();
    private String unsupported;
    private int[] oldToNew;
    private int[] newToOld;

    /**
     * @param xml a StandardizerConfiguration document
     * @throws IllegalArgumentException if the document cannot be read
     */
    public Standardizer(String xml) {
        Element root;
        try {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = reader.read(new StringReader(xml));
            root = doc.getRootElement();
        } catch (DocumentException | SAXException e) {
            throw new IllegalArgumentException("Invalid standardizer configuration: " + e.getMessage(), e);
        }
        Element list = (Element) root.selectSingleNode("descendant-or-self::Actions");
        for (Object o : (list != null ? list : root).elements()) {
            Element e = (Element) o;
            String name = e.getName();
            if ((name.equals("Action") && AROMATIZE.equals(e.attributeValue("Act")))
                    || name.equals("Aromatize")) {
                actions.add(AROMATIZE);
            } else if (name.equals("RemoveExplicitH")) {
                actions.add(REMOVE_H);
            } else if (name.equals("Removal") && KEEP_LARGEST.equals(e.attributeValue("Method"))
                    && (e.attributeValue("Measure") == null || "molMass".equals(e.attributeValue("Measure")))) {
                actions.add(KEEP_LARGEST);
            } else if (unsupported == null) {
                unsupported = e.asXML();
            }
        }
    }

    /**
     * Standardizes the molecule in place.
     * @throws IllegalArgumentException if the configuration names an unsupported action
     */
    public void standardize(Molecule m) {
        if (unsupported != null) {
            throw new IllegalArgumentException("Unsupported standardizer action: " + unsupported);
        }
        MolAtom[] orig = new MolAtom[m.getAtomCount()];
        for (int i = 0; i < orig.length; i++) {
            orig[i] = m.getAtom(i);
        }
        for (String a : actions) {
            if (a == AROMATIZE) {
                aromatize(m);
            } else if (a == REMOVE_H) {
                m.hydrogenize(false);
            } else {
                keepLargest(m);
            }
        }
        IdentityHashMap<MolAtom, Integer> oldIndex = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < orig.length; i++) {
            oldIndex.put(orig[i], i);
        }
        oldToNew = new int[orig.length];
        for (int i = 0; i < orig.length; i++) {
            oldToNew[i] = m.indexOf(orig[i]);
        }
        newToOld = new int[m.getAtomCount()];
        for (int i = 0; i < newToOld.length; i++) {
            Integer o = oldIndex.get(m.getAtom(i));
            newToOld[i] = o == null ? -1 : o;
        }
    }

    /** Old atom index to new index of the last call, -1 for removed atoms. */
    public int[] getOldToNew() {
        return oldToNew;
    }

    /** New atom index to old index of the last call, -1 for added atoms. */
    public int[] getNewToOld() {
        return newToOld;
    }

    /**
     * CDK's Daylight aromaticity model; aromatic bonds get type 4, bonds that
     * are no longer aromatic get their Kekule order back. If CDK cannot
     * enumerate the cycles the molecule is left as it is.
     */
    private static void aromatize(Molecule m) {
        IAtomContainer ac = CdkBridge.toCdk(m);
        try {
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(ac);
        } catch (CDKException e) {
            return;
        }
        for (int i = 0; i < ac.getBondCount(); i++) {
            IBond b = ac.getBond(i);
            if (b.isAromatic()) {
                m.getBond(i).setType(MolBond.AROMATIC);
            } else if (m.getBond(i).getType() == MolBond.AROMATIC) {
                m.getBond(i).setType(b.getOrder() == IBond.Order.UNSET ? 0 : b.getOrder().numeric());
            }
        }
    }

    /** Removes every fragment but the heaviest (average mass with implicit H). */
    private static void keepLargest(Molecule m) {
        int n = m.getAtomCount();
        ConnectedComponents cc = new ConnectedComponents(GraphUtil.toAdjList(CdkBridge.toCdk(m)));
        int[] frag = cc.components();
        int nfrag = cc.nComponents();
        if (nfrag < 2) {
            return;
        }
        double hmass = new MolAtom(1).getMass();
        double[] mass = new double[nfrag + 1];
        for (int i = 0; i < n; i++) {
            mass[frag[i]] += m.getAtom(i).getMass() + m.getAtom(i).getImplicitHcount() * hmass;
        }
        int best = 1;
        for (int f = 2; f <= nfrag; f++) {
            if (mass[f] > mass[best]) {
                best = f;
            }
        }
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = m.getAtom(i);
        }
        for (int i = 0; i < n; i++) {
            if (frag[i] != best) {
                m.removeAtom(atoms[i]);
            }
        }
    }
}
