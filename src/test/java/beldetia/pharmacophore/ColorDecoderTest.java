package beldetia.pharmacophore;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ColorDecoderTest {

    @Test
    void mainDecodesColourTable() throws Exception {
        // main is called without arguments, so the table is written to this fixed path first and
        // deleted in the finally block even when main throws.
        Path ini = Path.of("c:\\cvs\\jchem\\test\\pharmacophore\\Colors.ini");
        Files.writeString(ini, "empty=white\nother=#102030\na/d=red\n");
        PrintStream out = System.out;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        System.setOut(new PrintStream(o, true));
        try {
            ColorDecoder.main(new String[0]);
        } finally {
            System.setOut(out);
            Files.delete(ini);
        }
        // Removing \r lets the \n in the expected lines match on platforms with CRLF line ends.
        String s = o.toString().replace("\r", "");
        assertTrue(s.contains("0 : java.awt.Color[r=255,g=255,b=255] #ffffff\n"), s);
        assertTrue(s.contains("1 : java.awt.Color[r=255,g=0,b=0] #ff0000\n"), s);
        assertTrue(s.contains("2 : null null\n"), s);
        // 0x10, 0x20 and 0x30 give r=16, g=32, b=48.
        assertTrue(s.contains("63 : java.awt.Color[r=16,g=32,b=48] #102030\n"), s);
        // ";;a/d;": atoms 0, 1, 3 have no feature, atom 2 has the first key
        assertTrue(s.contains("Sequences:\n0 : 0\n1 : 0\n2 : 1\n3 : 0\n"), s);
        assertTrue(s.contains("0 : a d \n"), s);
    }
}
