/*
 * Holds the technical metadata of an IMS record and renders it as a TECHNICAL XML fragment. Format
 * and location must be given. Size, requirements, installation remarks, other platform
 * requirements and duration are optional and are written only when non-null. The short constructor
 * nulls all of these, so its output carries only formats and locations.
 */
package ims;

/**
 * IMS Technical.
 */
public class imsTechnical extends Any
{
  public imsLangString     format[];
  public String            size;
  public imsLocation       location[];
  public imsRequirements   requirements[];
  public imsLangString     installationremarks;
  public imsLangString     otherplatformrequirements;
  public imsDateTime       duration;

  /**
   * Only fills format and location, so client can numb over the
   * other params.
   */
  public imsTechnical (imsLangString format[],
                       imsLocation location[])
  {
    this.format = format;
    this.location = location;
    // These nulls are what make imsWrite2XMLString leave out size, requirements, remarks and duration.
    size = null;
    requirements = null;
    installationremarks = null;
    otherplatformrequirements = null;
    duration = null;
  }

  public imsTechnical (imsLangString format[],
                       imsLocation location[],
                       String size,
                       imsRequirements requirements[],
                       imsLangString installationremarks,
                       imsLangString otherplatformrequirements,
                       imsDateTime duration)
  {
    this.format = format;
    this.location = location;
    this.size = size;
    this.requirements = requirements;
    this.installationremarks = installationremarks;
    this.otherplatformrequirements = otherplatformrequirements;
    this.duration = duration;
  }


  public String imsWrite2XMLString ()
  {
    StringBuffer strbuf = new StringBuffer ("<TECHNICAL>\n");
    strbuf.append ("<FORMAT>");
    // All format entries share a single FORMAT element, while location and requirement entries are
    // appended without any wrapper from this method.
    for (int i = 0; i < format.length; i++)
      strbuf.append (format[i].imsWrite2XMLString ());
    strbuf.append ("</FORMAT>\n");

    if (size != null)
      strbuf.append ("<SIZE>" + size + "</SIZE>\n");

    // Unlike requirements below, location has no null check, so it must be non-null.
    for (int i = 0; i < location.length; i++)
      strbuf.append (location[i].imsWrite2XMLString ());

    if (requirements != null)
      for (int i = 0; i < requirements.length; i++)
        strbuf.append (requirements[i].imsWrite2XMLString ());

    if (installationremarks != null)
      strbuf.append ("<INSTALLATIONREMARKS>\n" + installationremarks.imsWrite2XMLString ()
                     + "</INSTALLATIONREMARKS>\n");

    if (otherplatformrequirements != null)
      strbuf.append ("<OTHERPLATFORMREQUIREMENTS>" + otherplatformrequirements.imsWrite2XMLString ()
                     + "</OTHERPLATFORMREQUIREMENTS>\n");

    if (duration != null)
      strbuf.append (duration.imsWrite2XMLString ());

    // This closing tag has no trailing newline, unlike the RIGHTS and TAXONPATH fragments.
    strbuf.append ("</TECHNICAL>");

    return strbuf.toString ();
  }
}
