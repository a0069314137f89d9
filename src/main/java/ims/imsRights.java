package ims;

/**
 * IMS Rights.
 */
public class imsRights extends Any
{
  imsLangString description[], copyrightorotherresitrctions, cost;


  public imsRights (imsLangString cost, imsLangString copyrightorotherresitrctions, imsLangString description[])
  {
    this.cost = cost;
    this.copyrightorotherresitrctions = copyrightorotherresitrctions;
    this.description = description;
  }

  public String imsWrite2XMLString ()
  {
    StringBuffer strbuf = new StringBuffer ("<RIGHTS>\n");

    strbuf.append (new StringBuffer ("<COST>\n")
                   .append(cost.imsWrite2XMLString())
                   .append ("</COST>\n")
                   .toString ());
    strbuf.append ("<COPYRIGHTOROTHERRESTRICTIONS>\n");
    strbuf.append (copyrightorotherresitrctions.imsWrite2XMLString());
    strbuf.append ("</COPYRIGHTOROTHERRESTRICTIONS>\n");
    strbuf.append ("<DESCRIPTION>\n");
    // An empty description array still yields an empty DESCRIPTION element.
    for (int i = 0; i < description.length; i++)
      strbuf.append (description[i].imsWrite2XMLString ());
    strbuf.append ("</DESCRIPTION>\n");

    strbuf.append ("</RIGHTS>\n");

    return strbuf.toString ();
  }
}
