/*
 * Stand-in for the toolkit's database connection holder: JDBC driver, URL, login, password
 * and the name of the property table. It hands the connection on to java.sql.DriverManager.
 */
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionHandler {

    private String driver;
    private String url;
    private String loginName;
    private String password;
    private String propertyTable;
    private Connection connection;

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Loads the driver class (when one is given) and opens the connection to the URL.
     */
    public void connect() throws SQLException, ClassNotFoundException {
        if (driver != null) {
            Class.forName(driver);
        }
        connection = DriverManager.getConnection(url, loginName, password);
    }

    /** The connection opened by connect(), or null before it. */
    public Connection getConnection() {
        return connection;
    }
}
