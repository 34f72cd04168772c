/*
 * Holds the settings shared by a statistics run: where results and log text go, run flags,
 * descriptor dimensions, fingerprint length and weights, plus static helpers that build and open a
 * database connection from command-line parameters. Weights are kept with an extra leading
 * activity weight: setWeights adds it, getWeights strips it, and checkWeights fills in defaults
 * and checks the count against dimensions. For that reason dimensions must be set before
 * checkWeights runs.
 */
package beldetia.stat;

import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ArgumentException;
import beldetia.util.CLQ;
import beldetia.util.ConnectionHandler;
import beldetia.util.DotfileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public abstract class Common { 
    /* Line separator used by operating system.         */
    static final String lineSep = System.getProperty("line.separator");
    /**
     * Path of user's home directory.
     * Setting: user.home
     */
    static final String homeDir = System.getProperty("user.home");

    /**
     * Name of configuration file.
     */
    static final String configFile;
    static {
        // Computed once when the class loads, as an absolute path inside the directory from
        // DotfileUtil.
        configFile = new File(DotfileUtil.getDotDir(),".jchem").getAbsolutePath();
    }

    boolean onlyStat = false;
    boolean statsNeeded = false;
    int dimensions = 0;           /* dimension of descriptor space */
    int fpSize = 0;               /* length of BCI fingerprints */
    /**
     * Index 0 holds the activity weight and index i holds the weight for dimension i, so the
     * length is dimensions+1 once checkWeights has passed.
     */
    float[] weights = null;       /* array of positive weights (first w is for activity) */
    boolean generateID = false;   /* if true, generate upcounters for molecules */
    PrintStream statStream = System.out; /* stream for logging */

    long startMemory = 0;
    /** Time of system startup in milliseconds */
    long startTime = 0;

    ResultProcessor output = null;   
    InputStream input = null;        

    public void setOutput(Connection con,String insertSQL) throws SQLException {
        output = new ResultDBWriter(con,insertSQL);
    }
    /**
     * Sends both the results and the statistics log to the same file, which the other setOutput
     * overloads do not do. A missing or unwritable file raises FileNotFoundException before any
     * field changes.
     */
    public void setOutput(File file) throws FileNotFoundException {
        PrintStream fStream=null;
        try {
            fStream = new PrintStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) { 
            throw e; 
        } catch (IOException e) { 
            // this is impossible
        }

        output = new ResultPrintStream(fStream);
        statStream = fStream;
    }
    public void setOutput(String fileName) throws FileNotFoundException {
        setOutput(new File(fileName) );
    }
    /**
     * Redirects only the results; statStream keeps its current target.
     */
    public void setOutput(PrintStream ps) {
        output = new ResultPrintStream(ps);
    }
    public void setIdGeneration(boolean b) {
        generateID = b;
    }
    public boolean getIdGeneration() {
        return generateID;
    }
    public void setOnlyStat(boolean b) {
        onlyStat = b;
    }
    public boolean isOnlyStat() {
        return onlyStat;
    }
    public void setStatNeeded(boolean b) {
        statsNeeded = b;
    }
    public boolean isStatNeeded() {
        return statsNeeded;
    }
    public void setDimensions(int dim) {
        this.dimensions = dim;
    }
    public int getDimensions() {
        return dimensions;
    }
    public void setFpSize(int fpSize) {
        this.fpSize = fpSize;
    }
    public int getFpSize() {
        return fpSize;
    }
    /**
     * Shifts the given values up by one and puts 1 in front, so {2,3} becomes {1,2,3}. A null
     * argument throws NullPointerException.
     */
    public void setWeights(float[] weights) {
        // First weight is for activity...
        this.weights = new float[weights.length+1];
        for(int x=0;x<weights.length;x++)
            this.weights[x+1]=weights[x];
        this.weights[0]=1;
    }
    /**
     * Reverses setWeights by dropping index 0 into a new array, so {1,2,3} gives {2,3}. It returns
     * null when nothing is set or only the activity weight exists.
     */
    public float[] getWeights() {
        if(weights == null) return null;
        if(weights.length<2) return null;
        float[] toWeights = new float[weights.length-1];
        for(int x=0;x<toWeights.length;x++)
            toWeights[x]=weights[x+1];
        return toWeights;
    }

    public long getStartTime() {
        return startTime;
    }
    /**
     * Measured against startTime, so it is meaningful only after startTime has been set.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis()-startTime;
    }
    public void setStatStream(PrintStream pst) {
        statStream = pst;
    }
    public PrintStream getStatStream() {
        return statStream;
    }

    /* Interactive/CLQ */
    /**
     * Saves property object in a relatively permament form on the
     * workstation.
     * @param props property object to save
     * @exception IOException if cannot create/write config file.
     */
    static void saveConfig(Properties props) throws IOException {
        SettingsHandler sh = new SettingsHandler();
        sh.save(props);
    }
    /* Common options for database communication. */
    static ConnectionHandler openConn(CLQ clq) throws ArgumentException,
        SQLException,ClassNotFoundException,InstantiationException,
        IllegalAccessException
    {
        // The handler is fully configured before connect is called, so the driver, URL and
        // credentials are already in place.
        ConnectionHandler conh = getConnectionHandler(clq);
        conh.connect();
        return conh;
    }
    static ConnectionHandler getConnectionHandler(CLQ clq) 
        throws ArgumentException 
    {
        // Each parameter is looked up by its short flag, its long flag and a settings key, with
        // the same trailing arguments for all five.
        CLQ.Parameter driver = 
            clq.lookup("-d","--driver", "connection.jdbcDriver",2,
                true,true);
        CLQ.Parameter url = 
            clq.lookup("-u","--dburl", "connection.jdbcUrl", 2,
                true,true);
        CLQ.Parameter login= 
            clq.lookup("-l","--login", "connection.login", 2,
                true,true);
        CLQ.Parameter pwd = 
            clq.lookup("-p","--password", "connection.password", 2,
                true,true);
        CLQ.Parameter prop = 
            clq.lookup("-P","--proptable", "connection.propertyTable",2,
                true,true);
        ConnectionHandler conh = new ConnectionHandler();
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        // Falls back to a fixed table name when no property table is given.
        if(propTable == null) propTable = "JChemProperties";
        conh.setPropertyTable(propTable);
        return conh;
    }
    /**
     * With dimensions 3, wnum is 4. Null weights become four 1.0 values. After setWeights with
     * three values the length is 4 and the check passes, while two values give length 3 and the
     * message "Expected: 3  Specified:2".
     */
    void checkWeights() throws IllegalArgumentException {
        // Activity and dimension specific weights
        int wnum = 1+dimensions;
        if(weights==null) {
            // Default: every weight is 1
            weights = new float[wnum];
            for (int i = 0; i < wnum; i++) 
                weights[i]=1.0f;
        }
        if(weights.length!=wnum)
            throw new IllegalArgumentException(
                "Incorrect number of weights.\n"+
                "Expected: "+(wnum-1)+
                "  Specified:"+(weights.length-1)
            );
    }
}
