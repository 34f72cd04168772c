/*
 * Stand-in for the toolkit's command-line helpers around molecule input and
 * output: importers for the input files left on the command line (standard
 * input if none), reading with ignore-error (an unreadable record comes back as
 * an empty "error molecule" carrying the message) and writing.
 * Reading and writing are handed on to the MolImporter/MolExporter stand-ins.
 */
package beldetia.util;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

public class ConfigTools {

    /* the empty molecule returned for an unreadable record */
    private static class ErrorMolecule extends Molecule {
        private final String message;

        ErrorMolecule(String message) {
            this.message = message;
        }
    }

    /**
     * @return an importer for each argument no lookup consumed, or one for standard input
     */
    public static MolImporter[] getTargetMolImporters(CLQ clq) throws IOException {
        String[] files = clq.getNotUsed();
        if (files.length == 0) {
            return new MolImporter[] {new MolImporter(new MolInputStream(System.in))};
        }
        MolImporter[] importers = new MolImporter[files.length];
        for (int i = 0; i < files.length; i++) {
            importers[i] = new MolImporter(files[i]);
        }
        return importers;
    }

    /**
     * Reads the next molecule.
     *
     * @param ignoreError if true, an unreadable record gives an error molecule
     * @return the molecule, null at the end of the input
     */
    public static Molecule readMol(MolImporter imp, boolean ignoreError) throws IOException {
        try {
            return imp.read();
        } catch (MolFormatException e) {
            if (!ignoreError) {
                throw e;
            }
            return new ErrorMolecule(e.getMessage());
        }
    }

    public static boolean isReadErrorMol(Molecule mol) {
        return mol instanceof ErrorMolecule;
    }

    /** @return the read error of an error molecule, null for others */
    public static String getReadErrorMessage(Molecule mol) {
        return mol instanceof ErrorMolecule ? ((ErrorMolecule) mol).message : null;
    }

    /**
     * Writes the molecule.
     *
     * @param ignoreError if true, a write error is printed to standard error instead of thrown
     */
    public static void writeMol(Molecule mol, MolExporter exporter, boolean ignoreError) throws IOException {
        try {
            exporter.write(mol);
        } catch (IOException e) {
            if (!ignoreError) {
                throw e;
            }
            System.err.println("Error when writing molecule: " + e.getMessage());
        }
    }
}
