/*
 * Spreads clients over a list of hosts by redirecting each request to the next host marked up, in
 * round-robin order. init parses the space-separated hosts parameter into HostData entries and
 * starts a MonitorThread. Once a minute that thread probes each host with a socket request and
 * writes the result into the host's up flag. selectLocation, synchronized on the servlet, reads
 * those flags and advances the shared round_robin index. When no host is up, service answers 503.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectLoadBalServlet extends HttpServlet
{
    /* Class Data */
    protected int round_robin;
    protected HostData[] data;
    protected MonitorThread mon_thread;

    /* Monitor Thread */
    static class MonitorThread extends Thread
    {
	private RedirectLoadBalServlet owner;
	private final int CHECK_INTERVAL;
	private final int TIMEOUT_INTERVAL;
	private byte[] read_buf;

	MonitorThread(RedirectLoadBalServlet o)
	{
	    super();
	    owner = o;
	    CHECK_INTERVAL = 1000 * 60;   // 1-minute check interval
	    TIMEOUT_INTERVAL = 1000 * 10; // 10-second timeout interval
	    read_buf = new byte[8192];
	}

	public void run()
	{
	    HostData[] data = owner.data;
	    int nhosts = data.length;
	    boolean[] hostup = new boolean[nhosts];
	    while (true)
	    {
		// Loop for each host address
		for(int i = 0; i < nhosts; i++)
		{
		    Socket sock = null;
		    // Each host starts the round as reachable. It is marked down only if the connect,
		    // write or read throws, including a read that passes the 10-second timeout.
		    hostup[i] = true;
		    
		    // Connect and read the reply, with a 10-second
		    // read timeout
		    try 
		    {
			sock = new Socket(data[i].name, data[i].port);
			sock.setSoTimeout(TIMEOUT_INTERVAL);
			OutputStream os = sock.getOutputStream();
			InputStream is = sock.getInputStream();
			String test = "GET /\r\n";
			os.write(test.getBytes(), 0, test.length());
			// The reply is drained until the server closes the connection; only success matters,
			// not the content.
			while(is.read(read_buf, 0, read_buf.length) != -1)
			    /* Do nothing */;
		    }
		    
		    // Any failure marks the host as unreachable
		    catch (Exception e)
		    {
			hostup[i] = false;
		    }
		    
		    // Finally, close the socket
		    finally
		    {
			try 
			{
			    if (sock != null)
				sock.close();
			}
			catch (Exception e2)
			{
			}
		    }
		}
		
		// Publish the current reachability of each host
		for (int i = 0; i < nhosts; i++)
		    data[i].up = hostup[i];
		
		// Sleep for CHECK_INTERVAL milliseconds
		try  { Thread.sleep(CHECK_INTERVAL); }
		catch (Exception e) { }
	    }
	}
    }
    
    /* HostData structure */
    class HostData
    {
	String location;
	String name;
	int port;
	volatile boolean up;
	
	/* Constructors */
	HostData(String s)
	{
	    location = s;
	    // A location such as web1:8080 is split at its first colon into name web1 and port 8080.
	    // Without a colon the port defaults to 80. A non-numeric port makes init throw
	    // NumberFormatException.
	    int colon = s.indexOf(":", 0);
	    if (colon == -1)
	    {
		name = s;
		port = 80;
	    }
	    else
	    {
		name = s.substring(0, colon);
		port = Integer.valueOf(s.substring(colon+1, s.length())).intValue();
	    }
	    // Hosts count as up until the first monitor round reports otherwise.
	    up = true;
	}
    }
    
    /* Methods */
    protected synchronized String selectLocation()
    {
	// Searches from round_robin to the end, then wraps to the start, returning the first host
	// marked up and moving round_robin just past it. With three hosts and round_robin at 2, if
	// host 2 is down and host 0 is up, host 0 is chosen and round_robin becomes 1. The method
	// returns null only when every host is down.
	for(int i = round_robin; i < data.length; i++)
	{
	    if (data[i].up)
	    {
		round_robin = (i + 1)%data.length;
		return data[i].location;
	    }
	}
	for(int i = 0; i < round_robin; i++)
	{
	    if (data[i].up)
	    {
		round_robin = (i + 1)%data.length;
		return data[i].location;
	    }
	}
	return null;
    }
    
    public void service(HttpServletRequest req, HttpServletResponse resp)
    throws IOException
    {
	String loc = selectLocation();
	if (loc == null)
	{
	    resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
			   "Load balancer cannot find host.");
	}
	else
	{
	    resp.sendRedirect(req.getScheme() + "://" + loc +
			  req.getRequestURI() +
			  (req.getQueryString() == null ? "" : "?" + req.getQueryString()));
	}
    }
    
    protected void startMonitorThread()
    {
	mon_thread = new MonitorThread(this);
	mon_thread.start();
    }
    
    public void destroy()
    {
	// Clean up
	round_robin = 0;
	data = null;
	mon_thread.stop();
    }
    
    /* Initialization */
    public void init(ServletConfig config) 
	throws ServletException
    {
	// Construct data structure from config context
	super.init(config);
	String hostparam = config.getInitParameter("hosts");
	if (hostparam == null)
	    throw new ServletException("hosts parameter not set");
	StringTokenizer st = new StringTokenizer(hostparam, " ");	
	int nhosts = st.countTokens();
	data = new HostData[nhosts];
	for (int i = 0; i < nhosts; i++)
	    data[i] = new HostData(st.nextToken());
	
	// Start monitor thread
	startMonitorThread();
    }
}
