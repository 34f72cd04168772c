/*
 * Helper of the beldetia.calculations stand-ins (own code): the fresh CDK 2.12 copy of a
 * molecule that CDK's calculators expect (atom types configured, aromaticity
 * perceived). Every calculation works on such a copy, since some CDK calls alter
 * their input.
 */
package beldetia.calculations;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public final class CdkCopies {

    private static final Aromaticity AROMATICITY =
            new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private CdkCopies() {
    }

    /** A CDK copy of m, atoms in the same order, typed and with aromaticity perceived. */
    public static IAtomContainer typed(Molecule m) {
        IAtomContainer ac = CdkBridge.toCdk(m);
        try {
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            AROMATICITY.apply(ac);
        } catch (CDKException e) {
            throw new IllegalArgumentException("CDK cannot type the molecule: " + e.getMessage(), e);
        }
        return ac;
    }
}
