/*
 * Stand-in for the toolkit's molecule exporter. "sdf", "mol" and "smiles"
 * come from Molecule.toFormat (CDK's SDFWriter, MDLV2000Writer and
 * SmilesGenerator); "mrv" is a small own writer of Marvin's XML document
 * (cml/MDocument/MChemicalStruct/molecule with properties, atomArray and
 * bondArray), built with dom4j from the CDK copy of the molecule.
 */
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public class MolExporter {

    private final Writer out;
    private final String format;
    private int count;

    /**
     * @param format "sdf", "mol", "smiles" or "mrv"
     * @throws MolExportException for any other format
     */
    public MolExporter(OutputStream os, String format) throws MolExportException {
        this.format = format.toLowerCase();
        if (!this.format.equals("sdf") && !this.format.equals("mol") && !this.format.equals("smiles")
                && !this.format.equals("mrv")) {
            throw new MolExportException("Unsupported output format: " + format);
        }
        out = new OutputStreamWriter(os, StandardCharsets.UTF_8);
    }

    /** Writes the molecule; SMILES lines carry the name after a space. */
    public void write(Molecule m) throws IOException {
        try {
            if (format.equals("mrv")) {
                writeMrv(m);
            } else if (format.equals("smiles")) {
                out.write(m.toFormat("smiles") + (m.getName().isEmpty() ? "" : " " + m.getName()) + "\n");
            } else {
                out.write(m.toFormat(format));
            }
        } catch (IllegalStateException e) {
            throw new MolExportException(e.getMessage(), e);
        }
        count++;
        out.flush();
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        if (format.equals("mrv")) {
            if (count == 0) {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml xmlns=\"http://www.chemaxon.com\">\n");
            }
            out.write("</cml>\n");
        }
        out.close();
    }

    private void writeMrv(Molecule m) throws IOException {
        if (count == 0) {
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cml xmlns=\"http://www.chemaxon.com\">\n");
        }
        IAtomContainer ac = CdkBridge.toCdk(m);
        Element doc = DocumentHelper.createElement("MDocument");
        Element mol = doc.addElement("MChemicalStruct").addElement("molecule")
                .addAttribute("molID", "m" + (count + 1));
        if (!m.getName().isEmpty()) {
            mol.addAttribute("title", m.getName());
        }
        if (!ac.getProperties().isEmpty()) {
            Element list = mol.addElement("propertyList");
            for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
                String key = e.getKey().toString();
                if (!key.startsWith("cdk:")) {
                    list.addElement("property").addAttribute("dictRef", key).addAttribute("title", key)
                            .addElement("scalar").setText(e.getValue().toString());
                }
            }
        }
        Element atoms = mol.addElement("atomArray");
        for (int i = 0; i < ac.getAtomCount(); i++) {
            IAtom a = ac.getAtom(i);
            Element e = atoms.addElement("atom").addAttribute("id", "a" + (i + 1))
                    .addAttribute("elementType", a.getSymbol());
            if (a.getFormalCharge() != 0) {
                e.addAttribute("formalCharge", a.getFormalCharge().toString());
            }
            if (a.getMassNumber() != null) {
                e.addAttribute("isotope", a.getMassNumber().toString());
            }
            if (m.getDim() == 3) {
                e.addAttribute("x3", num(a.getPoint3d().x)).addAttribute("y3", num(a.getPoint3d().y))
                        .addAttribute("z3", num(a.getPoint3d().z));
            } else if (m.getDim() == 2) {
                e.addAttribute("x2", num(a.getPoint2d().x)).addAttribute("y2", num(a.getPoint2d().y));
            }
            Object map = a.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            if (map != null) {
                e.addAttribute("mrvMap", map.toString());
            }
        }
        Element bonds = mol.addElement("bondArray");
        for (int i = 0; i < ac.getBondCount(); i++) {
            IBond b = ac.getBond(i);
            Element e = bonds.addElement("bond").addAttribute("id", "b" + (i + 1)).addAttribute("atomRefs2",
                    "a" + (ac.indexOf(b.getBegin()) + 1) + " a" + (ac.indexOf(b.getEnd()) + 1));
            if (b.isAromatic()) {
                e.addAttribute("order", "A");
            } else if (b.getOrder() == IBond.Order.UNSET) {
                e.addAttribute("order", "1").addAttribute("queryType", "Any");
            } else {
                e.addAttribute("order", String.valueOf(b.getOrder().numeric()));
            }
        }
        XMLWriter xw = new XMLWriter(out, new OutputFormat("  ", true, "UTF-8"));
        xw.write(doc);
        xw.flush();
        out.write("\n");
    }

    private static String num(double d) {
        return String.format(Locale.US, "%.4f", d);
    }
}
