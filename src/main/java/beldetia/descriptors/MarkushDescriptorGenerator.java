package beldetia.descriptors;

import beldetia.struc.Molecule;

/**
 * Generator for {@link MarkushDescriptor}. This is just a dummy class.
 * The real code is in {@link MarkushDescriptor#generate(Molecule)}.
 *
 */
public class MarkushDescriptorGenerator extends MDGenerator {

    /** Trivial forwarding to {@link MarkushDescriptor#generate}.
     */
    @Override
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        return ((MarkushDescriptor) d).generate(m);
    }

    /** No-op because there is no parametrized metric.
     * @param d <code>MolecularDescriptor</code> which can be ignored
     */
    @Override
    protected void updateStatistics(MolecularDescriptor d) {
    }
    
}
