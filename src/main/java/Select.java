/*
 * Command-line check of a database connection. It loads the JDBC driver and connects to the URL
 * given as the first argument, or to a default. It then prints the name and number columns of
 * every row of test, followed by every table the connection's metadata reports. Any exception
 * prints its message and stack trace.
 */
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

class Select {
    public static void main(String args[]) {
        try {                     // get a connection
            Class.forName("org.gjt.mm.mysql.Driver");
            String url = args.length > 0 ? args[0] : "jdbc:mysql://db.example:3306/test";
            Properties props = new Properties();
            props.put("UID", "dbuser");
            props.put("PWD", "<PASSWORD>");
            // The credentials are stored in a Properties object but read back as plain strings for
            // getConnection.
            Connection con = DriverManager.getConnection(url, (String) props
                                                                        .get("UID"), (String) props.get("PWD"));
            Statement s = con.createStatement();
            ResultSet rs = s.executeQuery("SELECT * from test");

            System.out.println("Got results:");
            while (rs.next()) {
                String name = rs.getString("name");
                String num = rs.getString("number");

                System.out.print(" name = " + name);
                System.out.print(" number = " + num);
                System.out.print("\n");
            }

            // Get the metadata using the Connection
            s.close();
            DatabaseMetaData meta = con.getMetaData();
            // Null arguments place no filter on catalog, schema, table-name pattern or table type.
            ResultSet rstbl = meta.getTables(null, null, null, null);

            while (rstbl.next())
                System.out.println("Table: " + rstbl.getString("TABLE_NAME"));
            con.close();
        } catch (Exception e) {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }
}
