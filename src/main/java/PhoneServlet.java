/*
 * Serves phone lookups from a file named by the phonelist init parameter. init parses that file
 * into a name-to-phone table held in a field that doGet only reads. If the parameter is missing or
 * reading fails, the table is null and every GET reports that there is no list. doGet prints one
 * entry when a name parameter is given, or the whole table otherwise.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PhoneServlet extends HttpServlet {
    /**
     * Maps name strings to phone strings. It is null when no file was configured or loading
     * failed, and doGet checks that before any lookup.
     */
    private Hashtable phones;

    public void init(ServletConfig config) throws ServletException {
	super.init(config);
        log("PhoneServlet.initialize: enter");

	String phoneFile = getInitParameter("phonelist");

	if (phoneFile == null) {
	    return;
	}

        log("PhoneServlet.initialize: filename = " + phoneFile);

        try (FileInputStream is = new FileInputStream(phoneFile)) {
            phones = new Hashtable();
            StreamTokenizer st = new StreamTokenizer(is);
            st.eolIsSignificant(true);
            st.slashSlashComments(true);
            // phone numbers are words, not numbers
            st.ordinaryChars('0', '9');
            // Digits are first made ordinary, which drops their numeric parsing, and then made
            // word characters. A run of digits therefore comes back as a TT_WORD string in sval
            // rather than as a number in nval.
            st.wordChars('0', '9');

            int c;

            while ((c = st.nextToken()) != StreamTokenizer.TT_EOF) {

                switch(c) {
                  case StreamTokenizer.TT_WORD:
                    String name = st.sval;
                    c = st.nextToken();
                    // Because end of line is significant, a name must be followed by a phone word
                    // on the same line. Anything else aborts loading through the IOException
                    // caught below.
                    if (c != StreamTokenizer.TT_WORD)
                        throw new IOException("No phone for name: " + name);
                    String phone = st.sval;
                    phones.put(name, phone);
                    break;
                  // End-of-line markers and other non-word tokens between entries are skipped.
                  default:
                    continue;
                }
            }
        } catch (IOException e) {
	    // One malformed entry discards the whole table rather than keeping a partial list.
	    phones = null;
	}
    }

    public void doGet(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	resp.setContentType("text/html");
	ServletOutputStream out = resp.getOutputStream();
    
	// Retrieve the "Name" field from the HTML form (user input).
	// Body not used for GET requests, however, body _is_ used for
	// POST requests.
	String name = req.getParameter("name");

	// Send a HTML header to the client
	out.println("<HEAD><TITLE> Phone Servlet Output </TITLE></HEAD><BODY>");
	out.println("<h1> PhoneServlet output </h1>"); 
	out.println("<p>");

	if (phones == null) {
	    out.println("No Phone List!");
	} else if (name != null) {
	    String phone = (String) phones.get(name);

	    if (phone == null) {
		phone = "Not listed";
	    }
	    // The requested name comes from the request, so it is escaped before being written into
	    // the HTML.
	    out.println(escapeHtml(name) + ": " + phone);
	} else {
	    // Without a name parameter, the table is printed in Hashtable's {name=phone, ...} form.
	    out.println(phones.toString());
	}
	out.println("</BODY>");
    
    }

    public String getServletInfo() {
	return "This servlet is useful for looking up phone extensions.";
    }

    // Escapes characters that are significant in HTML.
    private static String escapeHtml(String s) {
	if (s == null) {
	    return null;
	}
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char ch = s.charAt(i);
	    switch (ch) {
	      case '<': sb.append("&lt;"); break;
	      case '>': sb.append("&gt;"); break;
	      case '&': sb.append("&amp;"); break;
	      case '"': sb.append("&quot;"); break;
	      case '\'': sb.append("&#39;"); break;
	      default: sb.append(ch);
	    }
	}
	return sb.toString();
    }
}
