/*
 * Holds a catalogue name and a language-string entry, and writes them as adjacent CATALOGUE and
 * ENTRY elements with no wrapper around the pair.
 */
package ims;

public class imsCatalogEntry extends Any{

    public imsLangString entry;
	public String catalogue;

    public imsCatalogEntry( String catalogue, imsLangString entry) {

		this.catalogue = catalogue;
		this.entry = entry;
    }

    /**
     * Callers add the CATALOGENTRY wrapper themselves. entry must be non-null, while a null
     * catalogue is written as the text null.
     */
    public String imsWrite2XMLString() {

		StringBuffer sb;
		sb = new StringBuffer();

		sb.append("<CATALOGUE>\n" + catalogue + "</CATALOGUE>\n");
		sb.append("<ENTRY>\n" + entry.imsWrite2XMLString() + "</ENTRY>\n");

		return sb.toString();
    }
}
