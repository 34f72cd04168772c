/*
 * Plain stand-in for the 3D alignment engine's prepared molecule: an id, a copy of the
 * 3D molecule (one rigid conformation) and its colouring scheme, from which the Gaussian
 * shape of GaussianShape is computed. toData/create write and read these three with Java
 * serialization (the molecule as a beldetia.struc.Molecule; reading accepts only the
 * beldetia.struc and java.lang/java.util classes). Rotatable bonds are counted by the
 * project's RotBondCounter.
 */
package beldetia.marvin.alignment;

import beldetia.pharmacophore.RotBondCounter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class AlignmentMolecule {

    private static final ObjectInputFilter FILTER =
            ObjectInputFilter.Config.createFilter("beldetia.struc.*;java.lang.*;java.util.*;!*");

    private final int molId;
    private final Molecule mol;
    private final AlignmentProperties.ColoringScheme scheme;
    private GaussianShape shape;

    AlignmentMolecule(int molId, Molecule mol, AlignmentProperties.ColoringScheme scheme) {
        this.molId = molId;
        this.mol = mol;
        this.scheme = scheme;
    }

    /** Reads a record written by toData. */
    public static AlignmentMolecule create(byte[] data) throws AlignmentException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            in.setObjectInputFilter(FILTER);
            int id = in.readInt();
            AlignmentProperties.ColoringScheme c = AlignmentProperties.ColoringScheme.valueOf(in.readUTF());
            return new AlignmentMolecule(id, (Molecule) in.readObject(), c);
        } catch (IOException | ClassNotFoundException | ClassCastException | IllegalArgumentException e) {
            throw new AlignmentException("Cannot read alignment molecule data", e);
        }
    }

    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeInt(molId);
            out.writeUTF(scheme.name());
            out.writeObject(mol);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    public int getMolID() {
        return molId;
    }

    public Molecule getMoleculeOrig() {
        return mol;
    }

    /** Number of rotatable bonds (RotBondCounter's rule applied to each bond). */
    public int getRotBondCount() {
        RotBondCounter rbc = new RotBondCounter();
        rbc.setMolecule(mol);
        int n = 0;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            n += rbc.calcRotBonds(new int[]{mol.indexOf(b.getAtom1()), mol.indexOf(b.getAtom2())}, 2);
        }
        return n;
    }

    GaussianShape shape() {
        if (shape == null) {
            shape = new GaussianShape(mol, scheme);
        }
        return shape;
    }
}
