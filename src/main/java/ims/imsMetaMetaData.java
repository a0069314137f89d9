package ims;

/**
 * The short constructor leaves the catalog entries and contributions null, so neither is written.
 */
public class imsMetaMetaData extends Any{

	public imsCatalogEntry[] catalogentry;
	public imsContribute[] contribute;
	public String scheme;
	public String language;

	public imsMetaMetaData( String scheme, String language) {

		this.scheme = scheme;
		this.language = language;
		this.catalogentry = null;
		this.contribute = null;

	}


	public imsMetaMetaData(imsCatalogEntry[] catalogentry, imsContribute[] contribute, String scheme, String language) {

		this.catalogentry = catalogentry;
		this.contribute = contribute;
		this.scheme = scheme;
		this.language = language;

	}

	/**
	 * Each catalog entry gets its own CATALOGENTRY, since imsCatalogEntry writes no wrapper of its
	 * own. Null scheme or language is written as the text null.
	 */
	public String imsWrite2XMLString() {

		StringBuffer sb = new StringBuffer();

		sb.append("<METAMETADATA>\n");

		if (catalogentry != null)
				for (int i = 0; i < catalogentry.length; i++)
						sb.append("<CATALOGENTRY>\n" + catalogentry[i].imsWrite2XMLString() + "</CATALOGENTRY>\n");

		if (contribute != null)
				for (int i = 0; i < contribute.length; i++)
						sb.append(contribute[i].imsWrite2XMLString());

		sb.append("<METAMETADATASCHEME>" + scheme + "</METAMETADATASCHEME>\n");
		sb.append("<LANGUAGE>" + language + "</LANGUAGE>\n");

		sb.append("</METAMETADATA>");

		return sb.toString();

	}
}
