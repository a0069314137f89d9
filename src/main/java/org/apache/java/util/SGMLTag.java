package org.apache.java.util;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.java.io.PositionReader;

/**
 * Class for SGML like Tags in Strings, Streams or Readers (hopefully)
 */

public class SGMLTag {

    public final char singleQuote = '\'';

    public final char doubleQuote = '\"';

    public String name;

    private String closeTag;

    private int offset;

    public int start;

    public int end;

    private Vector attrs;

    private Hashtable values;

    private boolean wellFormed = true;

    private boolean attr_ready = false;

    static final String COMMENT_START = "!--";

    static final String COMMENT_END = "-->";

    static final String SSI_START = "!--#";

    static final String SSI_END = "-->";

    /**
     * Initializes Tag with String The name of the Tag following the '<' is
     * parsed out. All attributes and values then are parsed so that value
     * works.
     */
    public SGMLTag(String s, int offset) {
        // Wrapped in PositionReader so end can report how far the parse got in s.
        PositionReader reader = new PositionReader(new StringReader(s));
        try {
            reader.skip(offset);
            // offset starts at the skip count, so searchStart leaves it as the absolute index of
            // '<'. For "ab<X y=1>" with offset 0, start is 2.
            this.offset = offset;
            searchStart(reader);
            start = this.offset;
            parse(reader);
        } catch (IOException e) {
            // Any IOException, such as a quote left open, marks the tag as not found.
            this.offset = -1;
        }
        // Set even after failure. For "ab<X y=1>" this is 9, just past '>'.
        end = (int) reader.getPosition();
    }

    /**
     * Initializes Tag with a Reader. The name of the Tag following the '<' is
     * parsed out.
     */
    public SGMLTag(Reader reader, boolean parse) throws IOException {
        // Here start and end stay 0, and offset counts from the reader's current place. The reader
        // must support mark and reset.
        searchStart(reader);
        if (parse)
            readAttributes(reader);
    }

    /**
     * Initializes Tag with a Reader. The name of the Tag following the '<' is
     * parsed out. All attributes then are parsed so that value works.
     */
    public SGMLTag(Reader reader) throws IOException {
        this(reader, true);
    }

    /**
     * Parses rest of Tag. Not so much for subclasses, can be overwritten.
     */
    public void parse(Reader reader)
            throws IOException {
        readAttributes(reader);
    }

    /**
     * Search for start of tag in input.
     */
    protected void searchStart(Reader reader)
            throws IOException {
        // c starts at 0 so the first pass reads. After a comment, c holds '>' and the scan goes on
        // from there.
        int c = 0;
        while (true) {
            // in case we reenter this loop
            while (c >= 0 && c != '<') {
                c = reader.read();
                offset++;
            }
            if (c == -1) {
                offset = -1;
                return;
            } else {
                // Undoes the count of '<' itself so offset points at it.
                offset--;
                // check if comment or SSI
                reader.mark(SSI_START.length());
                char cbuf[] = new char[8];
                int r = 0;
                int done = 0;
                while (done >= 0 && r < SSI_START.length()) {
                    done = reader.read(cbuf, r, SSI_START.length() - r);
                    r += Math.max(done, 0);
                }
                // End of input right after '<' ends the search with offset -1. A shorter
                // lookahead, as for a final "<b>", is no comment and goes on as a tag.
                if (r == 0) {
                    offset = -1;
                    return;
                }
                // search for comment or SSI end if comment or SSI
                String s = new String(cbuf, 0, r);
                // Plain comments are skipped whole. SSI directives fall through and become tags
                // named "!--#...".
                if (!SSI_START.equals(s) && s.startsWith(COMMENT_START)) {
                    reader.reset();
                    done = 0;
                    r = 0;
                    // skip rest of start
                    while (done >= 0 && r < COMMENT_START.length()) {
                        done = reader.read(cbuf, r, COMMENT_START.length()
                                - r);
                        r += Math.max(done, 0);
                    }
                    // The extra one undoes the decrement for '<'. With '<' at 2, offset becomes 6,
                    // the first char after "<!--".
                    offset += COMMENT_START.length() + 1;
                    int matchLen = 0;
                    int len = 0;
                    int pos = 0;
                    // ring buffer of the last read chars, compared backwards with COMMENT_END
                    while (matchLen == 0) {
                        c = reader.read();
                        // An unclosed comment means no tag was found.
                        if (c == -1) {
                            offset = -1;
                            return;
                        }
                        len++;
                        offset++;
                        cbuf[pos] = (char) c;
                        // The end marker must lie wholly after "<!--", so "<!-->" does not close
                        // the comment.
                        if (len >= COMMENT_END.length()) {
                            // Adding cbuf.length keeps cm non-negative while stepping back through
                            // the ring.
                            int cm = pos + cbuf.length;
                            int cp = COMMENT_END.length() - 1;
                            while (cp >= 0
                                    && COMMENT_END.charAt(cp) == cbuf[cm
                                            % cbuf.length]) {
                                cm--;
                                cp--;
                            }
                            matchLen = cp == -1 ? 1 : 0;
                        }
                        pos++;
                        pos %= cbuf.length;
                    }
                } else {
                    // Rewinds to just after '<' so the name is read from its first char.
                    reader.reset();
                    break;
                }
            }
        }

        // Whitespace right after '<' yields a null name.
        name = nextToken(reader, false); // without whitespace skip
        if (name != null)
            name = name.toUpperCase();

        // SSI tags end with "-->" instead of ">".
        if (name != null && name.startsWith(SSI_START))
            closeTag = SSI_END;
        else
            closeTag = ">";
    }

