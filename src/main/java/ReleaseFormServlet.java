/*
 * Shows download links once a form supplies both name and e-mail. It then appends those values,
 * with intended_use, to a log file. Otherwise it shows a retry page echoing what was received.
 * preamble writes the page head, addLink writes one link, and postamble closes the body and
 * flushes.
 */
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReleaseFormServlet extends HttpServlet {

  public void service(HttpServletRequest _request,
		      HttpServletResponse _response)
    throws IOException {

    ServletOutputStream out = _response.getOutputStream();

    _response.setContentType("text/html");

    String name = _request.getParameter("name");
    String email = _request.getParameter("e-mail");

    // Both fields must be present, though either may be an empty string.
    if (name != null && email != null) {

      preamble(out, "Java Server Download Page");

      out.println("<h1> Java Server Download Page </h1>");
    
      out.println("<br>");
      out.println("Click to download:");
      out.println("<blockquote>");
      addLink(out, "Solaris global zip file with documentation", 
	      "/JavaServerBeta/JavaServer-beta-solaris-gl.zip");
      out.println("<br>");
      addLink(out, "Solaris domestic zip file with documentation", 
	      "/JavaServerBeta/JavaServer-beta-solaris-dom.zip");
      out.println("<br>");
      addLink(out, "Windows global executable with documentation", 
	      "/JavaServerBeta/JavaServer-beta-win32-gl.exe");
      out.println("<br>");
      addLink(out, "Windows domestic executable with documentation", 
	      "/JavaServerBeta/JavaServer-beta-win32-dom.exe");
      out.println("<br>");
      addLink(out, "Installation Guide", 
	      "/JavaServerBeta/JavaServerBeta/system/doc/installation.html");
      out.println("</blockquote>");

      out.println("<p>");
      // postamble flushes, so the page reaches the client before the log file is written.
      postamble(out);

      // Synchronizing on the servlet instance keeps concurrent requests from interleaving their
      // entries in the log file.
      synchronized (this) {
	RandomAccessFile log = 
	  new RandomAccessFile("/opt/access_log_files/access_log", "rw");

	try {
	  // Read to the end of the file so the new entry is appended.
	  while (log.read() != -1);

	  // writeChars stores each character as two bytes, high byte first, so the log is not one-byte
	  // text.
	  log.writeChars("\n");
	  log.writeChars("name: " + name);
	  log.writeChars("\n");
	  log.writeChars("e-mail: " + email);
	  log.writeChars("\n");
	  log.writeChars("intended_use: " + 
			 _request.getParameter("intended_use"));
	  log.writeChars("\n");
	  log.writeChars("\n");
	} finally {
	  // Closed in finally so a failed write still releases the file handle.
	  log.close();
	}
      }

    } else {

      preamble(out, "Please try again");

      out.println("<h1> Please try again </h1>");
      
      out.println("<br>");
      out.println("We were unable to record your name or email "
		  +"address:");
      out.println("<blockquote>");
      // Either value may be null here; escapeHtml passes null through, and concatenation prints it
      // as "null".
      out.println("Name: " + escapeHtml(name));
      out.println("<br>");
      out.println("Email: " + escapeHtml(email));
      out.println("</blockquote>");
      out.println("Please fill out the entire form before "
		  +"downloading.");

      postamble(out);
    }
  }

  private void preamble(ServletOutputStream out, String title) 
    throws IOException {

    // Send a HTML header to the client
    out.println("<HEAD><TITLE> " + title + "</TITLE></HEAD><BODY>");
  }

  private void postamble(ServletOutputStream out) 
    throws IOException {

    // close page
    out.println("</BODY>");

    // flush buffer to HttpOutputStream
    out.flush();
  }

  private void addLink(ServletOutputStream out, 
		       String label, String url) 
    throws IOException {

    // The url is placed in href without quotes, so it must not contain spaces or '>'.
    out.println("<a href=" + url + ">" + label + "</a>");
  }

  // Escapes characters that are significant in HTML.
  private static String escapeHtml(String s) {
    // Replaces the five characters <, >, &, " and ' with entities, so a<b becomes a&lt;b; null
    // stays null.
    if (s == null)
      return null;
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
