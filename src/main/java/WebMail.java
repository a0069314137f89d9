/*
 * Runs a small web mail system as a servlet, keeping users, folders, letters, address books and
 * mail lists as plain files under a configured base directory. init loads the config, the password
 * file, the list directories and the subscription log into the static tables cnf, passwd and
 * subscribe. doGet then picks a page or action from the raw query string, either a login keyword
 * or an "act=" value. Letters are header lines, a blank line and a body, and a list letter is
 * stored once with a small stub per subscriber. Most actions read the user name, current folder
 * and subscribed lists from the session, so connectUser or createUser must run first.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class WebMail extends HttpServlet
{
    
    private static final String VERSION="ver. 1.13";
    private static final String CPR="(c) <a href=\"mailto:info@acmeware.example\">Acmeware</a> 1999 ";

    /**
     * getFromAndSubject cuts the sender and subject shown in lists and compose forms to these
     * lengths, 25 and 40 characters.
     */
    private static final int MAX_FROM=25;
    private static final int MAX_SUBJ=40;
    /**
     * Keys read from the config file, each paired with a default below that readConfig fills in
     * when the key is absent.
     */
    private static final String BGCOLOR1="bgcolor1";
    private static final String BGCOLOR2="bgcolor2";
    private static final String BGCOLOR3="bgcolor3";
    private static final String DATEFORMAT="date";
    private static final String DIR="dir";
    private static final String TITLE="title";
    private static final String LISTS="Lists";
    private static final String USERS="Users";
    private static final String DEFBGCOLOR1="#FFFFFF";
    private static final String DEFBGCOLOR2="#FFFFFF";
    private static final String DEFBGCOLOR3="#FFFFFF";
    private static final String DEFTITLE="Acmeware's WebMail";
    private static final String DEFDATEFORMAT="0";
    /**
     * The names from here on serve both as request parameter names and as the "act" values that
     * doGet dispatches on.
     */
    private static final String USER_NAME="wmu";
    private static final String PWD="pwd";
    private static final String PWD1="pwd1";
    private static final String PWD2="pwd2";
    private static final String ACTION="act";
    /**
     * Values of "act" that the frameset built by showMail requests for its menu frame and its mail
     * frame.
     */
    private static final String LEFT_FRAME="1";
    private static final String RIGHT_FRAME="2";
    /**
     * The password file and subscription log sit directly in the base directory, and both are
     * append-only logs that init replays.
     */
    private static final String PASSWORD_FILE="shadow";
    private static final String SUBSCRIBTION="subscribtion";    
    private static final String ADMIN="admin";
    /**
     * Taken from the servlet's init parameters, and doGet shows the list admin page when the whole
     * query string equals it.
     */
    private static String admin_password="";
    private static final String LOGIN="Login";
    private static final String LOGIN1="Login1";
    private static final String LOGIN2="Login2";
    private static final String SIGN="sign";
    private static final String LOGOUT="logout";
    private static final String OK="Ok";
    private static final String PRIVATE="Private";
    private static final String FOLDERS="Folders";
    private static final String FOLDERS1="Folders1";
    private static final String FOLDER_NAME="nf";
    private static final String READ="read";
    private static final String WRITE="write";
    private static final String SEND="send";
    private static final String LETTER="let";
    private static final String IND="ind";
    private static final String MOVE="move";
    private static final String DELETE="delete";
    private static final String GOTO="goto";
    private static final String REPLY="reply";
    private static final String FORWARD="forward";
    
    private static final String ADDLIST="alist";
    private static final String ABOOK="abk";
    private static final String ABOOK1="abk1";
    private static final String ABOOK2="abk2";
    private static final String ABOOK3="abk3";
    private static final String CHPWD="chpwd";
    private static final String CHPWD1="chpwd1";
    private static final String ADDR="addr";
    private static final String COMMENT="comment";
    
    /**
     * Suffixes of letter files: ".new" for unread and ".old" for read. deleteLetters and
     * moveToFolder treat any parameter whose name ends in one of them as a checked letter.
     */
    private static final String NEW_EXT="new";
    private static final String OLD_EXT="old";
    
    private static final String TO="to";
    private static final String CC="cc";
    private static final String SUBJECT="subject";
    private static final String BODY="body";
    private static final String MSG="msg";
    private static final String CONFIG_FILE="config";
    /**
     * Letters shown per page by displayMail.
     */
    private static final int PAGE_SIZE=15;
    private static final String UTF8="UTF-8";
    private static final String PAGE_NUMBER="page";
    /**
     * Stays true unless init finds a config naming a readable base directory, and while it is true
     * doGet serves only an error page.
     */
    private static boolean wrong_config=true;

    /**
     * Defaults only, replaced in init by the platform's line and file separators, which every path
     * and written line then uses.
     */
    private static String NEWLINE="\n";
    private static String separator="/";

    private static String config_file="";
    /**
     * Config key to value, where DIR always ends with a separator once readConfig has run.
     */
    private static Hashtable cnf=null;
    /**
     * Name to encoded password for users, and name to the empty string for mail lists, which is
     * how sendLetter, connectUser and adminPage tell the two apart.
     */
    private static Hashtable passwd=null;
    /**
     * Mail list name to a Hashtable whose keys are the names of its subscribers.
     */
    private static Hashtable subscribe=null;

    
    public void init(ServletConfig config) throws ServletException
    {
	super.init(config);
	NEWLINE=System.getProperty("line.separator");
	separator=System.getProperty("file.separator");

	// without the admin init parameter there is no admin page
	admin_password=getInitParameter(ADMIN);
	// Without this parameter the servlet never leaves the wrong_config state.
	config_file=getInitParameter(CONFIG_FILE);
	passwd=new Hashtable();
	cnf=new Hashtable();
	subscribe=new Hashtable();
	if (config_file!=null)
	{
	    // readConfig appends a separator to DIR, so string joins such as d+LISTS below form valid
	    // paths.
	    readConfig(config_file,cnf);
	    String d=(String)cnf.get(DIR);
	    if (d==null)
	    {
		System.out.println("no base dir in config file");
		return;
	    }
	    File db=new File(d);
	    // Returning here leaves wrong_config true, so every request gets the error page.
	    if (!db.exists()||
		!db.isDirectory()||!db.canRead())
	    {
		System.out.println("no base directory");
		return;
	    }
	    // ---check for subdirectories---
	    if (!(new File(d+LISTS+separator)).exists())
		new File(d,LISTS).mkdir();
	    if (!(new File(d+USERS+separator)).exists())
		new File(d,USERS).mkdir();
	    // The order matters: readLists marks each list directory in passwd with an empty password
	    // and creates its subscriber table, then readSubscribe replays the log into those tables
	    // and skips lines for lists it has not seen.
	    readPasswordFile(d+PASSWORD_FILE,passwd);
	    readLists(d+LISTS+separator,passwd,subscribe);
	    readSubscribe(d+SUBSCRIBTION,subscribe);
	    wrong_config=false;
	}
	else
	    System.out.println("can not find configuration file");
    }
    
    public void doPost (HttpServletRequest request, 
			HttpServletResponse response)
	throws ServletException, IOException
    {
	doGet(request,response);
    } 

    /**
     * Handles every request by testing, in turn, for the admin query, a missing or empty query,
     * the login keywords, and otherwise an "act=" value taken from the query string.
     */
    public void doGet (HttpServletRequest request, 
		       HttpServletResponse response)
	throws ServletException, IOException
    {
	StringBuffer sb=null;
	String url=null;
	String fquery=null;
	String query=null;
	PrintWriter out=null;

	url=HttpUtils.getRequestURL(request).toString();
	fquery=request.getQueryString();
	// Must come before any getParameter call so that form fields decode as UTF-8.
	request.setCharacterEncoding(UTF8);
	response.setCharacterEncoding(UTF8);
	out=response.getWriter();

	if (wrong_config==true)
	{
	    response.setContentType("text/html");
	    out.println("<html>");
	    out.println("wrong configuration file. Please contact your admin");
	    out.println("</html>");
	}
	else
	{
	    // The raw query string must match the admin password exactly, for example "?secret", and
	    // no session or login is needed for this branch.
	    if ((fquery!=null)&&(admin_password!=null)&&
		(fquery.compareTo(admin_password)==0))
	    {
		out.println(adminPage(url,response,request));
		out.close();
		return;
	    }
	    HttpSession session=request.getSession(true);
	    // Identity comes only from the session. The wmu value carried in generated URLs is never
	    // read here.
	    String user=(String)session.getValue(USER_NAME);
	    String fname=(String)session.getValue(FOLDERS);
	    
	    // A fresh session starts in the Private folder.
	    if (fname==null)
	    {	
		session.putValue(FOLDERS,PRIVATE);
		fname=PRIVATE;
	    }
	    // A logged-in user with no query gets the two-frame layout, whose frames then call back
	    // with act=1 and act=2.
	    if ((user!=null)&&(fquery==null))
		showMail(url,user,response,out);
	    else if (fquery==null)
	    {
		initScreen(url,response,out);
	    }
	    else if (fquery.length()==0)
	    {
		initScreen(url,response,out);
		out.close();
		return;
	    }
	    else if (fquery.equals(LOGIN))
	    {
		// initScreen's "Sign Up" button submits a "sign" field and its "Login" button does not,
		// which is how the signup form and the login form are told apart.
		query=request.getParameter(SIGN);
		if (query!=null) newUser(url,response,out);
		else
		    oldUser(url,request,response,out);
	    }
	    else if (fquery.equals(LOGIN1))
		createUser(url,session,request,response,out);
	    else if (fquery.equals(LOGIN2))
		connectUser(url,session,request,response);
	    else
	    {
		// Example: for "wmu=ann&act=read&page=2", act becomes "read".
		String act=getFromQuery(fquery,ACTION+"=");
		// without a login only logging out is open
		if ((user==null)&&(!act.equals(LOGOUT)))
		    act="";
		if (act.equals(LEFT_FRAME))
		    showLeftFrame(url,session,response,user,out);
		else if ((act.equals(RIGHT_FRAME))||(act.equals(READ)))
		{
		    // Both the initial mail frame (act=2) and the "Read Mail" link (act=read) show the
		    // current folder's page.
		    int page=getPage(fquery);
		    showRightFrame(url,session,request,response,user,fname,
				   page,out);
		}
		else if (act.equals(LOGOUT))
		    logoutMail(url,session,response);
		else if (act.equals(WRITE))
		    sendMail(url,session,response,user,out,false,null);
		else if (act.equals(SEND))
		    sendLetter(url,session,response,request,user,out);
		else if (act.equals(LETTER))
		{
		    // Builds DIR/Users/<user>/<ind>, for example ind "Private/bob1700.new", and shows it
		    // only if inUserBase confirms that the resolved path lies inside the user's own
		    // directory.
		    sb=new StringBuffer();
		    sb.append(cnf.get(DIR));
		    sb.append(USERS);
		    sb.append(separator);
		    sb.append(user);
		    sb.append(separator);
		    sb.append(getFromQuery(fquery,IND+"="));
		    if (inUserBase(user,sb.toString()))
			showLetter(url,user,sb.toString(),
				   session,response,out);
		    else
		    {
			response.setContentType("text/html");
			out.println("<html>");
			out.println("<body bgcolor=\""+
				    cnf.get(BGCOLOR1)+"\">");
			out.println("<br><br><center>please, login again ..."+
				    "</center><br>");
			out.println("</body></html>");
		    }
		}
		else if (act.equals(DELETE))
		    deleteLetters(url,user,response,request);
		else if (act.equals(GOTO))
		    gotoFolder(user,url,session,request,response);
		else if (act.equals(MOVE))
		    moveToFolder(url,user,session,response,request);
		else if (act.equals(REPLY))
		{
		    sb=new StringBuffer();
		    sb.append(cnf.get(DIR));
		    sb.append(USERS);
		    sb.append(separator);
		    sb.append(user);
		    sb.append(separator);
		    sb.append(getFromQuery(fquery,IND+"="));
		    // A reply gets the letter's path only when it lies inside the user's directory.
		    // Otherwise null yields an empty compose form.
		    sendMail(url,session,response,user,out,true,
			     inUserBase(user,sb.toString())?sb.toString():null);
		}
		else if (act.equals(FORWARD))
		{
		    sb=new StringBuffer();
		    sb.append(cnf.get(DIR));
		    sb.append(USERS);
		    sb.append(separator);
		    sb.append(user);
		    sb.append(separator);
		    sb.append(getFromQuery(fquery,IND+"="));
		    sendMail(url,session,response,user,out,false,
			     inUserBase(user,sb.toString())?sb.toString():null);
		}
		else if (act.equals(LISTS))
		    showUserLists(url,session,response,user,out);
		else if (act.equals(SUBSCRIBTION))
		    makeSubscribtion(url,user,request,response,session);
		else if (act.equals(CHPWD))
		    changePassword(url,user,response,out);
		else if (act.equals(CHPWD1))
		    setNewPassword(url,user,request,response,out);
		else if (act.equals(ABOOK))
		    showAbook(url,user,request,response,out);
		else if (act.equals(ABOOK1))
		    addAbook(url,user,request,response);
		else if (act.equals(ABOOK2))
		    delAbook(url,user,request,response);
		else if (act.equals(ABOOK3))
		    showAbookPicker(url,user,request,response,out);
		else if (act.equals(FOLDERS))
		    showFolders(url,user,session,response,out);
		else if (act.equals(FOLDERS1))
		    proceedFolders(url,user,session,request,response,out);
		else
		{
		    // Reached for an unknown action, and for any action by a visitor with no session
		    // login, since act was blanked above.
		    response.setContentType("text/html");
		    out.println("<html>");
		    out.println("<body bgcolor=\""+
				cnf.get(BGCOLOR1)+"\">");
		    out.println("<br><br><center>please, login again ..."+
				"</center><br>");
		    out.println("</body></html>");
		}
	    }
	}
	if (out!=null) out.close();
    }

    /**
     * Reads "page=" from the query, so "act=read&page=3" gives 3 and a missing or empty value
     * gives 1. A non-numeric value makes parseInt throw.
     */
    private int getPage(String query)
    {
	if (query==null) return 1;
	String sp=getFromQuery(query,PAGE_NUMBER+"=");
	if (sp.length()==0) return 1;
	else return Integer.parseInt(sp);
    }

    private void logoutMail (String url, HttpSession session,
			     HttpServletResponse response)
	throws IOException
    {
	// Invalidating first means the redirect to the bare URL arrives with no user in session, so
	// initScreen is shown.
	session.invalidate();
	response.sendRedirect(url);
    }

    /**
     * Lists Private mail first, then subscribed lists without Delete buttons, then any other
     * readable subdirectory of the user's directory with a Delete button named "_" plus the folder
     * name. The form posts back with act=Folders1 and includes a field for creating a folder.
     */
    private void showFolders (String url, String user, HttpSession session,
			      HttpServletResponse response, PrintWriter out)
    {
	StringBuffer sb=new StringBuffer();
	String dir=getUserBase(user);
	String key=null;
	Enumeration keys=null;
	Hashtable subscribed=(Hashtable)session.getValue(SUBSCRIBTION);
	response.setContentType("text/html");

	sb.append("<html>"+NEWLINE);
	sb.append("<body bgcolor=\""+
		  cnf.get(BGCOLOR3)+"\">"+
		  NEWLINE);
	sb.append("<br><br><center><h2>Folders</h2></center>"+
		  "<br><br><br>"+
		  NEWLINE);
	sb.append("<table border=0 width=98%>"+NEWLINE);
	
	sb.append("<form method=post action=\""+
		  url+"?"+USER_NAME+"="+user+"&"+
		  ACTION+"="+FOLDERS1+"\">"+
		  NEWLINE);
	sb.append("<tr><td>Private mail</td><td>&nbsp;</td></tr>");
	// List names come from the session copy of the user's subscriptions, so a list folder is never
	// offered for deletion here.
	keys=subscribed.keys();
	while (keys.hasMoreElements())
	{
	    key=(String)keys.nextElement();
	    sb.append("<tr><td>"+key+"</td><td>&nbsp;</td></tr>"+
		      NEWLINE);
	}
	String[] fl=(new File(dir)).list();
	String entry=null;
	File f=null;
	for (int i=0; i<fl.length; i++)
	{
	    entry=fl[i];
	    if (!entry.equals(".")&&
		!entry.equals("..")&&
		!entry.equals(PRIVATE)&&
		(subscribed.get(entry)==null))
	    {
		f=new File(dir,entry);
		if ((f.isDirectory())&&(f.canRead()))
		    sb.append("<tr><td>"+entry+"</td>"+
			      "<td><input type=submit value=Delete name=\"_"+entry+
			      "\"></td></tr>"+
			      NEWLINE);
	    }
	}
	sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td></tr>"+
		  NEWLINE);
	sb.append("<tr><td><input type=text name=\""+
		  FOLDER_NAME+"\"></td><td><input type=submit value=\"Create\"></td></tr>"+
		  NEWLINE);
	sb.append("</form>"+
		  NEWLINE);
	sb.append("</table>");
	sb.append("</body></html>");
	out.println(sb.toString());
    }

	/**
	 * A non-blank "nf" value creates that folder after prepareName, for example "old mail" becomes
	 * "old_mail". Otherwise it looks for a Delete button's parameter.
	 */
	private void proceedFolders (String url, String user, HttpSession session,
				     HttpServletRequest request,
				     HttpServletResponse response,
				     PrintWriter out)
	{
	    String param=null;
	    param=request.getParameter(FOLDER_NAME);
	    String dir=getUserBase(user);
	    Enumeration en=request.getParameterNames();
	    String result="";
	    File f=null;

	    if (param!=null) result=param.trim();
	    if (result.length()>0)
	    {
		f=new File(dir,prepareName(result));
		try
		{
		    // File.mkdir reports failure by returning false, so an existing or uncreatable folder
		    // is ignored quietly.
		    f.mkdir();
		}
		catch (Exception e) { }
	    }
	    else
	    {
		// a Delete button is named "_" followed by the folder name
		while (en.hasMoreElements())
		{
		    result=(String)en.nextElement();
		    if (result.charAt(0)=='_')
		    {
			// File.delete removes a directory only when it is empty, so a folder still holding
			// letters remains.
			f=new File(dir,result.substring(1));
			try
			{
			    if (inUserBase(user,f.getPath()))
				f.delete();
			    // Only the first "_" parameter is acted on, whether or not the delete succeeded.
			    break;
			}
			catch (Exception e) { }
		    }
		}
	    }

	    // Re-renders the folder page so the change shows at once.
	    showFolders(url,user,session,response,out);
	}

	/**
	 * Builds option tags for the user's own folders, skipping Private and every name in hfolders
	 * (the subscribed lists), because callers add those options themselves before this one.
	 */
	private String getUserFolders(String user, Hashtable hfolders)
	{
	    StringBuffer sb=new StringBuffer("");
	    String dir=getUserBase(user); 
	    String entry=null;
	    File result=null;
	    String[] fl=(new File(dir)).list();

	    for (int i=0; i<fl.length; i++)
	    {
		entry=fl[i];
		if (!entry.equals(".")&&
		    !entry.equals("..")&&
		    !entry.equals(PRIVATE)&&
		    (hfolders.get(entry)==null))
		{
		    result=new File(dir,entry);
		    if ((result.isDirectory())&&(result.canRead()))
			sb.append("<option value="+entry+">"+
				  entry+"</option>"+NEWLINE);
		}
	    }
	    return sb.toString();
	}

	/**
	 * Renders the address book editor. The form's action carries only wmu, and the JavaScript
	 * functions newbook and delbook append act=abk1 or act=abk2 before submitting. delbook also
	 * puts the address to remove into the addr field.
	 */
	private void showAbook (String url, String user,
				HttpServletRequest request,
				HttpServletResponse response,
				PrintWriter out)
	    throws IOException
	{
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");

	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR3)+"\">"+
		      NEWLINE);
	    sb.append("<script language=\"JavaScript\">"+NEWLINE);
	    sb.append("function newbook() { document.abook.action=document.abook.action+'&"+
		      ACTION+"="+ABOOK1+"';");
	    sb.append("document.abook.submit(); }"+
		      NEWLINE); 
	    sb.append("function delbook(par) { document.abook.action=document.abook.action+'&"+
		      ACTION+"="+ABOOK2+"';");
	    sb.append("document.abook.addr.value=par;");
	    sb.append("document.abook.submit(); }"+NEWLINE);
	    sb.append("</script>"+NEWLINE);
	    sb.append("<br><br><center><b>Address book for "+user+"</b></center>"
		      +NEWLINE);
	    sb.append("<br><br><br><table width=100% border=0>"+
		      NEWLINE);
	    sb.append("<form name=abook method=post action=\""+
		      url+"?"+USER_NAME+"="+user+"\">");
	    sb.append("<tr bgcolor=\"#666699\"><td><b>"+
		      "Address</b></td><td><b>Comments</b></td><td>&nbsp;</td></tr>"+NEWLINE);
	    // The rows come from replaying the address book log in abookFile, and each row's Delete
	    // button calls delbook with that address.
	    sb.append(abookFile(user)+NEWLINE);
	    sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>"+NEWLINE);
	    sb.append("<tr>"+
		      "<td>Address:&nbsp;<input type=text name=\""+ADDR+"\"</td>"+
		      "<td>Comments:&nbsp;<input type=text name=\""+
		      COMMENT+"\"</td>"+
		      "<td align=left><input type=button value=New onClick=\"newbook();\"></td>"+
		      "<td>&nbsp;</td>"+
		      "<td>&nbsp;</td></tr>"+
		      NEWLINE);
	    sb.append("</form>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("</body>"+NEWLINE);
	    sb.append("</html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Popup opened by the compose form's "Address book" button. Each checkbox toggles one slot in
	 * the script array MR and records its address. Ok appends every checked address to the
	 * opener's f0.to field, joined by commas, and closes the window.
	 */
	private void showAbookPicker (String url, String user,
				 HttpServletRequest request,
				 HttpServletResponse response,
				 PrintWriter out)
	    throws IOException
	{
	    Hashtable entries=readAbook(user);
	    Enumeration en=entries.keys();
	    String key=null;
	    String comment=null;
	    int n=0;
	    // One slot more than there are entries. Row n uses slot n in the order the Hashtable
	    // enumerates its keys.
	    int size=entries.size()+1;
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");
	    
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR3)+"\">"+
		      NEWLINE);

	    sb.append("<script language=\"JavaScript\">"+NEWLINE);

	    sb.append(" var Count="+size+";"+NEWLINE);
	    sb.append(" var MR=new Array("+size+");"+NEWLINE);
	    sb.append(" var i;"+NEWLINE);
	    sb.append(" for (i=0; i<Count; i++)"+NEWLINE);
	    sb.append(" { MR[i]=new Object; MR[i].S='off'; MR[i].N='';}"+NEWLINE);
	    sb.append("function setAddr(par) {"+NEWLINE);
	    sb.append("if (opener.document.f0.to.value=='') opener.document.f0."+
		      TO+".value=par;"+NEWLINE);
	    sb.append("else opener.document.f0."+
		      TO+".value=opener.document.f0."+
		      TO+".value+','+par; }"+NEWLINE);
	    sb.append("function f1() { "+NEWLINE);
	    sb.append("for (i=0; i<Count; i++)"+NEWLINE);
	    sb.append(" if (MR[i].S=='on') setAddr(MR[i].N); "+NEWLINE);
	    sb.append("close();}"+NEWLINE);
	    sb.append("function f2() { close(); }"+NEWLINE);
	    sb.append(" function f3(num,name) { MR[num].N=name;"+NEWLINE);
	    sb.append(" if (MR[num].S=='on') MR[num].S='off'; else MR[num].S='on'; }"+NEWLINE);
	    sb.append("</script>"+NEWLINE);
	    sb.append("<br><br><center><b>Address book for "+user+"</b></center>"
		      +NEWLINE);
	    sb.append("<br><br><br><table width=100% border=0>"+
		      NEWLINE);
	    sb.append("<form name=abook>"+NEWLINE);
	    sb.append("<tr bgcolor=\"#666699\"><td>&nbsp;</td><td><b>"+
		      "Address</b></td><td><b>Comments</b></td></tr>"+NEWLINE);
	    while (en.hasMoreElements())
	    {
		key=(String)en.nextElement();
		comment=(String)entries.get(key);
		if (comment.length()==0) comment="&nbsp;";
		sb.append("<tr><td><input type=checkbox onClick=\"f3("+
			  n+",'"+key+"');\"></td><td>"+
			  key+"</td><td>"+
			  comment+"</td></tr>"+NEWLINE);
		n++;
	    }
	    entries=null;
	    sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>"+NEWLINE);
	    sb.append("<tr><td>&nbsp;</td>"+
		      "<td align=right><input type=button value=Ok onClick=\"f1();\"></td>"+
		      "<td align=left>&nbsp;<input type=button value=Cancel"+
		      " onClick=\"f2();\"></td></tr>"+
		      NEWLINE);
	    sb.append("</form>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("</body>"+NEWLINE);
	    sb.append("</html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Appends a two-line record (address, then comment) to the user's "abk" file. A blank address
	 * writes nothing. Either way the browser is redirected back to the address book page.
	 */
	private void addAbook (String url, String user,
			       HttpServletRequest request,
			       HttpServletResponse response)
	    throws IOException
	{
	    String newaddr=request.getParameter(ADDR);
	    String comment=request.getParameter(COMMENT);
	    RandomAccessFile rf=null;
	    String filename=getUserBase(user)+ABOOK;
	    String addr,comm;
	    addr=newaddr.trim();
	    comm=comment.trim();
	    if (addr.length()>0)
	    {
		rf=new RandomAccessFile(filename,"rw");
		// Seeking to the end turns the RandomAccessFile into an append, keeping earlier records so
		// that the log can be replayed.
		rf.seek(rf.length());
		rf.writeBytes(addr+NEWLINE);
		rf.writeBytes(comm+NEWLINE);
		rf.close();
	    }
	    response.sendRedirect(url+"?"+USER_NAME+"="+user+"&"+
				  ACTION+"="+ABOOK);
	}

	/**
	 * Appends a tombstone record rather than rewriting the file. abookFile and readAbook drop the
	 * address when they replay the log.
	 */
	private void delAbook (String url, String user,
			       HttpServletRequest request,
			       HttpServletResponse response)
	    throws IOException
	{
	    String newaddr=request.getParameter(ADDR);
	    RandomAccessFile rf=null;
	    String filename=getUserBase(user)+ABOOK;
	    rf=new RandomAccessFile(filename,"rw");
	    rf.seek(rf.length());
	    // a leading space marks the address as deleted
	    rf.writeBytes(" "+newaddr+NEWLINE);
	    rf.writeBytes("deleted"+NEWLINE);
	    rf.close();
	    response.sendRedirect(url+"?"+USER_NAME+"="+user+"&"+
				  ACTION+"="+ABOOK);
	}

	/**
	 * Replays the address book log two lines at a time. A later record for the same address
	 * replaces the earlier comment, and a space-prefixed record removes it. Example: "a@x"/"hi",
	 * then "a@x"/"yo", then " a@x"/"deleted" leaves no row. A missing file is caught and gives an
	 * empty table.
	 */
	private String abookFile(String user)
	{
	    StringBuffer sb=new StringBuffer();
	    String filename=getUserBase(user)+ABOOK;
	    Hashtable ht=new Hashtable();
	    Enumeration en=null;
	    InputStreamReader fr=null;
	    BufferedReader br=null;
	    String raddr=null;
	    String rcomment=null;
	    String comment=null;
	    String key=null;

	    fr=null;
	    try
	    {
		fr=new InputStreamReader(new FileInputStream(filename));
		br=new BufferedReader(fr);
		while ((raddr=br.readLine())!=null)
		{
		    rcomment=br.readLine();
		    if (raddr.charAt(0)!=' ')
		    {
			// check for duplicates
			if (ht.get(raddr)!=null)
			    ht.remove(raddr);
			ht.put(raddr,rcomment);
		    }
		    else  // this is address for deleting
			ht.remove(raddr.substring(1));
		}
		br.close();
		br=null;
		fr=null;
	    }
	    catch (Exception e) { }

	    en=ht.keys();
	    while (en.hasMoreElements())
	    {
		key=(String)en.nextElement();
		comment=(String)ht.get(key);
		// A non-breaking space keeps an empty comment cell from collapsing in the table.
		if (comment.length()==0) comment="&nbsp;";
		sb.append("<tr><td>"+key+"</td>"+
			  "<td>"+comment+"</td>"+
			  "<td><input type=button value=Delete "+
			  "onClick=\"delbook('"+key+"');\"></td>"+
			  "</tr>");
	    }
	    ht=null;
	    return sb.toString();
	}

	/**
	 * Performs the same log replay as abookFile but returns the address-to-comment table, for the
	 * picker.
	 */
	private Hashtable readAbook(String user)
	{
	    String filename=getUserBase(user)+ABOOK;
	    Hashtable ht=new Hashtable();
	    InputStreamReader fr=null;
	    BufferedReader br=null;
	    String raddr=null;
	    String rcomment=null;

	    fr=null;
	    try
	    {
		fr=new InputStreamReader(new FileInputStream(filename));
		br=new BufferedReader(fr);
		while ((raddr=br.readLine())!=null)
		{
		    rcomment=br.readLine();
		    if (raddr.charAt(0)!=' ')
		    {
			// check for duplicates
			if (ht.get(raddr)!=null)
			    ht.remove(raddr);
			ht.put(raddr,rcomment);
		    }
		    else  // this is address for deleting
			ht.remove(raddr.substring(1));
		}
		br.close();
		br=null;
		fr=null;
	    }
	    catch (Exception e) { }
	    return ht;
	}

	/**
	 * Changes the password only when all three fields are non-blank, the two new ones match, and
	 * the encoded old one equals the stored value. The new value is updated in passwd and also
	 * appended to the password file.
	 */
	private void setNewPassword (String url, String user,
				     HttpServletRequest request,
				     HttpServletResponse response,
				     PrintWriter out)
	    throws IOException
	{
	    String pwd=request.getParameter(PWD);
	    String pwd1=request.getParameter(PWD1);
	    String pwd2=request.getParameter(PWD2);
	    String apwd=pwd.trim();
	    String bpwd1=pwd1.trim();
	    String bpwd2=pwd2.trim();
	    String old_password=null;
	    String new_password=null;
	    response.setContentType("text/html");
	    out.println("<html>");
	    out.println("<body bgcolor=\""+
			cnf.get(BGCOLOR3)+"\">");
	    if ((apwd.length()==0)||(bpwd1.length()==0)||
		(bpwd2.length()==0)||(bpwd2.compareTo(bpwd1)!=0))
	    {
		out.println("<br><br>Can not change password.");
	    }
	    else
	    {
		old_password=cryptPassword(apwd);
		if (((String)passwd.get(user)).compareTo(old_password)!=0)
		{
		    out.println("<br><br>Can not change password.");
		}
		else
		{
		    new_password=cryptPassword(bpwd1);
		    passwd.remove(user);
		    passwd.put(user,new_password);
		    // The password file is append-only, and readPasswordFile keeps the last line for each
		    // name, so this line overrides the old one at the next start.
		    writeUserToFile(user,new_password);
		    out.println("<br><br>Password has been changed.");
		}

	    }
	    out.println("</body>");
	    out.println("</html>");
	}
	
	/**
	 * Renders the change-password form, which posts pwd, pwd1 and pwd2 to act=chpwd1 for
	 * setNewPassword.
	 */
	private void changePassword (String url, String user,
				     HttpServletResponse response,
				     PrintWriter out)
	    throws IOException
	{
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR3)+"\">"+
		      NEWLINE);
	    sb.append("<br><br><center><b>Change password for "+user+"</b></center>"
		      +NEWLINE);
	    sb.append("<br><br><table border=0>"+
		      NEWLINE);
	    sb.append("<form method=post action=\""+
		      url+"?"+USER_NAME+"="+user+"&"+
		      ACTION+"="+CHPWD1+"\">"+
		      NEWLINE);
	    sb.append("<tr>"+
		      "<td align=right>Old password:</td>"+
		      "<td align=left><input type=text name=\""+
		      PWD+"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr>"+
		      "<td align=right>New password:</td>"+
		      "<td align=left><input type=password name=\""+
		      PWD1+"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr>"+
		      "<td align=right>Retype:</td>"+
		      "<td align=left><input type=password name=\""+
		      PWD2+"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr>"+
		      "<td align=right>&nbsp;</td>"+
		      "<td align=left><input type=submit value=Ok></td></tr>"+
		      NEWLINE);
	    sb.append("</form>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("</body>"+NEWLINE);
	    sb.append("</html>"+NEWLINE);	    
	    out.println(sb.toString());
	}

	/**
	 * Syncs subscriptions with the checkboxes from showUserLists. A browser submits only checked
	 * boxes, so a subscribed list missing from the request is unsubscribed. Both the session copy
	 * and the global subscribe table are updated.
	 */
	private void makeSubscribtion (String url, String user,
				       HttpServletRequest request,
				       HttpServletResponse response,
				       HttpSession session)
	    throws IOException
	{
	    Enumeration en=request.getParameterNames();
	    Hashtable subscribelist=new Hashtable();
	    String list_name=null;
	    Hashtable subscribed=(Hashtable)session.getValue(SUBSCRIBTION);
	    while (en.hasMoreElements())
	    {
		list_name=(String)en.nextElement();
		// The form's query-string parameters (act, wmu) and the Ok button also appear among the
		// parameter names. Only names of existing lists count.
		if ((list_name.compareTo(OK)!=0)&&(list_name.compareTo(ACTION)!=0)&&
		    (list_name.compareTo(USER_NAME)!=0)&&
		    (subscribe.get(list_name)!=null)) subscribelist.put(list_name,"");
	    }
	    // ---subscribe user---
	    en=subscribelist.keys();
	    while (en.hasMoreElements())
	    {
		list_name=(String)en.nextElement();
		if (subscribed.get(list_name)==null)
		{
		    subscribed.put(list_name,"");
		    subscribeUser(user,list_name);
		}
	    }
	    // ---test for unsubscribe---
	    en=subscribed.keys();
	    while (en.hasMoreElements())
	    {
		list_name=(String)en.nextElement();
		if (subscribelist.get(list_name)==null)
		{
		    subscribed.remove(list_name);
		    unsubscribeUser(user,list_name);
		}
	    }
	    response.sendRedirect(url+"?"+ACTION+"="+READ+
				  "&"+USER_NAME+"="+user);
	}


	/**
	 * Shows every known mail list with a checkbox named after it, pre-checked when the session
	 * says the user is subscribed. The form posts to act=subscribtion in the right frame.
	 */
	private void showUserLists (String url, HttpSession session,
				    HttpServletResponse response,
				    String user, PrintWriter out)
	{
	    Hashtable subscribed=(Hashtable)session.getValue(SUBSCRIBTION);
	    Enumeration en=subscribe.keys();
	    String entry=null;

	    response.setContentType("text/html");
	    out.println("<html>");
	    out.println("<body bgcolor=\""+
			cnf.get(BGCOLOR3)+"\">");
	    if (!en.hasMoreElements())
	    {
		out.println("<br><br><center>"+
			    "no active mail lists found"+
			    "</center>");
		out.println("</body></html>");
		return;
	    }
	    out.println("<form method=post action=\""+
			 url+"?"+ACTION+"="+SUBSCRIBTION+
			 "&"+USER_NAME+"="+user+
			 "\" target=right>");
	    out.println("<br><br><table width=100%>");
	    out.println("<tr><td><b>List name</b></td><td><b>Subscribe</b></td></tr>");
	    while (en.hasMoreElements())
	    {
		out.println("<tr>");
		entry=(String)en.nextElement();
		out.println("<td>"+entry+"</td>");
		out.print("<td><input type=checkbox "+
			  "name=\""+entry+"\" value=\"");
		if (subscribed.get(entry)!=null)
		    out.println("on\" checked></td>");
		else out.println("off\"></td>");
		out.println("</tr>");
	    }
	    out.println("<tr><td>&nbsp;</td>"+
			"<td><input type=submit name="+
			OK+" value=\""+OK+"\"></td></tr>");
	    out.println("</table></form>");
	    out.println("</body></html>");
	}

	/**
	 * Moves checked letters to the folder chosen in "Folders1" and does nothing when that folder
	 * equals the session's current one. Each letter's parameter value is "folder/file". Example:
	 * "Private/bob1700.new" moved to Work becomes Users/<user>/Work/bob1700.new.
	 */
	private void moveToFolder (String url, String user, HttpSession session,
				   HttpServletResponse response,
				   HttpServletRequest request)
	    throws IOException
	{
	    String targetFolder=request.getParameter(FOLDERS1);
	    String sourceFolder=(String)session.getValue(FOLDERS);
	    Enumeration en=request.getParameterNames();
	    RandomAccessFile out=null;
	    BufferedReader in=null;
	    String key=null;
	    String fname=null;
	    String line=null;
	    File f=null;
	    if (targetFolder.compareTo(sourceFolder)!=0)
	    {
		while (en.hasMoreElements())
		{
		    key=(String)en.nextElement();
		    if (key.endsWith(NEW_EXT)||
			key.endsWith(OLD_EXT))
		    {
			fname=request.getParameter(key);
			// Both the source and the destination must resolve inside the user's directory,
			// otherwise that letter is skipped.
			if (!inUserBase(user,getUserBase(user)+fname)||
			    !inUserBase(user,getUserBase(user)+targetFolder+separator+
					fname.substring(fname.indexOf(separator)+1)))
			    continue;
			// The letter is copied line by line in UTF-8 and appended to the target, then the
			// source is deleted. A list stub is copied as-is, so it still points at the letter in
			// the list directory.
			in=
			    new BufferedReader(new InputStreamReader(new FileInputStream
				(getUserBase(user)+fname),UTF8));
			out=new RandomAccessFile(
			    getUserBase(user)+targetFolder+separator+
			    fname.substring(fname.indexOf(separator)+1)
			    ,"rw");
			out.seek(out.length());
			f=new File(getUserBase(user)+fname);
			while ((line=in.readLine())!=null)
			    out.write((line+NEWLINE).getBytes(UTF8));
			in.close();
			out.close();
			f.delete();
		    }
		}
	    }
	    response.sendRedirect(url+"?"+ACTION+"="+READ+
				  "&"+USER_NAME+"="+user);
	}

	/**
	 * Switches the session's current folder to the one posted in "Folders", but only if it
	 * resolves inside the user's directory. A name such as "../bob" is rejected and the current
	 * folder is kept.
	 */
	private void gotoFolder (String user, String url, HttpSession session,
				 HttpServletRequest request,
				 HttpServletResponse response) throws IOException
	{
	    String result=request.getParameter(FOLDERS);
	    String fname=(String)session.getValue(FOLDERS);
	    if ((result.compareTo(fname)!=0)&&
		inUserBase(user,getUserBase(user)+result))
		session.putValue(FOLDERS,result);

	    response.sendRedirect(url+"?"+ACTION+"="+READ+
				  "&"+USER_NAME+"="+user);
	}

	/**
	 * Deletes each checked letter file inside the user's directory. For a list letter only the
	 * user's stub goes, and the copy in the list directory stays.
	 */
	private void deleteLetters (String url, String user,
				    HttpServletResponse response,
				    HttpServletRequest request)
	    throws IOException
	{
	    Enumeration en=request.getParameterNames();
	    String key=null;
	    String fname=null;
	    while (en.hasMoreElements())
	    {
		key=(String)en.nextElement();
		if (key.endsWith(NEW_EXT)||key.endsWith(OLD_EXT))
		{
		    fname=getUserBase(user)+
			request.getParameter(key);
		    if (inUserBase(user,fname))
			(new File(fname)).delete();
		}
	    }
	    response.sendRedirect(url+"?"+ACTION+"="+READ+
				  "&"+USER_NAME+"="+user);
	}

	/**
	 * Renders one letter with Move, Delete, Forward and Reply buttons. The path is relative to the
	 * user's directory, for example "Private/bob1700.new".
	 */
	private void showLetter (String url, String user,
				 String pathname, 
				 HttpSession session,
				 HttpServletResponse response,
				 PrintWriter out)
	{
	    String path=pathname.substring(getUserBase(user).length());
	    Hashtable subscribed=(Hashtable)session.getValue(SUBSCRIBTION);
	    Enumeration en=subscribed.keys();
	    String fname=null;
	    StringBuffer sb=new StringBuffer();
	    
	    // a new letter is renamed to .old once it is displayed
	    if (path.endsWith(NEW_EXT))
		path=path.substring(0,
				    path.length()-NEW_EXT.length())
		    +OLD_EXT;
	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR3)+"\">"+
		      NEWLINE);
	    sb.append("<br><br>");
	    sb.append("<center>"+NEWLINE);
	    sb.append("<script language=\"JavaScript\">"+NEWLINE);
	    // clk posts the form to the given action with ind set to the letter's path. The hidden
	    // field below is named after the path and ends in "old", so deleteLetters and moveToFolder
	    // treat this letter as checked.
	    sb.append("function clk(act) {"+NEWLINE);
	    sb.append("document.mf.action='"+
		      url+"?"+USER_NAME+"="+
		      user+"&"+IND+"="+
		      path+"&"+ACTION+"='+act"+
		      ";"+NEWLINE);
	    sb.append("document.mf.submit();}"+NEWLINE);
	    sb.append("</script>"+NEWLINE);
	    sb.append("<hr width=95%>"+NEWLINE);
	    sb.append("<form name=mf method=post action=\"\""+
		      " target=right>"+NEWLINE);
	    sb.append("<input type=hidden name="+path+
		      " value="+path+">"+NEWLINE);
	    sb.append("<table width=90%>"+NEWLINE);
	    sb.append("<tr>"+NEWLINE);
	    sb.append("<td align=left>"+NEWLINE);
	    sb.append("<select name="+FOLDERS1+
		      ">"+NEWLINE);
	    sb.append("<option value="+PRIVATE+">"+
		      "Private mail</option>"+NEWLINE);
	    while (en.hasMoreElements())
	    {
		fname=(String)en.nextElement();
		sb.append("<option value="+fname+">"+
			  fname+"</option>"+NEWLINE);
	    }
	    // Subscribed lists were added above, so getUserFolders skips them here and avoids
	    // duplicate options.
	    sb.append(getUserFolders(user,subscribed));
	    sb.append("</select>"+NEWLINE);
	    sb.append("&nbsp;");
	    sb.append("<input type=button name=Moveto"+
		      " onClick=\"clk('"+MOVE+"');\""+
		      " value=\"Move to\">"+NEWLINE);
	    sb.append("</td>");
	    sb.append("<td align=right>"+
		      "<input type=button name=Delete value=Delete"+
		      " onClick=\"clk('"+DELETE+"');\"></td>"+NEWLINE);
	    sb.append("<td align=left>"+
		      "<input type=button name=Forward value=\"Forward\" "+
		      "onClick=\"clk('"+FORWARD+"');\"></td>"+NEWLINE);
	    sb.append("<td align=left>"+
		      "<input type=button name=Reply value=\"Reply\" "+
		      "onClick=\"clk('"+REPLY+"');\"></td>"+NEWLINE);
	    sb.append("</tr>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("<hr width=95%>"+
		      "<br><br>"+NEWLINE);
	    sb.append("</center>"+NEWLINE);
	    // Runs after the links above were built with the ".old" name, and it is displayLetter that
	    // performs the rename.
	    sb.append(displayLetter(pathname)+NEWLINE);
	    sb.append("</form>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE); 
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Returns the letter as HTML-escaped lines, each preceded by <br>, following a list stub to
	 * the real letter in the list directory. Any read error is swallowed and whatever was gathered
	 * is returned.
	 */
	private String displayLetter(String pathname)
	{
	    StringBuffer sb=new StringBuffer("");
	    String line=null;
	    InputStreamReader f=null;
	    BufferedReader rf=null;
	    String fname=null;
	    
	    try
	    {
		f=new InputStreamReader(new FileInputStream(pathname),UTF8);
		rf=new BufferedReader(f);
		// an empty first line means the letter is stored in a mail list,
		// the next line names it
		if ((line=rf.readLine()).length()==0)
		{
		    fname=rf.readLine();
		    rf.close();
		    rf=null;
		    f=new InputStreamReader(new FileInputStream
			  (cnf.get(DIR)+LISTS+
			   separator+fname),UTF8);
		    rf=new BufferedReader(f);
		    line=rf.readLine();
		}
		while (line!=null)
		{
		    sb.append("<br>"+escapeHtml(line)+NEWLINE);
		    line=rf.readLine();
		}
		rf.close();
		f=null;
		rf=null;
	    }
	    catch (Exception e) { }
	    // The rename from .new to .old runs after reading, even if reading failed. For a list stub
	    // only the user's stub is renamed.
	    if (pathname.endsWith(NEW_EXT))
	    {
		String start=pathname.substring
		    (0,pathname.length()-NEW_EXT.length());
		String end=start+OLD_EXT;
		File fn=new File(pathname);
		fn.renameTo(new File(end));
	    }
	    return sb.toString();
	}

	/**
	 * Delivers one letter to each comma-separated address in To and CC, looked up in passwd. A
	 * non-empty password means a user and an empty one means a mail list. An unknown address stops
	 * with an error page, though letters already written for earlier addresses remain.
	 */
	private void sendLetter (String url, HttpSession session,
			       HttpServletResponse response,
			       HttpServletRequest request,
			       String user,
			       PrintWriter out) throws IOException
	{
	    boolean letter_has_sent=false;
	    String sto=null;
	    String scc=null;
	    String subj=null;
	    String body=null;
	    String rto=request.getParameter(TO);
	    String rcc=request.getParameter(CC);
	    String rsbj=request.getParameter(SUBJECT);
	    String rbody=request.getParameter(BODY);
	    String pwd=null;
	    String all_dest=null;
	    StringTokenizer stk=null;
	    String addr=null;

	    // ------check on nulls---
	    if (rto==null) rto="";
	    if (rcc==null) rcc="";
	    if (rsbj==null) rsbj="";
	    if (rbody==null) rbody="";
	    sto=rto.trim();
	    scc=rcc.trim();
	    subj=rsbj.trim();
	    body=rbody.trim();

	    // Example: To "ann, dev" and empty CC give "ann, dev," whose tokens trim to "ann" and
	    // "dev". Empty tokens are skipped.
	    all_dest=sto+","+scc;
	    stk=new StringTokenizer(all_dest,",");
	    while (stk.hasMoreTokens())
	    {
		addr=stk.nextToken().trim();
		if (addr.length()>0)
		{
		    pwd=(String)passwd.get(addr);
		    if ((pwd!=null))
		    {
			letter_has_sent=true;
			if (pwd.length()!=0) // it is user
			    letterToUser(user,addr,sto,scc,subj,body);
			else // it is mail list
			    letterToList(user,addr,sto,scc,subj,body);
		    }
		    else
		    {
			response.setContentType("text/html");
			out.println("<html>");
			out.println("<body bgcolor=\""+
				     cnf.get(BGCOLOR3)+
				     "\">");
			out.println
			    ("<br><br>"+
			     "Wrong address: "+addr);
			out.println("</body></html>");
			return;
		    }
		}
	    }
	    // The message is kept in the session and shown once by showRightFrame, which then clears
	    // it.
	    if (letter_has_sent)
		session.putValue(MSG,"Your message has been send");
	    response.sendRedirect(url+"?"+USER_NAME+"="+user+
				  "&"+ACTION+"="+READ);
	}

	/**
	 * Renders the compose form, pre-filled from localfile when replying or forwarding. Form f0
	 * holds the visible To, Subject and CC fields and f1 holds the body. The sendMail script
	 * copies f0's values into f1's hidden fields, so one POST to act=send carries all of them.
	 */
	private void sendMail(String url, HttpSession session,
			      HttpServletResponse response,
			      String user,
			      PrintWriter out,
			      boolean reply,
			      String localfile)
	{
	    String[] fs={"",""};
	    if (localfile!=null)
	    {
		// For a reply, fs[0] becomes the Reply-To or From address and the subject gets "Re:". A
		// forward keeps the subject and leaves To empty.
		getFromAndSubject(localfile,fs,reply);
		if (reply)
		    fs[1]="Re:"+fs[1];
	    }
	    response.setContentType("text/html");
	    out.println("<html>");
	    out.println("<body bgcolor=\""+
			cnf.get(BGCOLOR3)+
			"\">");
	    out.println("<script language=\"JavaScript\">");
	    out.println("function sendMail() {");
	    out.println("if (document.f0."+TO+".value.length!=0) {");
	    out.println("document.f1."+TO+".value=document.f0."+TO+".value;");
	    out.println("document.f1."+CC+".value=document.f0."+CC+".value;");
	    out.println("document.f1."+SUBJECT+".value=document.f0."+SUBJECT+".value;");
	    out.println("document.f1.submit(); }");
	    out.println("else");
	    // An empty To field blocks submission and is filled with a prompt instead.
	    out.println("document.f0."+TO+".value='Type address here !';");
	    out.println("}");
	    out.println("function abook() { window.open('"+
			url+"?"+USER_NAME+"="+
			user+"&"+ACTION+"="+
			ABOOK3+"','abook','width=500,height=400'); }");
	    out.println(
			"</script>");
	    out.println
		("<form name=f0>");
	    out.println
		("<br><br><br><table border=0 width=90%>");
	    // ------------from
	    out.println("<tr><td align=right>From:</td><td>"+user+
		  "</td><td>&nbsp;</td></tr>");
	    // ------------to
	    out.print("<tr><td align=right>To:</td>"+
		      "<td><input type=text name="+TO+" ");
	    if ((localfile!=null)&&(reply==true))
		out.print("value=\""+escapeHtml(fs[0])+"\"");
	    out.println(" width=40></td><td align=center><input type=button value=\"Address book\" "+
			"onClick=\"abook();\"></td></tr>");
	    // ------------subject
	    out.print("<tr><td align=right>Subject:</td><td><input type=text"+
		      " width=40 ");
	    if (localfile!=null)
	    {
		out.print("value=\""+escapeHtml(fs[1])+"\"");
	    }
	    out.println(" name="+SUBJECT+"></td>"+
			"<td>&nbsp;</td></tr>");
	    // ------------cc
	    out.println("<tr><td align=right>CC:</td>"+
			"<td><input type=text name="+CC+" width=40></td>"+
			"<td>&nbsp;</td></tr>");
	    out.println("</table>");
	    out.println("</form>");
	    // ------------message
	    out.println("<form name=f1 method=post action=\""+
			url+"?"+ACTION+"="+SEND+
			"&"+USER_NAME+"="+user+"\">");
	    out.println("<br><br><table border=0 width=90%>");
	    out.println("<tr><td align=center><textarea name="+BODY+
			" rows=\"16\" cols=\"74\">");
	    if (localfile!=null)
	    {
		out.println("");
		out.println("------------------------------");
		// The old text is quoted with ">" on each line for a reply and copied unquoted for a
		// forward.
		writeLetter(localfile,reply,out);
	    }
	    out.println("</textarea></td></tr>");
	    out.println("<tr><td align=center><input type=button name=Send "+
			"value=Send onClick=\"sendMail();\"></td></tr>");
	    out.println("</table>");
	    out.println("<input type=hidden name="+SUBJECT+" value=\"\">");
	    out.println("<input type=hidden name="+TO+" value=\"\">");
	    out.println("<input type=hidden name="+CC+" value=\"\">");
	    out.println("</form>");
	    out.println("</body></html>");
	}

	/**
	 * Renders the signup form, which posts the name and two passwords to the Login1 query, handled
	 * by createUser.
	 */
	private void newUser(String url,HttpServletResponse response,
			     PrintWriter out)
	{
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR1)+
		      "\">"+NEWLINE);
	    sb.append("<br><br><br>");
	    sb.append("<center><h2>"+cnf.get(TITLE)+"</h2></center>"+NEWLINE);
	    sb.append("<br><br><br><form method=post action=\""+
		      url+"?"+LOGIN1+
		      "\">"+NEWLINE);
	    sb.append("<center>"+NEWLINE);
	    sb.append("<table border=0>"+NEWLINE);
	    sb.append("<tr><td align=right>Choose a login name:</td><td><input type=text name="+
		      "\""+USER_NAME+"\" value=\"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td align=right>Password:</td><td><input type=password name="+
		      "\""+PWD+"\" value=\"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td align=right>Retype Password:</td><td><input type=password name="+
		      "\""+PWD1+"\" value=\"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td>&nbsp;</td><td><input type=submit name="+
		      "\""+SIGN+"\" value=\"Sign Up\"></td></tr>"+
		      NEWLINE);
	    sb.append("</table>"+
		      NEWLINE);
	    sb.append("</center>");
	    sb.append("</form>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE); 
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Renders the login form, which posts to the Login2 query, and pre-fills the name from the wmu
	 * cookie that connectUser sets.
	 */
	private void oldUser(String url, 
			     HttpServletRequest request,
			     HttpServletResponse response,
			     PrintWriter out)
	{
	    String username="";
	    int nc=0;
	    Cookie[] cookies=request.getCookies();
	    StringBuffer sb=new StringBuffer();
	    if (cookies!=null)
	    {
		try
		{
		    // The loop ends either when the cookie is found (nc set to -1) or when indexing past
		    // the array throws, which the catch absorbs, leaving username empty.
		    while (nc>=0)
		    {
			Cookie c=cookies[nc];
			nc++;
			if (c.getName().equals(USER_NAME))
			{
			    username=c.getValue();
			    nc=-1;
			}
		    }
		}
		catch (Exception e) { }
	    }

	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR1)+
		      "\">"+NEWLINE);
	    sb.append("<br><br><br>"+NEWLINE);
	    sb.append("<center><h2>"+cnf.get(TITLE)+"</h2></center>"+NEWLINE);
	    sb.append("<br><br><br><form method=post action=\""+
		      url+"?"+LOGIN2+
		      "\">"+NEWLINE);
	    sb.append("<center>"+NEWLINE);
	    sb.append("<table border=0>"+NEWLINE);
	    sb.append("<tr><td align=right>Login name:</td><td><input type=text name="+
		      "\""+USER_NAME+"\" value=\""+username+"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td align=right>Password:</td><td><input type=password name="+
		      "\""+PWD+"\" value=\"\"></td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td>&nbsp;</td><td><input type=submit name="+
		      "\""+SIGN+"\" value=\"Sign Up\"></td></tr>"+
		      NEWLINE);
	    sb.append("</table>"+
		      NEWLINE);
	    sb.append("</center>");
	    sb.append("</form>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE); 
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Encodes the posted password and compares it with the stored value. The stored value must be
	 * non-empty, so a mail list name can never log in. On success the session receives the user
	 * name and subscription table and a wmu cookie is set.
	 */
	private void connectUser(String url,HttpSession session,
				 HttpServletRequest request,
				 HttpServletResponse response) throws IOException
	{
	    String name=request.getParameter(USER_NAME);
	    String password=request.getParameter(PWD);
	    String sample=null;
	    String stored=null;
	    boolean connected=false;

	    if ((name!=null)&&(password!=null))
	    {
		name=name.trim();
		sample=cryptPassword(password.trim());
		stored=(String)passwd.get(name);
		if ((stored!=null)&&(stored.length()!=0)&&
		    (stored.compareTo(sample)==0))
		    connected=true;
	    }
	    if (connected)
	    {
		session.putValue(USER_NAME,name);
		session.putValue(SUBSCRIBTION,getSubscribtion(name));
		response.addCookie(new Cookie(USER_NAME,name));
		// Redirecting to the bare URL lets doGet see the session user with no query and serve the
		// frameset.
		response.sendRedirect(url);
	    }
	    else
		response.sendRedirect(url+"?"+LOGIN);
	}

	/**
	 * Registers a user when the name and both passwords are non-blank and the passwords match. The
	 * name is then passed through prepareName, for example "john smith" becomes "john_smith", and
	 * rejected if passwd already holds it as a user or a list.
	 */
	private void createUser(String url,HttpSession session,
				HttpServletRequest request,
				HttpServletResponse response,
				PrintWriter out) throws IOException
	{
	    String name=request.getParameter(USER_NAME);
	    String password=request.getParameter(PWD);
	    String password1=request.getParameter(PWD1);
	    String crypted_password=null;
	    boolean connected=false;

	    if ((name!=null)&&(password!=null)&&(password1!=null))
	    {
		name=name.trim();
		password=password.trim();
		password1=password1.trim();
		if ((name.length()!=0)&&(password.length()!=0)&&
		    (password1.length()!=0)&&(password.compareTo(password1)==0))
		    connected=true;
		else
		    connected=false;
	    }
	    else connected=false;
	    if (connected==false)
	    {
		response.setContentType("text/html");
		out.println("<html>");
		out.println("<body bgcolor=\""+
			    cnf.get(BGCOLOR1)+"\">");
		out.println("<br><br><center>"+
			    "Wrong settings. Please, login again ..."+
			    "</center><br>");
		out.println("</body></html>");
		return;
	    }
	    name=prepareName(name);
	    // -----------duplicate user check---------
	    if (passwd.get(name)!=null)
	    {
		response.setContentType("text/html");
		out.println("<html>");
		out.println("<body bgcolor=\""+
			    cnf.get(BGCOLOR1)+"\">");
		out.println("<br><br><center>"+
			    "Duplicate user name."+
			    " Please, login again ..."+
			    "</center><br>");
		out.println("</body></html>");
		return;
	    }
	    crypted_password=cryptPassword(password);
	    // The new user is logged in at once, and the encoded password is also appended to the
	    // password file so it survives a restart.
	    passwd.put(name,crypted_password);
	    session.putValue(USER_NAME,name);
	    session.putValue(SUBSCRIBTION,getSubscribtion(name));
	    writeUserToFile(name,crypted_password);
	    // Creates Users/<name>/Private, the folder that letterToUser delivers into.
	    String udir=cnf.get(DIR)+USERS+separator;
	    if (!(new File(udir+name+separator)).exists())
		new File(udir,name).mkdir();
	    udir=udir+name+separator;
	    if (!(new File(udir+PRIVATE+separator)).exists())
		new File(udir,PRIVATE).mkdir();
	    udir=null;
	    response.sendRedirect(url);
	}

	/**
	 * Renders the menu frame. Every link but Logout targets the right frame, and Logout targets
	 * _top so the whole frameset is replaced.
	 */
	private void showLeftFrame(String url,HttpSession session,
				   HttpServletResponse response,
				   String user,
				   PrintWriter out)
	{
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR2)+
		      "\">"+NEWLINE);
	    sb.append("<br><br><center><table>"+
		      NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+READ+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Read Mail</a></td></tr>"+NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+WRITE+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Write Mail</a></td></tr>"
		      +NEWLINE);
	    sb.append("<tr><td>&nbsp;</td></tr>"+NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+FOLDERS+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Folders</a></td></tr>"
		      +NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+LISTS+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Lists</a></td></tr>"
		      +NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+ABOOK+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Address book</a></td></tr>"
		      +NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+CHPWD+
		      "&"+USER_NAME+"="+user+
		      "\" target=right>Change password</a></td></tr>"
		      +NEWLINE);
	    sb.append("<tr><td>&nbsp;</td></tr>"+NEWLINE);
	    sb.append("<tr><td><a href=\""+url+"?"+ACTION+"="+LOGOUT+
		      "\" target=_top>Logout</a></td></tr>"+
		      NEWLINE);
	    sb.append("</table></center>"+NEWLINE);
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}

	private String setStyle()
	{
	    return "<style> a {textdecoration : none} </style>";
	}

	/**
	 * Adds a mail list when the Add button's "alist" field is present, or deletes one when the
	 * "delete" field is present, and then lists every list with a Delete button. The form posts
	 * back to the admin password query, so each submit returns here.
	 */
	private String adminPage(String url, 
				 HttpServletResponse response, 
				 HttpServletRequest request)
	{
	    Enumeration en=passwd.keys();
	    StringBuffer sb=new StringBuffer();
	    // add or delete a mail list
	    String newlist=null;
	    String dname=null;
	    String entry=null;
	    if (request.getParameter(ADDLIST)!=null)
		if ((newlist=request.getParameter(LISTS))!=null)
		{
		    entry=newlist.trim();
		    // A new list name must be non-empty after prepareName and unused by any user or list.
		    // It gets a directory under Lists, an empty-password entry in passwd and an empty
		    // subscriber table.
		    entry=prepareName(entry);

		    if ((entry.length()!=0)&&(passwd.get(entry)==null))
		    {
			dname=cnf.get(DIR)+LISTS+separator;
			(new File(dname,entry)).mkdir();
			passwd.put(entry,"");
			subscribe.put(entry,new Hashtable());
		    }
		}
	    if (request.getParameter(DELETE)!=null)
		if ((newlist=request.getParameter(LISTS))!=null)
		    if (passwd.get(newlist)!=null)
		    {
			// File.delete removes the list directory only when it is empty, but the list is
			// dropped from passwd and subscribe either way.
			dname=cnf.get(DIR)+LISTS+separator+
			    newlist+separator;
			(new File(dname)).delete();
			passwd.remove(newlist);
			subscribe.remove(newlist);
		    }
	    response.setContentType("text/html");
	    response.setHeader("Cache-control", "no-store");

	    sb.append("<html>"+NEWLINE);
	    sb.append("<head>"+NEWLINE);
	    sb.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">"+NEWLINE);
	    sb.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"+NEWLINE);
	    sb.append("</head>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR1)+"\">"+NEWLINE);
	    sb.append("<script language=\"JavaScript\">"+NEWLINE);
	    sb.append("function clk(fname) { document.mf.Lists.value=fname;"+NEWLINE);
	    // a Delete button sends the disabled delete field, Add and Enter do not
	    sb.append("document.getElementById('"+DELETE+"').disabled=false;"+NEWLINE);
	    sb.append("document.mf.submit();}"+NEWLINE);
	    sb.append("</script>"+NEWLINE);
	    sb.append("<br><br><h1><center>List management</center></h1>"+NEWLINE);
	    sb.append("<br><br><form name=mf method=post action=\""+
		      url+"?"+admin_password+"\">"+
		      NEWLINE);
	    sb.append("<input type=hidden id="+DELETE+" name="+DELETE+
		      " value=Delete disabled>"+NEWLINE);
	    sb.append("<table width=80%>"+NEWLINE);
	    while (en.hasMoreElements())
	    {
		entry=(String)en.nextElement();
		// mail lists have an empty password
		if (((String)passwd.get(entry)).length()==0)
		{
		    sb.append("<tr>");
		    sb.append("<td>"+entry+"</td>");
		    sb.append("<td><input type=button name=\"delete\" "+
			      "value=\"Delete\" "+
			      "onClick=\"clk('"+entry+"');\"></td>");
		    sb.append("</tr>"+
			      NEWLINE);
		}
	    }
	    sb.append("<tr>");
	    sb.append("<td><input type=text name=\""+LISTS+"\"></td>");
	    sb.append("<td><input type=submit name="+
		      "\""+ADDLIST+"\" value=Add></td>");
	    sb.append("</tr>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("</form>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE); 
	    sb.append("</body></html>"+NEWLINE);
	    return sb.toString();
	}

	/**
	 * Renders the mail frame: a one-time status message, a Goto selector ("Folders") and a Move
	 * selector ("Folders1") sharing one form, and the current page of letters. clk sets the form's
	 * action to the chosen act before submitting.
	 */
	private void showRightFrame(String url,HttpSession session,
				    HttpServletRequest request,
				    HttpServletResponse response,
				    String user,String fname,
				    int page,
				    PrintWriter out)
	{
	    StringBuffer sb=new StringBuffer();
	    Hashtable subscribed=(Hashtable)session.getValue(SUBSCRIBTION);
	    Enumeration en=subscribed.keys();
	    String dname=null;
	    response.setContentType("text/html");
	    response.setHeader("Cache-control", "no-store");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<head>"+NEWLINE);
	    sb.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"0\">"+NEWLINE);
	    sb.append("<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">"+NEWLINE);
	    sb.append("</head>"+NEWLINE);

	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR3)+"\">"+NEWLINE);
	    sb.append(setStyle());
	    sb.append("<script language=\"JavaScript\">"+NEWLINE);
	    sb.append("function clk(act) {"+NEWLINE);
	    sb.append("document.mf.action='"+
		      url+"?"+USER_NAME+"="+user+
		      "&"+ACTION+"='+act"+
		      ";"+NEWLINE);
	    sb.append("document.mf.submit();}"+
		      NEWLINE);
	    sb.append("</script>"+NEWLINE);
	    sb.append("<br><p><center><h2>"+
		      user+"</h2></center>"+NEWLINE);
	    sb.append("<br><br>"+
		      NEWLINE);
	    dname=(String)session.getValue(MSG);
	    if ((dname!=null)&&(dname.length()!=0))
		sb.append("<I>"+dname+"</I><br>"+NEWLINE);
	    // Clearing the message here makes it show only once.
	    session.putValue(MSG,"");
	    sb.append("<br><b>Folder:</b>"+fname+"<br>"+NEWLINE);
	    sb.append("<center>"+NEWLINE);
	    sb.append("<hr width=95%>"+NEWLINE);
	    sb.append("<form name=mf method=post action=\"\""+
		      " target=right>"+
		      NEWLINE);
	    sb.append("<table width=90%>"+NEWLINE);
	    sb.append("<tr>"+NEWLINE);
	    sb.append("<td align=left>"+NEWLINE);
	    sb.append("<select name="+FOLDERS+
		      ">"+NEWLINE);
	    sb.append("<option value="+PRIVATE+">"+
		      "Private mail</option>"+NEWLINE);
	    while (en.hasMoreElements())
	    {
		dname=(String)en.nextElement();
		sb.append("<option value="+dname+">"+
			  dname+"</option>"+NEWLINE);
	    }
	    sb.append(getUserFolders(user,subscribed));
	    sb.append("</select>"+NEWLINE);
	    sb.append("&nbsp;<input type=button name=Goto value=Goto"+
		      " onClick=\"clk('"+GOTO+"');\">"+
		      NEWLINE);
	    sb.append("</td>"+NEWLINE);
	    sb.append("<td align=center>"+
		      "<input type=button name=Delete value=Delete"+
		      " onClick=\"clk('"+DELETE+"');\"></td>"+NEWLINE);
	    sb.append("<td align=right>"+NEWLINE);
	    sb.append("<select name="+FOLDERS1+
		      ">"+NEWLINE);
	    sb.append("<option value="+PRIVATE+">"+
		      "Private mail</option>"+NEWLINE);
	    Enumeration en1=subscribed.keys();
	    while (en1.hasMoreElements())
	    {
		dname=(String)en1.nextElement();
		sb.append("<option value="+dname+">"+
			  dname+"</option>"+NEWLINE+NEWLINE);
	    }
	    sb.append(getUserFolders(user,subscribed));
	    sb.append("</select>"+NEWLINE);
	    sb.append("&nbsp;<input type=button name=Move value=\"Move to\""+
		      " onClick=\"clk('"+MOVE+"');\">");
	    sb.append("</td></tr>"+NEWLINE);
	    sb.append("</table>"+NEWLINE);
	    sb.append("<hr width=95%>"+
		      "<br><br>"+NEWLINE);
	    sb.append(displayMail(url,user,fname,page));
	    sb.append("</form>"+NEWLINE);
	    sb.append("</center>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE);
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}

	/**
	 * Lists one page of the folder's directory entries. Page p covers indices (p-1)*15 up to
	 * p*15-1, so page 2 covers 15 to 29. File.list gives no guaranteed order. Entries starting
	 * with "." are skipped but still use up a slot on the page.
	 */
	private String displayMail(String url,String user,String fname,
				     int page)
	{
	    String dir=getUserBase(user)+fname+separator;
	    File f=new File(dir);
	    File result=null;
	    String[] fl=f.list();
	    String entry=null;
	    String dateFormat=(String)cnf.get(DATEFORMAT);
	    int i=(page-1)*PAGE_SIZE;

	    String[] fs={"",""};
	    StringBuffer sb=new StringBuffer();
	    sb.append("<table cols=5 width=100%>"+NEWLINE);
	    sb.append("<tr bgcolor=\"#666699\"><td align=center>&nbsp;</td>"+NEWLINE);
	    sb.append("<td align=center><b>From</b></td>"+NEWLINE);
	    sb.append("<td align=center><b>Date</b></td>"+NEWLINE);
	    sb.append("<td align=center><b>Subject</b></td>"+NEWLINE);
	    sb.append("<td align=center><b>Size</b></td></tr>"+NEWLINE);

	    for (;(i>=0)&&(i<fl.length)&&(i<page*PAGE_SIZE);i++)
	    {
		entry=fl[i];
		if (entry.charAt(0)!='.')
		{
		    result=new File(dir,entry);
		    getFromAndSubject(dir+entry,fs,false);
		    sb.append("<tr>");
		    // The checkbox name is the file name (ending in new or old) and its value is
		    // "folder/file", which is the form that deleteLetters and moveToFolder expect.
		    sb.append("<td valign=middle><input type=checkbox name="+
			      entry+" value="+fname+separator+
			      entry+"></td>");
		    sb.append("<td>");
		    sb.append("<a href=\""+url+"?"+ACTION+"="+LETTER+"&"+
			      USER_NAME+"="+user+"&"+
			      IND+"="+fname+separator+entry+
			      "\" target=right>");
		    if (entry.endsWith(NEW_EXT))
			sb.append("<B>"+escapeHtml(fs[0])+"</B>");
		    else
			sb.append(escapeHtml(fs[0]));
		    sb.append("</td>"+NEWLINE);
		    sb.append("<td>"+
			      fileDate(new Date(result.lastModified()),
				       dateFormat)+
			      "</td>");
		    sb.append("<td>"+
			      escapeHtml(fs[1])+
			      "</td>");
		    // Rounds up in thousands of bytes plus one, so 2500 bytes show as 3K and an empty file
		    // as 1K.
		    sb.append("<td>"+
			      (1+result.length()/1000)+"K"+
			      "</td>");
		    sb.append("</tr>"+NEWLINE);
		}
	    }
	    sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>"+
		      NEWLINE);
	    sb.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td>");
	    if (page>1)
		sb.append("<td align=right><a href=\""+url+"?"+ACTION+"="+READ+"&"+
			  USER_NAME+"="+user+"&"+
			  PAGE_NUMBER+"="+(page-1)+
			  "\" target=right>&lt;&lt;</a></td>");
	    else
		sb.append("<td>&nbsp;</td>");
	    // i has stopped either at the page end or at the listing's end, so a next-page link
	    // appears only when entries remain.
	    if (i<fl.length)
		sb.append("<td align=left>&nbsp;<a href=\""+url+"?"+ACTION+"="+READ+"&"+
			  USER_NAME+"="+user+"&"+
			  PAGE_NUMBER+"="+(page+1)+
			  "\" target=right>&gt;&gt;</a></td>");
	    else
		sb.append("<td>&nbsp;</td>");
	    sb.append("</tr>");
	    sb.append("</table>");
	    return sb.toString();
	}
	
	/**
	 * Serves a two-frame page whose frames load the menu (act=1) and the current folder (act=2)
	 * from this same servlet.
	 */
	private void showMail(String url,String user,
			      HttpServletResponse response,
			      PrintWriter out)
	{
	    response.setContentType("text/html");
	    out.println("<html>");
	    out.println(
			"<frameset cols"+
			"=\"20%,80%\" border=1>");
	    out.println
		("<frame name=left src=\""+
		 url+"?"+USER_NAME+"="+user+
		 "&"+ACTION+"="+LEFT_FRAME+"\">");
	    out.println
		("<frame name=right src=\""+
		 url+"?"+USER_NAME+"="+user+
		 "&"+ACTION+"="+RIGHT_FRAME+"\">");
	    out.println("</frameset>");
	    out.println("</html>");
	}

	/**
	 * Writes the letter's lines HTML-escaped into the compose textarea, with ">" prefixes for a
	 * reply, following a list stub like displayLetter does. Unlike displayLetter it does not
	 * rename the file.
	 */
	private void writeLetter(String localfile,boolean reply,PrintWriter out)
	{
	    String fname=null;
	    String line=null;
	    InputStreamReader f=null;
	    BufferedReader rf=null;

	    try
	    {
		f=new InputStreamReader(new FileInputStream(localfile),UTF8);
		rf=new BufferedReader(f);
		// an empty first line points to a letter stored in a mail list
		if ((line=rf.readLine()).length()==0)
		{
		    fname=rf.readLine();
		    rf.close();
		    rf=null;
		    f=new InputStreamReader(new FileInputStream
			  (cnf.get(DIR)+LISTS+
			   separator+fname),UTF8);
		    rf=new BufferedReader(f);
		    line=rf.readLine();
		}
		while (line!=null)
		{
		    if (reply)
			out.println(">"+escapeHtml(line));
		    else
			out.println(escapeHtml(line));
		    line=rf.readLine();
		}
		rf.close();
		f=null;
		rf=null;
	    }
	    catch (Exception e) { }
	}
	
	/**
	 * Renders the start page. Both buttons post to the Login query, and doGet chooses between the
	 * signup and login forms by whether "sign" was sent.
	 */
	private void initScreen(String url,HttpServletResponse response,
				PrintWriter out)
	{
	    StringBuffer sb=new StringBuffer();
	    response.setContentType("text/html");
	    sb.append("<html>"+NEWLINE);
	    sb.append("<body bgcolor=\""+
		      cnf.get(BGCOLOR1)+
		      "\">"+NEWLINE);
	    sb.append("<br><br><br>");
	    sb.append("<center><h2>"+cnf.get(TITLE)+"</h2></center>"+NEWLINE);
	    sb.append("<br><br><br><form method=post action=\""+
		      url+"?"+LOGIN+
		      "\">"+NEWLINE);
	    sb.append("<center>");
	    sb.append("<input type=submit name=\""+
		      SIGN+"\" value=\"Sign Up\">");
	    sb.append
		("&nbsp;&nbsp;&nbsp;<input type=submit name=login value=\"Login\">");
	    sb.append("</center></form>"+NEWLINE);
	    sb.append("<br><br><br><br><br>"+CPR+VERSION+NEWLINE);
	    sb.append("</body></html>"+NEWLINE);
	    out.println(sb.toString());
	}
    

    public String getServletInfo ()
    {
        return ("WebMail"+
		":"+" office mail servlet "+VERSION+" (c) Acmeware "+
		" mailto: "+"info@acmeware.example");
    }


    /* 
       This is just for encoding password text.
       You can improve security by using Unix crypt algorithm
    */
    private String cryptPassword(String password)
    {
	// ORs each character with 0xF, setting its low four bits, for example 'a' (0x61) becomes 'o'
	// (0x6F). Characters that differ only in those bits, such as 'a' and 'b', encode the same.
	// Stored passwords are always compared in this encoded form.
	StringBuffer sb=new StringBuffer(password);
	for (int i=0; i<password.length(); i++)
	    sb.setCharAt(i,(char)(sb.charAt(i)|((char)(0xf))));
	return sb.toString();
    }

    /**
     * Format "0" gives month/day and any other value gives day/month. Example: March 7 at 9:05
     * gives "3/7 9:05" or "7/3 9:05".
     */
    private String fileDate(Date fd,String dateFormat)
    {
	Calendar c=new GregorianCalendar();
	c.setTime(fd);
	if (dateFormat.compareTo(DEFDATEFORMAT)==0)
	    return (1+c.get(Calendar.MONTH))+"/"+c.get(Calendar.DAY_OF_MONTH)+" "+
		c.get(Calendar.HOUR_OF_DAY)+":"+longMinute(c.get(Calendar.MINUTE));
	else
	    return c.get(Calendar.DAY_OF_MONTH)+"/"+
		(1+c.get(Calendar.MONTH))+" "+
		c.get(Calendar.HOUR_OF_DAY)+":"+longMinute(c.get(Calendar.MINUTE));
    }

    /**
     * Pads one-digit minutes, so 5 becomes "05".
     */
    private String longMinute(int i)
    {
	String result=String.valueOf(i);
	if (result.length()==1) return "0"+result;
	else return result;
    }

    /**
     * Scans header lines up to the first blank line for From and Subject. When reply is true,
     * Reply-To also writes the sender slot, and since the last matching line wins, a Reply-To
     * after From replaces it. A list stub is followed recursively to the list's copy. Truncation
     * to 25 and 40 characters comes after.
     */
    private void getFromAndSubject(String file,String[] rstr,boolean reply)
    {
	InputStreamReader f=null;
	BufferedReader rf=null;
	String line=null;

	rstr[0]="";
	rstr[1]="";
	
	try
	{
	    f=new InputStreamReader(new FileInputStream(file),UTF8);
	    rf=new BufferedReader(f);
	    // an empty first line points to a letter stored in a mail list
	    if ((line=rf.readLine()).length()==0)
	    {
		String temp=rf.readLine();
		rf.close();
		rf=null;
		getFromAndSubject(cnf.get(DIR)+
				  LISTS+separator+temp,rstr,reply);
		return;
	    }
	    while ((line!=null)&&(line.length()!=0))
	    {
		if (line.startsWith("From:"))
		    rstr[0]=line.substring("From:".length()).trim();
		else if (line.startsWith("Subject:"))
		    rstr[1]=line.substring("Subject:".length()).trim();
		else if ((line.startsWith("Reply-To:"))&&(reply))
		    rstr[0]=line.substring("Reply-To:".length()).trim();
		line=rf.readLine();
	    }
	    rf.close();
	}
	catch (Exception e) { }
	if (rstr[0].length()>MAX_FROM)
	    rstr[0]=rstr[0].substring(0,MAX_FROM);
	if (rstr[1].length()>MAX_SUBJ)
	    rstr[1]=rstr[1].substring(0,MAX_SUBJ);
    }

    /**
     * Replaces space, ?, &, period, comma and the file separator with "_", so "a.b/c" becomes
     * "a_b_c" on Unix. The result can serve as a single path segment and as a URL value.
     */
    private String prepareName(String text)
    {
	return (text.replace(' ','_').replace('?','_').replace('&','_').
		replace('.','_').replace(',','_').
		replace(separator.charAt(0),'_'));
    }
    
    private String escapeHtml(String text)
    {
	// "&" is replaced first so that the entities added by later replacements are not escaped a
	// second time.
	return (text.replace("&","&amp;").replace("<","&lt;").
		replace(">","&gt;").replace("\"","&quot;"));
    }

    /**
     * Appends a "name=encoded" line. Being synchronized on the servlet instance keeps concurrent
     * appends from interleaving.
     */
    private synchronized void writeUserToFile(String user,String password)
	throws IOException
    {
	RandomAccessFile rf=new 
	    RandomAccessFile(cnf.get(DIR)+PASSWORD_FILE,
			     "rw");
	rf.seek(rf.length());
	rf.writeBytes(user+"="+password+NEWLINE);
	rf.close();
    }

    // === configuration functions ===
    private void readConfig(String filename,Hashtable result)
    {
	String line=null;
	InputStreamReader f=null;
	BufferedReader rf=null;
	int i=0;
	try
	{
	    f=new InputStreamReader(new FileInputStream(filename));
	    rf=new BufferedReader(f);
	    while ((line=rf.readLine())!=null)
	    {
		// A line counts only if it is longer than three characters, does not start with "#", and
		// has "=" neither first nor last. Example: "dir=/var/wm" stores DIR as "/var/wm", and a
		// separator is added below.
		if (line.length()>3)
		{
		    i=line.indexOf("=");
		    if ((i>0)&&(i<line.length()-1)&&
			(line.charAt(0)!='#'))
		    {
			    result.put(line.substring(0,i).trim(),
				       line.substring(i+1).trim());
		    }
		}
	    }
	    rf.close();
	}
	catch (Exception e) { }

	//--------------------do defaults and test-------------
	if (result.get(BGCOLOR1)==null)
	    result.put(BGCOLOR1,DEFBGCOLOR1);
	if (result.get(BGCOLOR2)==null)
	    result.put(BGCOLOR2,DEFBGCOLOR2);
	if (result.get(BGCOLOR3)==null)
	    result.put(BGCOLOR3,DEFBGCOLOR3);
	if (result.get(TITLE)==null)
	    result.put(TITLE,DEFTITLE);
	if (result.get(DATEFORMAT)==null)
	    result.put(DATEFORMAT,DEFDATEFORMAT);
	String dname=(String)result.get(DIR);
	if ((dname!=null)&&(!dname.endsWith(separator)))
	{
	    result.remove(DIR);
	    result.put(DIR,dname+separator);
	}
    }

    /**
     * Replays the password file, where a later line for the same name replaces the earlier one,
     * which is how appended password changes take effect. The same line rules as readConfig apply,
     * so "a=b" is too short to count.
     */
    private void readPasswordFile(String filename,Hashtable result)
    {
	String line=null;
	InputStreamReader f=null;
	BufferedReader rf=null;
	int i=0;
	String name=null;
	try
	{
	    f=new InputStreamReader(new FileInputStream(filename));
	    rf=new BufferedReader(f);
	    while ((line=rf.readLine())!=null)
	    {
		if (line.length()>3)
		{
		    i=line.indexOf("=");
		    if ((i>0)&&(i<line.length()-1)&&
			(line.charAt(0)!='#'))
		    {
			name=line.substring(0,i).trim();
			if (result.get(name)!=null)
			    result.remove(name); 
			result.put(name,
				   line.substring(i+1).trim());
		    }
		}
	    }
	    rf.close();
	}
	catch (Exception e) { }
    }
    
    /**
     * Registers each readable and writable subdirectory of Lists as a mail list, with an empty
     * password in passwd and an empty subscriber table. The loop ends when indexing past the
     * listing throws, which the catch absorbs.
     */
    private void readLists(String name,Hashtable result,Hashtable lists)
    {
	String[] fl=(new File(name)).list();
	File f=null;
	String entry=null;
	int i=0;

	try
	{
	    while (i>=0)
	    {
		entry=fl[i]; i++;
		if (entry.charAt(0)!='.')
		{
		    f=new File(name+entry+separator);
		    if ((f.isDirectory())&&(f.canRead())&&(f.canWrite()))
		    {
			lists.put(entry,new Hashtable());
			result.put(entry,"");
		    }
		}
	    }
	}
	catch (Exception e) { }
    }

    /**
     * Replays the subscription log, whose lines read "list user flag". Flag "0" removes the user
     * and any other flag adds them, in file order. Example: "dev ann 1" followed by "dev ann 0"
     * leaves ann unsubscribed. Lines naming unknown lists are ignored.
     */
    private void readSubscribe(String filename,Hashtable result)
    {
	String line=null;
	InputStreamReader f=null;
	BufferedReader rf=null;
	int i=0;
	String list_name=null;
	String word=null;
	String word1=null;
	Hashtable entry;
	try
	{
	    f=new InputStreamReader(new FileInputStream(filename));
	    rf=new BufferedReader(f);
	    while ((line=rf.readLine())!=null)
	    {
		if (line.length()>3)
		{
		    i=line.indexOf(" ");
		    if ((i>0)&&(i<line.length()-1)&&
			(line.charAt(0)!='#'))
		    {
			list_name=line.substring(0,i).trim();
			word=line.substring(i).trim();
			entry=(Hashtable)(result.get(list_name));
			if (entry!=null)
			{
			    i=word.indexOf(" ");
			    if (i>0)
			    {
				word1=word.substring(0,i).trim();
				if (word.substring(i).trim().compareTo("0")==0)
				    entry.remove(word1);
				else
				{
				    entry.remove(word1);
				    entry.put(word1,"");
				}
			    }
			}
		    }
		}
	    }
	    rf.close();
	}
	catch (Exception e) { }
    }

    /**
     * Builds a per-session table of the lists whose subscriber table contains the user.
     * makeSubscribtion later keeps it and the global table in step.
     */
    private Hashtable getSubscribtion(String user)
    {
	Enumeration en=subscribe.keys();
	String list_name=null;
	Hashtable result=new Hashtable();
	Hashtable entry=null;
	while (en.hasMoreElements())
	{
	    list_name=(String)en.nextElement();
	    entry=(Hashtable)subscribe.get(list_name);
	    if (entry.get(user)!=null)
		result.put(list_name,"");
	}
	return result;
    }

    /**
     * Adds the user to the list, creates a folder named after the list in the user's directory
     * where letterToList drops stubs, and appends a "1" line to the subscription log.
     */
    private void subscribeUser(String user,String list_name)
    {
	Hashtable entry=(Hashtable)subscribe.get(list_name);
	String dir=getUserBase(user);
	if (entry==null)
	{
	    entry=new Hashtable();
	    subscribe.put(list_name,entry);
	}
	if (entry.get(user)==null)
	{
	    entry.put(user,"");
	    try
	    {
		if (!(new File(dir+list_name+
			       separator)).isDirectory())
		    new File(dir,list_name).mkdir();
		writeSubscribtion(list_name,user,"1");
	    }
	    catch(Exception e) { }
	}
    }

    /**
     * Removes the user from the list, deletes the list's folder in the user's directory
     * (File.delete only succeeds when it is empty), and appends a "0" line to the log.
     */
    private void unsubscribeUser(String user,String list_name)
    {
	Hashtable entry=(Hashtable)subscribe.get(list_name);
	String dir=getUserBase(user);
	if (entry==null) return;
	if (entry.get(user)!=null)
	{
	    entry.remove(user);
	    try
	    {
		File f=new File(dir,list_name);
		if (f.isDirectory())
		    f.delete();
		writeSubscribtion(list_name,user,"0");
	    }
	    catch(Exception e) { }
	}
    }
    
    /**
     * Appends one "list user flag" line for readSubscribe to replay at the next start. Being
     * synchronized keeps concurrent appends from mixing.
     */
    private synchronized void writeSubscribtion(String list_name,String user,
				   String aflag)
	throws IOException
    {
	RandomAccessFile rf=new
	    RandomAccessFile(cnf.get(DIR)
			     +SUBSCRIBTION,"rw");
	rf.seek(rf.length());
	rf.writeBytes(list_name+" "+user+" "+aflag+NEWLINE);
	rf.close();
    }

    /**
     * Finds the first occurrence of key anywhere in the raw query and returns text up to the next
     * "&", or "" when absent. Example: "wmu=x&act=read&page=2" with "act=" gives "read". No URL
     * decoding is done.
     */
    private String getFromQuery(String param, String key)
    {
	if (param==null) return "";
	int i=param.indexOf(key);
	if (i<0) return "";
	String par=param.substring(i+key.length());
	int r=par.indexOf("&");
	if (r<0) return par;
	return par.substring(0,r);
    }

    /**
     * Writes a letter into the recipient's Private folder as <sender><millis>.new. The header
     * holds From, To, Date, Subject and Reply-To (the sender), followed by a blank line and the
     * body. CC is not written. Subject and body are UTF-8, while writeBytes keeps only the low
     * byte of each character.
     */
    private void letterToUser(String from,String to,String sto,String scc,
			      String subj,String body)
	throws IOException
    {
	String letName=getUserBase(to)+PRIVATE+
	    separator+getId(from)+"."+NEW_EXT;
	RandomAccessFile rf=new RandomAccessFile(letName,"rw");
	rf.seek(0);
	rf.writeBytes("From:"+from+NEWLINE);
	rf.writeBytes("To:"+sto+NEWLINE);
	rf.writeBytes("Date:"+(new Date())+NEWLINE);
	rf.write(("Subject:"+subj+NEWLINE).getBytes(UTF8));
	rf.writeBytes("Reply-To:"+from+NEWLINE);
	rf.writeBytes(NEWLINE);
	rf.write((body+NEWLINE).getBytes(UTF8));
	rf.close();
    }

    /**
     * Stores the full letter in the list's directory, with Reply-To set to the list so that
     * replies go back to it. Each subscriber then gets a stub of the same base name in the list
     * folder created by subscribeUser.
     */
    private void letterToList(String from,String to,String sto,String scc,
			      String subj,String body)
	throws IOException
    {
	String list=to+separator+getId(from)+"."+NEW_EXT;
	String letName=cnf.get(DIR)+LISTS+
	    separator+list;
	RandomAccessFile rf=new RandomAccessFile(letName,"rw");
	rf.seek(0);
	rf.writeBytes("From:"+from+NEWLINE);
	rf.writeBytes("To:"+sto+NEWLINE);
	rf.writeBytes("Date:"+(new Date())+NEWLINE);
	rf.write(("Subject:"+subj+NEWLINE).getBytes(UTF8));
	rf.writeBytes("Reply-To:"+to+NEWLINE);
	rf.writeBytes(NEWLINE);
	rf.write((body+NEWLINE).getBytes(UTF8));
	rf.close();
	// ---redirect letter---
	// each subscriber gets a stub: an empty line and the letter's path in the list
	Enumeration en=((Hashtable)subscribe.get(to)).keys();
	while (en.hasMoreElements())
	{
	    String entry=(String)en.nextElement();
	    String name=getUserBase(entry)+
		to+separator+getId(from)+"."+NEW_EXT;
	    rf=new RandomAccessFile(name,"rw");
	    rf.seek(0);
	    rf.writeBytes(NEWLINE);
	    // The stub holds the path relative to Lists, for example "dev/ann1700.new", which
	    // displayLetter, writeLetter and getFromAndSubject append to DIR/Lists/.
	    rf.writeBytes(list+NEWLINE);
	    rf.close();
	}
    }

    /**
     * Names a letter by its sender followed by the current time in milliseconds.
     */
    private String getId(String name)
    {
	long v=System.currentTimeMillis();
	return name+String.valueOf(v);
    }

    /**
     * Returns DIR/Users/<user>/ with a trailing separator, so callers append folder and file names
     * directly.
     */
    private String getUserBase(String user)
    {
	return cnf.get(DIR)
	    +USERS+separator+user+separator;
    }

    /**
     * Resolves both paths canonically. The user's directory must sit directly under Users, which
     * rejects names containing ".." or separators, and the path must lie strictly below that
     * directory. Example: ".../Users/ann/../bob/x" resolves under bob and fails for ann. An
     * IOException gives false.
     */
    private boolean inUserBase(String user, String path)
    {
	try
	{
	    File users=new File(cnf.get(DIR)+USERS).getCanonicalFile();
	    File base=new File(getUserBase(user)).getCanonicalFile();
	    if (!users.equals(base.getParentFile())) return false;
	    return new File(path).getCanonicalPath().
		startsWith(base.getPath()+File.separator);
	}
	catch (IOException e) { return false; }
    }

    private void dummy(){}
}
