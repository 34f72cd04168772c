/*
 * A manual driver for descriptor experiments. It reads molecules from SDF files under PATH and
 * builds a query descriptor from the first molecule. It then compares that query with every
 * molecule of the same file, printing dissimilarities to standard error. createFP does this with
 * 2D and 3D pharmacophore fingerprints and also writes one gnuplot script per target through
 * GNUPlotter, while create3D does it with Descriptor3D and is the only routine main runs. The
 * chart methods render bar charts to PNG files, and reader passes each line of plot.txt to fPVis,
 * which charts labelled value lists.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.objectplanet.chart.BarChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FingerPrinter {
    /**
     * Resolved against the process working directory.
     */
    public static final String PATH = "../junit/beldetia/descriptors/";

    
    public static void createFP(){
        GNUPlotter gp = new GNUPlotter();
        try {            
            String s = "wdi_standardized_600.sdf";
            s = "CID_5212.sdf";
            // Only the last assignment takes effect, so the query and the targets both come from
            // 2struc.sdf.
            s = "2struc.sdf";
            String queryFile = PATH + s;
            String targetFile = queryFile;
            PF3DParameters pfp3Config = new PF3DParameters();
            // The query fingerprints and the target fingerprints below are built from the same two
            // parameter objects, so both sides use one configuration.
            Pharmacophore3DFingerprint p3fq = new Pharmacophore3DFingerprint( pfp3Config );
            PFParameters pfpConfig = new PFParameters();
            PharmacophoreFingerprint pfq = new PharmacophoreFingerprint( pfpConfig );
            Molecule q = new MolImporter( queryFile ).read();
            p3fq.generate( q );
            pfq.generate( q );
            Pharmacophore3DFingerprint p3ft = new Pharmacophore3DFingerprint( pfp3Config );
            PharmacophoreFingerprint pft = new PharmacophoreFingerprint( pfpConfig );
            int molCount = 0;
            // A limit of -1 would remove the cap; with 1000 the loop ends after the thousandth
            // molecule or at end of file, whichever comes first.
            int countLimit = 1000;
            MolImporter mi = new MolImporter( targetFile );
            Molecule t = null;
            while( ( t = mi.read() ) != null
                    && (-1 == countLimit || molCount < countLimit) )  {
                System.out.println( " " + (++ molCount ) ) ;
                p3ft.generate( t );
                pft.generate( t );
                System.err.println( "2d tanimoto: "+pfq.getDissimilarity( pft  ) );
                System.err.println( "3d tanimoto: "+p3fq.getDissimilarity( p3ft ) );
                gp.setGnu( p3ft );
                // Each target gets its own script; molecule 3 gives plot3d_3.gp, whose output line
                // names histogram3d_3.png, and that png extension also picks the gnuplot terminal.
                BufferedWriter out = new BufferedWriter( new FileWriter( "plot3d_"+molCount+".gp" ) );
                out.write( gp.createGNUPlotScript( "histogram3d_"+molCount+".png" ) );
                out.close();
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void create3D(){
        try {            
            String s = "wdi_standardized_600.sdf";
            s = "2struc.sdf";
            String queryFile = PATH + s;
            String targetFile = queryFile;
            // Query and targets are read from the same file, so the first comparison pairs the
            // first molecule with itself.
            Descriptor3D cfq = new Descriptor3D( );
            Molecule q = new MolImporter( queryFile ).read();
            System.err.println( "query atoms: "+q.getAtomCount() );
            cfq.generate( q );
            Descriptor3D p3ft = new Descriptor3D();
            int molCount = 0;
            int countLimit = 1000;
            MolImporter mi = new MolImporter( targetFile );
            Molecule t = null;
            while( ( t = mi.read() ) != null
                    && (-1 == countLimit || molCount < countLimit) )  {
                System.err.println( " " + (++ molCount ) ) ;
                p3ft.generate( t );
                System.err.println( "target atoms: "+t.getAtomCount() );
                System.err.println( cfq.getDissimilarity( p3ft ) );
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    public static void graphIT() {
     try {
      double[] values = new double[]{10, 20, 40, 65, 50};
      Color[] c = new Color[]{new Color( 0xff7310 )};

      BarChart chart = new BarChart();
      int size = 200;
      chart.setSampleCount( 5 );
      chart.setSampleValues( 0, values );
      chart.setSampleColors( c );
      chart.setBackground( Color.white );
      chart.setRange( 0, 70.0 );
      // getImage yields an AWT Image, so it is drawn onto a BufferedImage, because ImageIO.write
      // takes a RenderedImage.
      Image img = chart.getImage( size, size );

      String fmt = "png";
      // This string is only printed; the file is written with fmt alone.
      String format = fmt + ":w" + size + ",h" + size;

      System.err.println( format );

      BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_3BYTE_BGR); 
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage(img, 0, 0, null);
      g2.dispose();
      ImageIO.write( bi, fmt, new File( "graph." + fmt ) );
      System.err.println( "written" );
      // Ends the JVM right after writing, so nothing after graphIT in the caller runs.
      System.exit( 0 );
     } catch( IOException ex ) {
         Logger.getLogger( FingerPrinter.class.getName() ).log( Level.SEVERE, null, ex );
     }
    }
    /**
     * Draws values as a single-series bar chart of 200 by 100 pixels with a fixed value range of 0
     * to 20, and writes it to filename plus .png; IO errors are logged, not thrown.
     */
    public static void fp2Chart( String label, double[] values, String filename ) {
     try {
      Color[] c = new Color[]{new Color( 0xff7310 )};

      BarChart chart = new BarChart();
      int sizeX = 200;
      int sizeY = 100;
      chart.setSampleCount( values.length );
      chart.setSampleValues( 0, values );
      chart.setSampleColors( c );
      chart.setBackground( Color.white );
      chart.setTitle( label );
      chart.setRange( 0, 20.0 );
      Image img = chart.getImage( sizeX, sizeY );

      BufferedImage bi = new BufferedImage(sizeX, sizeY, BufferedImage.TYPE_3BYTE_BGR); 
      Graphics2D g2 = bi.createGraphics();
      g2.drawImage(img, 0, 0, null);
      g2.dispose();
      ImageIO.write( bi, "png", new File( filename + ".png" ) );
     } catch( IOException ex ) {
         Logger.getLogger( FingerPrinter.class.getName() ).log( Level.SEVERE, null, ex );
     }
    }

    private static void fPVis( String line, int seq ) {
        // Lines not starting with + are skipped, but seq still counts them.
        if ( !line.startsWith( "+", 0 ) ) { return; }
        // After the = signs are removed, the line is split on | and the pieces are read as
        // alternating label and data. For +a|1 2|b|3 this gives chart +a with values 1 and 2 as
        // ch<seq>_0, and chart b with value 3 as ch<seq>_1. The piece count must be even, and
        // values must be separated by single spaces, since a missing data piece or an empty value
        // fails.
        String output = Pattern.compile( "=" ).matcher( line ).replaceAll( "" );
        String[] s = output.split( "[|]" );

        for ( int i=0, c = 0; i<s.length; ) {
            String label = s[i++].trim();
            String data = s[i++].trim();
            System.err.println( "label " + label );
            System.err.println( "data " + data );
            String[] v = data.trim().split( " " );
            double[] d = new double[v.length];
            for ( int j=0; j<d.length; j++ ) {
                d[j] = Double.parseDouble( v[j] );
            }
            fp2Chart( label, d, "../table/ch" + seq + "_" + (c++) );
        }
    }

    private static void reader() {
        System.err.println( "reader is in: " );
        // The working directory is printed because plot.txt and the ../table output folder are
        // both resolved against it.
        System.err.println( new File( "." ).getAbsolutePath() );
        String f = "plot.txt";
        try {
            BufferedReader in = new BufferedReader( new FileReader( f ) );
            String line;
            int c = 0;
            while ( (line = in.readLine()) != null ) {
                // c is the index of every line read, passed as seq so that each line's charts get
                // distinct file names.
                fPVis( line, c++ );
            }
            in.close();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
    }

    public static void main( String[] args ) {
        create3D();
    }

}
