/*
 * Integration tests for the WebMail servlet at /webmail: signing up and logging in, sending and
 * reading letters, folder paging, moving and deleting letters, the address book, password changes,
 * mailing lists and configuration errors. Every test signs up new users whose names end in ID,
 * because the mail data under target survives between runs. Helpers sign users up, send letters
 * and read letter ids from folder pages. Each user has a Browser of its own, whose wmu cookie ties
 * requests to that user's login. Two tests deploy further contexts of the same webapp in order to
 * change the WebMail servlet's init parameters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebMailTest {

    /** Names of this run, as the mail data in target/ outlives it. */
    static final String ID = Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void start() throws Exception {
        // Only the shared server is needed; the tests that want their own contexts add them
        // themselves.
        WebApp.start();
    }

    /**
     * Posts the sign-up form with matching passwords pw. A redirect to /webmail marks success, and
     * the returned Browser is then used as that user.
     */
    static WebApp.Browser signUp(String name) throws Exception {
        WebApp.Browser browser = new WebApp.Browser();
        browser.post("/webmail?Login1", WebApp.form("wmu", name, "pwd", "pw", "pwd1", "pw"));
        assertEquals(WebApp.BASE + "/webmail", browser.location);
        return browser;
    }

    static void send(WebApp.Browser browser, String from, String to, String subject, String body) throws Exception {
        // Posts to act=send with the recipient, an empty cc, the subject and the body; a redirect
        // is the expected answer.
        browser.post("/webmail?act=send&wmu=" + from, WebApp.form("to", to, "cc", "", "subject", subject, "body", body));
        assertEquals(302, browser.status);
        Thread.sleep(2); // a letter's file is named by the millisecond
    }

    /** The letters of the current folder, as the links of the folder list give them. */
    static List<String> letters(WebApp.Browser browser, String user, String query) throws Exception {
        // Collects the ind value of each act=let link, up to its closing quote, in page order. The
        // query may add a page number, and the fetched page remains in browser.body for further
        // checks.
        Matcher m = Pattern.compile("act=let&wmu=" + user + "&ind=([^\"]+)\"").matcher(
                browser.get("/webmail?act=read&wmu=" + user + query));
        List<String> found = new ArrayList<>();
        while (m.find()) {
            found.add(m.group(1));
        }
        return found;
    }

    @Test
    public void signUpLogInAndOut() throws Exception {
        String ann = "ann" + ID;
        WebApp.Browser browser = new WebApp.Browser();
        // Without a login, /webmail shows the login form.
        assertTrue(browser.get("/webmail").contains("<form method=post action=\"http://localhost:8080/webmail?Login\">"));
        // The Sign Up button leads to the form that posts to Login1.
        assertTrue(browser.post("/webmail?Login", WebApp.form("sign", "Sign Up")).contains("webmail?Login1"));
        browser.post("/webmail?Login1", WebApp.form("wmu", ann, "pwd", "pw", "pwd1", "pw"));
        assertEquals(WebApp.BASE + "/webmail", browser.location);

        String frames = browser.get("/webmail");
        // Once logged in, /webmail is a frameset with the menu (act=1) on the left and the content
        // (act=2) on the right.
        assertTrue(frames, frames.contains("<frame name=left src=\"http://localhost:8080/webmail?wmu=" + ann + "&act=1\">"));
        assertTrue(frames.contains("<frame name=right src=\"http://localhost:8080/webmail?wmu=" + ann + "&act=2\">"));
        String menu = browser.get("/webmail?wmu=" + ann + "&act=1");
        for (String act : new String[] { "read", "write", "Folders", "Lists", "abk", "chpwd" }) {
            assertTrue(act, menu.contains("webmail?act=" + act + "&wmu=" + ann + "\" target=right>"));
        }
        assertTrue(menu.contains("webmail?act=logout\" target=_top>Logout"));

        // Logout answers with a redirect, after which /webmail no longer shows the frameset.
        browser.get("/webmail?act=logout");
        assertEquals(302, browser.status);
        assertFalse(browser.get("/webmail").contains("frameset"));
        // the query's user name is no login
        String book = browser.get("/webmail?act=abk&wmu=" + ann);
        assertTrue(book, book.contains("please, login again") && !book.contains("Address book"));

        // A name that is already taken is refused; differing password fields are refused as wrong
        // settings.
        assertTrue(browser.post("/webmail?Login1", WebApp.form("wmu", ann, "pwd", "x", "pwd1", "x")).contains("Duplicate user name"));
        assertTrue(browser.post("/webmail?Login1", WebApp.form("wmu", "x" + ann, "pwd", "x", "pwd1", "y")).contains("Wrong settings"));

        assertTrue(browser.post("/webmail?Login", WebApp.form("login", "Login")).contains("webmail?Login2"));
        // A wrong password sends the browser back to the login page.
        browser.post("/webmail?Login2", WebApp.form("wmu", ann, "pwd", "wrong"));
        assertEquals(WebApp.BASE + "/webmail?Login", browser.location);
        browser.post("/webmail?Login2", WebApp.form("wmu", ann, "pwd", "pw"));
        assertEquals(WebApp.BASE + "/webmail", browser.location);
        // A successful login sets the wmu cookie to the user name.
        assertEquals(ann, browser.cookies.get("wmu"));
        assertTrue(browser.get("/webmail").contains("frameset"));

        browser.get("/webmail?act=logout");
        // After logout, the login form is still filled in with the user name kept in the wmu
        // cookie.
        assertTrue(browser.post("/webmail?Login", WebApp.form("login", "Login")).contains("name=\"wmu\" value=\"" + ann + "\""));
    }

    @Test
    public void sendReadReplyAndForward() throws Exception {
        String ann = "sender" + ID, bob = "reader" + ID;
        WebApp.Browser a = signUp(ann), b = signUp(bob);
        // The write form posts to act=send for the same user.
        assertTrue(a.get("/webmail?act=write&wmu=" + ann).contains("action=\"http://localhost:8080/webmail?act=send&wmu=" + ann + "\""));
        send(a, ann, bob, "Hello", "Hi Bob");
        // Follows the redirect to the page that confirms the sending.
        assertTrue(a.get(a.location).contains("Your message has been send"));
        // An unknown recipient is reported on the page instead of being redirected.
        assertTrue(a.post("/webmail?act=send&wmu=" + ann, WebApp.form("to", "nobody" + ID, "subject", "s", "body", "b"))
                .contains("Wrong address: nobody" + ID));

        List<String> letters = letters(b, bob, "");
        assertEquals(1, letters.size());
        String letter = letters.get(0);
        // A new letter is stored in Private with a .new ending; reading it renames it to .old.
        assertTrue(letter.startsWith("Private/") && letter.endsWith(".new"));
        // In the folder list an unread letter's sender is shown in bold, and the subject has a
        // cell of its own.
        assertTrue(b.body.contains("<B>" + ann + "</B>") && b.body.contains("<td>Hello</td>"));

        String page = b.get("/webmail?act=let&wmu=" + bob + "&ind=" + letter);
        assertTrue(page, page.contains("<br>From:" + ann) && page.contains("<br>Hi Bob"));
        String read = letter.replace(".new", ".old");
        assertEquals(List.of(read), letters(b, bob, ""));
        // Once the letter has been read, nothing in the list is bold.
        assertFalse(b.body.contains("<B>"));

        // Reply fills in the sender as recipient, puts Re: before the subject and quotes the body
        // behind a >.
        page = b.get("/webmail?act=reply&wmu=" + bob + "&ind=" + read);
        assertTrue(page, page.contains("name=to value=\"" + ann + "\""));
        assertTrue(page.contains("value=\"Re:Hello\""));
        assertTrue(page.contains(">Hi Bob"));

        // Forward leaves the recipient empty, keeps the subject and puts the body unquoted on a
        // new line.
        page = b.get("/webmail?act=forward&wmu=" + bob + "&ind=" + read);
        assertTrue(page, page.contains("name=to  width=40"));
        assertTrue(page.contains("value=\"Hello\""));
        assertTrue(page.contains("\nHi Bob") && !page.contains(">Hi Bob"));
    }

    @Test
    public void lettersAreShownAsTheirText() throws Exception {
        String ann = "writer" + ID, bob = "viewer" + ID;
        WebApp.Browser a = signUp(ann), b = signUp(bob);
        // Subject and body carry HTML markup and non-ASCII characters (é, ï, €): the pages must
        // escape the markup and keep the characters unchanged.
        send(a, ann, bob, "<i>Caf\u00e9</i>", "<b>na\u00efve</b> \u20ac");
        String letter = letters(b, bob, "").get(0);
        assertTrue(b.body, b.body.contains("<td>&lt;i&gt;Caf\u00e9&lt;/i&gt;</td>"));
        String page = b.get("/webmail?act=let&wmu=" + bob + "&ind=" + letter);
        assertTrue(page, page.contains("<br>&lt;b&gt;na\u00efve&lt;/b&gt; \u20ac"));
        page = b.get("/webmail?act=reply&wmu=" + bob + "&ind=" + letter.replace(".new", ".old"));
        // The reply form escapes the subject and the quoted body as well.
        assertTrue(page, page.contains("value=\"Re:&lt;i&gt;Caf\u00e9&lt;/i&gt;\"") && page.contains(">&lt;b&gt;na\u00efve"));
    }

    @Test
    public void folderListShowsFifteenLettersAPage() throws Exception {
        String ann = "many" + ID, pat = "pat" + ID;
        WebApp.Browser a = signUp(ann), p = signUp(pat);
        // Sixteen letters: page 1 shows 15 with a forward link only, page 2 shows the last one
        // with a back link only.
        for (int i = 0; i < 16; i++) {
            send(a, ann, pat, "Letter " + i, "Body " + i);
        }
        assertEquals(15, letters(p, pat, "").size());
        assertTrue(p.body.contains("page=2\" target=right>&gt;&gt;") && !p.body.contains("&lt;&lt;"));
        assertEquals(1, letters(p, pat, "&page=2").size());
        assertTrue(p.body.contains("page=1\" target=right>&lt;&lt;") && !p.body.contains("&gt;&gt;"));
    }

    @Test
    public void moveDeleteAndGoToFolders() throws Exception {
        String ann = "mailer" + ID, mo = "mover" + ID;
        WebApp.Browser a = signUp(ann), m = signUp(mo);
        send(a, ann, mo, "First", "one");
        send(a, ann, mo, "Second", "two");
        // Creates the folder Saved, which is then listed with its own Delete button.
        String folders = m.post("/webmail?wmu=" + mo + "&act=Folders1", WebApp.form("nf", "Saved"));
        assertTrue(folders, folders.contains("<td>Saved</td><td><input type=submit value=Delete name=\"_Saved\">"));

        List<String> letters = letters(m, mo, "");
        // Stripping Private/ gives the letter's file name, which is the name of its checkbox
        // field; the field's value is its folder path.
        String first = letters.get(0).substring("Private/".length()), second = letters.get(1).substring("Private/".length());
        assertTrue(m.body.contains("<select name=Folders>") && m.body.contains("<select name=Folders1>"));
        // the browser sends both selects: Goto's shows the current folder, Move's the chosen one
        m.post("/webmail?wmu=" + mo + "&act=move", WebApp.form("Folders", "Private", "Folders1", "Saved", first, "Private/" + first));
        assertEquals(List.of("Private/" + second), letters(m, mo, ""));

        // goto changes the current folder, which later list requests keep showing.
        m.post("/webmail?wmu=" + mo + "&act=goto", WebApp.form("Folders", "Saved", "Folders1", "Private"));
        assertEquals(List.of("Saved/" + first), letters(m, mo, ""));
        assertTrue(m.body.contains("<b>Folder:</b>Saved"));
        // A folder name that climbs into another user's directory is not followed: the list still
        // shows Saved.
        m.post("/webmail?wmu=" + mo + "&act=goto", WebApp.form("Folders", "../" + ann + "/Private"));
        assertEquals(List.of("Saved/" + first), letters(m, mo, ""));

        String page = m.get("/webmail?act=let&wmu=" + mo + "&ind=Saved/" + first);
        // The select on a letter's own page has no fixed name, so the name is read from the page.
        Matcher select = Pattern.compile("<select name=(\\w+)>").matcher(page);
        assertTrue(select.find());
        String read = "Saved/" + first.replace(".new", ".old");
        // Moves the letter, now read and so ending in .old, back to Private from its own page,
        // which leaves Saved empty.
        m.post("/webmail?wmu=" + mo + "&ind=" + read + "&act=move", WebApp.form(select.group(1), "Private", read, read));
        assertEquals(List.of(), letters(m, mo, ""));

        m.post("/webmail?wmu=" + mo + "&act=goto", WebApp.form("Folders", "Private"));
        assertTrue(letters(m, mo, "").contains("Private/" + first.replace(".new", ".old")));
        // Deleting the checked second letter removes it from Private.
        m.post("/webmail?wmu=" + mo + "&act=delete", WebApp.form("Folders", "Private", "Folders1", "Private", second, "Private/" + second));
        assertFalse(letters(m, mo, "").contains("Private/" + second));

        // The _Saved button name picks the folder to delete; an empty nf field adds no folder.
        folders = m.post("/webmail?wmu=" + mo + "&act=Folders1", WebApp.form("nf", "", "_Saved", "Delete"));
        assertFalse(folders.contains("Saved"));
    }

    @Test
    public void addressBookAddsDeletesAndPicks() throws Exception {
        String ann = "book" + ID;
        WebApp.Browser a = signUp(ann);
        // Adding an entry redirects back to the address book, which lists the address with its
        // comment.
        a.post("/webmail?wmu=" + ann + "&act=abk1", WebApp.form("addr", "friend" + ID, "comment", "my friend"));
        assertEquals(WebApp.BASE + "/webmail?wmu=" + ann + "&act=abk", a.location);
        String page = a.get(a.location);
        assertTrue(page, page.contains("<td>friend" + ID + "</td><td>my friend</td>"));
        assertTrue(page.contains("onClick=\"delbook('friend" + ID + "');\""));
        // act=abk3 shows the book as a picker whose entries call f3 with their address.
        assertTrue(a.get("/webmail?wmu=" + ann + "&act=abk3").contains("onClick=\"f3(0,'friend" + ID + "');\""));

        // act=abk2 deletes the entry with that address.
        a.post("/webmail?wmu=" + ann + "&act=abk2", WebApp.form("addr", "friend" + ID, "comment", ""));
        assertFalse(a.get(a.location).contains("friend" + ID));
    }

    @Test
    public void changePasswordChecksTheOldAndTheRetyped() throws Exception {
        String ann = "pwd" + ID;
        WebApp.Browser a = signUp(ann);
        assertTrue(a.get("/webmail?wmu=" + ann + "&act=chpwd").contains("act=chpwd1"));
        String change = "/webmail?wmu=" + ann + "&act=chpwd1";
        // The change is refused when the old password is wrong or when the two new ones differ.
        assertTrue(a.post(change, WebApp.form("pwd", "wrong", "pwd1", "new", "pwd2", "new")).contains("Can not change password."));
        assertTrue(a.post(change, WebApp.form("pwd", "pw", "pwd1", "new", "pwd2", "other")).contains("Can not change password."));
        assertTrue(a.post(change, WebApp.form("pwd", "pw", "pwd1", "new", "pwd2", "new")).contains("Password has been changed."));

        // A fresh Browser with no cookies shows that the old password no longer works and the new
        // one does.
        WebApp.Browser again = new WebApp.Browser();
        again.post("/webmail?Login2", WebApp.form("wmu", ann, "pwd", "pw"));
        assertEquals(WebApp.BASE + "/webmail?Login", again.location);
        again.post("/webmail?Login2", WebApp.form("wmu", ann, "pwd", "new"));
        assertEquals(WebApp.BASE + "/webmail", again.location);
    }

    @Test
    public void mailListsAreManagedSubscribedAndReceiveLetters() throws Exception {
        String news = "news" + ID, temp = "temp" + ID, ann = "poster" + ID, bob = "member" + ID;
        WebApp.Browser admin = new WebApp.Browser();
        // The list management page is reached without any login, while the servlet has its admin
        // init parameter; see noAdminPageWithoutItsInitParameter.
        assertTrue(admin.get("/webmail?welcome").contains("List management"));
        admin.post("/webmail?welcome", WebApp.form("Lists", news, "alist", "Add"));
        String page = admin.post("/webmail?welcome", WebApp.form("Lists", temp, "alist", "Add"));
        // Each list row has a Delete button that calls clk with the list's name.
        assertTrue(page, page.contains("<td>" + temp + "</td><td><input type=button name=\"delete\" value=\"Delete\" onClick=\"clk('" + temp + "');\">"));
        // a Delete button enables the delete field, which Add and Enter leave out
        assertTrue(page.contains("<input type=hidden id=delete name=delete value=Delete disabled>")
                && page.contains("document.getElementById('delete').disabled=false;"));
        // Deleting temp leaves news as the only one of the two still listed.
        page = admin.post("/webmail?welcome", WebApp.form("Lists", temp, "delete", "Delete"));
        assertTrue(page.contains("<td>" + news + "</td>") && !page.contains(temp));

        WebApp.Browser list = new WebApp.Browser();
        // A list name cannot log in with an empty password: the browser is sent back to the login
        // page.
        list.post("/webmail?Login2", WebApp.form("wmu", news, "pwd", ""));
        assertEquals(WebApp.BASE + "/webmail?Login", list.location);
        WebApp.Browser a = signUp(ann), b = signUp(bob);
        String subscribe = "/webmail?act=subscribtion&wmu=" + bob;
        assertTrue(b.get("/webmail?act=Lists&wmu=" + bob).contains("<form method=post action=\"http://localhost:8080" + subscribe + "\""));
        // Each list is a field set to on or off. An unknown list name and the Ok button must not
        // turn into subscriptions, and neither may the act and wmu of the query.
        b.post(subscribe, WebApp.form(news, "off", "nolist" + ID, "on", "Ok", "Ok"));
        assertEquals(WebApp.BASE + "/webmail?act=read&wmu=" + bob, b.location);
        page = b.get("/webmail?act=Lists&wmu=" + bob);
        assertTrue(page, page.contains("name=\"" + news + "\" value=\"on\" checked"));
        assertFalse(page.contains("<td>act</td>") || page.contains("<td>wmu</td>") || page.contains("nolist" + ID));

        // A letter sent to the list reaches the subscriber in a folder named after the list.
        send(a, ann, news, "To all", "Hello list");
        b.post("/webmail?wmu=" + bob + "&act=goto", WebApp.form("Folders", news));
        List<String> letters = letters(b, bob, "");
        assertEquals(1, letters.size());
        assertTrue(b.body.contains("<td>To all</td>"));
        assertTrue(b.get("/webmail?act=let&wmu=" + bob + "&ind=" + letters.get(0)).contains("<br>Hello list"));

        // A form without the list's field, as a cleared checkbox sends it, ends the subscription.
        b.post(subscribe, WebApp.form("Ok", "Ok"));
        assertTrue(b.get("/webmail?act=Lists&wmu=" + bob).contains("name=\"" + news + "\" value=\"off\""));
    }

    @Test
    public void noAdminPageWithoutItsInitParameter() throws Exception {
        // Another context of the same webapp at /noadmin, so its WebMail servlet can have
        // different settings.
        WebAppContext plain = new WebAppContext("src/main/webapp", "/noadmin");
        plain.setExtraClasspath("target/classes"); // a WebMail class of its own
        WebApp.add(plain);
        // The admin parameter is removed before any request reaches this context's servlet.
        plain.getServletHandler().getServlet("WebMail").getInitParameters().remove("admin");
        String page = new WebApp.Browser().get("/noadmin/webmail?welcome");
        // Without it, ?welcome gives the login message instead of list management.
        assertTrue(page, page.contains("please, login again") && !page.contains("List management"));
    }

    @Test
    public void wrongConfigurationShowsItsMessage() throws Exception {
        WebAppContext wrong = new WebAppContext("src/main/webapp", "/wrong");
        wrong.setExtraClasspath("target/classes"); // a WebMail class of its own
        WebApp.add(wrong);
        // Points the configuration at a file that does not exist, which the page must report.
        wrong.getServletHandler().getServlet("WebMail").setInitParameter("config", "no/such/file");
        assertTrue(new WebApp.Browser().get("/wrong/webmail").contains("wrong configuration file. Please contact your admin"));
    }
}
