/*
 * Wraps a date-time string and an optional language-string description, and writes both inside one
 * DATE element.
 */
package ims;

public class imsDateTime extends Any {

    public String datetime;
    public imsLangString description;

    public imsDateTime(String datetime) {
        this.datetime = datetime;
        this.description = null;
    }

    public imsDateTime(String datetime, imsLangString description) {
        this.datetime = datetime;
        this.description = description;
    }

    public String imsWrite2XMLString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<DATE>\n");
        // No newline follows DATETIME, so DESCRIPTION or the closing tag continues on the same
        // line. A null datetime is written as the text null.
        sb.append("<DATETIME>" + datetime + "</DATETIME>");
        // The one-argument constructor leaves description null, and the DESCRIPTION element is
        // then omitted.
        if (description != null)
		sb.append("<DESCRIPTION>\n" + description.imsWrite2XMLString() + "</DESCRIPTION>\n");
        sb.append("</DATE>\n");
        return sb.toString();
    }
}