    /**
     * Check if tag has ended (no more tags to come)
     */
    public boolean finished() {
        // True only once input ran out before any name was read.
        if (offset == -1 && name == null)
            return true;
        return false;
    }

    /**
     * Check if tag is named as desired. toUpperCase() for case insensitivity.
     * If you want to check in case sensitive mode, use "name" variable
     * directly.
     */
    public boolean isNamed(String s) {
        // s must be non-null. Both sides compare in upper case.
        if (name != null && name.equals(s.toUpperCase()))
            return true;
        return false;
    }

    /**
     * Check if tag is well formed
     */
    public boolean isWellFormed() {
        if (name == null)
            return false;
        // Also false when attributes were never parsed, as with SGMLTag(reader, false).
        if (!attr_ready || values == null)
            return false;
        return wellFormed;
    }

    /**
     * Get offset of tag in input.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Get name of tag (in upper case)
     */
    public String getName() {
        return name;
    }

    /**
     * Provides attributes as enumeration of upper case keys or of the
     * names as read
     */
    public Enumeration attributes(boolean hash) {
        if (!isWellFormed())
            return null;
        if (hash)
            return values.keys();
        else
            return attrs.elements();
    }

    /**
     * Get value of attribute, converts attribute name to upper case
     */
    public String value(String attr, String defvalue) {
        // Returns null, not defvalue, when the tag is not well formed.
        if (!isWellFormed())
            return null;
        String value = (String) values.get(attr.toUpperCase());
        if (value == null)
            return defvalue;
        return value;
    }

    /**
     * Read all Attributes
     */
    private boolean readAttributes(Reader reader)
            throws IOException {
        if (attr_ready) {
            if (!wellFormed || values == null)
                return false;
            return true; // already parsed
        }
        // Set before parsing so a later call never reads the stream again.
        attr_ready = true;
        if (values == null && wellFormed) { // wellFormed to not parse twice
            String token;
            // Stays false unless the loop reaches closeTag. Every other exit leaves the tag
            // malformed.
            wellFormed = false;
            attrs = new Vector();
            values = new Hashtable();
            while (true) {
                token = nextToken(reader);
                if (token != null && token.equals(closeTag)) {
                    wellFormed = true;
                    break;
                }
                if (token == null || isDelimiter(token.charAt(0)))
                    break;
                if (token.charAt(0) == doubleQuote || token.charAt(0) == singleQuote)
                    break;
                String attr = token;
                token = nextToken(reader);
                // Valueless attributes end parsing. In "<input checked>" the token after checked
                // is ">", so the tag is malformed.
                if (token == null || token.charAt(0) != '=')
                    break;
                token = nextToken(reader);
                if (token == null || isDelimiter(token.charAt(0)))
                    break; // check input
                if (token.charAt(0) == doubleQuote || token.charAt(0) == singleQuote)
                    token = token.substring(1, token.length() - 1);
                String upperattr = attr.toUpperCase();
                // For duplicate names, attrs keeps the first spelling while the last value wins in
                // values.
                if (!values.containsKey(upperattr))
                    attrs.addElement(attr);
                values.put(upperattr, token);
            }
        } else
            return false; // not well formed or already set
        if (!wellFormed || values == null)
            return false;
        return true;
    }

