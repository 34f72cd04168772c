/*
 * Stand-in for the toolkit's molecule class: a small own graph of MolAtom and
 * MolBond objects (object identity counts, everything Serializable) with a
 * name, String properties and a coordinate dimension. Chemistry (export,
 * coordinates, masses) is handed on to CDK 2.12 through CdkBridge.
 */
package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.formats.MolExporter;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.modeling.builder3d.ModelBuilder3D;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Molecule implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private static ModelBuilder3D builder3D;

    private ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    private ArrayList<MolBond> bonds = new ArrayList<MolBond>();
    private int dim;
    private String name = "";
    LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
    private String smarts;
    private transient BondTable bondTable;

    public Molecule() {
    }

    /** Number of explicit atoms (implicit H are not counted). */
    public int getAtomCount() {
        return atoms.size();
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Index of the atom by object identity, -1 if it is not in the molecule. */
    public int indexOf(MolAtom a) {
        for (int i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the bond by object identity, -1 if it is not in the molecule. */
    public int indexOf(MolBond b) {
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == b) {
                return i;
            }
        }
        return -1;
    }

    public void add(MolAtom a) {
        atoms.add(a);
        bondTable = null;
    }

    /** Appends the bond and attaches it to both its atoms. */
    public void add(MolBond b) {
        bonds.add(b);
        b.getAtom1().bonds.add(b);
        b.getAtom2().bonds.add(b);
        bondTable = null;
    }

    /** Removes the atom together with its bonds. */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            bonds.remove(b);
            b.getAtom1().bonds.remove(b);
            b.getAtom2().bonds.remove(b);
        }
        atoms.remove(a);
        bondTable = null;
    }

    /** Coordinate dimension: 0, 2 or 3. */
    public int getDim() {
        return dim;
    }

    public void setDim(int dim) {
        this.dim = dim;
    }

    /** Title; "" when unnamed. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /** String property (SD tag), null when absent. */
    public String getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    /** SMARTS text this molecule was imported from, null if none. */
    public String getSmarts() {
        return smarts;
    }

    public void setSmarts(String smarts) {
        this.smarts = smarts;
    }

    /** Atom-pair to bond-index table, cached until the molecule changes. */
    public BondTable getBondTable() {
        if (bondTable == null) {
            bondTable = new BondTable(this);
        }
        return bondTable;
    }

    /** Deep copy keeping atom and bond order. */
    public Molecule cloneMolecule() {
        Molecule m = new Molecule();
        for (MolAtom a : atoms) {
            MolAtom c = new MolAtom(a.atno);
            c.set(a);
            c.x = a.x;
            c.y = a.y;
            c.z = a.z;
            m.atoms.add(c);
        }
        for (MolBond b : bonds) {
            MolBond c = new MolBond(m.atoms.get(indexOf(b.getAtom1())),
                    m.atoms.get(indexOf(b.getAtom2())), b.getType());
            c.kekule = b.kekule;
            c.stereo = b.stereo;
            m.add(c);
        }
        m.dim = dim;
        m.name = name;
        m.properties.putAll(properties);
        m.smarts = smarts;
        return m;
    }

    /** Deep copy, see {@link #cloneMolecule()}. */
    public Object clone() {
        return cloneMolecule();
    }

    /**
     * true: implicit H become explicit H atoms (placed on their parent);
     * false: explicit H atoms bound to one non-H atom (no charge, no isotope)
     * are removed into their neighbour's implicit H count.
     */
    public void hydrogenize(boolean explicit) {
        if (explicit) {
            for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
                for (int i = 0; i < a.implicitH; i++) {
                    MolAtom h = new MolAtom(1);
                    h.x = a.x;
                    h.y = a.y;
                    h.z = a.z;
                    add(h);
                    add(new MolBond(a, h, 1));
                }
                a.implicitH = 0;
            }
        } else {
            for (MolAtom a : new ArrayList<MolAtom>(atoms)) {
                if (a.atno == 1 && a.charge == 0 && a.massno == 0 && a.bonds.size() == 1
                        && a.getLigand(0).atno != 1) {
                    a.getLigand(0).implicitH++;
                    removeAtom(a);
                }
            }
        }
    }

    /**
     * Generates coordinates: dim 3 through CDK's ModelBuilder3D (on an
     * H-explicit copy), dim 2 through StructureDiagramGenerator. Options are
     * ignored. On failure the molecule is left unchanged.
     * @return true on success
     */
    public boolean clean(int dim, String opts) {
        try {
            IAtomContainer ac = CdkBridge.toCdk(this);
            if (dim == 3) {
                AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
                ac = generate3D(ac);
                for (int i = 0; i < atoms.size(); i++) {
                    Point3d p = ac.getAtom(i).getPoint3d();
                    if (p == null) {
                        return false;
                    }
                }
                for (int i = 0; i < atoms.size(); i++) {
                    Point3d p = ac.getAtom(i).getPoint3d();
                    atoms.get(i).x = p.x;
                    atoms.get(i).y = p.y;
                    atoms.get(i).z = p.z;
                }
            } else if (dim == 2) {
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                sdg.generateCoordinates(ac);
                for (int i = 0; i < atoms.size(); i++) {
                    Point2d p = ac.getAtom(i).getPoint2d();
                    atoms.get(i).x = p.x;
                    atoms.get(i).y = p.y;
                    atoms.get(i).z = 0;
                }
            } else {
                return false;
            }
            this.dim = dim;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static synchronized IAtomContainer generate3D(IAtomContainer ac) throws Exception {
        if (builder3D == null) {
            builder3D = ModelBuilder3D.getInstance(SilentChemObjectBuilder.getInstance());
        }
        return builder3D.generate3DCoordinates(ac, false);
    }

    /** Monoisotopic mass including implicit H (CDK). */
    public double getExactMass() {
        return AtomContainerManipulator.getMass(CdkBridge.toCdk(this), AtomContainerManipulator.MonoIsotopic);
    }

    /**
     * The molecule as text: "sdf" (the whole record with properties, ending
     * in "$$$$\n"), "mol", "smiles" (one line, no newline), "mrv".
     */
    public String toFormat(String fmt) {
        String f = fmt.toLowerCase();
        try {
            if (f.equals("sdf") || f.equals("mol")) {
                IAtomContainer ac = CdkBridge.toCdk(this);
                StringWriter sw = new StringWriter();
                if (f.equals("sdf")) {
                    SDFWriter w = new SDFWriter(sw);
                    w.write(ac);
                    w.close();
                } else {
                    MDLV2000Writer w = new MDLV2000Writer(sw);
                    w.write(ac);
                    w.close();
                }
                return sw.toString();
            }
            if (f.equals("smiles")) {
                IAtomContainer ac = CdkBridge.toCdk(this);
                if (dim == 2) {
                    ac.setStereoElements(StereoElementFactory.using2DCoordinates(ac).createAll());
                } else if (dim == 3) {
                    ac.setStereoElements(StereoElementFactory.using3DCoordinates(ac).createAll());
                }
                return new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols).create(ac);
            }
            if (!f.equals("mrv")) {
                throw new IllegalArgumentException("Unknown format: " + fmt);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            MolExporter ex = new MolExporter(bos, f);
            ex.write(this);
            ex.close();
            return bos.toString(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot export molecule as " + fmt + ": " + e.getMessage(), e);
        }
    }
}
