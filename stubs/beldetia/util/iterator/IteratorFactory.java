/*
 * Stand-in for the toolkit's atom and bond iterators (own code). The flag
 * arguments select which atoms and bonds to skip; the molecules made by the
 * stand-ins have no special atoms or bonds, so all are iterated.
 */
package beldetia.util.iterator;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class IteratorFactory {

    private final Molecule mol;

    public IteratorFactory(Molecule mol, int atomFlags, int bondFlags) {
        this.mol = mol;
    }

    public AtomIterator createAtomIterator() {
        return new AtomIterator();
    }

    public BondNeighbourIterator createBondNeighbourIterator(MolAtom a) {
        return new BondNeighbourIterator(a);
    }

    /** Iterates the atoms of the molecule in index order. */
    public class AtomIterator {

        private int i;

        public boolean hasNext() {
            return i < mol.getAtomCount();
        }

        public MolAtom next() {
            return mol.getAtom(i++);
        }
    }

    /** Iterates the bonds of an atom. */
    public class BondNeighbourIterator {

        private final MolAtom atom;
        private int k;

        BondNeighbourIterator(MolAtom atom) {
            this.atom = atom;
        }

        public boolean hasNext() {
            return k < atom.getBondCount();
        }

        public MolBond next() {
            return atom.getBond(k++);
        }
    }
}
