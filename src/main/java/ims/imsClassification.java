package ims;

/**
 * The first constructor has no taxon paths, so TAXONPATH is left out of the output.
 */
public class imsClassification extends Any {

	public imsLangString purpose;
    public imsLangString description;
    public imsLangString[] keywords;
    public imsTaxonPath[] taxonpath;

    public imsClassification( imsLangString purpose, imsLangString description, imsLangString[] keywords) {

		this.purpose = purpose;
		this.description = description;
		this.keywords = keywords;
		this.taxonpath = null;
    }

    public imsClassification( imsLangString purpose, imsTaxonPath[] taxonpath, imsLangString description, imsLangString[] keywords) {

		this.purpose = purpose;
		this.description = description;
		this.keywords = keywords;
		this.taxonpath = taxonpath;
    }

    /**
     * purpose and description must be non-null. TAXONPATH always comes before KEYWORDS, whatever
     * the constructor order. Each taxon path writes its own TAXONPATH element. A null keywords
     * array drops KEYWORDS, while an empty one writes an empty element.
     */
    public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer("<CLASSIFICATION>\n");

		sb.append("<PURPOSE>\n" + purpose.imsWrite2XMLString() + "</PURPOSE>\n");
		sb.append("<DESCRIPTION>\n" + description.imsWrite2XMLString() + "</DESCRIPTION>\n");
		if (taxonpath != null) {
			for (int i=0; i<taxonpath.length; i++)
					sb.append(taxonpath[i].imsWrite2XMLString());
		}
		if (keywords != null) {
			sb.append("<KEYWORDS>\n");
			for (int i=0; i<keywords.length; i++)
					sb.append(keywords[i].imsWrite2XMLString());
			sb.append("</KEYWORDS>\n");
		}
		sb.append("</CLASSIFICATION>" + "\n");
		return sb.toString();
	}
}
