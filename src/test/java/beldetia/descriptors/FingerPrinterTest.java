package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs FingerPrinter's command-line harnesses in a working directory and checks their printed
 * lines and the image files they leave behind.
 */
class FingerPrinterTest {

    /** FingerPrinter's main, then its other public harnesses, in the working directory. */
    public static void main(String[] args) {
        FingerPrinter.main(args);
        FingerPrinter.createFP();
        // This call must stay last, because nothing after it would run.
        FingerPrinter.graphIT(); // ends in System.exit(0)
    }

    /**
     * Fails the test unless the file decodes as an image of exactly w by h pixels, then returns it
     * for pixel checks.
     */
    private static BufferedImage png(File f, int w, int h) throws Exception {
        BufferedImage i = ImageIO.read(f);
        assertEquals(w, i.getWidth());
        assertEquals(h, i.getHeight());
        return i;
    }

    @Test
    void mainPrintsDescriptor3DValues(@TempDir Path dir) throws Exception {
        Path data = Files.createDirectories(dir.resolve("junit/beldetia/descriptors"));
        // Both molecules are OCCN with the same first three atoms and differ only in the
        // coordinates of the last atom.
        Files.writeString(data.resolve("2struc.sdf"),
                Pharmacophore3DFingerprintTest.mol("OCCN", null, 0, 0, 0, 1.4, 0.3, 0.2, 2.0, 1.7, -0.1, 3.4, 1.9, 0.4)
                        .toFormat("sdf")
                + Pharmacophore3DFingerprintTest.mol("OCCN", null, 0, 0, 0, 1.4, 0.3, 0.2, 2.0, 1.7, -0.1, 1.2, 2.5, -1.1)
                        .toFormat("sdf"));
        File work = Files.createDirectory(dir.resolve("work")).toFile();
        String[] out = Screen3DTest.java(work, FingerPrinterTest.class).split("\n");
        // the first molecule against itself and against the second
        assertEquals("query atoms: 4", out[0]);
        assertEquals("target atoms: 4", out[2]);
        // A molecule compared with itself gives zero.
        assertEquals("0.0", out[3]);
        // Moving the last atom must give a clearly non-zero value against the first molecule.
        assertTrue(Float.parseFloat(out[6]) > 0.05, out[6]);
        // createFP: PF3D generation asks PMapper, whose licence check refuses; no gnuplot script
        assertTrue(out[7].endsWith("No valid licence for Pharmacophore Recognition"), out[7]);
        assertFalse(new File(work, "plot3d_1.gp").exists());
        // graphIT
        png(new File(work, "graph.png"), 200, 200);
    }

    @Test
    void fp2ChartWritesPng(@TempDir File dir) throws Exception {
        FingerPrinter.fp2Chart("d a", new double[] {1, 5, 0, 20, 3}, new File(dir, "ch").getPath());
        BufferedImage i = png(new File(dir, "ch.png"), 200, 100);
        int bar = 0;
        // Counts the columns on row 90 that have the bar colour; the mask drops the alpha byte so
        // only the RGB value is compared.
        for (int x = 0; x < 200; x++) {
            bar += (i.getRGB(x, 90) & 0xffffff) == 0xff7310 ? 1 : 0;
        }
        // More than 60 of the 200 columns must hit a bar, so a chart that is empty or mostly
        // background fails.
        assertTrue(bar > 60, "" + bar);
    }
}
