import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class MySQLServlet extends HttpServlet {

    private Connection m_connection;
    private ResultSet m_resultSet;
    private Statement m_statement;
    private ServletOutputStream m_outstream;

    /*
     * Connect to the named database.
     */
    private void connectToDatabase(String url, String driver, String userid, String password,
	ServletResponse response) {

	try {
	    // Load the driver class so that it registers itself with
	    // the DriverManager.

	    Class.forName(driver);

	    m_connection = DriverManager.getConnection(url, userid, password);
	} catch (SQLException e) {
	    processSQLException(e, response, "CON");
	} catch (Exception e) {
	    e.printStackTrace();
	    processSQLException(new SQLException(e.toString()), response, "CON");
	}
    }

    /*
     * Cleans up as necessary. We must close our ResultSet, Statement, and
     * Connection.
     */
    @Override
    public void destroy() {

	// Nothing to clean up if service() already closed everything.
	if (m_connection == null) {
	    return;
	}

	try {

	    // Commit the transaction.

	    m_connection.commit();

	    // Be sure to close our ResultSet, our Statement, and our
	    // Connection.

	    m_resultSet.close();
	    m_resultSet = null;
	    m_statement.close();
	    m_statement = null;
	    m_connection.close();
	    m_connection = null;
	} catch (SQLException e) {
	    // SQLException caught during cleanup.
	    System.err.println("\n*** SQLException caught ***\n");
	}
    }

    /*
     * Execute the query statement passed into this method and set up a
     * ResultSet for traversal.
     */
    private void executeTheQuery(String querySQL, ServletResponse response) {

	try {

	    m_statement = m_connection.createStatement();

	    m_resultSet = m_statement.executeQuery(querySQL);

	} catch (SQLException e) {
	    processSQLException(e, response, "QUERY");
	}
    }

    /*
     * Initialize this servlet when the ServletManager loads it.
     */
    @Override
    public void init(ServletConfig conf) {

	try {
	    super.init(conf);
	} catch (ServletException f) {
	    System.err.println("ServletException: " + f.getMessage());
	}
    }

    /*
     * Create an HTML page for display by a client browser.
     */
    private void outResultSet(ServletResponse response, String msg) throws SQLException {

	try {
	    // Open an output stream for the HTTP response body.
	    // Tell the browser the content MIME type. Indicate
	    // that we are returning HTML text.

	    m_outstream = response.getOutputStream();
	    response.setContentType("text/html");

	    // Start the HTML page
	    m_outstream.println("<html>");
	    m_outstream.println("<head><title>A Data Access Servlet using Pure JDBC</title></head>");

	    try {
		ResultSetMetaData metaData = m_resultSet.getMetaData();
		DatabaseMetaData dbMetaData = m_connection.getMetaData();

		int numCols = metaData.getColumnCount();

		m_outstream.println("JDBC DATABASE CONNECTION DETAILS:");
		m_outstream.println("<BR>");
		m_outstream.println("<BR>Current date and time: " + new Date().toString());
		m_outstream.println("<BR>Connection URL: " + dbMetaData.getURL());
		m_outstream.println("<BR>Driver: " + dbMetaData.getDriverName());
		m_outstream.println("<BR>Version: " + dbMetaData.getDriverVersion());
		m_outstream.println("<BR>User Name: " + dbMetaData.getUserName());
		m_outstream.println("<BR>Driver Major Version: "
			+ dbMetaData.getDriverMajorVersion());
		m_outstream.println("<BR>Driver Minor Version: "
			+ dbMetaData.getDriverMinorVersion());
		m_outstream
			.println("<BR>Database Product Name: " + dbMetaData.getDatabaseProductName());
		m_outstream.println("<BR>Database Product Version: "
			+ dbMetaData.getDatabaseProductVersion());
		m_outstream.println("<BR>SQL query or update command processed by servlet: ");

		m_outstream.println("<BR><BR>");
		m_outstream.println("<TABLE>");
		m_outstream.println("<TABLE BORDER=1>");

		String caption = "TABLE: TEST ***** ACTION TAKEN: " + msg;

		m_outstream.println("<CAPTION>" + caption + "</CAPTION>");

		// Column names (labels) are in HTML header format.

		for (int i = 1; i <= numCols; i++)
		    m_outstream.println("<TH>" + metaData.getColumnLabel(i));

		boolean stillRows = m_resultSet.next();

		while (stillRows) {

		    // Column values are in HTML row format.

		    m_outstream.println("<TR>");

		    for (int i = 1; i <= numCols; i++) {
			if (i == 1) {
			    final byte[] bytestr = m_resultSet.getBytes(i);
			    final String value = bytestr == null ? null : new String(bytestr, "ibm819");
			    m_outstream.println("<TD>" + value);
			} else
			    m_outstream.println("<TD>" + m_resultSet.getString(i));

		    } // endfor
		    stillRows = m_resultSet.next();

		} // endwhile
		m_outstream.println("</FONT>");
		m_outstream.println("</TABLE>");
	    }

	    catch (SQLException e) {
		// ResultSet processing exception. Abort.
		processSQLException(e, response, "OUT");
	    }

	    // Finish the HTML page
	    m_outstream.println("</body></html>");

	    m_outstream.flush();
	    m_outstream.close();

	} catch (IOException e) {
	    // ResultSet processing IO exception. Abort.
	    System.err.println("\n*** IOException caught ***\n");
	    System.err.println("IOException: " + e.toString());
	}
    }

    /*
     * Write an HTML error page describing the SQLException.
     */
    // This method extracts error information from the SQLException. Some types
    // of SQL errors may generate more than one SQLException so this method
    // traverses all the SQLException objects.
    //
    private void processSQLException(SQLException e, ServletResponse response, String tag) {

	try {
	    m_outstream = response.getOutputStream();
	    response.setContentType("text/html");

	    m_outstream.println("<html>");
	    m_outstream.println("<head><title>Servlet threw an SQLException</title></head>");
	    m_outstream.println("<body BGCOLOR=#000000 TEXT=#C0C0C0>");
	    m_outstream.println("<P>" + "*** An SQLException was caught:" + tag + " ***" + "</P>");

	    while (e != null) {
		m_outstream.println("<P>" + "SQLState: " + e.getSQLState() + "</P>");
		m_outstream.println("<P>" + "Message:  " + e.getMessage() + "</P>");
		m_outstream.println("<P>" + "Vendor:   " + e.getErrorCode() + "</P>");
		e = e.getNextException();
	    }
	    m_outstream.flush();
	    m_outstream.close();
	} catch (IOException f) {
	    // ResultSet processing IO exception. Abort.
	    System.err.println("\n*** IOException caught ***\n");
	    System.err.println("IOException: " + f.toString());
	}
    }

    /*
     * Service method for this servlet.
     */
    public synchronized void service(ServletRequest request, ServletResponse response) throws ServletException,
	    IOException {

	String driver = "org.gjt.mm.mysql.Driver";
	String fullURL = getInitParameter("url");
	if (fullURL == null) fullURL = "jdbc:mysql://203.0.113.10:3306/test";

	// If there is no open connection, connect to the
	// database. Execute the query and
	// return the result.

	if (m_connection == null) {
	    connectToDatabase(fullURL, driver, "dbuser", "<PASSWORD>", response);
	    // The error page has been written.
	    if (m_connection == null)
		return;

	    executeTheQuery("SELECT * FROM test", response);

	    // A failed query has written its error page.
	    if (m_resultSet != null) {
		try {
		    outResultSet(response, "User-defined Query");
		} catch (SQLException e) {
		    processSQLException(e, response, "AAA");
		}
	    }
	}

	// Cleanup.

	try {
	    // Commit the transaction.

	    m_connection.commit();

	    if (m_resultSet != null)
		m_resultSet.close();

	    // Don't reference this ResultSet anymore.

	    m_resultSet = null;

	    // Be sure to close our Statement and Connection.

	    m_statement.close();

	    // Don't reference this Statement anymore.

	    m_statement = null;

	    m_connection.close();

	    // Don't reference this Connection anymore.
	    m_connection = null;
	} catch (SQLException e) {
	    // SQLException caught during cleanup.
	    processSQLException(e, response, "SERV");
	} finally {
	    // Closing the connection releases its statement and result set too.
	    try {
		if (m_connection != null)
		    m_connection.close();
	    } catch (SQLException e) {
	    }
	    m_resultSet = null;
	    m_statement = null;
	    m_connection = null;
	}
    }
}
