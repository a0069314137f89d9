/*
 * Links to another resource by kind, written as a RELATION element that holds KIND and the
 * RESOURCE element of the resource.
 */
package ims;

public class imsRelation extends Any {

	public imsLangString kind;
	public imsResource resource;
	
	public imsRelation(imsLangString kind, imsResource resource) {

		this.kind = kind;
		this.resource = resource;

	}

	public String imsWrite2XMLString() {

		StringBuffer sb;
		// kind and resource must be non-null. No newline follows the opening tag.
		sb = new StringBuffer("<RELATION>");

		sb.append("<KIND>\n" + kind.imsWrite2XMLString() + "</KIND>\n");
		sb.append(resource.imsWrite2XMLString());


		sb.append("</RELATION>");
		return sb.toString();

	}

}
