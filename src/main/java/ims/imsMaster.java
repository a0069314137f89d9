/*
 * Assembles a full metadata record from its section objects and writes it as one XML document. A
 * separate helper saves a given string to a file. The writer emits the prolog and DTD line, then
 * RECORD with its sections in a fixed order: meta-metadata, general, lifecycle, technical,
 * optional educational, rights, optional relations and annotations, then classifications. imsCore
 * extends this class and reuses its protected fields.
 */
package ims;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class imsMaster extends Any {

    protected imsGeneral general;
    protected imsLifeCycle lifecycle;
    protected imsMetaMetaData metametadata;
    protected imsTechnical technical;
	private imsEducational educational;
    protected imsRights rights;
    private imsRelation[] relation;
    private imsAnnotation[] annotation;
    protected imsClassification[] classification;

	/**
	 * Leaves every section null, so writing fails until the sections are set.
	 */
	public imsMaster() {

	}

  public imsMaster(imsMetaMetaData metametadata,
		  imsGeneral general,
		  imsLifeCycle lifecycle,
		  imsTechnical technical,
		  imsEducational educational,
		  imsRights rights,
		  imsRelation[] relation,
		  imsAnnotation[] annotation,
		  imsClassification[] classification) {

	  this.general = general;
	  this.classification = classification;
	  this.lifecycle = lifecycle;
	  this.metametadata = metametadata;
	  this.technical = technical;
	  this.rights = rights;
	  this.educational = educational;
	  this.relation = relation;
	  this.annotation = annotation;

  }
  
  public String imsWrite2XMLString() {
  
    StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    // No newline after DOCTYPE, so RECORD opens on the same line.
    sb.append("<!DOCTYPE RECORD SYSTEM \"http://www.imsproject.org/xml/IMS-MD01.dtd\">");
    sb.append("<RECORD xmlns=\"http://www.imsproject.org/metadata/\">\n");

    // These four sections, rights and the classification array must be non-null. Educational,
    // relation and annotation may be null and are then skipped.
    sb.append(metametadata.imsWrite2XMLString() + "\n");
    sb.append(general.imsWrite2XMLString() + "\n");
    sb.append(lifecycle.imsWrite2XMLString() + "\n");
    sb.append(technical.imsWrite2XMLString() + "\n");
	if (educational != null)
		sb.append(educational.imsWrite2XMLString() + "\n");
    // rights gets no newline, so the next element follows on the same line.
    sb.append(rights.imsWrite2XMLString());

	if (relation != null) {
		for (int i = 0; i < relation.length; i++)
			sb.append(relation[i].imsWrite2XMLString() + "\n");
	}

	if (annotation != null) {
		for (int i = 0; i < annotation.length; i++)
			sb.append(annotation[i].imsWrite2XMLString() + "\n");
	}

    for (int i = 0; i < classification.length; i++)
		sb.append(classification[i].imsWrite2XMLString() + "\n");

    sb.append("</RECORD>");
    return sb.toString();
  }

  /**
   * Appends .xml to filename, so passing record writes record.xml. It writes the content argument,
   * not this record, so pass imsWrite2XMLString() to save the record.
   */
  public void imsWrite2XMLFile(String filename, String content) throws IOException{

    File f = new File(filename+".xml");
    FileWriter fw = new FileWriter(f);

    try {
      fw.write(content);
    } finally {
      fw.close();
    }

}
}
