package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;

class MarkushDescriptorTest {

    @Test
    void screenAcceptsAndRejectsTargets() throws Exception {
        // Created through its short type name, so the registry lookup is covered as well.
        MarkushDescriptor query = (MarkushDescriptor) MolecularDescriptor.newInstance("MSCR");
        query.setParameters(new MarkushDescriptorParameters().getDefaultDocumentFrame());
        MarkushDescriptorParameters p = (MarkushDescriptorParameters) query.getParameters();
        query.generateQueryDescriptor(MolImporter.importMol("CCO"), null);
        MarkushDescriptor butanol = new MarkushDescriptor(p);
        butanol.generate(MolImporter.importMol("CCCCO"));
        MarkushDescriptor ethylamine = new MarkushDescriptor(p);
        ethylamine.generate(MolImporter.importMol("CCN"));
        // Butanol contains the query's C–C–O; ethylamine has no oxygen, so it is rejected.
        assertTrue(query.acceptTarget(butanol));
        assertFalse(query.acceptTarget(ethylamine));

        MarkushDescriptor read = new MarkushDescriptor(p);
        // Reading back the written data must reproduce the bytes, the text and the screening
        // result.
        read.fromData(ethylamine.toData());
        assertArrayEquals(ethylamine.toData(), read.toData());
        assertEquals(ethylamine.toString(), read.toString());
        assertFalse(query.acceptTarget(read));

        // unscreenable targets (any atom) and empty data pass
        MarkushDescriptor any = new MarkushDescriptor(p);
        any.generate(MolImporter.importMol("*CC"));
        // A target containing an any-atom is written as a single zero byte, and that passes every
        // query.
        assertArrayEquals(new byte[] {0}, any.toData());
        assertTrue(query.acceptTarget(any));
        read.fromData(new byte[] {0});
        assertTrue(query.acceptTarget(read));
    }
}
