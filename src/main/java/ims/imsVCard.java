/*
 * Holds contact details and writes them as a vCard text block wrapped in a VCARD element, with one
 * property per line between BEGIN:VCARD and END:VCARD.
 */
package ims;

/**
 * IMS VCard.
 */
public class imsVCard extends Any
{
  public String fn, org, email, address, phone;

  public imsVCard (String fn,
                   String org,
                   String email,
                   String address,
		   String phone)
  {
    this.fn = fn;
    this.org = org;
    this.email = email;
    this.address = address;
    this.phone = phone;
  }

  public String imsWrite2XMLString ()
  {
    StringBuffer strbuf = new StringBuffer ();
    strbuf.append ("<VCARD>\nBEGIN:VCARD\n");

    // Fields are not checked, so a null field comes out as the text null after its property
    // prefix.
    strbuf.append ("FN:" + fn + "\n");
    strbuf.append ("ORG:" + org + "\n");
    strbuf.append ("EMAIL;INTERNET:" + email + "\n");
    strbuf.append ("LABEL;QUOTED-PRINTABLE:" + address + "\n");
    strbuf.append ("TEL;VOICE:" + phone + "\n");

    strbuf.append ("END:VCARD\n</VCARD>\n");

    return strbuf.toString ();
  }
}
