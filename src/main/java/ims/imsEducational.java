/*
 * Holds the educational traits of a resource and writes them as one EDUCATIONAL element.
 * Language-string values are delegated to imsLangString and wrapped in their own element tags,
 * while plain strings are inserted directly as element text. The writer checks no field for null,
 * so a missing object or array makes it fail.
 */
package ims;

public class imsEducational extends Any {

	public imsLangString interactivitytype;
	public imsLangString[] learningresourcetype;
	public String interactivitylevel;
	public String semanticdensity;
	public imsLangString[] intendedenduserrole;
	public imsLangString[] learningcontext;
	public imsLangString[] typicalagerange;
	public String difficulty;
	public imsDateTime typicallearningtime;
	public imsLangString description;
	public String[] language;

    /**
     * Stores each argument as given, so later changes to a passed array show up in the output.
     */
    public imsEducational( imsLangString interactivitytype,
						   imsLangString[] learningresourcetype,
						   String interactivitylevel,
						   String semanticdensity,
						   imsLangString[] intendedenduserrole,
						   imsLangString[] learningcontext,
						   imsLangString[] typicalagerange,
						   String difficulty,
						   imsDateTime typicallearningtime,
						   imsLangString description,
						   String[] language) {

		this.interactivitytype = interactivitytype;
		this.learningresourcetype = learningresourcetype;
		this.interactivitylevel = interactivitylevel;
		this.semanticdensity = semanticdensity;
		this.intendedenduserrole = intendedenduserrole;
		this.learningcontext = learningcontext;
		this.typicalagerange = typicalagerange;
		this.difficulty = difficulty;
		this.typicallearningtime = typicallearningtime;
		this.description = description;
		this.language = language;

    }

    public String imsWrite2XMLString() {

		StringBuffer sb;
		// No newline after the opening tag, so INTERACTIVITYTYPE starts on the same line.
		sb = new StringBuffer("<EDUCATIONAL>");

		sb.append("<INTERACTIVITYTYPE>\n" + interactivitytype.imsWrite2XMLString() + "</INTERACTIVITYTYPE>\n");
		// Multi-valued fields repeat their element once per entry. For example, two learning
		// resource types give two LEARNINGRESOURCETYPE elements, and an empty array gives none.
		for (int i=0; i<learningresourcetype.length; i++) {
			sb.append("<LEARNINGRESOURCETYPE>\n" + learningresourcetype[i].imsWrite2XMLString() + "</LEARNINGRESOURCETYPE>\n");
		}
		// interactivitylevel, semanticdensity and difficulty are plain text, so a null value is
		// written as the text null.
		sb.append("<INTERACTIVITYLEVEL>" + interactivitylevel + "</INTERACTIVITYLEVEL>\n");
		sb.append("<SEMANTICDENSITY>" + semanticdensity + "</SEMANTICDENSITY>\n");
		for (int i=0; i<intendedenduserrole.length; i++) {
			sb.append("<INTENDEDENDUSERROLE>\n" + intendedenduserrole[i].imsWrite2XMLString() + "</INTENDEDENDUSERROLE>\n");
		}
		for (int i=0; i<learningcontext.length; i++) {
			sb.append("<LEARNINGCONTEXT>\n" + learningcontext[i].imsWrite2XMLString() + "</LEARNINGCONTEXT>\n");
		}
		for (int i=0; i<typicalagerange.length; i++) {
			sb.append("<TYPICALAGERANGE>\n" + typicalagerange[i].imsWrite2XMLString() + "</TYPICALAGERANGE>\n");
		}
		sb.append("<DIFFICULTY>" + difficulty + "</DIFFICULTY>\n");
		// typicallearningtime writes its own DATE element, so the nesting is TYPICALLEARNINGTIME,
		// then DATE, then DATETIME.
		sb.append("<TYPICALLEARNINGTIME>\n" + typicallearningtime.imsWrite2XMLString() + "</TYPICALLEARNINGTIME>\n");
		sb.append("<DESCRIPTION>\n" + description.imsWrite2XMLString() + "</DESCRIPTION>\n");
		// Each language code becomes its own LANGUAGE element, placed last, after DESCRIPTION.
		for (int i=0; i<language.length; i++) {
			sb.append("<LANGUAGE>" + language[i] + "</LANGUAGE>\n");
		}


		// No trailing newline here; imsMaster appends one after this element.
		sb.append("</EDUCATIONAL>");
		return sb.toString();

    }
}
