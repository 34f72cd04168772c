/*
 * Wraps one 3D molecule as a molecular descriptor: generate stores a hydrogenized copy of the
 * input, and getDissimilarity rigidly pre-aligns two stored molecules and scores them by
 * molecular-volume Tanimoto overlap. toData serializes only the stored molecule, not the
 * parameters. Both sides of a comparison need generate to have run first, since each one's
 * molecule field is read directly.
 */
package beldetia.descriptors;

import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.MolecularVolumesSection;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;

public class Descriptor3D
        extends MolecularDescriptor {
    /**
     * Set by generate and null until then; read on both sides by getDissimilarity.
     */
    Molecule m;

    Descriptor3D() {
        super();
    }

    private Descriptor3D( MDParameters params ) {
        this.params = params;
    }

    @Override
    public String getName() {
        return "Descriptor3D";
    }

    @Override
    public String getShortName() {
        return "D3D";
    }

    @Override
    public String getParametersClassName() {
        return "beldetia.descriptors.D3DParameters";
    }

    @Override
    public Descriptor3D clone() {
        // The new instance holds the same params reference, and its molecule comes from
        // cloneMolecule, so a null molecule stays null.
        Descriptor3D md = new Descriptor3D( params );
        md.m = m == null ? null : m.cloneMolecule();
        return md;
    }

    @Override
    public void setParameters( String parameters ) throws MDParametersException {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out;
        try {
            // Only the molecule field goes into the stream; on failure the trace is printed and an
            // UnsupportedOperationException replaces the return value.
            out = new ObjectOutputStream( bos );
            out.writeObject( m );
            out.close();
        } catch( IOException ex ) {
            ex.printStackTrace();
            throw new UnsupportedOperationException( "cannot serialize Descriptor3D to byte[]");
        }

        return bos.toByteArray();
    }

    @Override
    public void fromData( byte[] dbRepr ) {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public String[] generate( Molecule m ) throws MDGeneratorException {

        // Stores a cloneMolecule result rather than the argument, then calls hydrogenize with true
        // and then false on it; the returned array is null.
        this.m = m.cloneMolecule();
        this.m.hydrogenize( true );
        this.m.hydrogenize( false );
        return null;
    }

    @Override
    public String toString() {
        throw new UnsupportedOperationException( "Not supported yet." );
    }

    @Override
    public String toDecimalString() {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public void fromString( String descr ) throws ParseException {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public float[] toFloatArray() {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public void fromFloatArray( float[] descr ) {
        throw new UnsupportedOperationException( "Not supported yet." ); 
    }

    @Override
    public String[] getDissimilarityMetrics() {
        return new String[]{"own dissimilarity index"};
    }

    @Override
    public float[] getDefaultDissimilarityMetricThresholds() {
        return new float[]{.5f};
    }

    @Override
    public float getDissimilarity( MolecularDescriptor other ) {
        // Uses metric index 0, which the two-argument form does not read.
        return getDissimilarity( other, 0 );
    }

    @Override
    public float getDissimilarity( MolecularDescriptor other, int parametrizedMetricIndex ) {
        // other must be a Descriptor3D, or the cast throws ClassCastException.
        Molecule om = (( Descriptor3D)other ).m;
        Alignment aa = new Alignment();
        aa.setRigidPreAlignOnly( true );
        aa.setDisableAuto( false );
        aa.removeAllConstraints();
        aa.removeAllMolecules();
        aa.setConvergenceLimit( 0.001 );
        
        try {
            aa.addMolecule( m, false );        
            aa.addMolecule( om, false );        
        
            aa.alignWithoutFusingMols();
        } catch( AlignmentException ex ) {
            ex.printStackTrace();
        }
        MolecularVolumesSection mvs = new MolecularVolumesSection();
        boolean useComplexBase = false;
        int evalLimit = 2;
        int acceptPairs = 2;
        mvs.addMol( m, useComplexBase, evalLimit, acceptPairs );
        mvs.addMol( om, useComplexBase, evalLimit, acceptPairs );
        
        // Turns similarity into dissimilarity: a Tanimoto of 0.8 gives 1 - 0.8 = 0.2, so the
        // default threshold of 0.5 matches a Tanimoto of 0.5.
        return 1 - ( float )mvs.tanimoto();
    }
}
