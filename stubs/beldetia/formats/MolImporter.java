/*
 * Stand-in for the toolkit's molecule importer. Record splitting and format
 * sniffing are own code; SDF/MOL records are parsed by CDK's
 * IteratingSDFReader (MDLV2000Reader), SMILES by CDK's SmilesParser, SMARTS by
 * CDK's Smarts parser. Aromaticity is not perceived (lower-case SMILES atoms
 * come in with aromatic bonds). Reading mrv is not supported.
 */
package beldetia.formats;

import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.AtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class MolImporter implements Closeable {

    private final BufferedReader in;
    private final String format;
    private final SmilesParser smilesParser = new SmilesParser(SilentChemObjectBuilder.getInstance());

    public MolImporter(String fileName) throws IOException {
        this(new MolInputStream(new FileInputStream(fileName)));
    }

    public MolImporter(MolInputStream is) throws IOException {
        format = is.getFormat();
        in = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    }

    /** Lower-case format name: "sdf", "mol", "smiles" or "mrv". */
    public String getFormat() {
        return format;
    }

    /**
     * Reads the next molecule.
     * @return the molecule, or null at the end of the input
     * @throws MolFormatException if the record cannot be parsed (the next
     *         call goes on with the next record)
     */
    public Molecule read() throws IOException {
        if (format.equals("smiles")) {
            String line;
            do {
                line = in.readLine();
                if (line == null) {
                    return null;
                }
            } while (line.trim().isEmpty());
            try {
                return CdkBridge.fromCdk(smilesParser.parseSmiles(line.trim()));
            } catch (InvalidSmilesException e) {
                throw new MolFormatException("Cannot parse SMILES: " + line.trim(), e);
            }
        }
        if (format.equals("mrv")) {
            throw new MolFormatException("Reading mrv is not supported");
        }
        StringBuilder rec = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            rec.append(line).append('\n');
            if (line.startsWith("$$$$")) {
                break;
            }
        }
        if (rec.toString().trim().isEmpty()) {
            return null;
        }
        IteratingSDFReader r = new IteratingSDFReader(new StringReader(rec.toString()),
                SilentChemObjectBuilder.getInstance());
        try {
            if (!r.hasNext()) {
                throw new MolFormatException("Cannot parse molecule record: "
                        + rec.substring(0, rec.indexOf("\n")));
            }
            return CdkBridge.fromCdk(r.next());
        } finally {
            r.close();
        }
    }

    public void close() throws IOException {
        in.close();
    }

    /** Imports one molecule (SDF/MOL record or SMILES) from its bytes. */
    public static Molecule importMol(byte[] b) throws MolFormatException {
        try {
            MolImporter mi = new MolImporter(new MolInputStream(new ByteArrayInputStream(b)));
            Molecule m = mi.read();
            mi.close();
            if (m == null) {
                throw new MolFormatException("No molecule in input");
            }
            return m;
        } catch (MolFormatException e) {
            throw e;
        } catch (IOException e) {
            throw new MolFormatException(e.getMessage(), e);
        }
    }

    /**
     * Imports one molecule from a molfile/SDF text, or from a SMILES or SMARTS
     * line (optionally followed by a title). A line that parses as SMARTS keeps
     * its SMARTS text (see {@link Molecule#getSmarts()}); the atoms come from
     * the SMILES parse, or from the SMARTS query when it is no SMILES. Atom
     * maps are kept in both cases.
     */
    public static Molecule importMol(String s) throws MolFormatException {
        String t = s.trim();
        if (t.indexOf('\n') >= 0 || t.startsWith("<")) {
            return importMol(s.getBytes(StandardCharsets.UTF_8));
        }
        String token = t.split("\\s+", 2)[0];
        IAtomContainer query = new AtomContainer();
        boolean isSmarts = Smarts.parse(query, token);
        Molecule m;
        try {
            m = CdkBridge.fromCdk(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(t));
        } catch (InvalidSmilesException e) {
            if (!isSmarts) {
                throw new MolFormatException("Cannot parse SMILES/SMARTS: " + t, e);
            }
            m = CdkBridge.fromCdk(query);
        }
        if (isSmarts) {
            m.setSmarts(token);
        }
        return m;
    }
}
