import java.applet.Applet;
import java.awt.Graphics;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A simple applet which does a database connection.
 */

public class DB2Applt extends Applet {

	Connection con;

	static {
		try {
			Class.forName("COM.ibm.db2.jdbc.net.DB2Driver").newInstance();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    	public void init() {

        resize(325,275);
		
		try {
			// open Connection using server,port, userid, password
			// passed using PARAM tags in the HTML page
			String serverName = this.getParameter("server");	// the server
			String portNumber = this.getParameter("port"); 	// the port
			con = DriverManager.getConnection(
				"jdbc:db2://"+serverName+":"+portNumber+ "/test", 
				this.getParameter("userid"), 
				this.getParameter("password"));
		}
		catch (Exception e)
		{e.printStackTrace();}

    	}

	public void paint(Graphics g) {

		try {
			int lineValue=50, rowCount=0;
			g.drawString("\u2569\u00ce\u00a4\u255a, let's retrieve some data from the database...",  10, 10);
			
			Statement s = con.createStatement();
			ResultSet r = s.executeQuery("SELECT * from test");

			g.drawString("Received results:",10,25);
			while (r.next() && (rowCount < 4) ) {

				rowCount++;
				int number    = r.getInt(1);		// assume column 1 is Int 
				String name = r.getString(2);		// assume column 2 is VARCHAR 
				
				g.drawString(" name= " + name + "  number= " + number, 20, lineValue);
				lineValue += 15;
			}
			s.close();
			
			g.drawString("Now, update the database...",10,150);
			s = con.createStatement();
			int rc = s.executeUpdate ("UPDATE test set name = 'SHILI' where number = 900");
			String rcMsg = "Updated "+rc;
			if (rc == 1)  rcMsg = rcMsg +" row."; else rcMsg = rcMsg +" rows.";
			g.drawString(rcMsg,20,lineValue+40);
			s.close();			
		}
		catch (Exception e)
		{e.printStackTrace();}

	}

/**
 * Closes the connection when the applet is destroyed: init, which opens it,
 * is not called again when a stopped applet starts again.
 */
    public void destroy() {
	try {
		con.close();
	} 	
	catch (Exception e) {}

}
}
