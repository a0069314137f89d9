/*
 * Holds the general section of a record and writes it as a GENERAL element. Title, catalog
 * entries, languages and descriptions are always written. Keywords, coverage, structure and
 * aggregation level appear only when they are non-null, and the shorter constructor sets all four
 * to null. The identifier field is not written by imsWrite2XMLString.
 */
package ims;

public class imsGeneral extends Any {

	public String identifier;
	public imsLangString title;
	public imsCatalogEntry[] catalogentry;
	public String[] language;
	public imsLangString[] description;
	public imsLangString[] keywords;
	public imsLangString[] coverage;
	public imsLangString structure;
	public String aggregationlevel;

	/**
	 * Leaves the four optional fields null, so the writer skips them.
	 */
	public imsGeneral(imsLangString title, imsCatalogEntry[] catalogentry, String[] language, imsLangString[] description) {

		this.title = title;
		this.catalogentry = catalogentry;
		this.language = language;
		this.description = description;
		this.keywords = null;
		this.coverage = null;
		this.structure = null;
		this.aggregationlevel = null;

	}

	public imsGeneral(imsLangString title, imsCatalogEntry[] catalogentry, String[] language, imsLangString[] description, imsLangString[] keywords, imsLangString[] coverage, imsLangString structure, String aggregationlevel) {

		this.title = title;
		this.catalogentry = catalogentry;
		this.language = language;
		this.description = description;
		this.keywords = keywords;
		this.coverage = coverage;
		this.structure = structure;
		this.aggregationlevel = aggregationlevel;

	}

    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer("<GENERAL>\n");

		// No newline after the TITLE opening tag, so the first LANGSTRING shares its line.
		sb.append("<TITLE>" + title.imsWrite2XMLString() + "</TITLE>\n");
		// All catalog entries share one CATALOGENTRY wrapper, while imsMetaMetaData wraps each
		// entry separately. An empty array writes an empty wrapper.
		sb.append("<CATALOGENTRY>\n");
		for (int i = 0; i < catalogentry.length; i++) {
			sb.append(catalogentry[i].imsWrite2XMLString());
		}
		sb.append("</CATALOGENTRY>\n");

		for (int i = 0; i < language.length; i++) {
			sb.append("<LANGUAGE>" + language[i] + "</LANGUAGE>\n");
		}

		// Descriptions share one DESCRIPTION element. Keywords and coverage below instead get one
		// element per entry, so three keywords give three KEYWORDS elements.
		sb.append("<DESCRIPTION>\n");
		for (int i = 0; i < description.length; i++) {
			sb.append(description[i].imsWrite2XMLString());
		}
		sb.append("</DESCRIPTION>\n");

		if (keywords != null) {
			for (int i = 0; i < keywords.length; i++) {
				sb.append("<KEYWORDS>\n" + keywords[i].imsWrite2XMLString() + "</KEYWORDS>\n");
			}
		}
		if (coverage != null) {
			for (int i = 0; i < coverage.length; i++) {
				sb.append("<COVERAGE>\n" + coverage[i].imsWrite2XMLString() + "</COVERAGE>\n");
			}
		}
		if (structure != null) {
			sb.append("<STRUCTURE>\n" + structure.imsWrite2XMLString() + "</STRUCTURE>\n");
		}
		// aggregationlevel is plain text rather than a language string, so it is inserted without
		// LANGSTRING tags.
		if (aggregationlevel != null) {
			sb.append("<AGGREGATIONLEVEL>" + aggregationlevel + "</AGGREGATIONLEVEL>\n");
		}


		sb.append("</GENERAL>");
		return sb.toString();

	}
}
