package beldetia.descriptors;

import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Writer object which uses database to write descriptor data to.
 */
public class MDDBWriter extends MDWriter {
    private String strucTableName = null;
    private Connection con = null;
    private ConnectionHandler conh = null;
    /**
     * Starts empty so that close() can run before any put().
     */
    private StructureCollectionMdData[] structureCollectionMdData =
            new StructureCollectionMdData[0];
    private boolean updateMode = false;
    MolecularDescriptor[] descriptors = null;
    private boolean indexTable = false;

    public MDDBWriter() {}

    /**
     * @param indexTable true when an index table for cd_id is used
     */
    public MDDBWriter(final boolean indexTable) {
        this.indexTable = indexTable;
    }

    /**
     * Sets the connection handler for the database connection
     * @param ch the connection handler to use
     */
    public void setConnectionHandler(final ConnectionHandler ch) {
        this.conh = ch;
        // The connection is taken at once. close() commits on it, so this must be called before
        // close().
        con = conh.getConnection();
    }

    /**
     * Returns the connection handler used.
     * @return ConnectionHandler object, or null if there is none
     */
    public ConnectionHandler getConnectionHandler() {
        return conh;
    }

    /**
     * Sets the structure table.
     * @param strucTableName structure table name
     */
    public void setStructureTable(final String strucTableName) {
        this.strucTableName = strucTableName;
    }

    /**
     * Returns the structure table name.
     * @return string value, name of structure table, or null if there is none
     */
    public String getStructureTable() {
        return strucTableName;
    }

    /**
     * Sets the MD names (used in table and column names).
     * @param names array of MD names
     */
    public void setMDNames(final String[] names) {
        this.mdNames = names;
    }

    /**
     * Returns the names of the MDs used.
     * @return array of MD names
     */
    public String[] getMDNames() {
        return mdNames;
    }

    /**
     * Returns MD parameters
     * @param i index of the descriptor
     * @return MDParameter, can be used to set parameters when indexing database table
     */
    public MDParameters getMDParameters(final int i) {
        // Builds the descriptors on first use. Returns null if their definitions cannot be read. i
        // must be below the number of MD names.
        if (descriptors == null) {
            try {
                initDescriptors();
            } catch (final SQLException e) {
                e.printStackTrace();
                return null;
            }
        }
        return descriptors[i].getParameters();
    }

    /**
     * Sets the update mode: if true, this writer will <b>update</b> the
     * existing descriptor tables.
     * @param updateMode true if table update is needed
     */
    public void setUpdateMode(final boolean updateMode) {
        this.updateMode = updateMode;
    }

    /**
     * Writes descriptor values of the given molecule to the database
     * @param molString string representation of the molecule to generate
     * descriptors for. Shouldn't contain ctab properties.
     * @param id ID used in the database for the given molecule
     * @exception MDWriterException thrown if an error occurs during operation
     */
    public void put(final String molString, final int id) throws MDWriterException {
        put(molString, false, id);
    }

    /**
     * Writes descriptor values of the given molecule to the database
     * @param mol Molecule object to generate descriptors for
     * @param id ID used in the database for the given molecule
     * @exception MDWriterException thrown if an error occurs during operation
     */
    public void put(final Molecule mol, final int id) throws MDWriterException {
        put(mol, true, id);
    }

    /**
     * The flag selects the cast: Molecule when true, String otherwise.
     */
    private void put(final Object molRep, final boolean molRepIsMoculeObj, final int id)
            throws MDWriterException {
        try {
            if (descriptors == null) {
                initDescriptors();
            }
            if (molRepIsMoculeObj) {
                for (int x = 0; x < descriptors.length; ++x) {
                    descriptors[x].generate((Molecule) molRep);
                }
            } else {
                for (int x = 0; x < descriptors.length; ++x) {
                    descriptors[x].generate((String) molRep);
                }
            }
            // Descriptors are generated first in both modes. Update mode rewrites existing rows
            // instead of inserting new ones.
            if (updateMode) {
                update(id);
                return;
            }
            for (int i = 0; i < descriptors.length; ++i) {
                // One persistence object per descriptor table, created on first use, reused by
                // later puts and closed in close().
                if (structureCollectionMdData[i] == null) {
                    structureCollectionMdData[i] = PersistenceObjectFactory
                            .createStructureCollectionMdData(conh,
                                    MDTableHandler.getMDTableName(strucTableName,
                                            mdNames[i]));
                }
                structureCollectionMdData[i].insertMdData(id,
                        descriptors[i].toData());
            }
        } catch (final MDGeneratorException e) {
            // The failing cd_id is printed before the error is wrapped.
            System.err.println("Descriptor generation error at cd_id: " + id);
            e.printStackTrace();
            throw new MDWriterException(e.getMessage(), e);
        } catch (final Exception e) {
            throw new MDWriterException(e.getMessage(), e);
        }
    }

    /**
     * Needs the connection handler, structure table and MD names set before the first put. Each
     * descriptor's type and settings are read from its stored definition.
     */
    private void initDescriptors() throws SQLException {
        if (descriptors != null) {
            return;
        }
        final MDTableHandler mdth = new MDTableHandler(conh, strucTableName, indexTable);
        descriptors = new MolecularDescriptor[mdNames.length];
        // Sized to match descriptors, so index i refers to the same MD name in both arrays.
        structureCollectionMdData = new StructureCollectionMdData[mdNames.length];
        for (int x = 0; x < descriptors.length; ++x) {
            final String type = mdth.getMDType(mdNames[x]);
            final String settings = mdth.getMDSettings(mdNames[x]);
            final MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
            descriptor.setParameters(settings);
            descriptors[x] = descriptor;
        }
    }

    private void update(final int id) throws MDWriterException {
        try {
            for (int i = 0; i < descriptors.length; ++i) {
                if (structureCollectionMdData[i] == null) {
                    structureCollectionMdData[i] =
                            PersistenceObjectFactory.createStructureCollectionMdData(conh,
                                    MDTableHandler.getMDTableName(
                                            strucTableName, mdNames[i]));
                }
                structureCollectionMdData[i].updateMdData(id, descriptors[i].toData());
            }
        } catch (final Exception e) {
            e.printStackTrace();
            throw new MDWriterException(e.getMessage(), e);
        }
    }

    /**
     * Closing descriptor write operation. The MDWriter can't be reused after this.
     * @exception MDWriterException if an error occurred during operation
     */
    public void close() throws MDWriterException {
        try {
            try {
                // Commits only when auto-commit is off. The finally block closes the persistence
                // objects even when the commit fails.
                if (!con.getAutoCommit()) {
                    con.commit();
                }
            } finally {
                for (int i = 0; i < structureCollectionMdData.length; ++i) {
                    if (structureCollectionMdData[i]!= null) {
                        structureCollectionMdData[i].close();
                    }
                }
            }
        } catch (final Exception e) {
            throw new MDWriterException(e.getMessage(), e);
        }
    }

}
