package ims;

/**
 * Note attached to the record: who made it, when, and what it says.
 */
public class imsAnnotation extends Any {

	public imsVCard vcard;
	public imsDateTime datetime;
	public imsLangString description;
	
	
	public imsAnnotation( imsVCard vcard, imsDateTime datetime, imsLangString description) {
		this.vcard = vcard;
		this.datetime = datetime;
		this.description = description;
	}

  /**
   * All three fields must be non-null. The date is appended bare because imsDateTime writes its
   * own DATE element.
   */
  public String imsWrite2XMLString() {

    StringBuffer sb = new StringBuffer("<ANNOTATION>");
    sb.append("<PERSON>\n");
    sb.append(vcard.imsWrite2XMLString());
    sb.append("</PERSON>\n");
    sb.append(datetime.imsWrite2XMLString());
    sb.append("<DESCRIPTION>\n");
    sb.append(description.imsWrite2XMLString());
    sb.append("</DESCRIPTION>\n");
    sb.append("</ANNOTATION>");
    return sb.toString();
  }
}
