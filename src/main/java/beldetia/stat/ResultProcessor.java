/*
 * Receives results either as whole cluster rows through process or cell by cell with setInt and
 * setFloat, each row closed by writeln.
 */
package beldetia.stat;

import java.sql.SQLException;

public interface ResultProcessor{
	void printHeader(boolean printCentroid);

	void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours)
																				throws SQLException;

	void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException;

	void setInt(int value) throws SQLException;

	void setFloat(float value) throws SQLException;
	
	void writeln() throws SQLException;
	
	void writeHeader(String line);
}
