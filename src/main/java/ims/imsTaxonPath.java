package ims;

/**
 * IMS Taxonpath.
 */
public class imsTaxonPath extends Any
{
  public String source;
  public imsEntry taxon[];


  public imsTaxonPath (String source, imsEntry taxon[])
  {
    this.source = source;
    this.taxon = taxon;
  }

  public String imsWrite2XMLString ()
  {
    StringBuffer strbuf = new StringBuffer ("<TAXONPATH>\n");

    // SOURCE stays on one line. A null source is written as the text "null".
    strbuf.append (new StringBuffer ("<SOURCE>")
                   .append (source)
                   .append ("</SOURCE>\n")
                   .toString ());

    // Each entry gets its own TAXON wrapper, so an empty array leaves only SOURCE.
    for (int i = 0; i<taxon.length; i++)
      strbuf.append (new StringBuffer ("<TAXON>\n")
                     .append (taxon[i].imsWrite2XMLString ())
                     .append ("</TAXON>\n")
                     .toString ());
    strbuf.append ("</TAXONPATH>\n");

    return strbuf.toString ();
  }
}
