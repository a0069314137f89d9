/*
 * Holds a location string and an optional type, and writes them as a LOCATION element with the
 * type as a TYPE attribute.
 */
package ims;

public class imsLocation extends Any {

	public String type;
	public String location;

    public imsLocation( String location) {
		this.location = location;
		this.type = null;
    }

    public imsLocation( String location, String type) {

		this.location = location;
		this.type = type;
    }

    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer();

		sb.append("<LOCATION");
		// The attribute is omitted when type is null. For example, location x with type URI gives
		// LOCATION TYPE="URI" wrapping the text x.
		if (type != null)
			sb.append(" TYPE=\"" + type + "\"");
		sb.append(">" + location);
		sb.append("</LOCATION>\n");

		return sb.toString();

    }
}
