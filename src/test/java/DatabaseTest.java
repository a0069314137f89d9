/*
 * Integration tests for the database servlets, the Select program and the DB2Applt applet, run
 * against a database on localhost:3306 whose table test has number and name columns. Pages come
 * from the embedded server through WebApp.Browser. The static helpers connect directly over JDBC,
 * so tests can put rows into a known state first and can check afterwards what an update left
 * behind. Before the tests, a /failing context adds two MySQLServlet instances set up so that one
 * fails on commit and the other on its query.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.DebugGraphics;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseTest {

    /**
     * Shared query for the /dataaccess servlet. The database name is percent-encoded (%3F is ?,
     * %3D is =), so the servlet receives it with the relaxAutoCommit option attached.
     */
    static final String PARAMETERS = "/dataaccess?UID=dbuser&password=%3CPASSWORD%3E&table=test"
            + "&database=test%3FrelaxAutoCommit%3Dtrue";
    /**
     * Adds the driver class and the URL. Several tests build other setups by calling
     * String.replace on this text, so its exact spelling matters.
     */
    static final String MYSQL = PARAMETERS + "&driver=org.gjt.mm.mysql.Driver&URL=mysql://localhost:3306";

    /**
     * JUnit creates a new instance for each test method, so status, body and cookies never carry
     * over from one test to the next.
     */
    WebApp.Browser browser = new WebApp.Browser();

    @BeforeClass
    public static void start() throws Exception {
        // MySQLServlets whose commit fails (auto-commit) and whose query fails (no table test)
        ServletContextHandler failing = new ServletContextHandler();
        failing.setContextPath("/failing");
        // Without relaxAutoCommit the connection stays in auto-commit mode, which makes the
        // servlet's commit fail.
        failing.addServlet(MySQLServlet.class, "/commit").setInitParameter("url", "jdbc:mysql://localhost:3306/test");
        failing.addServlet(MySQLServlet.class, "/query").setInitParameter("url",
                "jdbc:mysql://localhost:3306/information_schema?relaxAutoCommit=true");
        // WebApp.add first starts the shared server if no earlier test class has done so.
        WebApp.add(failing);
    }

    static Connection connect() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "dbuser", "<PASSWORD>");
    }

    /**
     * Sets a row's name so that a test's expectations do not depend on what earlier runs left in
     * the table.
     */
    static void setName(int number, String name) throws Exception {
        try (Connection con = connect();
             PreparedStatement s = con.prepareStatement("UPDATE test SET name = ? WHERE number = ?")) {
            s.setString(1, name);
            s.setInt(2, number);
            s.executeUpdate();
        }
    }

    static String name(int number) throws Exception {
        try (Connection con = connect();
             PreparedStatement s = con.prepareStatement("SELECT name FROM test WHERE number = ?")) {
            s.setInt(1, number);
            ResultSet rs = s.executeQuery();
            // The row must exist, because the result of next is not checked before getString reads
            // the first column.
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    public void mySQLServletShowsTheTable() throws Exception {
        String page = browser.get("/mysql");
        assertTrue(page, page.contains("Connection URL: jdbc:mysql://localhost:3306/test"));
        assertTrue(page.contains("User Name: dbuser@"));
        // Each cell is a TD followed by a newline. Row 900 is matched without its name because
        // other tests change that name.
        assertTrue(page.contains("<TD>100\n<TD>ADAMS"));
        assertTrue(page.contains("<TD>900\n<TD>"));
    }

    @Test
    public void mySQLServletRecoversFromAFailedCommitOrQuery() throws Exception {
        // Two rounds, so the second one shows that the failures of the first left both servlets
        // able to serve again.
        for (int i = 0; i < 2; i++) {
            String page = browser.get("/failing/commit");
            assertTrue(page, page.contains("<TD>100\n<TD>ADAMS"));
            page = browser.get("/failing/query");
            // The query failure is reported inside a normal page with status 200, not as an HTTP
            // error.
            assertEquals(200, browser.status);
            assertTrue(page, page.contains("An SQLException was caught:QUERY"));
        }
    }

    @Test
    public void databaseServletsServeRequestsAtTheSameTime() throws Exception {
        // Twenty requests on ten threads, alternating between the two servlets. Each request gets
        // a new Browser because a Browser keeps per-instance status, body and cookies that
        // concurrent threads would overwrite.
        ExecutorService pool = Executors.newFixedThreadPool(10);
        List<Future<String>> pages = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            String path = i % 2 == 0 ? "/mysql" : MYSQL + "&action=query&SQL=SELECT+*+FROM+test";
            pages.add(pool.submit(() -> new WebApp.Browser().get(path)));
        }
        pool.shutdown();
        for (Future<String> page : pages) {
            // page.get() blocks until that request ends; an exception thrown inside it surfaces
            // here wrapped in an ExecutionException.
            assertTrue(page.get(), page.get().contains("<TD>100\n<TD>ADAMS") && page.get().contains("<TD>900\n"));
        }
    }

    @Test
    public void dataAccessServletRunsAQuery() throws Exception {
        String page = browser.get(MYSQL + "&action=query&SQL=SELECT+*+FROM+test+WHERE+number+%3C+150");
        assertTrue(page, page.contains("ACTION TAKEN: User-defined Query"));
        assertTrue(page.contains("<TH>number\n<TH>name\n<TR>\n<TD>100\n<TD>ADAMS\n</FONT>"));

        // The column alias and the selected value both carry HTML markup; the page must escape
        // them in the echoed SQL and in the result table alike.
        page = browser.get(MYSQL + "&action=query&SQL=SELECT+%27%3Ci%3E%27+AS+%22%3Cb%3E%22");
        assertTrue(page, page.contains("servlet: SELECT '&lt;i&gt;' AS &quot;&lt;b&gt;&quot;\n"));
        assertTrue(page.contains("<TH>&lt;b&gt;\n<TR>\n<TD>&lt;i&gt;\n"));
    }

    @Test
    public void dataAccessServletShowsTheTableBeforeAndAfterAnUpdate() throws Exception {
        // Resets row 300 so the table shown before the update is known to contain CLARK.
        setName(300, "CLARK");
        String page = browser.get(MYSQL + "&action=update&SQL=UPDATE+test+SET+name%3D%27EVANS%27+WHERE+number%3D300");
        // The page shows the table both before and after the update, and it is split at this
        // heading.
        int after = page.indexOf("Query after the Update");
        assertTrue(page, page.indexOf("Query Before the Update") >= 0 && after > 0);
        assertTrue(page.substring(0, after).contains("<TD>300\n<TD>CLARK"));
        assertTrue(page.substring(after).contains("<TD>300\n<TD>EVANS"));
        // Read back over JDBC, which shows the update was committed and not only displayed.
        assertEquals("EVANS", name(300));
    }

    @Test
    public void dataAccessServletReportsRefusedSQLAndUnknownActions() throws Exception {
        String page = browser.get(MYSQL + "&action=query&SQL=SELECT+*+FROM+nosuchtable");
        assertTrue(page, page.contains("*** An SQLException was caught ***"));
        assertTrue(page.contains("nosuchtable' doesn't exist"));

        // a failed request leaves no connection behind
        page = browser.get(MYSQL.replace("test%3FrelaxAutoCommit", "information_schema%3FrelaxAutoCommit")
                + "&action=query&SQL=SELECT+DATABASE()");
        // Each of the following requests names a different URL, and each page reflects the URL of
        // its own request, so nothing from the failed request is reused.
        assertTrue(page, page.contains("<TD>information_schema\n"));
        // Without relaxAutoCommit the query still returns its row, and the commit error follows on
        // the same page.
        page = browser.get(MYSQL.replace("%3FrelaxAutoCommit%3Dtrue", "") + "&action=query&SQL=SELECT+1");
        assertTrue(page, page.contains("<TD>1\n") && page.contains("Can't call commit when autocommit=true"));
        page = browser.get(MYSQL + "&action=query&SQL=SELECT+1");
        // Back on the usual URL, the page names it and reports no SQLException.
        assertTrue(page, page.contains("Connection URL: jdbc:mysql://localhost:3306/test?relaxAutoCommit=true") && !page.contains("SQLException"));

        // A driver class that cannot be loaded is reported on the page by its exception name.
        page = browser.get(MYSQL.replace("org.gjt.mm.mysql.Driver", "no.such.Driver") + "&action=query&SQL=SELECT+1");
        assertTrue(page, page.contains("ClassNotFoundException: no.such.Driver"));

        // The delete action is answered with status 500.
        browser.get(MYSQL + "&action=delete&SQL=SELECT+1");
        assertEquals(500, browser.status);
    }

    @Test
    public void dataAccessServletReachesTheDatabaseThroughTheDB2Driver() throws Exception {
        browser.get(MYSQL + "&action=query&SQL=SELECT+1"); // closes any connection left open
        // Reaches the same database through a different driver class and a db2: URL prefix on the
        // same host and port.
        String page = browser.get(PARAMETERS + "&driver=COM.ibm.db2.jdbc.net.DB2Driver&URL=db2://localhost:3306"
                + "&action=query&SQL=SELECT+*+FROM+test+WHERE+number%3D100");
        assertTrue(page, page.contains("<TD>100\n<TD>ADAMS"));
    }

    @Test
    public void selectPrintsRowsThenTables() throws Exception {
        // System.out is swapped for a buffer so Select's output can be read; the finally block
        // restores it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Select.main(new String[] { "jdbc:mysql://localhost:3306/test" });
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text, text.startsWith("Got results:\n"));
        assertTrue(text.contains(" name = ADAMS number = 100\n"));
        // The table listing is printed after the last row.
        assertTrue(text.indexOf("Table: test") > text.lastIndexOf(" name = "));
    }

    @Test
    public void db2AppletDrawsRowsAndUpdates() throws Exception {
        // Row 900 starts out as DAVIS, so the later SHILI check shows that the applet's update
        // changed it.
        setName(900, "DAVIS");
        // Starts the applet with name=value parameters. The loop below then finds the showing
        // frame titled DB2Applt.
        AppletHost.main(new String[] { "DB2Applt", "server=localhost", "port=3306", "userid=dbuser",
                "password=<PASSWORD>" });
        Frame frame = null;
        // Frame.getFrames can return disposed frames left over from earlier tests; isShowing skips
        // them, and the last showing match wins.
        for (Frame f : Frame.getFrames()) {
            if (f.getTitle().equals("DB2Applt") && f.isShowing()) {
                frame = f;
            }
        }
        // The applet is the frame's first child.
        Applet applet = (Applet) frame.getComponent(0);
        List<String> drawn = new ArrayList<>();
        // Paints onto an off-screen image while recording the text of every drawString call in
        // order, so the test can read what the applet wrote.
        Graphics g = new DebugGraphics(new BufferedImage(325, 275, BufferedImage.TYPE_INT_RGB).getGraphics()) {
            public void drawString(String text, int x, int y) {
                drawn.add(text);
            }
        };
        // paint runs on the AWT event thread, and invokeAndWait waits for it to finish.
        EventQueue.invokeAndWait(() -> applet.paint(g));
        assertTrue(drawn.toString(), drawn.contains("Received results:"));
        assertTrue(drawn.contains(" name= ADAMS  number= 100"));
        // One line per row of the table: four rows, four lines.
        assertEquals(drawn.toString(), 4, drawn.stream().filter(s -> s.startsWith(" name= ")).count());
        // The update's result is the last text drawn.
        assertEquals("Updated 1 row.", drawn.get(drawn.size() - 1));
        assertEquals("SHILI", name(900));

        // the page is left and visited again
        drawn.clear();
        // stop followed by start, as when a browser leaves the page and returns; the next paint
        // must draw the four rows once more, no more and no fewer.
        EventQueue.invokeAndWait(() -> {
            applet.stop();
            applet.start();
            applet.paint(g);
        });
        frame.dispose();
        assertEquals(drawn.toString(), 4, drawn.stream().filter(s -> s.startsWith(" name= ")).count());
    }
}
