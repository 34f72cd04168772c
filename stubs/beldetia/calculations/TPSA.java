/*
 * Stand-in for the toolkit's topological polar surface area calculator, handed
 * on to CDK 2.12's TPSADescriptor (Ertl's method) on a typed, aromatised copy.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;

import org.openscience.cdk.qsar.descriptors.molecular.TPSADescriptor;
import org.openscience.cdk.qsar.result.DoubleResult;

public class TPSA {

    private final TPSADescriptor descriptor = new TPSADescriptor();

    /** Returns the TPSA of m in square angstroms. */
    public double getTPSA(Molecule m) {
        return ((DoubleResult) descriptor.calculate(CdkCopies.typed(m)).getValue()).doubleValue();
    }
}
