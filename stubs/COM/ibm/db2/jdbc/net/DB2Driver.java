/*
 * Stand-in for the DB2 network JDBC driver, which can't be had here.
 * It registers itself when loaded and hands a URL jdbc:db2://host:port/db...
 * on to the MySQL driver as jdbc:mysql://host:port/db..., so the same
 * host, port and database are reached on a MySQL or MariaDB server.
 */
package COM.ibm.db2.jdbc.net;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {

    private static final String PREFIX = "jdbc:db2:";

    private final Driver mysql = new org.gjt.mm.mysql.Driver();

    static {
        try {
            DriverManager.registerDriver(new DB2Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DB2Driver() throws SQLException {
    }

    private static String mysqlURL(String url) {
        return "jdbc:mysql:" + url.substring(PREFIX.length());
    }

    public Connection connect(String url, Properties info) throws SQLException {
        return acceptsURL(url) ? mysql.connect(mysqlURL(url), info) : null;
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return mysql.getPropertyInfo(mysqlURL(url), info);
    }

    public int getMajorVersion() {
        return mysql.getMajorVersion();
    }

    public int getMinorVersion() {
        return mysql.getMinorVersion();
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
