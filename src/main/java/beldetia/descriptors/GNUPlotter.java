/*
 * Turns the distance histograms of a GNUPlottable into a gnuplot script that carries its own data.
 * createGNUPlotScript samples one column per unordered feature pair and derives the x ticks and y
 * range from those columns. It then emits one plot entry and one inline data block per column, in
 * matching order. setGnu must be called first.
 */
package beldetia.descriptors;

import java.util.Vector;

public class GNUPlotter {
    int sizeX = 900;
    int sizeY = 400;
    boolean nonZeroOnly = false;
    int fontSize = 13;
    /**
     * Built when the object is constructed, after fontSize is set, so the font line reads 13; that
     * line starts with # and gnuplot treats it as a comment.
     */
    private final String HEADER = 
            "set key under nobox\n"+
            "set auto x\n"+
            "#set tics font \"Arial,"+fontSize+"\"\n"+
            "set grid y\n"+
            "set boxwidth 2 relative\n"+
            "set style data histograms\n"+
            "set style fill solid noborder\n"+
            "set xlabel \"Distance range bins \"\n"+
            "set ylabel \"Frequency\"\n";

    private GNUPlottable p;

    public GNUPlottable getGnu() {
        return p;
    }

    public void setGnu( GNUPlottable gnu ) {
        this.p = gnu;
    }

    
    public boolean isNonZeroOnly() {
        return nonZeroOnly;
    }

    public void setNonZeroOnly( boolean nonZeroOnly ) {
        this.nonZeroOnly = nonZeroOnly;
    }

    
    public int getSizeX() {
        return sizeX;
    }

    public void setSizeX( int sizeX ) {
        this.sizeX = sizeX;
    }

    public int getSizeY() {
        return sizeY;
    }

    public void setSizeY( int sizeY ) {
        this.sizeY = sizeY;
    }

    public String createGNUPlotScript(){
        return createGNUPlotScript( null );
    }

    public String createGNUPlotScript( String filename ) {
        // Bin count with both ends included; min 0, max 10 and resolution 0.5 give 20 + 1 = 21.
        int length = (int )( (p.getMaxDist() - p.getMinDist())/p.getResolution() )+1;        

        Vector<String[]> cols = new Vector<String[]>(); 

        float maxValue = 0;
        for( int fa = 0; fa < p.getNumberOfFeatures(); fa++ ){
            // fb never exceeds fa, so each unordered pair appears once; 3 features give 6 columns.
            for( int fb = 0; fb <= fa; fb++ ){
                boolean nzFound = false;
                String[] op = new String[length+1];
                op[0] = p.getSymbol( fa ) + "/"+p.getSymbol( fb );
                int c = 1;
                for( int k = 0; k < length; k++ ){
                    float v = p.get( fa, fb, p.getMinDist() + k*p.getResolution() );
                    // This maximum also covers columns that nonZeroOnly later drops.
                    if( maxValue<v ){
                        maxValue = v;
                    }
                    nzFound |= v != 0;
                    op[c++] = "" + v;
                }// for dist
                if( nzFound || ! nonZeroOnly ){
                    cols.add( op );
                }
            }// for fb
        }// for fa

        String s = HEADER ;

        if( filename != null){
            // Text after the last dot becomes the terminal name, so histogram3d_1.png selects png;
            // a name without a dot is used whole.
            String parts[] = filename.split( "[.]" );
            String ext = parts[parts.length-1];            
            String terminal = "postscript";
            terminal = ext;
            s += "set terminal "+terminal+" transparent size "+sizeX+","+sizeY+"\n" +
                 "set output '"+filename+"'\n";
        }

        s += "set xtics (" ;

        // Each column spans length+1 tick positions: one labelled 0, then length blank ones. With
        // 2 bins and 2 columns, the ticks run 0 to 5 with 0 labels at 0 and 3.
        int c = 0;
        for( int i = 0; i < cols.size(); i++){
            int cc = 0;
            s += "\"0\" "+(c++)+", ";
            for( int k = 0; k < length; k++ ){
                cc++;
                s += "\"\" "+c;
                if( i<cols.size()-1 || k < length-1 ){
                    s+=", ";
                }
                c++;
            }
        }
        // Adds 10% headroom, so a peak of 20 gives a y range up to 22.
        maxValue *= 1.1;
        s += ")\n" ;
        s += "set yrange [0:"+maxValue+"]\n";
        s += "plot \\\n" ;
        for( int i = 0; i < cols.size(); i++){
            // '-' tells gnuplot to read each column's data inline, in the order of these entries.
            s += "newhistogram \"\", '-' ti \""+cols.get( i )[0]+"\"";
            if( i<cols.size()-1 ){
                s+= ",\\\n";
            }else{
                s+= "\n";
            }
        }
        for( int i = 0; i < cols.size(); i++){
            String[] v = cols.elementAt( i );
            for( int j = 1; j < v.length; j++ ){
                s+= v[j]+"\n";
            }
            // e closes one inline data block.
            s+= "e\n";
        }
        return s;
    }

}
