package beldetia.descriptors;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Make supporting feature lookups among ECFPs of molecules.
 * Remembers molecule and its ECFP data, that makes possible some lookups
 * impossible or harder if only the fingerprint is available.
 */
public class ECFPFeatureLookup {

	private ECFPParameters params;

	private Molecule origMol;
	private Molecule stdMol;
	private int atomMap[];
	private int atomRevMap[];
	private Integer ids[][];

	/**
	 * Creates a new feature lookup class with default parameters.
	 */
	public ECFPFeatureLookup() {
		params = new ECFPParameters();
	}
	/**
	 * Creates a new feature lookup class with given setup string.
	 */
	public ECFPFeatureLookup(String configString) {
		params = new ECFPParameters(configString);
	}
	/**
	 * Creates a new feature lookup class with given configuration.
	 */
	public ECFPFeatureLookup(ECFPParameters params) {
		this.params = params;
	}
	/**
	 * Sets molecule and generates its ECFP feature identifiers.
	 */
	public void processMolecule(Molecule mol) {
		origMol = mol;
		stdMol = params.standardize(origMol);
		atomMap = params.standardizer.getOldToNew();
		atomRevMap = params.standardizer.getNewToOld();
		ids = new ECFPGenerator().generateIdentifiers(stdMol, params);
	}
	/**
	 * Returns the list of features that has the given integer ID.
	 */
	public List<ECFPFeature> getFeaturesFromIdentifier(int id) {
		int pos = ECFPGenerator.getBitPosition(id, params);
		ArrayList<ECFPFeature> result = new ArrayList<ECFPFeature>();
		for (int k=0; k<ids.length; ++k) {
			for (int i=0; i<ids[k].length; ++i) {
				if (ids[k][i]!=null && ids[k][i].intValue()==id && atomRevMap[i]>=0) {
					result.add(new ECFPFeature(origMol,origMol.getAtom(atomRevMap[i]),k*2,id,pos));
				}
			}
		}
		return result;
	}
	/**
	 * Returns the list of features that correspond to the given bit position.
	 */
	public List<ECFPFeature> getFeaturesFromBitPosition(int bitPos) {
		ArrayList<ECFPFeature> result = new ArrayList<ECFPFeature>();
		for (int k=0; k<ids.length; ++k) {
			for (int i=0; i<ids[k].length; ++i) {
				if (ids[k][i]!=null) {
					int id = ids[k][i].intValue();
					if (ECFPGenerator.getBitPosition(id, params)==bitPos && atomRevMap[i]>=0) {
						result.add(new ECFPFeature(origMol,origMol.getAtom(atomRevMap[i]),k*2,id,bitPos));
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns the ID of the feature centered to the given atom with given diameter,
	 * or null if there is no such feature.
	 *
	 * In case of invalid atom or diamter argument exception is thrown.
	 */
	public Integer getIdentifier(MolAtom atom, int diameter) throws IllegalArgumentException {
		if (diameter<0 || diameter>params.getDiameter() || diameter%2!=0) {
			throw new IllegalArgumentException("Illegal diameter value: "+diameter);
		}
		int i = atomMap[origMol.indexOf(atom)];
		if (i<0) {
			throw new IllegalArgumentException("Illegal atom: "
					+origMol.indexOf(atom)+". It was removed by the standardizer" );
		}
		return ids[diameter/2][i];
	}
	/**
	 * Returns the bit position in the internal vector of the feature centered on <code>atom</code>
	 * with <code>diameter</code>. If the feature doesn't exist null is returned.
	 */
	public Integer getBitPosition(MolAtom atom, int diameter) throws IllegalArgumentException {
		Integer id = getIdentifier(atom, diameter);
		return (id==null) ? null : Integer.valueOf(ECFPGenerator.getBitPosition(id.intValue(), params));
	}
	/**
	 * Returns the position in the bit vector from a hash identifier.
	 */
	public int getBitPosition(int id) {
		return ECFPGenerator.getBitPosition(id, params);
	}

	static Molecule getAtomNeighborhood(Molecule origMol, MolAtom centerAtom, int diameter) {
		Molecule mol = new Molecule();
		mol.setDim(origMol.getDim());

		MolAtom newAtom = new MolAtom(131);
		newAtom.set(centerAtom);
		newAtom.setX(centerAtom.getX());
		newAtom.setY(centerAtom.getY());
		newAtom.setZ(centerAtom.getZ());
		mol.add(newAtom);

		int start = origMol.indexOf(centerAtom);
		int atomMap[] = new int[origMol.getAtomCount()];
		Arrays.fill(atomMap, -1);
		atomMap[start] = 0;
		int parent[] = new int[origMol.getAtomCount()];
		Arrays.fill(parent, -1);

		// bfs
		int queue[] = new int[origMol.getAtomCount()];
		int qfirst=0, qlast=0;
		queue[0] = start;
		int dist = 0, levelEnd = -1;
		while (qfirst<=qlast) {
			if (qfirst>levelEnd) {
				levelEnd = qlast;
				if (++dist>diameter/2+1) {
					break; // only neighbors
				}
			}
			int v = queue[qfirst++];
			MolAtom av = origMol.getAtom(v);
			MolAtom oldAtom =  mol.getAtom(atomMap[v]);
			for (int k=0; k<av.getBondCount(); ++k) {
				MolAtom aw = av.getLigand(k);
				int w = origMol.indexOf(aw);
				if (atomMap[w]==-1) {
					newAtom = new MolAtom(131);
					if (dist<=diameter/2) {
						newAtom.set(aw);
					}
					newAtom.setX(aw.getX());
					newAtom.setY(aw.getY());
					newAtom.setZ(aw.getZ());
					mol.add(newAtom);
					atomMap[w] = mol.getAtomCount()-1;
					parent[w] = v;
					queue[++qlast] = w;
				} else {
					newAtom = mol.getAtom(atomMap[w]);
				}
				if (!oldAtom.isBoundTo(newAtom)) {
					if (dist<=diameter/2) {
						mol.add(new MolBond(oldAtom, newAtom, av.getBond(k).getType()));
					} else {
						mol.add(new MolBond(oldAtom, newAtom, 0));
					}
				}
			}
		}
		return mol;
	}
}
