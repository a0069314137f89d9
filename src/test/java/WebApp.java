/*
 * Runs the web app once per JVM in an embedded Jetty on port 8080 and lets test classes add extra
 * contexts to it. start is synchronized and does nothing after the first call, so test classes can
 * call start or add in any order. Browser sends requests with HttpURLConnection, keeps the status,
 * Location header and body of the latest response, and sends back the cookies it has received.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web app of src/main/webapp with its web.xml, in an embedded Jetty on
 * port 8080 as mvn jetty:run serves it, and a browser that keeps its cookies.
 */
public class WebApp {

    static final String BASE = "http://localhost:8080";

    static ContextHandlerCollection contexts;

    static synchronized void start() throws Exception {
        if (contexts == null) {
            Server server = new Server(8080);
            // The root context serves src/main/webapp; the collection lets add register more
            // contexts while the server runs.
            contexts = new ContextHandlerCollection(new WebAppContext("src/main/webapp", "/"));
            server.setHandler(contexts);
            server.start();
        }
    }

    static void add(ContextHandler context) throws Exception {
        start();
        // A context added to the running collection is then started on its own.
        contexts.addHandler(context);
        context.start();
    }

    /**
     * Takes alternating names and values and URL-encodes each; an odd count throws
     * ArrayIndexOutOfBoundsException. For example, form("a b", "x&y") gives a+b=x%26y.
     */
    static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    static class Browser {
        final Map<String, String> cookies = new LinkedHashMap<>();
        int status;
        String location;
        String body;

        String get(String path) throws IOException {
            return post(path, null);
        }

        /**
         * get is post with a null form. A path that does not begin with http is appended to BASE.
         */
        String post(String path, String form) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : BASE + path)
                    .openConnection();
            // Redirects are not followed, so tests can see the 302 and its Location.
            c.setInstanceFollowRedirects(false);
            StringBuilder cookie = new StringBuilder();
            cookies.forEach((name, value) -> cookie.append(cookie.length() == 0 ? "" : "; ").append(name + "=" + value));
            if (cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie.toString());
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            status = c.getResponseCode();
            location = c.getHeaderField("Location");
            for (String set : c.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
                // Only the name=value part before the first semicolon is kept, so attributes such
                // as Path are dropped; a later cookie with the same name replaces the earlier one.
                String pair = set.split(";", 2)[0];
                cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
            // For statuses of 400 and above the body comes from the error stream, because
            // getInputStream throws for them.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            // CRLF line ends become \n, so assertions can use plain newlines.
            body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r\n", "\n");
            return body;
        }
    }
}
