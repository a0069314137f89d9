/*
 * Describes the lifecycle of a resource as a LIFECYCLE element: a version, an optional status, and
 * the contributions.
 */
package ims;

public class imsLifeCycle extends Any{

    public imsLangString version;
    public imsLangString status;
    public imsContribute[] contribute;

    /**
     * status stays null, so no STATUS element is written.
     */
    public imsLifeCycle(imsLangString version, imsContribute[] contribute) {
		this.version = version;
		this.contribute = contribute;
		this.status = null;
    }

    public imsLifeCycle(imsLangString version, imsLangString status, imsContribute[] contribute) {
		this.version = version;
		this.contribute = contribute;
		this.status = status;
    }

    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer("<LIFECYCLE>\n");
		sb.append("<VERSION>" + version.imsWrite2XMLString() + "</VERSION>\n");
		if (status != null)
			sb.append("<STATUS>" + status.imsWrite2XMLString() + "</STATUS>\n");
		// contribute must be non-null. Each contribution writes its own CONTRIBUTE element, so an
		// empty array writes none.
		for (int i=0; i<contribute.length; i++)
			sb.append(contribute[i].imsWrite2XMLString());
		// No trailing newline here; imsMaster appends one.
		sb.append("</LIFECYCLE>");
		return sb.toString();

    }
}
