/*
 * Fills a chemical fingerprint descriptor from a molecule and tallies per-bit frequencies. The
 * molecule is first standardized by the descriptor's parameters, then hashed into bytes by
 * ScreenMol.fingerprint, and the bytes are loaded into the descriptor, which holds the result.
 */
package beldetia.descriptors;

import beldetia.sss.screen.ScreenMol;
import beldetia.struc.Molecule;

public class CFGenerator extends MDGenerator {

    public CFGenerator() {
    }

    /**
     * @deprecated use parameterless constructor
     */
    @Deprecated
    public CFGenerator(int length) {
    }

    public String[] generate(Molecule m, MolecularDescriptor d)
            throws MDGeneratorException {
        return generate(m, null, d);
    }

    /**
     * When aidxs is null the whole molecule is fingerprinted; otherwise only the listed atoms are
     * used. The byte length passed is params.getLength() / 8, so 1024 bits become 128 bytes. The
     * result lives in the descriptor, so null is returned.
     */
    public String[] generate(Molecule m, int[] aidxs, MolecularDescriptor d)
            throws MDGeneratorException {
        CFParameters params = (CFParameters)d.getParameters();
        Molecule stdMol = params.standardize(m);
        ChemicalFingerprint fp = (ChemicalFingerprint)d;
        fp.clear();
        byte[] fpr = null;
        if (aidxs == null) {
            fpr = ScreenMol.fingerprint(stdMol, params.getLength() / 8,
                    params.getBondCount(), params.getBitCount(), -1, true);
        } else {
            fpr = ScreenMol.fingerprint(stdMol, aidxs, params.getLength() / 8,
                    params.getBondCount(), params.getBitCount(), -1,
                    true);
        }
        fp.fromData(fpr);
        if (createStatistics) {
            updateStatistics(d);
        }
        return null;
    }

    /**
     * Bits are read from least significant upward while b counts down from 31, so the word's
     * lowest bit maps to index 32 * i + 31. This matches the most-significant-first bit order used
     * by ChemicalFingerprint.get.
     */
    protected int calcFreqCount(MolecularDescriptor d) {
        ChemicalFingerprint cf = (ChemicalFingerprint)d;
        for (int i = 0; i < cf.fp.length; ++i) {
            int bi = 1;
            for (int b = 31; b >= 0; --b) {
                if ((cf.fp[i] & bi) != 0) {
                    ++freqCount[32 * i + b];
                }
                bi <<= 1;
            }
        }
        return cf.getBrightness();
    }

}