    public String getAttribute(String attr, String defvalue) {
        return value(attr, defvalue);
    }

    public Hashtable getAttributes() {
        if (isWellFormed())
            return values;
        else
            return null;
    }

    /**
     * Returns next token within tag.
     */
    public String nextToken(Reader reader)
            throws IOException {
        return nextToken(reader, true);
    }

    /**
     * Returns next token in Tag, optionally skipping leading whitespace.
     */
    public String nextToken(Reader reader, boolean trimFirst)
            throws IOException {
        StringBuffer token = new StringBuffer();
        int nextc;
        if (trimFirst)
            skipWhiteSpace(reader);
        // Every read is preceded by mark(1) so the char that ends a token can be pushed back.
        reader.mark(1);
        nextc = reader.read();
        // End of input sets offset to -1, which finished() relies on.
        if (nextc == -1) {
            offset = -1;
            return null;
        }
        boolean doubleStr = false;
        boolean singleStr = false;
        if (nextc == doubleQuote || nextc == singleQuote) {
            if (nextc == singleQuote) {
                singleStr = true;
            } else {
                doubleStr = true;
            }
            // Quoted tokens keep both quote chars. A backslash makes the next char literal and is
            // itself dropped.
            token.append((char) nextc);
            do {
                nextc = reader.read();
                if (nextc == -1) {
                    offset = -1;
                    String s = token.toString();
                    // The message keeps at most 30 chars of the string plus its full length.
                    if (s.length() > 30)
                        s = s.substring(0, 30) + " (truncated, length is " + s.length() + ")";
                    throw new IOException("EOF in String: " + s);
                } else if (nextc == '\\') {
                    int rc = reader.read();
                    if (rc >= 0)
                        token.append((char) rc);
                } else
                    token.append((char) nextc);
            } while ((doubleStr && nextc != doubleQuote) || (singleStr && nextc != singleQuote));
        } else if (!isDelimiter((char) nextc)) {
            // A run of "--" also takes the '>' that stops it, so "-->" comes out as one token.
            // Other runs starting with '-', such as -1, stop before it.
            if (nextc == '-') {
                while (true) {
                    token.append((char) nextc);
                    reader.mark(1);
                    nextc = reader.read();
                    if (nextc < 0 || Character.isWhitespace((char) nextc)
                            || isDelimiter((char) nextc))
                        break;
                }
                reader.reset();
                if (nextc == '>' && token.toString().equals("--"))
                    token.append((char) reader.read());
            } else {
                // Leaves the whitespace unread for the caller.
                if (!trimFirst && Character.isWhitespace((char) nextc)) {
                    reader.reset();
                    return null;
                }
                while (true) {
                    token.append((char) nextc);
                    reader.mark(1);
                    nextc = reader.read();
                    if (nextc < 0 || Character.isWhitespace((char) nextc)
                            || isDelimiter((char) nextc))
                        break;
                }
                reader.reset();
            }
        } else {
            token.append((char) nextc);
        }
        return token.toString();
    }

    /**
     * Skip white space and return ammount of chars skipped.
     */
    public static int skipWhiteSpace(Reader reader)
            throws IOException {
        int skipped = 0;
        int c;
        do {
            reader.mark(1);
            c = reader.read();
            // The stopping read is counted too, hence the minus one: "  x" gives 2.
            skipped++;
        } while (c >= 0 && Character.isWhitespace((char) c)); // no EOF loop
        reader.reset();
        return skipped - 1;
    }

    /**
     * Table of delimiters that are returned as tokens always.
     */
    public static boolean isDelimiter(char c) {
        // Quotes are not delimiters; nextToken handles them as strings.
        if (c == '<' || c == '=' || c == '>')
            return true;
        return false;
    }

    /**
     * Provides stringified Tag Object
     */
    public String toString() {
        String s = "[SGMLTag " + name + ": (" + getOffset() + ",---)";
        if (attrs != null && isWellFormed()) {
            Enumeration e = attributes(true);
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                s = s + " " + key + "=\"" + value((String) key, null) + "\"";
            }
        } else
            s = s + " *MALFORMED TAG*";
        s = s + " ]";
        return s;
    }
}
