package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Represents a feature with a diamater.
 */
public class ECFPFeature {

	private MolAtom centerAtom;
	private int diameter;
	private int identifier;
	private int bitPos;
	private Molecule origMol;

	/**
	 * Creates a new feature.
	 * @param mol reference to original molecule
	 * @param atom center atom of the feature
	 * @param diameter diamter with which the feature was generated
	 * @param identifier integer identifier of the feature
	 * @param bitPos bit position in the fingerprint vector
	 */
	ECFPFeature(Molecule mol, MolAtom atom,
										int diameter, int identifier, int bitPos) {
		origMol = mol;
		centerAtom = atom;
		this.diameter = diameter;
		this.identifier = identifier;
		this.bitPos = bitPos;
	}

	/**
	 * Returns reference to the center atom of the feature. As
	 * it is a reference to a subset of the original input molecule's
	 * atoms too, all changes on the input molecule are dirrectly visible
	 * on this feature object. For example if the original molecule is moved
	 * its center atoms also change their coordinates.
	 */
	public MolAtom getCenterAtom() {
		return centerAtom;
	}
	/**
	 * Returns the feature's diameter.
	 */
	public int getDiameter() {
		return diameter;
	}
	/**
	 * Returns a deep-copy molecule containing only this feature.
	 * It has a coordinates identical to the original molecule's related atoms.
	 * Later changes on original molecule not affect this subset.
	 */
	public Molecule getSubstructure() {
		return ECFPFeatureLookup.getAtomNeighborhood(origMol, centerAtom, diameter);
	}
	/**
	 * Returns the integer identifier of the feature.
	 */
	public int getIdentifier() {
		return identifier;
	}
	/**
	 * Returns the position of the feature in the fingerprint bit-vector.
	 */
	public int getBitPosition() {
		return bitPos;
	}
}
