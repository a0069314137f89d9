/*
 * Stores up to eight text values, each with an optional language code, and writes each one as a
 * LANGSTRING element.
 */
package ims;

public class imsLangString extends Any {

  /**
   * Capacity is fixed at eight slots, and output stops at the first null slot.
   */
  public String[] string = new String[8];
  public String[] lang = new String[8];

  public imsLangString(String string) {
    this.string[0] = string;
    this.lang[0] = null;
  }

  public imsLangString(String string, String lang) {

    this.string[0] = string;
    this.lang[0] = lang;
  }

  /**
   * Copies only the first slot of each source. Sources past the eighth are dropped, so ten inputs
   * keep eight.
   */
  public imsLangString(imsLangString[] langstr) {

    for (int i=0; i<langstr.length; i++) {

      if (i < 8) {
	string[i] = langstr[i].string[0];
	lang[i] = langstr[i].lang[0];
      }

    }

  }

  public String imsWrite2XMLString() {
    StringBuffer sb = new StringBuffer();

    // Because the loop stops at a null, a null in slot 2 hides slots 3 onward even if they are
    // set.
    for (int i = 0; (i < string.length) && (string[i] != null) ; i++) {

      sb.append("<LANGSTRING");

      if (lang[i] != null) {
	sb.append(" LANG=\"" + lang[i] + "\"");
      }

      sb.append(">" + string[i]);

      sb.append("</LANGSTRING>\n");

    }

    return sb.toString();
  }
}
