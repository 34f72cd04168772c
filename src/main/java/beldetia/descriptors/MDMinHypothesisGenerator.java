/*
 * Builds a hypothesis descriptor set by taking the element-wise minimum of every descriptor over
 * all added sets.
 */
package beldetia.descriptors;

/**
 * Find the minimum descriptor.
 */

public class MDMinHypothesisGenerator implements MDHypothesisGenerator {

	private MDSet hypothesisMD = null;
	
	public MDMinHypothesisGenerator() {
	}

	/**
	 * The first component is copied with the MDSet copy constructor; each later component is
	 * folded into that copy, descriptor by descriptor at matching indices.
	 */
	public void add(MDSet hypothesisComponent) {
		if (hypothesisMD == null) {
			hypothesisMD = new MDSet(hypothesisComponent);
			return;
		}
		for (int d=0;d<hypothesisMD.size();d++) {
			intersectDescriptors(hypothesisMD.getDescriptor(d),hypothesisComponent.getDescriptor(d));
		}
	}

	public MDSet generate() {
		if (hypothesisMD == null) {
			throw new RuntimeException("Bad usage. No components have been added yet.");
		}
		return hypothesisMD;
	}
	
	public String getTypeName() {
		return "Minimum";
	}

	/**
	 * Overwrites d1 in place with the smaller value at each position, for example [2, 5] and [3,
	 * 1] give [2, 1]; b must be at least as long as a.
	 */
	private void intersectDescriptors(MolecularDescriptor d1,MolecularDescriptor d2) {
		float[] a = d1.toFloatArray();
		float[] b = d2.toFloatArray();
		for (int i=0;i<a.length;i++) {
			a[i] = (a[i] < b[i]) ? a[i] : b[i];
		}
		d1.fromFloatArray(a);
	}	
}
