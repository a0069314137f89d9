/*
 * Holds a taxonomy path, a source string and an ordered array of entries, and writes it as a
 * TAXONPATH XML fragment.
 */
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

    strbuf.append ("<SOURCE>" + source + "</SOURCE>\n");

    // Each entry gets its own TAXON wrapper, in array order.
    for (int i = 0; i<taxon.length; i++)
      strbuf.append ("<TAXON>\n" + taxon[i].imsWrite2XMLString () + "</TAXON>\n");
    strbuf.append ("</TAXONPATH>\n");

    return strbuf.toString ();
  }
}
