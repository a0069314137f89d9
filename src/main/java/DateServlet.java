import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A simple date servlet.
 */

public class DateServlet extends HttpServlet {

	// Implement a service method. This method will be called for
	// each request to the servlet.

	public void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException {
       
       Date d = new Date();
    
       // set content-type header before getting the output stream
  	   res.setContentType("text/plain");			
       ServletOutputStream os = res.getOutputStream();
       os.println( d.toString() );
	}

    public String getServletInfo ()
	{
		return "Returns a string representation of the current time";
	}
}
