/*
 * Describes a technical requirement as a REQUIREMENTS element: its type, its name, and its minimum
 * and maximum versions.
 */
package ims;

public class imsRequirements extends Any {

	public imsLangString type;
	public imsLangString name;
	public String minimumversion;
	public String maximumversion;

    public imsRequirements( imsLangString type, imsLangString name, String minimumversion, String maximumversion) {

		this.type = type;
		this.name = name;
		this.minimumversion = minimumversion;
		this.maximumversion = maximumversion;

    }

    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer();
		sb.append("<REQUIREMENTS>\n");

		// A null type or name does not throw. The conditional yields null, and string
		// concatenation renders it as the text null inside the element.
		sb.append("<TYPE>" + (type != null ? type.imsWrite2XMLString() : null) + "</TYPE>\n");
		sb.append("<NAME>" + (name != null ? name.imsWrite2XMLString() : null) + "</NAME>\n");
		// The version bounds are plain text, so a null bound is also written as the text null.
		sb.append("<MINIMUMVERSION>" + minimumversion + "</MINIMUMVERSION>\n");
		sb.append("<MAXIMUMVERSION>" + maximumversion + "</MAXIMUMVERSION>\n");

		sb.append("</REQUIREMENTS>");

		return sb.toString();

    }
}
