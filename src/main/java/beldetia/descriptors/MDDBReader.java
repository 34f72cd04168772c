package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDDBReader extends MDReader {

    private static final Logger logger = Logger.getLogger(MDDBReader.class.getName());

    private Connection con;
    private final ConnectionHandler conh;
    Statement stmt = null;
    private ResultSet rs;
    private String sql;
    private String strucTableName = null;
    private int lastId = -1;
    private String[] mdNames = null;
    private int descriptorCount = 0;
    private boolean initialized = false;
    private String query = null;
    private beldetia.common.util.IntVector filter = null;
    private int[] filterIDList;
    private int[] filterIDNotList;
    private boolean filterIDListsSorted = false;
    private int dbms;
    private beldetia.common.util.IntVector mysql_id;
    private int mysqlPos = 0;
    private boolean indexTable = false;

    /**
     * Creates new instance of MDDBReader. In this case the molecule is read
     * from the database and the descriptor values are generated. This is a
     * shortcut to generate type of the descriptor and create the new instance
     * of the MDDBReader.
     * @param ch ConnectionHandler
     * @param strucTableName the structure table to get the structures from.
     * (Table must contain cd_structure column.)
     * @param mdSet descriptors to generate
     * @param sqlCondition the SQL condition part from which the selected IDs
     * will be read. (Without WHERE and case-sensitive.)
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName,
               MDSet mdSet, String sqlCondition) {
        // A null or empty condition means no restriction. Otherwise the condition is wrapped into
        // a cd_id query on the same table.
        this(strucTableName, ch, mdSet,
                sqlCondition != null && sqlCondition.length() > 0 ?
                        "SELECT cd_id from " + strucTableName +
                                " where " + sqlCondition :
                        null);
    }

    /**
     * Creates a <code>MDDBReader</code> object which returns MDSet objects
     * that contain descriptors generated for molecules stored in a structure
     * table.
     * @param strucTableName structure table containing compounds for
     * descriptor generation (must contain cd_structure column)
     * @param connectionHandler connection handler
     * @param mdSet descriptor set used for descriptor generation
     * @param query native needs cd_id field which contains ids of the
     * records to be processed
     */
    public MDDBReader(final String strucTableName,
                      final ConnectionHandler connectionHandler,
                      final MDSet mdSet,
                      final String query) {
        generateDescriptor = true;
        this.conh = connectionHandler;
        this.strucTableName = strucTableName;
        this.mdSet = mdSet;
        this.query = query;
    }

    /**
     * Creates new instance of MDDBReader. In this case descriptor data is read
     * from the database and instantiated to a MDSet object. Descriptor data can
     * be selected with an SQL- condition from which the selected IDs are
     * got. Descriptor table names and names of descriptor columns for them are
     * hard- coded in this case. There are two parameters to get the same
     * molecule records, which were passed to them upon MDDBWriter creating.
     * This is a shortcut to create directly the MDDBReader.
     * @param ch ConnectionHandler
     * @param strucTableName the structure table to get the IDs from for writing.
     * (Table must contain cd_structure column.)
     * @param mdNames names of descriptors to read
     * @param sqlCondition the SQL condition part from which the selected IDs
     * will be read. (Without WHERE and case-sensitive.)
     */
    @Deprecated
    public MDDBReader(ConnectionHandler ch, String strucTableName,
               String[] mdNames, String sqlCondition) {
        this(strucTableName, ch, mdNames,
                sqlCondition != null && sqlCondition.length() > 0 ?
                        "SELECT cd_id from " + strucTableName +
                                " where " + sqlCondition :
                        null);
    }


    /**
     * Creates a <code>MDDBReader</code> object which returns MDSet objects
     * that contain descriptors read from the database
     * @param strucTableName structure table
     * @param connectionHandler connection handler
     * @param mdNames names of descriptors to read
     * @param query native needs cd_id field
     */
    public MDDBReader(final String strucTableName,
                      final ConnectionHandler connectionHandler,
                      final String[] mdNames,
                      final String query) {
        this(strucTableName, connectionHandler, mdNames, query, null, null, false);
    }

    /**
     * Creates a <code>MDDBReader</code> object which returns MDSet objects
     * that contain descriptors read from the database
     * @param strucTableName structure table
     * @param connectionHandler connection handler
     * @param mdNames names of descriptors to read
     * @param query native needs cd_id field
     * @param filterIDList list of IDs of records that can be processed or null
     * @param filterIDNotList list of IDs of records to be skipped or null
     * @param indexTable true when an index table is used for cd_id
     */
    public MDDBReader(final String strucTableName,
                      final ConnectionHandler connectionHandler,
                      final String[] mdNames,
                      final String query,
                      final int[] filterIDList,
                      final int[] filterIDNotList,
                      final boolean indexTable) {
        generateDescriptor = false;
        this.conh = connectionHandler;
        this.strucTableName = strucTableName;
        this.mdNames = mdNames;
        this.query = query;
        this.filterIDList = filterIDList;
        this.filterIDNotList = filterIDNotList;
        this.indexTable = indexTable;
    }

    /**
     * Adds the query restriction to the select. A null or empty query leaves the select unchanged
     * and sets up no ID filter.
     */
    private void initFiltering(final StringBuffer sb) throws SQLException {
        if (query == null || query.length() == 0) {
            return;
        }
        // A subselect is used only when the database supports it and the query has no ORDER BY.
        // Otherwise the IDs are loaded into memory and each row is checked in next().
        final boolean useSubselect = DatabaseOptions.isSubselectSupported(con) &&
                !DBUtil.isSqlContainsOrderBy(query);
        if (useSubselect) {
            // The structure-only select has no WHERE yet. The descriptor select already ends with
            // join conditions, so it is extended with AND.
            if (generateDescriptor) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(strucTableName + ".cd_id in (" + query + ")");
        } else {
            fillFilter();
        }
    }

    /**
     * Loads the first column of every query row into the ID filter that next() consults row by
     * row.
     */
    private void fillFilter() throws SQLException {
        filter = new beldetia.common.util.IntVector();
        final Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 2000, dbms);
            final ResultSet rs = stmt.executeQuery(query);
            try {
                while (rs.next()) {
                    filter.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Runs once, on the first call to next(). Sorting happens before any row is read because
     * next() looks IDs up with binarySearch.
     */
    private void init() throws SQLException {
        con = conh.getConnection();
        dbms = DatabaseOptions.getDBMSType(con);
        // The caller's arrays are sorted in place. The flag keeps them from being sorted again.
        if (!filterIDListsSorted) {
            if (filterIDList != null) {
                Arrays.sort(filterIDList);
            }
            if (filterIDNotList != null) {
                Arrays.sort(filterIDNotList);
            }
            filterIDListsSorted = true;
        }
        // 3: MySQL, read in batches of ids
        if (dbms == 3) {
            initMySQL();
            return;
        }
        StringBuffer select = null;
        select = getSelect(true);
        initFiltering(select);
        sql = select.toString();
    }

    /**
     * ID pass: collects every matching cd_id up front. Rows are then fetched in batches by
     * getNextRSForMySQL().
     */
    private void initMySQL() throws SQLException {
        StringBuffer select = null;
        //
        // first run the query
        //
        if (generateDescriptor) {
            // getSelect() is skipped here, so descriptorCount has to be set directly.
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id FROM " + strucTableName);
        } else {
            // Without data columns, so this pass reads only IDs.
            select = getSelect(false);
        }
        initFiltering(select);
        final String sql = select.toString();
        final Statement stmt = con.createStatement();
        try {
            DatabaseOptions.setFetchSize(stmt, 1000, dbms);
            final ResultSet rs = stmt.executeQuery(sql);
            try {
                mysql_id = new beldetia.common.util.IntVector();
                while (rs.next()) {
                    mysql_id.addElement(rs.getInt(1));
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Also sets descriptorCount. With names a and b, the result reads "select
     * T.CD_ID,A.MD_DATA,B.MD_DATA from T,A,B where T.CD_ID=A.CD_ID and T.CD_ID=B.CD_ID", where A
     * and B are the tables named by MDTableHandler. The MD_DATA columns follow the order of
     * mdNames.
     */
    private StringBuffer getSelect(final boolean includeData) {
        StringBuffer select = new StringBuffer();
        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id, cd_structure FROM "
                    + strucTableName);
        }
        else {
            descriptorCount = mdNames.length;
            select.append("select ");
            select.append(strucTableName).append(".CD_ID");
            if (includeData) {
                for (int i = 0; i < descriptorCount; ++i) {
                    final String tableName =
                            MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                    select.append(',').append(tableName).append(".MD_DATA");
                }
            }
            select.append(" from ").append(strucTableName);
            for (int i = 0; i < descriptorCount; ++i) {
                final String tableName =
                        MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(',').append(tableName);
            }
            select.append(" where ");
            for (int i = 0; i < descriptorCount; ++i) {
                if (i != 0) {
                    select.append(" and ");
                }
                final String tableName =
                        MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(strucTableName).append(".CD_ID=").
                        append(tableName).append(".CD_ID");
            }
        }
        return select;
    }

    /**
     * Returns the descriptor objects. If the generateDescriptor is false, descriptor
     * types are hard- coded. Once creates and filled, returns always the same
     * instance of the MDSet object.
     * @return MDSet, represents descriptor objects set
     */
    public MDSet getMDSet() {
        // Stays null if reading the descriptor definitions fails.
        if (mdSet == null) {
            try {
                createMDSet();
            } catch (final SQLException e) {
                mdSet = null;
            }
        }
        return mdSet;
    }

    /**
     * Closing the result set makes next() run the query again. mysqlPos goes back so batches
     * restart from the first collected ID. The ID list and filters are kept, since init() is not
     * repeated.
     */
    public void reset() throws MDReaderException {
        super.reset();
        if (rs != null) {
            try {
                rs.close();
                stmt.close();
                rs = null;
            } catch (final SQLException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        mysqlPos = 0;
    }

    private void createMDSet() throws SQLException {
        final MDTableHandler mdth = new MDTableHandler(conh, strucTableName, indexTable);
        mdSet = mdth.createMDSet(mdNames);
    }

    /**
     * Returns the next row in the selected rows result set, or null if there is no more rows.
     * @return MDSet, represents descriptor values
     * @exception MDReaderException thrown if an error occurs during operation
     */
    public MDSet next() throws MDReaderException {
        try {
            if (!initialized) {
                init();
                initialized = true;
            }
            if (mdSet == null) {
                createMDSet();
            }
            // The first call, or the first call after reset(), opens the result set.
            if (rs == null) {
                if (dbms != 3) {
                    stmt = con.createStatement();
                    DatabaseOptions.setFetchSize(stmt, 2000, dbms);
                    rs = stmt.executeQuery(sql);
                } else {
                    if (!getNextRSForMySQL()) {
                        return null;
                    }
                }
            }
            // Rows are skipped until one passes all filters: in the query-derived set, in
            // filterIDList if given, and not in filterIDNotList.
            int currentId = -1;
            do {
                if (!rs.next()) {
                    // When a batch runs out, the next batch is loaded. A batch that yields no row
                    // ends the iteration.
                    if (dbms != 3) {
                        return null;
                    } else {
                        if (!getNextRSForMySQL()) {
                            return null;
                        }
                        if (!rs.next()) {
                            return null;
                        }
                    }
                }
                currentId = rs.getInt(1);
            } while ((filter != null && !filter.contains(currentId)) ||
                    (filterIDList != null && Arrays.binarySearch(filterIDList, currentId) < 0) ||
                    (filterIDNotList != null && Arrays.binarySearch(filterIDNotList, currentId) >= 0));
            // The database cd_id is always kept here, even when generateId replaces the ID put on
            // the set. getMolecule() loads by this value.
            lastId = currentId;
            // Sequential IDs starting from id replace cd_id on the returned set.
            if (generateId) {
                currentId = id;
                ++id;
            }
            mdSet.setId(currentId);
            if (!generateDescriptor) {
                final byte[][] data = new byte[descriptorCount][];
                for (int x = 0; x < descriptorCount; ++x) {
                    // Column 1 is CD_ID, so descriptor x is in column x + 2, in mdNames order.
                    data[x] = rs.getBytes(x + 2);
                }
                for (int i = 0; i < descriptorCount; ++i) {
                    final MolecularDescriptor md = mdSet.getDescriptor(i);
                    md.fromData(data[i]);
                    // Cleared so that getMolecule() loads the structure by lastId.
                    lastReadMolecule = null;
                }
            } else {
                Molecule mol = new beldetia.struc.RgMolecule();
                try {
                    // Column 2 is cd_structure in the generating select.
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                    // getMolecule() returns this clone until the next row is read.
                    lastReadMolecule = (Molecule)mol.clone();

                }
                catch (final MolFormatException e) {
                    e.printStackTrace();
                    throw new MDReaderException(e.getMessage());
                }
                for (int i = 0; i < descriptorCount; ++i) {
                    final MolecularDescriptor md = mdSet.getDescriptor(i);
                    try {
                        md.generate(mol);
                    } catch (final MDGeneratorException e) {
                        e.printStackTrace();
                        throw new MDReaderException(e.getMessage());
                    }
                }
            }
            // Without cloneResult, every call refills and returns the same MDSet instance. A
            // result kept by the caller is overwritten by the next call.
            return cloneResult ? (MDSet)mdSet.clone() : mdSet;
        } catch (SQLException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Error", e);
            }
            throw new MDReaderException(e.getMessage(), e);
        }
    }

    private boolean getNextRSForMySQL() throws SQLException {
        // Rebuilt for every batch because appendNextBatch() appends to the select it is given.
        final StringBuffer select = getSelect(true);
        if (!appendNextBatch(select)) {
            return false;
        }
        if (rs != null) {
            rs.close();
        }
        if (stmt != null) {
            stmt.close();
        }
        stmt = con.createStatement();
        rs = stmt.executeQuery(select.toString());
        return true;
    }

    private static final int MYSQL_BATCH_SIZE = 500;

    /**
     * Returns false once every collected ID has been used. With 1200 IDs the batches cover
     * positions 0-499, 500-999 and 1000-1199.
     */
    private boolean appendNextBatch(final StringBuffer select) {
        final int max = mysql_id.size();
        if (mysqlPos == max) {
            return false;
        }
        if (generateDescriptor) {
            select.append(" WHERE ");
        } else {
            select.append(" AND ");
        }
        select.append(strucTableName + ".cd_id IN (");
        int end = mysqlPos + MYSQL_BATCH_SIZE;
        if (end > max) {
            end = max;
        }
        while (mysqlPos < end) {
            select.append(mysql_id.elementAt(mysqlPos) + ",");
            ++mysqlPos;
        }
        // Drops the trailing comma. At least one ID is always appended, because mysqlPos < max
        // here.
        select.setLength(select.length() - 1);
        select.append(")");
        return true;
    }

    /**
     * Returns the molecule which corresponds to the last read descriptor values
     * row, or null if there is none. If the generateDescriptor is false in the MDDBReader,
     * the same cd_id and structure table is used as the last MDSet object was created with.
     * @exception MDReaderException thrown if an error occurs during operation
     * @return Molecule object corresponding to the descriptor values last read
     */
    public Molecule getMolecule() throws MDReaderException {
        // In generating mode the parsed molecule is returned. Otherwise the structure is loaded
        // again by lastId.
        if (lastReadMolecule != null) {
            return lastReadMolecule;
        }
        if (lastId != -1) {
            return getMolecule(lastId);
        }
        return null;
    }


    /**
     * Returns the ID of the last read descriptor values row, or -1 if there is none.
     * @exception MDReaderException thrown if an error during operation
     * @return ID of the last read molecule
     */
    public int getLastID() throws MDReaderException {
        return lastId;
    }

    /**
     * Returns null when no row has this cd_id. Column values become string properties under
     * upper-case names. Null values are skipped.
     */
    private Molecule getMolecule(final int id) throws MDReaderException {
        final String sql = "SELECT * FROM " + strucTableName + " WHERE cd_id=" + id;
        try {
            final Statement stmt = con.createStatement();
            try {
                final ResultSet rs = stmt.executeQuery(sql);
                try {
                    if (rs.next()) {
                        Molecule mol = null;
                        try {
                            final byte[] data = DatabaseTools.readBytes(rs, "cd_structure");
                            mol = MolImporter.importMol(data);
                            final ResultSetMetaData rsmd = rs.getMetaData();
                            final int columnCount = rsmd.getColumnCount();
                            for (int x = 0; x < columnCount; ++x) {
                                String columnName = rsmd.getColumnName(x+1);
                                columnName = columnName.toUpperCase();
                                // CD_ columns other than CD_ID are left out.
                                if (columnName.startsWith("CD_") &&
                                        !columnName.equals("CD_ID")) {
                                    continue;
                                }
                                final int cType = rsmd.getColumnType(x+1);
                                if (cType == Types.VARBINARY || cType == Types.BINARY ||
                                        cType == Types.LONGVARBINARY || cType == Types.BLOB) {
                                    // skip binary columns
                                    continue;
                                }
                                final Object co = rs.getObject(x + 1);
                                if (co != null) {
                                    mol.setProperty(columnName, co.toString());
                                }
                            }
                            rs.close();
                            stmt.close();
                            return mol;
                        } catch (final MolFormatException e) {
                            e.printStackTrace();
                            throw new MDReaderException(e.getMessage());
                        }
                    }
                    return null;
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (final SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

    /**
     * Closing descriptor read operation. The MDDBReader can't be reused after
     * this.
     */
    public void close() throws MDReaderException {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        }
        catch (final SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }
}
