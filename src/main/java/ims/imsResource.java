/*
 * Holds a resource description and writes it as a RESOURCE element that contains DESCRIPTION.
 */
package ims;

public class imsResource extends Any {

	public String identifier;
	public imsLangString description;
	
	/**
	 * identifier is set to null here and is not written by imsWrite2XMLString. description must be
	 * non-null.
	 */
	public imsResource(imsLangString description) {
	
		this.description = description;
		this.identifier = null;

	}

	public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer("<RESOURCE>\n");

		sb.append("<DESCRIPTION>\n");
		sb.append(description.imsWrite2XMLString());
		sb.append("</DESCRIPTION>\n");

		sb.append("</RESOURCE>");

		return sb.toString();

	}
}
