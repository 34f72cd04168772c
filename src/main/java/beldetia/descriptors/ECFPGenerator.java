/*
 * Computes circular atom-environment fingerprints for a molecule and writes them into an ECFP
 * descriptor. generateECFP runs the steps in a fixed order: generateInitialIdentifiers hashes the
 * chosen atom properties into iteration-0 features; performIterations rehashes each atom with its
 * sorted neighbours' previous identifiers and grows the set of bonds each feature covers;
 * removeSetDuplications drops later features that cover an already seen bond set. The steps share
 * state through instance fields, and each call overwrites the data from the previous molecule.
 * generateIdentifiers runs the same pipeline but returns a per-iteration, per-atom table instead.
 */
package beldetia.descriptors;

import beldetia.core.calculations.BondClassifier;
import beldetia.util.expression.ChemJEP;
import beldetia.util.expression.DynamicContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class ECFPGenerator extends MDGenerator implements Licensable {
    private int maxIter;
    private int atomCount;
    private int bondCount;
    /**
     * True when bondCount <= 64, so every bond index fits a 64-bit mask and SmallFeature is used
     * instead of GeneralFeature.
     */
    private boolean smallFeatures;
    /**
     * Bond-neighbour count per atom index; filled in generateInitialIdentifiers and cleared at the
     * end of performIterations.
     */
    private int[] nbCount;
    /**
     * Laid out as maxIter+1 blocks of atomCount slots, where slot k*atomCount+i holds atom i's
     * feature after iteration k; for example, 3 atoms with diameter 4 give 9 slots.
     */
    private Feature[] features;
    /**
     * Features left by removeSetDuplications, in sorted order; both outputs are read from here.
     */
    private ArrayList<Feature> filteredFeatures;
    /**
     * Only built when the ring-atom property is requested; property case 10 reads it.
     */
    private BondClassifier classifier;
    private IteratorFactory itFactory;
    private String licenseEnvironment = "";

    private void checkLicense()
	throws LicenseException {
	LicenseHandler.getInstance().checkLicense("ECFP/FCFP", licenseEnvironment);
    }

    public boolean isLicensed()
    {
	return LicenseHandler.getInstance().isLicensed("ECFP/FCFP", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env)
    {
	licenseEnvironment = env;
    }

    /**
     * Returns null; the result is written into descr, which must be an ECFP carrying
     * ECFPParameters. The molecule returned by params.standardize is the one fingerprinted, not
     * mol.
     */
    public String[] generate(Molecule mol, MolecularDescriptor descr) throws MDGeneratorException {
        ECFPParameters params = (ECFPParameters) descr.getParameters();
        ECFP ecfp = (ECFP) descr;
        Molecule stdMol = params.standardize(mol);
        generateECFP(stdMol, ecfp, params);
        if (createStatistics) {
            updateStatistics(descr);
        }
        return null;
    }

    /**
     * Reads id as an unsigned 32-bit value before the modulo so negative hashes still land in
     * 0..modulo-1; for example, id -1 becomes 4294967295, which modulo 1024 is 1023.
     */
    static int getBitPosition(int id, ECFPParameters params) {
	return (int)((id & 0xFFFFFFFFL) % params.getModulo());
    }

    /**
     * Counts set bits into freqCount after forcing the binary form. The mask starts at the least
     * significant bit while b starts at 31, so bit 0 of word i is counted at 32*i+31 and bit 31 at
     * 32*i.
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        ECFP ecfp = (ECFP) d;
        ecfp.requireBinaryVector();
        for (int i=0; i<ecfp.fp.length; ++i) {
            int bi = 1;
            for (int b=31; b>=0; --b) {
                if ((ecfp.fp[i] & bi) != 0) {
                    ++freqCount[32*i+b];
                }
                bi <<= 1;
            }
        }
        return ecfp.getBrightness();
    }

    /**
     * Seeds with the length, then folds each element as (result*691) ^ element, with int overflow
     * wrapping, so element order matters. For {5}: 1*691 = 691, and 691 ^ 5 = 694.
     */
    private static int getHashCode(int[] array) {
        int result = array.length;
        for (int i : array) {
            result = result*691 ^ i;
        }
        return result;
    }

    /**
     * Same folding as the int[] version, applied to the list of initial atom properties.
     */
    private static int getHashCode(ArrayList<Integer> array) {
        int result = array.size();
        for (Integer i : array) {
            result = result*691 ^ i;
        }
        return result;
    }

    /**
     * Maps a standard property index to an int, and unknown indices yield 0. Cases 1, 2 and 9 read
     * nbCount, so it must be filled for ix first; case 10 needs the classifier built by
     * startInitialAtomIdCalc.
     */
    private int getStandardAtomProperty(int i, MolAtom a, int ix) {
        switch (i) {
        case(0): return a.getAtno();
        case(1): return nbCount[ix]+a.getImplicitHcount();
        case(2): return nbCount[ix]-a.getExplicitHcount();
        case(3): return a.getExplicitHcount()+a.getImplicitHcount();
        case(4): return a.getValence();
        case(5): return a.getCharge();
        case(6): return (int)a.getMass();
        case(7): return a.getMassno();
        case(8): return a.hasAromaticBond() ? 1 : 0;
        case(9): return nbCount[ix] == 1 ? 1 : 0;
        case(10): return classifier.isRingAtom(ix) ? 1 : 0;
        case(11): {
                int mask = 64;
                return (a.getFlags() & mask) != 0 ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * Evaluates the expression for atom ix. Any exception leaves the value at 0, and the double is
     * truncated toward zero, so 2.9 gives 2 and -2.9 gives -2.
     */
    private int getCustomAtomProperty(ChemJEP jep, Molecule m, int ix) {
        DynamicContext ctx = new DynamicContext();
        ctx.setInputMolecule(m);
        ctx.setAtomIndex(ix);
        double val = 0.0;
        try {
            jep.setDynamicContext(ctx);
            val = jep.evaluate_double();
        } catch (Exception e) {}
        return (int)val;
    }

    /**
     * Runs ring classification only if the ring-atom property is among the standard properties,
     * stopping at the first match.
     */
    private void startInitialAtomIdCalc(Molecule mol, ECFPParameters params) {
        for (Integer i : params.stdProperties) {
            if (i == ECFPParameters.IS_RING_ATOM_PROPERTY_INDEX) {
                classifier = new BondClassifier();
                classifier.classify(mol);
                break;
            }
        }
    }

    /**
     * Standard properties come first in their configured order, then custom ones, so reordering
     * the parameters changes every identifier.
     */
    private int getInitialAtomId(Molecule mol, MolAtom atom, int index, ECFPParameters params) {
        ArrayList<Integer> array = new ArrayList<Integer>();


        for (Integer i : params.stdProperties) {
            array.add(getStandardAtomProperty(i, atom, index));
        }
        for (ChemJEP jep : params.customProperties) {
            array.add(getCustomAtomProperty(jep, mol, index));
        }
        return getHashCode(array);
    }

    /**
     * One neighbour of the atom being rehashed: its bond type and its previous identifier. Sorting
     * by bond, then id, makes the hash independent of the order the iterator visits neighbours.
     */
    private static class LigandData implements Comparable {
        int bond;
        int id;
        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id = id;
        }
        public int compareTo(Object o) {
            LigandData other = (LigandData) o;
            if (bond != other.bond) {
                return bond-other.bond;
            } else if (id != other.id) {
                // Ids are compared rather than subtracted because they are full-range hashes and
                // subtraction could overflow.
                return id < other.id ? -1 : 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Per-atom feature base; its no-op addToSet and constant compareTo are replaced by the two
     * subclasses. A run creates only one subclass, which keeps the casts in them valid.
     */
    private static class Feature implements Comparable {
        int iter;
        int atom;
        int value;

        public Feature(int iter, int atom, int value) {
            this.iter = iter;
            this.atom = atom;
            this.value = value;
        }
        public void addToSet(int bond) {}
        public void addToSet(Feature other) {}
        public int compareTo(Object o) {
            return 0;
        }
    }

    /**
     * Holds covered bond indices in a TreeSet for molecules over 64 bonds; hash stays 0 until
     * updateHashCode, which removeSetDuplications calls before sorting.
     */
    private static class GeneralFeature extends Feature {
        TreeSet<Integer> set;
        int hash;
        
        public GeneralFeature(int iter, int atom, int value) {
            super(iter, atom, value);
            set = new TreeSet<Integer>();
            hash = 0;
        }

        public void addToSet(int bond) {
            set.add(bond);
        }
        public void addToSet(Feature other) {
            set.addAll(((GeneralFeature)other).set);
        }
        /**
         * Orders by set hash, then iteration, then value, so equal sets fall in one hash run with
         * the lowest iteration first.
         */
        public int compareTo(Object o) {
            GeneralFeature other = (GeneralFeature)o;
            if (hash != other.hash) {
                return hash < other.hash ? -1 : 1;
            } else if (iter != other.iter) {
                return iter-other.iter;
            } else if (value != other.value) {
                return value < other.value ? -1 : 1;
            } else {
                return 0;
            }
        }
        /**
         * Uses the same 691 folding over the set in ascending order.
         */
        public void updateHashCode() {
            hash = set.size();
            for (Integer x : set) {
                hash = hash*691 ^ x;
            }
        }
    }

    /**
     * Holds covered bond indices as bits of a long, so every bond index must be below 64.
     */
    private static class SmallFeature extends Feature {
        long set;

        public SmallFeature(int iter, int atom, int value) {
            super(iter, atom, value);
            set = 0;
        }

        public void addToSet(int bond) {
            set |= (1L << bond);
        }
        public void addToSet(Feature other) {
            set |= ((SmallFeature)other).set;
        }
        /**
         * Signed comparison of the masks keeps equal sets adjacent; within a set, lower iterations
         * come first.
         */
        public int compareTo(Object o) {
            SmallFeature other = (SmallFeature)o;
            if (set != other.set) {
                return set < other.set ? -1 : 1;
            } else if (iter != other.iter) {
                return iter-other.iter;
            } else if (value != other.value) {
                return value < other.value ? -1 : 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Returns false, leaving features unbuilt, when there are no atoms or the diameter gives a
     * negative iteration count. Integer division makes diameter 4 or 5 give 2 iterations.
     */
    private boolean generateInitialIdentifiers(Molecule mol, ECFPParameters params) {
	checkLicense();
        maxIter = params.getDiameter()/2;
        atomCount = mol.getAtomCount();
        bondCount = mol.getBondCount();
        smallFeatures = bondCount <= 64;
        if (!(atomCount > 0 && maxIter >= 0)) {
            return false;
        }
        itFactory = new IteratorFactory(mol, 14, 0);
        // Atoms the iterator does not visit leave null slots, which removeSetDuplications skips.
        features = new Feature[(maxIter+1)*atomCount];
        Arrays.fill(features, null);
        nbCount = new int[atomCount];
        Arrays.fill(nbCount, 0);

        // Must precede the loop so the ring property can read the classifier.
        startInitialAtomIdCalc(mol, params);

        for (IteratorFactory.AtomIterator ait = itFactory.createAtomIterator(); ait.hasNext(); ) {
            MolAtom a = ait.next();
            int i = mol.indexOf(a);
            // Neighbour counts are stored before getInitialAtomId because the property cases read
            // them for this atom.
            int cnt = 0;
            for (IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext(); ) {
                ++cnt;
                nit.next();
            }
            nbCount[i] = cnt;
            int initId = getInitialAtomId(mol, a, i, params);
            if (smallFeatures) {
                features[i] = new SmallFeature(0, i, initId);
            } else {
                features[i] = new GeneralFeature(0, i, initId);
            }
        }
        return true;
    }

    /**
     * base points at the block for iteration iter-1 and curr at the block receiving iteration
     * iter. Each new value hashes [iter, own previous value, bond1, id1, ...]; an atom with two
     * neighbours yields a 6-element array.
     */
    private void performIterations(Molecule mol) {
        int iter = 1;
        int base = 0;
        int curr = atomCount;
        while (iter <= maxIter) {
            for (IteratorFactory.AtomIterator ait = itFactory.createAtomIterator(); ait.hasNext(); ) {
                MolAtom a = ait.next();
                int i = mol.indexOf(a);
                // Sized from nbCount, which relies on the neighbour iterator returning the same
                // bonds as it did in generateInitialIdentifiers.
                LigandData[] ldata = new LigandData[nbCount[i]];
                int nc = 0;
                for (IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext(); ) {
                    MolBond nb = nit.next();
                    MolAtom na = nb.getOtherAtom(a);
                    ldata[nc++] = new LigandData(nb.getType(), features[base+mol.indexOf(na)].value);
                }
                Arrays.sort(ldata);
                int[] hdata = new int[2+2*ldata.length];
                hdata[0] = iter;
                hdata[1] = features[base+i].value;
                for (int j=0; j!=ldata.length; ++j) {
                    hdata[2*j+2] = ldata[j].bond;
                    hdata[2*j+3] = ldata[j].id;
                }
                if (smallFeatures) {
                    features[curr+i] = new SmallFeature(iter, i, getHashCode(hdata));
                } else {
                    features[curr+i] = new GeneralFeature(iter, i, getHashCode(hdata));
                }
                // The new set is the direct bonds plus each neighbour's previous set, so after
                // iteration k it covers bonds within k steps. At iteration 1 the neighbour sets
                // are still empty.
                for (IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext(); ) {
                    MolBond nb = nit.next();
                    MolAtom na = nb.getOtherAtom(a);
                    features[curr+i].addToSet(mol.indexOf(nb));
                    features[curr+i].addToSet(features[base+mol.indexOf(na)]);
                }
            }
            ++iter;
            base += atomCount;
            curr += atomCount;
        }
        // Drops the per-molecule helpers; the next call rebuilds them.
        nbCount = null;
        classifier = null;
    }

    /**
     * For each distinct bond set, keeps only the first feature in sort order (lowest iteration,
     * then smallest value), and keeps every iteration-0 feature.
     */
    private void removeSetDuplications() {
        int fcount = 0;
        for (Feature f: features) {
            if (f != null) {
                ++fcount;
            }
        }
        if (!smallFeatures) {
            for (Feature f: features) {
                if (f != null) {
                    ((GeneralFeature)f).updateHashCode();
                }
            }
        }
        // Reuses the array when no slot is null; otherwise the non-null features are compacted
        // into a new one.
        Feature[] sortedFeatures = null;
        if (fcount == features.length) {
            sortedFeatures = features;
        } else {
            sortedFeatures = new Feature[fcount];
            fcount = 0;
            for (Feature f: features) {
                if (f != null) {
                    sortedFeatures[fcount++] = f;
                }
            }
        }
        Arrays.sort(sortedFeatures);
        filteredFeatures = new ArrayList<Feature>();
        if (sortedFeatures.length == 0) {
            return;
        }
        if (smallFeatures) {
            int cnt = 0;
            filteredFeatures.add(sortedFeatures[0]);
            ++cnt;
            for (int i=1; i!=sortedFeatures.length; ++i) {
                Feature cf = sortedFeatures[i];
                // Compares against the last kept feature, which works because sorting makes equal
                // sets adjacent. An atom with no bonds has mask 0 at every iteration, so its
                // features above iteration 0 match a kept iteration-0 mask and are dropped.
                if (cf.iter == 0 || ((SmallFeature)cf).set != ((SmallFeature)filteredFeatures.get(cnt-1)).set) {
                    filteredFeatures.add(cf);
                    ++cnt;
                }
            }
        } else {
            int cnt = 0;
            // block indexes the first kept feature of the current hash run. Distinct sets whose
            // hashes collide share a run, so the set-equality scan decides what is kept.
            int block = 0;
            filteredFeatures.add(sortedFeatures[0]);
            ++cnt;
            for (int i=1; i!=sortedFeatures.length; ++i) {
                Feature cf = sortedFeatures[i];
                if (((GeneralFeature)cf).hash == ((GeneralFeature)filteredFeatures.get(block)).hash) {
                    if (cf.iter != 0) {
                        boolean ins = true;
                        for (int j=block; j!=cnt; ++j) {
                            if (((GeneralFeature)cf).set.equals(((GeneralFeature)filteredFeatures.get(j)).set)) {
                                ins = false;
                                break;
                            }
                        }
                        if (ins) {
                            filteredFeatures.add(cf);
                            ++cnt;
                        }
                    } else {
                        filteredFeatures.add(cf);
                        ++cnt;
                    }
                } else {
                    // A new hash starts a new run at the next kept position.
                    block = cnt;
                    filteredFeatures.add(cf);
                    ++cnt;
                }
            }
        }
    }

    /**
     * Collects the kept values as a sorted set, so equal values from different atoms count once.
     */
    private Set<Integer> removeValueDuplications() {
        TreeSet<Integer> idSet = new TreeSet<Integer>();
        for (int i=0; i!=filteredFeatures.size(); ++i) {
            idSet.add(filteredFeatures.get(i).value);
        }
        return idSet;
    }

    /**
     * With keepCounts, the values of all kept features go to the fingerprint, duplicates included;
     * otherwise only distinct values do. An invalid molecule yields an empty fingerprint.
     */
    private void generateECFP(Molecule mol, ECFP ecfp, ECFPParameters params) {
        boolean valid = generateInitialIdentifiers(mol, params);
        if (valid) {
            performIterations(mol);
            removeSetDuplications();
            if (params.getKeepCounts()) {
                int[] ids = new int[filteredFeatures.size()];
                for (int i=0; i<ids.length; ++i) {
                    ids[i] = filteredFeatures.get(i).value;
                }
                ecfp.fromIntArray(ids);
            } else {
                ecfp.fromIdentiferSet(removeValueDuplications());
            }
        } else {
            ecfp.fromIntArray(new int[0]);
        }
    }

    /**
     * Returns ids[iteration][atom] for kept features; slots of features dropped as duplicate sets
     * stay null. With no atoms it returns maxIter+1 empty rows, and with a negative iteration
     * count it returns an empty outer array.
     */
    Integer[][] generateIdentifiers(Molecule mol, ECFPParameters params) {
        boolean valid = generateInitialIdentifiers(mol, params);
        if (valid) {
            performIterations(mol);
            removeSetDuplications();
            Integer[][] ids = new Integer[maxIter+1][];
            for (int i=0; i<=maxIter; ++i) {
                ids[i] = new Integer[atomCount];
                Arrays.fill(ids[i], null);
            }
            for (Feature f: filteredFeatures) {
                ids[f.iter][f.atom] = f.value;
            }
            return ids;
        } else if (maxIter < 0) {
            return new Integer[0][];
        } else {
            Integer[][] ids = new Integer[maxIter+1][];
            for (int i=0; i<=maxIter; ++i) {
                ids[i] = new Integer[0];
            }
            return ids;
        }
    }
}
