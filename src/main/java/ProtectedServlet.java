/*
 * Answers GET requests with a fixed HTML page; getServletInfo returns a short fixed description.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProtectedServlet extends HttpServlet {

    public void doGet(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException
    {
	res.setContentType("text/html");
	ServletOutputStream out = res.getOutputStream();

	// Send a HTML header to the client
	out.println("<HEAD><TITLE> ProtectedServlet Output </TITLE></HEAD><BODY>");
	out.println("<h1> ProtectedServlet Output </h1>");
	out.println("<P>This is output from ProtectedServlet.");
	out.println("</BODY>");
	// Closing the stream ends the response body, so nothing more can be written for this request.
	out.close();
    }
    public String getServletInfo() {
	return "A simple servlet";
    }
}
