/*
 * Stand-in for the structure-search library's substructure search, handing the
 * matching on to CDK 2.12 (Smarts.parse, QueryAtomContainer, DfPattern).
 * A query imported from SMARTS is matched by its SMARTS text; other queries by
 * element, aromaticity and bond order (plus charge/isotope if the options ask).
 * Aromaticity of query and target is taken as it is (type 4 bonds; no perception here).
 * A hit is int[] indexed by query atom holding the target atom index; all
 * mappings are returned (distinct ones only). An explicit hydrogen in the query
 * ([H], [#1]) matches the implicit hydrogens of the target: the search runs on a
 * copy with explicit hydrogens appended after the target atoms, and a query atom
 * matched to such a hydrogen gets -1 in the hit, so target atom indices stay.
 * Search type 2 is substructure, 4 full structure (every target atom and bond
 * covered). Stereo is not checked.
 */
package beldetia.sss.search;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.DfPattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MolSearch {

    protected MolSearchOptions searchOptions = new MolSearchOptions();

    private Molecule target = null;
    private Molecule query = null;
    private int[][] hits = null;
    private int next = 0;

    public MolSearch() {
    }

    public void setTarget(Molecule target) {
        this.target = target;
        hits = null;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setQuery(Molecule query) {
        this.query = query;
        hits = null;
    }

    public Molecule getQuery() {
        return query;
    }

    /** Runs the search; the first hit, null if none. */
    public SearchHit findFirstHit() throws SearchException {
        hits = search();
        next = 0;
        return findNextHit();
    }

    /** The hit after the previous one, null if no more. */
    public SearchHit findNextHit() throws SearchException {
        if (hits == null) {
            hits = search();
            next = 0;
        }
        return next < hits.length ? new SearchHit(hits[next++]) : null;
    }

    /** Runs the search; all hits, null if none. */
    public SearchHit[] findAllHits() throws SearchException {
        hits = search();
        next = hits.length;
        if (hits.length == 0) {
            return null;
        }
        SearchHit[] result = new SearchHit[hits.length];
        for (int i = 0; i < hits.length; i++) {
            result[i] = new SearchHit(hits[i]);
        }
        return result;
    }

    /** The first hit through {@link #findFirstHit()}, null if none. */
    public int[] findFirst() throws SearchException {
        SearchHit hit = findFirstHit();
        return hit == null ? null : hit.getSingleHit();
    }

    /** All hits through {@link #findAllHits()}, null if none. */
    public int[][] findAll() throws SearchException {
        SearchHit[] all = findAllHits();
        if (all == null) {
            return null;
        }
        int[][] result = new int[all.length][];
        for (int i = 0; i < all.length; i++) {
            result[i] = all[i].getSingleHit();
        }
        return result;
    }

    private int[][] search() throws SearchException {
        if (target == null || query == null) {
            throw new SearchException("no target or query molecule");
        }
        IAtomContainer q = createQuery();
        IAtomContainer t = CdkBridge.toCdk(target);
        int n = t.getAtomCount();
        if (hasHydrogenAtom(q)) {
            for (int i = 0; i < n; i++) {
                IAtom a = t.getAtom(i);
                Integer h = a.getImplicitHydrogenCount();
                for (int k = 0; h != null && k < h; k++) {
                    IAtom ha = new Atom(1, 0);
                    t.addAtom(ha);
                    t.addBond(new Bond(a, ha));
                }
                a.setImplicitHydrogenCount(0);
            }
        }
        Cycles.markRingAtomsAndBonds(t);

        boolean full = searchOptions.getSearchType() == 4;
        List result = new ArrayList();
        for (int[] mapping : DfPattern.findSubstructure(q).matchAll(t)) {
            int[] m = mapping.clone();
            for (int i = 0; i < m.length; i++) {
                if (m[i] >= n) {
                    m[i] = -1;
                }
            }
            if (full && !coversAll(q, m)) {
                continue;
            }
            boolean seen = false;
            for (int i = 0; i < result.size() && !seen; i++) {
                seen = Arrays.equals((int[]) result.get(i), m);
            }
            if (!seen) {
                result.add(m);
            }
        }
        return (int[][]) result.toArray(new int[result.size()][]);
    }

    private IAtomContainer createQuery() throws SearchException {
        String smarts = query.getSmarts();
        if (smarts != null) {
            QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
            if (!Smarts.parse(q, smarts)) {
                throw new SearchException("invalid SMARTS " + smarts + ": " + Smarts.getLastErrorMesg());
            }
            return q;
        }
        List types = new ArrayList(Arrays.asList(Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                Expr.Type.SINGLE_OR_AROMATIC, Expr.Type.ALIPHATIC_ORDER));
        if (searchOptions.getChargeMatching() == 1) {
            types.add(Expr.Type.FORMAL_CHARGE);
        }
        if (searchOptions.getIsotopeMatching() == 1) {
            types.add(Expr.Type.ISOTOPE);
        }
        return QueryAtomContainer.create(CdkBridge.toCdk(query),
                (Expr.Type[]) types.toArray(new Expr.Type[types.size()]));
    }

    /* a query atom that is a hydrogen and nothing else: [H], [#1], H of a molfile */
    private static boolean hasHydrogenAtom(IAtomContainer q) {
        for (IAtom a : q.atoms()) {
            Expr e = a instanceof QueryAtom ? ((QueryAtom) a).getExpression() : null;
            if (e != null && (e.equals(new Expr(Expr.Type.ELEMENT, 1)) || e.equals(new Expr(Expr.Type.ALIPHATIC_ELEMENT, 1)))) {
                return true;
            }
        }
        return false;
    }

    /* full structure: every target atom matched and as many query bonds among them as target bonds */
    private boolean coversAll(IAtomContainer q, int[] m) {
        boolean[] covered = new boolean[target.getAtomCount()];
        for (int i = 0; i < m.length; i++) {
            if (m[i] >= 0) {
                covered[m[i]] = true;
            }
        }
        for (int i = 0; i < covered.length; i++) {
            if (!covered[i]) {
                return false;
            }
        }
        int bonds = 0;
        for (IBond b : q.bonds()) {
            if (m[q.indexOf(b.getBegin())] >= 0 && m[q.indexOf(b.getEnd())] >= 0) {
                bonds++;
            }
        }
        return bonds == target.getBondCount();
    }
}
