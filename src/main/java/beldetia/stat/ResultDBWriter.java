/*
 * Writes result rows into a database through one prepared statement built from the given SQL. The
 * setInt and setFloat calls bind values left to right, and writeln runs the insert for that row.
 * The process methods bind fixed positions and run it directly. Header calls write nothing, and
 * finalize closes the statement.
 */
package beldetia.stat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ResultDBWriter implements ResultProcessor {
	PreparedStatement pstmt;
	int index = 0;
	/**
	 * Holds the last bound parameter position, so the first value after a writeln goes to position
	 * 1.
	 */
	int col = 0;
	long start = System.currentTimeMillis();

	ResultDBWriter(Connection conn, String sql) throws SQLException {
		pstmt = conn.prepareStatement(sql);
	}

    public void printHeader(boolean printCentroid) {
    }

    public void process(int id, int clusterid, int clustersize, boolean centroid,
												int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);
		pstmt.setInt(3, centroid ? 1 : 0);
		pstmt.executeUpdate();
	}

    public void process(int id, int clusterid, int clustersize, int numofneighbours) throws SQLException {
		pstmt.setInt(1, id);
		pstmt.setInt(2, clusterid);
		pstmt.executeUpdate();
	}

	public void setInt(int value) throws SQLException {
		pstmt.setInt(++col, value);
	}

	public void setFloat(float value) throws SQLException {
		pstmt.setFloat(++col, value);
	}

	/**
	 * Clearing the parameters and resetting col lets the next row start binding again at position
	 * 1.
	 */
	public void writeln() throws SQLException {
		pstmt.executeUpdate();
		pstmt.clearParameters();
		col = 0;
	}
	
	public void writeHeader(String line) {
	}

	protected void finalize() {
		try {
			pstmt.close();
		} catch (SQLException exc) {
			exc.printStackTrace();
		}
	}
}
