/*
 * Holds the rights metadata of an IMS record (cost, a restrictions note and an array of
 * descriptions) and renders it as a RIGHTS XML fragment, nesting each part's own XML output inside
 * its element.
 */
package ims;

/**
 * IMS Rights.
 */
public class imsRights extends Any
{
  imsLangString description[], copyrightorotherrestrictions, cost;


  public imsRights (imsLangString cost, imsLangString copyrightorotherrestrictions, imsLangString description[])
  {
    this.cost = cost;
    this.copyrightorotherrestrictions = copyrightorotherrestrictions;
    this.description = description;
  }

  public String imsWrite2XMLString ()
  {
    StringBuffer strbuf = new StringBuffer ("<RIGHTS>\n");

    strbuf.append ("<COST>\n" + cost.imsWrite2XMLString() + "</COST>\n");
    strbuf.append ("<COPYRIGHTOROTHERRESTRICTIONS>\n");
    strbuf.append (copyrightorotherrestrictions.imsWrite2XMLString());
    strbuf.append ("</COPYRIGHTOROTHERRESTRICTIONS>\n");
    strbuf.append ("<DESCRIPTION>\n");
    // All description entries go, in array order, inside one DESCRIPTION element; an empty array
    // gives an empty element.
    for (int i = 0; i < description.length; i++)
      strbuf.append (description[i].imsWrite2XMLString ());
    strbuf.append ("</DESCRIPTION>\n");

    strbuf.append ("</RIGHTS>\n");

    return strbuf.toString ();
  }
}
