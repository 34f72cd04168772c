/*
 * Converter between the stand-in molecule graph (Molecule, MolAtom, MolBond)
 * and CDK 2.12's IAtomContainer. The other stand-ins hand their chemistry on
 * to CDK through these two methods only.
 */
package beldetia.struc;

import org.openscience.cdk.AtomRef;
import org.openscience.cdk.BondRef;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryBond;
import org.openscience.cdk.silent.Atom;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.Bond;
import org.openscience.cdk.silent.PseudoAtom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.util.Map;

public class CdkBridge {

    private CdkBridge() {
    }

    /**
     * A fresh CDK copy with atoms and bonds in the same index order. Aromatic
     * (type 4) bonds are flagged aromatic and get their Kekule order (kept
     * from import, or found by Kekulization); type 0 becomes Order.UNSET.
     */
    public static IAtomContainer toCdk(Molecule m) {
        IAtomContainer ac = new AtomContainer();
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            IAtom c;
            if (a.atno < 1 || a.atno > 118) {
                c = new PseudoAtom("*");
                c.setImplicitHydrogenCount(0);
            } else {
                c = new Atom(a.atno, a.implicitH);
            }
            c.setFormalCharge(a.charge);
            if (a.massno > 0) {
                c.setMassNumber(a.massno);
            }
            if (a.atomMap > 0) {
                c.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.atomMap);
            }
            if (m.getDim() == 3) {
                c.setPoint3d(new Point3d(a.x, a.y, a.z));
            } else if (m.getDim() == 2) {
                c.setPoint2d(new Point2d(a.x, a.y));
            }
            ac.addAtom(c);
        }
        boolean kekulize = false;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            IBond c = new Bond(ac.getAtom(m.indexOf(b.getAtom1())), ac.getAtom(m.indexOf(b.getAtom2())));
            int order = b.getType() == MolBond.AROMATIC ? b.kekule : b.getType();
            c.setOrder(order >= 1 && order <= 3 ? IBond.Order.values()[order - 1] : IBond.Order.UNSET);
            if (b.getType() == MolBond.AROMATIC) {
                c.setIsAromatic(true);
                c.getBegin().setIsAromatic(true);
                c.getEnd().setIsAromatic(true);
                kekulize |= b.kekule == 0;
            }
            if ((b.stereo & MolBond.WEDGE_UP) != 0) {
                c.setStereo((b.stereo & MolBond.WEDGE_DOWN) != 0 ? IBond.Stereo.UP_OR_DOWN : IBond.Stereo.UP);
            } else if ((b.stereo & MolBond.WEDGE_DOWN) != 0) {
                c.setStereo(IBond.Stereo.DOWN);
            }
            ac.addBond(c);
        }
        if (kekulize) {
            try {
                Kekulization.kekulize(ac);
            } catch (CDKException e) {
                // no Kekule form: the orders stay unset
            }
        }
        ac.setTitle(m.getName().isEmpty() ? null : m.getName());
        for (Map.Entry<String, String> e : m.properties.entrySet()) {
            ac.setProperty(e.getKey(), e.getValue());
        }
        return ac;
    }

    /**
     * The reverse of {@link #toCdk}: aromatic CDK bonds become type 4 (their
     * order kept as Kekule order), foci of tetrahedral stereo elements get
     * atom flag 64, the title becomes the name, properties become Strings.
     * Elements and charges of SMARTS query atoms are read from their expressions.
     */
    public static Molecule fromCdk(IAtomContainer ac) {
        Molecule m = new Molecule();
        boolean all2d = ac.getAtomCount() > 0, all3d = all2d;
        for (IAtom c : ac.atoms()) {
            all2d &= c.getPoint2d() != null;
            all3d &= c.getPoint3d() != null;
        }
        for (IAtom c : ac.atoms()) {
            MolAtom a = new MolAtom(0);
            IAtom d = AtomRef.deref(c);
            if (d instanceof QueryAtom) {
                Expr expr = ((QueryAtom) d).getExpression();
                a.atno = exprValue(expr, Expr.Type.ELEMENT, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT);
                a.charge = exprValue(expr, Expr.Type.FORMAL_CHARGE);
                a.massno = exprValue(expr, Expr.Type.ISOTOPE);
            } else {
                a.atno = c instanceof IPseudoAtom || c.getAtomicNumber() == null ? 0 : c.getAtomicNumber();
                a.charge = c.getFormalCharge() == null ? 0 : c.getFormalCharge();
                a.massno = c.getMassNumber() == null ? 0 : c.getMassNumber();
                a.implicitH = c.getImplicitHydrogenCount() == null ? 0 : c.getImplicitHydrogenCount();
            }
            Object map = c.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            a.atomMap = map instanceof Integer ? (Integer) map : 0;
            if (all3d) {
                a.x = c.getPoint3d().x;
                a.y = c.getPoint3d().y;
                a.z = c.getPoint3d().z;
            } else if (all2d) {
                a.x = c.getPoint2d().x;
                a.y = c.getPoint2d().y;
            }
            m.add(a);
        }
        m.setDim(all3d ? 3 : all2d ? 2 : 0);
        for (IBond c : ac.bonds()) {
            int order = c.getOrder() == null || c.getOrder() == IBond.Order.UNSET ? 0 : c.getOrder().numeric();
            boolean arom = c.isAromatic();
            IBond d = BondRef.deref(c);
            if (d instanceof QueryBond && c.getOrder() == null) {
                Expr expr = ((QueryBond) d).getExpression();
                order = exprValue(expr, Expr.Type.ORDER, Expr.Type.ALIPHATIC_ORDER);
                arom = expr.type() == Expr.Type.IS_AROMATIC;
            }
            MolBond b = new MolBond(m.getAtom(ac.indexOf(c.getBegin())), m.getAtom(ac.indexOf(c.getEnd())),
                    arom ? MolBond.AROMATIC : order > 3 ? 0 : order);
            if (arom) {
                b.kekule = order;
            }
            IBond.Stereo st = c.getStereo();
            b.stereo = st == IBond.Stereo.UP ? MolBond.WEDGE_UP : st == IBond.Stereo.DOWN ? MolBond.WEDGE_DOWN
                    : st == IBond.Stereo.UP_OR_DOWN ? MolBond.WEDGE_UP | MolBond.WEDGE_DOWN : 0;
            m.add(b);
        }
        for (IStereoElement se : ac.stereoElements()) {
            if (se instanceof ITetrahedralChirality) {
                m.getAtom(ac.indexOf(((ITetrahedralChirality) se).getChiralAtom())).flags |= 64;
            }
        }
        m.setName(ac.getTitle());
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() != null && !key.startsWith("cdk:")) {
                m.setProperty(key, e.getValue().toString());
            }
        }
        return m;
    }

    /** Value of the first sub-expression of one of the types (AND only), 0 if none. */
    private static int exprValue(Expr e, Expr.Type... types) {
        if (e.type() == Expr.Type.AND) {
            int v = exprValue(e.left(), types);
            return v != 0 ? v : exprValue(e.right(), types);
        }
        for (Expr.Type t : types) {
            if (e.type() == t) {
                return e.value();
            }
        }
        return 0;
    }
}
