/*
 * Redirects each request to a destination taken from the request itself. That destination is the
 * extra path info plus any raw query string. When there is no path info, it is the query string,
 * percent-decoded. With neither present, it answers 500 instead.
 */
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectServlet extends HttpServlet {

  public void service(HttpServletRequest _request, HttpServletResponse _response)
       throws ServletException, IOException {
    String destination = null;
    String pathinfo = null;
    String querystring = null;

    // check the path
    if ( (pathinfo = _request.getPathInfo()) != null ) {

      // look for a query string
      if ( (querystring = _request.getQueryString()) != null )
	destination = pathinfo+'?'+querystring;
      else
	destination = pathinfo;

    } else if ( (querystring = _request.getQueryString()) != null ) {
	destination = decode(querystring);
    } 

    if (destination != null) {
      _response.sendRedirect(destination);
    } else {
      _response.sendError(_response.SC_INTERNAL_SERVER_ERROR,
			  "Destination not set for redirect; "
			  +"please inform system admin");
    }

  }

  public String getServletInfo() {
    return "Redirect servlet -- used to send redirects";
  }

  private String decode(String str) {

    // Each %XY is replaced by the character with hex code XY, so %2F becomes '/'. A '%' with fewer
    // than two characters after it ends decoding and drops the rest. Non-hex digits make parseInt
    // throw NumberFormatException.
    if (str.indexOf('%') == -1)
      return(str);

    StringBuffer buffer = new StringBuffer(str.length());

    for (int i = 0; i < str.length(); i++) {
      if (str.charAt(i) != '%') {
	buffer.append(str.charAt(i));
      } else {
	if (i + 2 >= str.length()) {
	  i = str.length();
	} else {
	  buffer.append((char)(Integer.parseInt(str.substring(i+1,i+3), 16)));
	  i += 2;
	}
      }
    }

    return(buffer.toString());
  }
}
