/*
 * Writes clustering results and numeric tables as tab-separated text to the given PrintStream.
 * Cells go out through setInt and setFloat, which share the col counter so that a tab comes before
 * every cell but the first in a row. writeln ends the row and resets col to zero, so it must be
 * called between rows or the next row starts with a tab.
 */
package beldetia.stat;

import java.io.PrintStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class ResultPrintStream implements ResultProcessor {
	protected PrintStream ps = null;
	protected int index = 0;
	protected int col = 0;
	/**
	 * Used only when isFormating is true, e.g. 0.123456f prints as 0.1235 and 2f as 2.0000.
	 */
	protected NumberFormat nf = new DecimalFormat("#0.0000");
	protected boolean isFormating = true;
	protected long start = System.currentTimeMillis();

	ResultPrintStream(PrintStream ps) {
		this.ps = ps;
	}
	
	public void setFormating(boolean isFormating) {
		this.isFormating = isFormating;
	}
	
    public void printHeader(boolean printCentroid) {
    	ps.println("id\tclid" + (printCentroid ? "\tcentr" : ""));
    }

    public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours)
																				throws SQLException {
		// A centroid row gets "@" in the third column, while any other row still ends with an
		// empty third column after the tab.
		ps.println(id + "\t" + clusterid + "\t" + (centroid ? "@" : ""));
	}

    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
		ps.println(id + "\t" + clusterid);
	}
	
	public void setInt(int value) throws SQLException {
		if (col++ > 0) {
			ps.print("\t");
		}
		ps.print(value);
	}
	
	public void setFloat(float value) throws SQLException {
		if (col++ > 0) {
			ps.print("\t");
		}
		if (isFormating) {
			ps.print(nf.format(value));
		} else {
			ps.print(value);
		}
	}

	public void writeln() throws SQLException {
		ps.println();
		col = 0;
	}
	
	public void writeHeader(String line) {
		ps.println(line);
	}

}
