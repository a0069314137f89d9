import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Enumeration;

import org.apache.java.util.SGMLTag;

/**
 * Parses the tags of a small page one after another and prints each one.
 * Run from the project's root after the build:
 *   java -cp target/classes examples/SGMLTagExample.java
 */
public class SGMLTagExample {
    public static void main(String[] args) throws Exception {
        String page = "<html><!-- a comment <b> --><img src=\"a.gif\" alt='A picture' width=40>"
                + "text<!--#include virtual=\"/footer.html\" --></html>";

        int offset = 0;
        while (true) {
            SGMLTag tag = new SGMLTag(page, offset);
            if (tag.getOffset() < 0) {
                break;
            }
            System.out.println(tag.getName() + " from " + tag.start + " to " + tag.end
                    + (tag.isWellFormed() ? "" : " (malformed)"));
            for (Enumeration e = tag.attributes(false); e != null && e.hasMoreElements();) {
                String name = (String) e.nextElement();
                System.out.println("  " + name + " = " + tag.value(name, null));
            }
            offset = tag.end;
        }
        SGMLTag img = new SGMLTag(page, page.indexOf("<img"));
        System.out.println("IMG height, with a default: " + img.value("height", "unset"));

        // The same tags read one after another from a Reader.
        BufferedReader reader = new BufferedReader(new StringReader(page));
        for (SGMLTag tag = new SGMLTag(reader); !tag.finished(); tag = new SGMLTag(reader)) {
            System.out.println("read " + tag);
        }
    }
}
