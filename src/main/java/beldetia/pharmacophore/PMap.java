package beldetia.pharmacophore;

import java.util.BitSet;
import java.util.StringTokenizer;

/**
 * Represents the Pharmacophore Map of a structure.
 */
public class PMap {
    private BitSet[] features = null;
    private int natoms = 0;

    /**
     * Creates a <code>PMap</code> for atom
     * pharmacophore codes.
     *
     * @param natoms number of atoms (i.e., the number
     * of bits in the Pharmacophore Map).
     *
     * @param nfeatures number of features in the symbol set.
     */
    public PMap(int natoms, int nfeatures) {
        this.natoms = natoms;
        this.features = new BitSet[nfeatures];
        for(int i=0; i < features.length; ++i) {
        	features[i] = new BitSet(natoms);
        }
    }

    /**
     * Creates a <code>PMap</code> for atom
     * pharmacophore codes.
     *
     * @param natoms number of atoms (i.e., the number
     * of bits in the Pharmacophore Map).
     *
     * @param features Pharmacophore Map data.
     */
    public PMap(int natoms, BitSet[] features) {
        this.natoms = natoms;
        this.features = features;
    }

    @Override
    public Object clone() {
        BitSet[] cfeatures = new BitSet[features.length];
        for(int i=0;i<features.length;++i) {
            cfeatures[i] = (BitSet)features[i].clone();
        }
        return new PMap(natoms, cfeatures);
    }

    /**
     * Clears the Pharmacophore Map.
     */
    public void clear() {
    	for(int i=0;i<features.length;++i) {
    		for(int j=0;j<natoms;++j) {
    			features[i].clear(j);
    		}
    	}
    }

    /**
     * Gets the number of atoms in the Pharmacophore Map.
     * @return atom count.
     */
    public int getAtomCount() {
        return natoms;
    }

    /**
     * Gets the number of features.
     * @return number of features.
     */
    public int getFeatureCount() {
        return features.length;
    }

    /**
     * Adds (sets) the given feature to the given atom.
     *
     * @param atomIndex index of atom.
     * @param featureIndex index of feature.
     */
    public void setFeature(int atomIndex, int featureIndex) {
        features[featureIndex].set(atomIndex);
    }

    /**
     * Verifies if the given atom has the given feature.
     *
     * @param atomIndex index of atom.
     * @param featureIndex index of feature.
     * @return true if the given atom has the given feature.
     */
    public boolean hasFeature(int atomIndex,int featureIndex) {
        return features[featureIndex].get(atomIndex);
    }

    /**
     * Verifies if the given atom has features.
     *
     * @param atomIndex index of atom.
     * @return true if the given atom has features.
     */
    public boolean hasFeature(int atomIndex) {
        for(int i=0;i<features.length;++i) {
            if(features[i].get(atomIndex)) return true;
        }
        return false;
    }

    private int cardinality(BitSet bitset) {
        int result=0;
        for(int i=0;i<natoms;++i) {
            if(bitset.get(i)) ++result;
        }
        return result;
    }

    /**
     * Gets the number of features attached to the given atom.
     *
     * @param atomIndex index of atom.
     * @return number of features.
     */
    public int getFeatureCount(int atomIndex) {
        int result=0;
        for(int i=0;i<features.length;++i) {
            if(features[i].get(atomIndex)) ++result;
        }
        return result;
    }

    /**
     * Returns an array that contains the IDs of the
     * features attached to the given atom.
     *
     * @param atomIndex index of atom.
     * @return the IDs of the features attached to the given atom.
     */
    public int[] getFeatures(int atomIndex) {
        int[] result = new int[getFeatureCount(atomIndex)];
        for(int i=0,k=0;i<features.length;++i) {
            if(features[i].get(atomIndex))
                result[k++] = i;
        }
        return result;
    }

    /**
     * Removes (clears) all features from the given atom.
     *
     * @param atomIndex index of atom.
     */
    public void clearFeatures(int atomIndex) {
        for(int i=0;i<features.length;++i) {
            features[i].clear(atomIndex);
        }
    }

    /**
     * Returns an array that contains the indices of the
     * atoms marked with the given feature.
     *
     * @param featureIndex index of feature.
     * @return the indices of the atoms marked with the given feature.
     */
    public int[] getAtoms(int featureIndex) {
        BitSet feature = features[featureIndex];
        int[] atoms = new int[cardinality(feature)];
        for(int i=0,j=0;i<natoms;++i) {
            if(feature.get(i))
                atoms[j++] = i;
        }
        return atoms;
    }

    /**
     * Finds all atoms marked with the given feature and
     * stores their indices in the specified array.
     * Returns the number of atoms marked with the given feature.
     *
     * @param featureIndex index of feature.
     * @param atomIndices the array where to store the
     * indices of the atoms marked with the given feature.
     *
     * @return the number of atoms marked with the given feature.
     *
     * @throws ArrayIndexOutOfBoundsException if a
     * too short array was specified.
     */
    public int getAtoms(int featureIndex, int[] atomIndices) throws
            java.lang.ArrayIndexOutOfBoundsException {
        BitSet feature = features[featureIndex];
        int n=0;
        for(int i=0;i<natoms;++i) {
            if(feature.get(i))
                atomIndices[n++] = i;
        }
        return n;
    }

    /**
     * Represents the Pharmacophore Map as a string.
     * @return the Pharmacophore Map as a string.
     */
    public String toString(PSymbols symbols) {
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<natoms;++i) {
            if(i>0) buffer.append(";");
            boolean hasHit = false;
            for(int j=0;j<features.length;++j) {
                if(hasFeature(i,j)) {
                    if(hasHit) buffer.append("/");
                    buffer.append(symbols.getSymbol(j));
                    hasHit = true;
                }
            }
        }
        return new String(buffer);
    }

    /**
     * Creates a PMap instance from a string and a symbol set.
     * @param plist pharmacophore map string.
     * @param symbols symbol set.
     * @return PMap
     */
    public static PMap create(String plist, PSymbols symbols) {
        int natoms=1;
        int length=plist.length();
        for(int i=0;i<length;++i) {
            if(plist.charAt(i)==';') ++natoms;
        }
        int nfeatures = symbols.getSymbolCount();
        PMap pmap = new PMap(natoms, nfeatures);
        int atom=0;
        StringTokenizer st = new StringTokenizer(plist,"/;",true);
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if(token.equals(";")) {
                ++atom;
            } else if(token.equals("/")) {
                continue;
            } else {
                for(int j=0;j<nfeatures;++j) {
                    if(token.equals(symbols.getSymbol(j))) {
                        pmap.setFeature(atom,j);
                    }
                }
            }
        }
        return pmap;
    }
}
