package beldetia.descriptors;

/**
 * This class is used to retrieve hidden integer fingerprint arrays.
 */
public class FPRetriever {

	public static int[] getFP(ChemicalFingerprint cfp) {
		return cfp.fp;
	}

	public static int[] getECFPFP(ECFP ecfp) {
		ecfp.requireBinaryVector();
		return ecfp.fp;
	}

	public static String toDecimalString(int[] fp) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fp.length; i++) {
			if (sb.length() > 0) sb.append('\t');
			sb.append(fp[i]);
		}
		return sb.toString();
	}

	/*
	 * Returns the bits of the fingerprint words in a binary representation,
	 * most significant bit first, with a | after every byte.
	 */
	public static String toBinaryString(int[] fp) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < fp.length; i++) {
			for (int j = 0; j < 32; j++) {
				sb.append((fp[i] & 1 << (31 - j)) == 0 ? 0 : 1);
				if ((j + 1) % 8 == 0) sb.append('|');
			}
		}
		return sb.toString();
	}

}
