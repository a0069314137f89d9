/*
 * Integration tests for the small servlets that the WebApp server hosts: date, null, protected,
 * redirect, phone lookup, the release form and a redirecting load balancer. Before the tests, a
 * /rules context adds servlet instances with settings the app's web.xml does not have, including a
 * phone list file written into target. Each test drives the servlets through a WebApp.Browser and
 * checks the status, the Location header and the body.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServletsTest {

    WebApp.Browser browser = new WebApp.Browser();

    @BeforeClass
    public static void start() throws Exception {
        // Settings web.xml does not have: a missing and a numeric phone list, load
        // balancers with both hosts up and with none.
        Files.write(Paths.get("target/numeric-phonelist"), "Dave 4714\nErin 555-0100\n".getBytes(StandardCharsets.US_ASCII));
        // A separate context, so these servlets sit beside those of the web app without changing
        // them.
        ServletContextHandler rules = new ServletContextHandler();
        rules.setContextPath("/rules");
        rules.addServlet(PhoneServlet.class, "/phone").setInitParameter("phonelist", "no/such/list");
        rules.addServlet(PhoneServlet.class, "/numeric").setInitParameter("phonelist", "target/numeric-phonelist");
        // Both hosts reach this same server, so both answer as live.
        rules.addServlet(RedirectLoadBalServlet.class, "/both/*").setInitParameter("hosts", "localhost:8080 127.0.0.1:8080");
        // Nothing listens on port 1, so neither host is ever live.
        rules.addServlet(RedirectLoadBalServlet.class, "/none/*").setInitParameter("hosts", "localhost:1 127.0.0.1:1");
        WebApp.add(rules);
    }

    @Test
    public void dateServletAnswersTheCurrentDate() throws Exception {
        String body = browser.get("/date").trim();
        assertEquals(200, browser.status);
        // The body is parsed in Date.toString's format; a one-minute margin allows for request
        // time and clock reading.
        long date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(body).getTime();
        assertTrue(body, Math.abs(System.currentTimeMillis() - date) < 60000);
    }

    @Test
    public void nullServletAnswers500() throws Exception {
        browser.get("/null");
        assertEquals(500, browser.status);
    }

    @Test
    public void protectedServletAnswersItsPage() throws Exception {
        assertTrue(browser.get("/protected").contains("This is output from ProtectedServlet."));
        assertEquals(200, browser.status);
    }

    @Test
    public void redirectServletRedirectsToPathOrDecodedQuery() throws Exception {
        browser.get("/redirect/docs/index.html?lang=en");
        assertEquals(302, browser.status);
        // A path after /redirect becomes a redirect to that path on the same server, with its
        // query kept.
        assertEquals(WebApp.BASE + "/docs/index.html?lang=en", browser.location);

        // A percent-encoded URL given as the whole query is decoded and used as the target.
        browser.get("/redirect?http%3A%2F%2Fexample.org%2Fa%3Fb%3Dc");
        assertEquals("http://example.org/a?b=c", browser.location);

        // With no path and no query there is no destination, and the servlet answers 500 with a
        // message.
        assertTrue(browser.get("/redirect").contains("Destination not set for redirect"));
        assertEquals(500, browser.status);
    }

    @Test
    public void phoneServletLooksUpNames() throws Exception {
        assertTrue(browser.get("/phone?name=Alice").contains("Alice: x4711"));
        // An unknown name is reported, with its angle brackets escaped.
        assertTrue(browser.get("/phone?name=%3CZed%3E").contains("&lt;Zed&gt;: Not listed"));
        String all = browser.get("/phone");
        assertTrue(all, all.contains("Bob=x4712") && all.contains("Carol=x4713"));
        // A list file that does not exist gives a message instead of an error.
        assertTrue(browser.get("/rules/phone?name=Alice").contains("No Phone List!"));
        // Numbers from the written list are shown exactly as written, with or without a dash.
        assertTrue(browser.get("/rules/numeric?name=Dave").contains("Dave: 4714"));
        assertTrue(browser.get("/rules/numeric?name=Erin").contains("Erin: 555-0100"));
    }

    @Test
    public void releaseFormLogsTheDownloadOrAsksAgain() throws Exception {
        // A unique name, so the check finds this run's entry in a log that also holds earlier
        // runs.
        String name = "Tester " + System.nanoTime();
        String page = browser.post("/release", WebApp.form("name", name, "e-mail", "t@example.org", "intended_use", "tests"));
        assertTrue(page.contains("Java Server Download Page"));
        // Read as UTF-16BE, the encoding the servlet writes the log in.
        String log = new String(Files.readAllBytes(Paths.get("/opt/access_log_files/access_log")), StandardCharsets.UTF_16BE);
        assertTrue(log.contains("name: " + name + "\ne-mail: t@example.org\nintended_use: tests\n"));

        // A form with only a name asks again, echoes the name escaped and shows the missing e-mail
        // as null.
        page = browser.post("/release", WebApp.form("name", "<b>Ann</b>"));
        assertTrue(page.contains("Please try again"));
        assertTrue(page.contains("Name: &lt;b&gt;Ann&lt;/b&gt;"));
        assertTrue(page.contains("Email: null"));
    }

    @Test
    public void loadBalancerRedirectsToTheLiveHost() throws Exception {
        // The first request wakes the servlet; the pause gives its monitor time for one round
        // before the redirects are checked.
        browser.get("/loadbal/first");
        Thread.sleep(2000); // the monitor's first round
        for (int i = 0; i < 4; i++) {
            browser.get("/loadbal/docs/a.html?x=1");
            assertEquals(302, browser.status);
            // Every redirect goes to the live host on port 8080 and keeps the path and query.
            assertEquals("http://localhost:8080/loadbal/docs/a.html?x=1", browser.location);
        }
    }

    @Test
    public void loadBalancerTakesLiveHostsInTurn() throws Exception {
        // Three requests in a row: the first and third land on the same host and the second on the
        // other, so live hosts are taken in turn.
        browser.get("/rules/both/a");
        String first = browser.location;
        browser.get("/rules/both/a");
        String second = browser.location;
        browser.get("/rules/both/a");
        assertEquals(first, browser.location);
        assertTrue(first + " " + second, !first.equals(second)
                && (first + second).contains("//localhost:8080/rules/both/a")
                && (first + second).contains("//127.0.0.1:8080/rules/both/a"));
    }

    @Test
    public void loadBalancerAnswers503WithoutLiveHost() throws Exception {
        // Polls up to 50 times at 100 ms intervals, about 5 seconds, until the balancer finds no
        // live host and answers 503.
        for (int i = 0; i < 50 && browser.status != 503; i++) {
            browser.get("/rules/none/a");
            Thread.sleep(100);
        }
        assertEquals(503, browser.status);
        assertTrue(browser.body.contains("Load balancer cannot find host."));
    }
}
