/*
 * Answers every request by throwing a NullPointerException out of service, leaving the container
 * to handle it; getServletInfo returns a fixed description.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NullServlet extends HttpServlet {
    public void service(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException 
    {
	throw new NullPointerException();
    }

    public String getServletInfo() {
	return "A servlet which demonstrates exception logging";
    }
}
