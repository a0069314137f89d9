/*
 * Builds a core-only metadata record on top of imsMaster. Its writer emits the XML prolog, a core
 * DTD declaration and a RECORD holding the meta-metadata, general, lifecycle, technical, rights
 * and classification sections. The educational, relation and annotation sections the parent can
 * hold are left out.
 */
package ims;

public class imsCore extends imsMaster {

	/**
	 * Leaves every section null, so imsWrite2XMLString fails on the first section until the
	 * sections are set.
	 */
	public imsCore() {
		super();
	}

  public imsCore(imsMetaMetaData metametadata,
		  imsGeneral general,
		  imsLifeCycle lifecycle,
		  imsTechnical technical,
		  imsRights rights,
		  imsClassification[] classification) {

	  this.general = general;
	  this.classification = classification;
	  this.lifecycle = lifecycle;
	  this.metametadata = metametadata;
	  this.technical = technical;
	  this.rights = rights;

  }
  
  /**
   * Every section and the classification array must be non-null. rights gets no trailing newline,
   * so the first CLASSIFICATION starts on the same line.
   */
  public String imsWrite2XMLString() {

    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE RECORD SYSTEM \"http://www.imsproject.org/xml/IMSCOR01.dtd\">\n");
    sb.append("<RECORD xmlns=\"http://www.imsproject.org/metadata/\">\n");

    sb.append(metametadata.imsWrite2XMLString() + "\n");
    sb.append(general.imsWrite2XMLString() + "\n");
    sb.append(lifecycle.imsWrite2XMLString() + "\n");
    sb.append(technical.imsWrite2XMLString() + "\n");
    sb.append(rights.imsWrite2XMLString());

    for (int i = 0; i < classification.length; i++)
		sb.append(classification[i].imsWrite2XMLString() + "\n");

    sb.append("</RECORD>");
    return sb.toString();
  }

}
