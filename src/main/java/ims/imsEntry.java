/*
 * Pairs a language-string label with an optional id. It writes an ID element only when an id is
 * set, followed by an ENTRY element.
 */
package ims;

public class imsEntry extends Any {

	public imsLangString label;
	public String id;

    public imsEntry(imsLangString label) {
		this.label = label;
		this.id = null;
    }

    public imsEntry(imsLangString label, String id) {
		this.label = label;
		this.id = id;
    }


    /**
     * label must be non-null. The one-argument constructor leaves id null, so only ENTRY is
     * written.
     */
    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer();

		if (id != null)
			sb.append("<ID>" + id + "</ID>\n");
		sb.append("<ENTRY>\n");
		sb.append(label.imsWrite2XMLString());
		sb.append("</ENTRY>\n");

		return sb.toString();

    }
}
