/*
 * Checks how SGMLTag finds and parses one tag, either in a string starting from an offset or as
 * the next tag from a BufferedReader, and how PositionReader keeps a character count. The expected
 * values pin down start and end offsets, upper-cased names, attribute quoting, skipped comments,
 * SSI tags and the signs of a malformed tag.
 */
package org.apache.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;

import org.apache.java.io.PositionReader;
import org.junit.Test;

public class SGMLTagTest {

    @Test
    public void parsesNameOffsetsAndAttributes() {
        // The '<' is at index 5 and the '>' at 40, so end 41 is one past the tag. Attribute lookup
        // ignores case, while attributes(false) gives the names as written.
        SGMLTag tag = new SGMLTag("text <img Src=\"a b.gif\" alt='A' width=40>more", 0);
        assertEquals("IMG", tag.getName());
        assertTrue(tag.isNamed("img"));
        assertEquals(5, tag.start);
        assertEquals(41, tag.end);
        assertTrue(tag.isWellFormed());
        assertEquals("a b.gif", tag.value("SRC", null));
        assertEquals("A", tag.value("alt", null));
        assertEquals("40", tag.getAttribute("Width", null));
        assertEquals("unset", tag.value("height", "unset"));
        assertEquals("[Src, alt, width]", Collections.list(tag.attributes(false)).toString());

        // The Java literal is the tag <a x="q\"q">, so a backslash before a quote keeps that quote
        // inside the value.
        assertEquals("q\"q", new SGMLTag("<a x=\"q\\\"q\">", 0).value("x", null));
        // The search starts at index 1, which is past the opening '<' of the first tag, so the
        // next tag found is <second>.
        assertEquals("SECOND", new SGMLTag("<first><second>", 1).getName());
        assertEquals("BR", new SGMLTag("text <br>", 0).getName());

        tag = new SGMLTag("<x a=-1 b=-2>", 0);
        assertTrue(tag.isWellFormed());
        assertEquals("-1", tag.value("a", null));
        assertEquals("-2", tag.value("b", null));
        // The string is 13 characters long, so end again lands one past the closing '>'.
        assertEquals(13, tag.end);
    }

    @Test
    public void skipsCommentsAndReadsSSITags() {
        // The comment ends only at "-->": neither the "<b>" nor the "-- >" inside it closes it.
        // The comment spans indices 0 to 16, so the A tag starts at 17.
        SGMLTag tag = new SGMLTag("<!-- <b> -- > --><A href=x>", 0);
        assertEquals("A", tag.getName());
        assertEquals(17, tag.start);

        tag = new SGMLTag("<!-- never closed <A>", 0);
        assertNull(tag.getName());
        assertEquals(-1, tag.getOffset());

        // A comment opening with "#" is read as a tag named !--#INCLUDE. It has a parsed attribute
        // and ends at 34, one past its "-->".
        tag = new SGMLTag("<!--#include virtual=\"/f.html\" -->after", 0);
        assertEquals("!--#INCLUDE", tag.getName());
        assertTrue(tag.isWellFormed());
        assertEquals("/f.html", tag.value("virtual", null));
        assertEquals(34, tag.end);
    }

    @Test
    public void malformedTagsGiveNoValues() {
        SGMLTag tag = new SGMLTag("<input checked>", 0);
        assertEquals("INPUT", tag.getName());
        assertFalse(tag.isWellFormed());
        // A bare attribute with no value makes the tag malformed. After that, value returns null
        // even when a default is given, and attributes returns null.
        assertNull(tag.value("checked", "default"));
        assertNull(tag.attributes(true));
        assertTrue(tag.toString().contains("*MALFORMED TAG*"));

        tag = new SGMLTag("<a href=\"never closed>", 0);
        assertEquals(-1, tag.getOffset());
        assertFalse(tag.isWellFormed());

        // A space after '<' leaves the tag without a name.
        assertNull(new SGMLTag("< a>", 0).getName());
        assertTrue(new SGMLTag("< a=1>", 0).toString().contains("*MALFORMED TAG*"));
    }

    @Test
    public void readsTagsOneAfterAnotherFromAReader() throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader("<a x=1> text <b y='2'><!-- c --><br/></body>"));
        SGMLTag tag = new SGMLTag(reader);
        assertEquals("A", tag.getName());
        assertEquals("1", tag.value("x", null));
        tag = new SGMLTag(reader);
        assertEquals("B", tag.getName());
        // The offset counts from where the reader was left after the previous tag: " text " is 6
        // characters, so <b> is at 6.
        assertEquals(6, tag.getOffset());
        assertEquals("2", tag.value("y", null));
        // The trailing slash stays part of the name.
        assertEquals("BR/", new SGMLTag(reader).getName());
        tag = new SGMLTag(reader, false);
        assertEquals("/BODY", tag.getName());
        assertFalse(tag.isWellFormed());
        assertFalse(tag.finished());
        // A read with no tag left reports finished.
        assertTrue(new SGMLTag(reader).finished());
    }

    @Test
    public void positionReaderCountsAcrossMarkAndReset() throws IOException {
        PositionReader reader = new PositionReader(new StringReader("abcdef"));
        reader.read();
        reader.mark(10);
        reader.read(new char[3]);
        // One character is read before the mark and three after it, so the position is 4; reset
        // goes back to the marked position 1.
        assertEquals(4, reader.getPosition());
        reader.reset();
        assertEquals(1, reader.getPosition());
        reader.skip(2);
        reader.read(new char[10], 0, 10);
        assertEquals(-1, reader.read());
        // The skip of 2 gives 3, the bulk read gets only the 3 characters left, giving 6, and a
        // read at the end returns -1 without changing the count.
        assertEquals(6, reader.getPosition());

        try {
            new PositionReader(new StringReader("ab")).reset();
            fail("reset without mark");
        } catch (IOException expected) {
        }
    }
}
