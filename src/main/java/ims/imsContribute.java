/*
 * Records one contribution as a CONTRIBUTE element: a role, the contributing people as vCards, and
 * a date.
 */
package ims;

public class imsContribute extends Any {

	public imsLangString role;
	public imsDateTime datetime;
	public imsVCard[] vcards;

    public imsContribute( imsLangString role, imsVCard[] vcards, imsDateTime datetime) {

		this.role = role;
		this.vcards = vcards;
		this.datetime = datetime;

    }

    /**
     * role, vcards and datetime must all be non-null. Each vCard gets its own CENTITY wrapper, so
     * an empty array writes none. The date follows last and writes its own DATE element.
     */
    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer();

		sb.append("<CONTRIBUTE>\n");
		sb.append("<ROLE>\n");
		sb.append(role.imsWrite2XMLString());
		sb.append("</ROLE>\n");

		for (int i=0; i<vcards.length; i++) {
			sb.append("<CENTITY>\n");
			sb.append(vcards[i].imsWrite2XMLString());
			sb.append("</CENTITY>\n");
		}

		sb.append(datetime.imsWrite2XMLString());
		sb.append("</CONTRIBUTE>\n");
		return sb.toString();

    }
}
