/*
 * Builds IMS metadata records from fixed sample parts, writes each one to an XML string with
 * imsWrite2XMLString, and parses that string back with the JDK DOM parser to check which child
 * elements appear and in what order. The static factories supply the shared sample parts, and
 * parse, children and child are the DOM helpers every structural check goes through. The tests
 * cover a full master record, omitted optional parts, the technical size, the core record,
 * language-string output and writing to a file.
 */
package ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ImsTest {

    /**
     * An empty array passed where a part takes a list of language strings but the test wants none;
     * one shared instance is enough because an empty array holds nothing to change.
     */
    static final imsLangString[] NONE = new imsLangString[0];

    /**
     * Gives a language string with no language; as the language-string test shows, this writes a
     * LANGSTRING element with no LANG attribute.
     */
    static imsLangString text(String s) {
        return new imsLangString(s);
    }

    /**
     * Returns a new card on each call, so records built by different factories never hold the same
     * instance.
     */
    static imsVCard card() {
        return new imsVCard("Ann", "School", "ann@example.org", "Main St", "555");
    }

    static imsCatalogEntry[] catalog() {
        return new imsCatalogEntry[] { new imsCatalogEntry("ISBN", text("0-00")) };
    }

    static imsContribute[] contribute() {
        return new imsContribute[] { new imsContribute(text("Author"), new imsVCard[] { card() }, new imsDateTime("1999")) };
    }

    /**
     * Full meta-metadata with catalog entries and contributors; the optional-parts test uses the
     * two-argument constructor instead to check that both are then left out.
     */
    static imsMetaMetaData meta() {
        return new imsMetaMetaData(catalog(), contribute(), "IMS", "en");
    }

    static imsGeneral general() {
        return new imsGeneral(text("Title"), catalog(), new String[] { "en" }, new imsLangString[] { text("About") });
    }

    static imsTechnical technical() {
        return new imsTechnical(new imsLangString[] { text("text/html") }, new imsLocation[] { new imsLocation("x.html") });
    }

    static imsRights rights() {
        return new imsRights(text("no"), text("yes"), NONE);
    }

    static imsClassification[] classification() {
        return new imsClassification[] { new imsClassification(text("Discipline"),
                new imsTaxonPath[] { new imsTaxonPath("Dewey", new imsEntry[] { new imsEntry(text("Maths"), "510") }) },
                text("Arithmetic"), new imsLangString[] { text("sums") }) };
    }

    /**
     * The resolver answers every external entity with empty input, so the DOCTYPE naming a DTD
     * file parses without that file being found; a default DocumentBuilder would otherwise try to
     * load the DTD from its system id.
     */
    static Element parse(String xml) throws Exception {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Only element nodes are collected, so the text nodes holding the newlines the writer puts
     * between tags do not affect the comparisons.
     */
    static List<String> children(Node parent) {
        List<String> names = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                names.add(n.getNodeName());
            }
        }
        return names;
    }

    /**
     * Returns the first direct child with that name, or null; a missing element then fails the
     * test with a NullPointerException in the next call.
     */
    static Element child(Node parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    @Test
    public void masterWritesEveryPartInOrderWithoutNestedWrappers() throws Exception {
        imsMaster master = new imsMaster(meta(), general(), new imsLifeCycle(text("1.0"), contribute()), technical(),
                new imsEducational(text("Expositive"), NONE, "low", "medium", NONE, NONE, NONE, "easy",
                        new imsDateTime("PT1H"), text("For pupils"), new String[] { "en" }),
                rights(),
                new imsRelation[] { new imsRelation(text("IsPartOf"), new imsResource(text("Course"))) },
                new imsAnnotation[] { new imsAnnotation(card(), new imsDateTime("2000"), text("Checked")) },
                classification());
        String xml = master.imsWrite2XMLString();
        // The DTD name is checked on the raw string because the parser is given empty DTD content.
        assertTrue(xml.contains("IMS-MD01.dtd"));
        Element record = parse(xml);
        assertEquals("[METAMETADATA, GENERAL, LIFECYCLE, TECHNICAL, EDUCATIONAL, RIGHTS, RELATION, ANNOTATION, CLASSIFICATION]",
                children(record).toString());

        Element metametadata = child(record, "METAMETADATA");
        assertEquals("[CATALOGENTRY, CONTRIBUTE, METAMETADATASCHEME, LANGUAGE]", children(metametadata).toString());
        assertEquals("[CATALOGUE, ENTRY]", children(child(metametadata, "CATALOGENTRY")).toString());
        assertEquals("[CATALOGUE, ENTRY]", children(child(child(record, "GENERAL"), "CATALOGENTRY")).toString());

        Element annotation = child(record, "ANNOTATION");
        assertEquals("[PERSON, DATE, DESCRIPTION]", children(annotation).toString());
        assertEquals("2000", child(child(annotation, "DATE"), "DATETIME").getTextContent());

        Element classification = child(record, "CLASSIFICATION");
        assertEquals("[PURPOSE, DESCRIPTION, TAXONPATH, KEYWORDS]", children(classification).toString());
        assertEquals("[SOURCE, TAXON]", children(child(classification, "TAXONPATH")).toString());
        assertEquals("[ID, ENTRY]", children(child(child(classification, "TAXONPATH"), "TAXON")).toString());
    }

    @Test
    public void optionalPartsAreLeftOut() throws Exception {
        // Educational, relation and annotation are null and classification is an empty array; the
        // expected list shows that both null and an empty array cause a part to be left out.
        Element record = parse(new imsMaster(new imsMetaMetaData("IMS", "en"), general(),
                new imsLifeCycle(text("1.0"), contribute()), technical(), null, rights(), null, null,
                new imsClassification[0]).imsWrite2XMLString());
        assertEquals("[METAMETADATA, GENERAL, LIFECYCLE, TECHNICAL, RIGHTS]", children(record).toString());
        assertEquals("[METAMETADATASCHEME, LANGUAGE]", children(child(record, "METAMETADATA")).toString());
        // With a null third argument, the classification writes neither TAXONPATH nor KEYWORDS.
        assertEquals("[PURPOSE, DESCRIPTION]", children(parse(new imsClassification(text("p"), text("d"), null)
                .imsWrite2XMLString())).toString());
    }

    @Test
    public void technicalWritesItsSizeAfterTheFormat() throws Exception {
        // The size "2048" is passed after the location array but is expected between FORMAT and
        // LOCATION, so the output order is set by the writer, not by the argument order.
        Element technical = parse(new imsTechnical(new imsLangString[] { text("text/html") },
                new imsLocation[] { new imsLocation("x.html") }, "2048", null, null, null, null).imsWrite2XMLString());
        assertEquals("[FORMAT, SIZE, LOCATION]", children(technical).toString());
        assertEquals("2048", child(technical, "SIZE").getTextContent());
    }

    @Test
    public void coreWritesItsSixPartsAgainstItsOwnDTD() throws Exception {
        // The three-argument lifecycle adds a status, which appears between VERSION and
        // CONTRIBUTE, and the core record names a different DTD from the master record.
        String xml = new imsCore(meta(), general(), new imsLifeCycle(text("1.0"), text("Final"), contribute()),
                technical(), rights(), classification()).imsWrite2XMLString();
        assertTrue(xml.contains("IMSCOR01.dtd"));
        Element record = parse(xml);
        assertEquals("[METAMETADATA, GENERAL, LIFECYCLE, TECHNICAL, RIGHTS, CLASSIFICATION]", children(record).toString());
        assertEquals("[VERSION, STATUS, CONTRIBUTE]", children(child(record, "LIFECYCLE")).toString());
    }

    @Test
    public void langStringKeepsLanguagesAndAtMostEightTexts() {
        assertEquals("<LANGSTRING LANG=\"de\">Haus</LANGSTRING>\n", new imsLangString("Haus", "de").imsWrite2XMLString());
        assertEquals("<LANGSTRING>house</LANGSTRING>\n", text("house").imsWrite2XMLString());

        imsLangString[] ten = new imsLangString[10];
        for (int i = 0; i < ten.length; i++) {
            // Even indices get "en" and odd ones no language, so the output alternates between
            // tags with and without a LANG attribute.
            ten[i] = new imsLangString("t" + i, i % 2 == 0 ? "en" : null);
        }
        String xml = new imsLangString(ten).imsWrite2XMLString();
        // Only t0 to t7 are written. The output ends with a newline after the last closing tag, so
        // split returns 9 pieces and 9 minus 1 gives 8 tags.
        assertEquals(8, xml.split("</LANGSTRING>").length - 1);
        assertTrue(xml.startsWith("<LANGSTRING LANG=\"en\">t0</LANGSTRING>\n<LANGSTRING>t1</LANGSTRING>\n"));
        assertFalse(xml.contains("t8"));

        imsLangString gap = new imsLangString("a");
        // The slot at index 1 stays empty; the expected output shows that writing stops at that
        // gap, so "c" at index 2 is never written.
        gap.string[2] = "c";
        assertEquals("<LANGSTRING>a</LANGSTRING>\n", gap.imsWrite2XMLString());
    }

    @Test
    public void writeToFileAddsXmlToTheName() throws Exception {
        File dir = Files.createTempDirectory("ims").toFile();
        String name = new File(dir, "record").getPath();
        // The name is passed without an extension; the writer adds ".xml" and writes the given
        // string unchanged, and it creates no file under the bare name.
        new imsMaster().imsWrite2XMLFile(name, "<RECORD/>");
        assertEquals("<RECORD/>", Files.readString(new File(name + ".xml").toPath()));
        assertFalse(new File(name).exists());
    }
}
