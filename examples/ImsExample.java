/*
 * Builds one complete metadata record out of nested ims value objects, then prints its XML and
 * writes it to a file. The author card, the catalog array and the contribution array are each
 * built once and passed to several sections, so the same entries appear in more than one place in
 * the record. The one empty array `none` fills every list the record leaves blank.
 */
import ims.*;

/**
 * Builds a full IMS metadata record and writes it to record.xml.
 * Run from the project's root after the build:
 *   java -cp target/classes examples/ImsExample.java
 */
public class ImsExample {
    public static void main(String[] args) throws Exception {
        imsVCard author = new imsVCard("Ann Smith", "Example School", "ann@example.org", "1 Main St", "555-0100");
        // Zero-length array reused for the educational and rights lists that have no entries.
        imsLangString[] none = new imsLangString[0];
        // One ISBN catalog entry, given to both the meta-metadata and the general section.
        imsCatalogEntry[] catalog = { new imsCatalogEntry("ISBN", new imsLangString("0-000-00000-0")) };
        // A single contribution (role, the author card, a date), used by the meta-metadata and
        // again by the life cycle.
        imsContribute[] made = { new imsContribute(new imsLangString("Author", "en"), new imsVCard[] { author },
                new imsDateTime("1999-06-01")) };

        // imsMaster takes its sections by position: meta-metadata, general, life cycle, technical,
        // educational, rights, then arrays of relations, annotations and classifications.
        imsMaster record = new imsMaster(
                new imsMetaMetaData(catalog, made, "IMS 1.0", "en"),
                new imsGeneral(new imsLangString("Fractions", "en"), catalog, new String[] { "en" },
                        new imsLangString[] { new imsLangString("A lesson on fractions", "en") }),
                new imsLifeCycle(new imsLangString("1.0"), new imsLangString("Final"), made),
                new imsTechnical(new imsLangString[] { new imsLangString("text/html") },
                        new imsLocation[] { new imsLocation("http://example.org/fractions", "URI") }),
                new imsEducational(new imsLangString("Expositive"), none, "low", "medium", none, none,
                        new imsLangString[] { new imsLangString("8-10") }, "easy", new imsDateTime("PT1H"),
                        new imsLangString("For pupils"), new String[] { "en" }),
                new imsRights(new imsLangString("no"), new imsLangString("yes"), none),
                new imsRelation[] { new imsRelation(new imsLangString("IsPartOf"),
                        new imsResource(new imsLangString("Arithmetic course"))) },
                new imsAnnotation[] { new imsAnnotation(author, new imsDateTime("1999-07-01"),
                        new imsLangString("Checked by the teacher")) },
                new imsClassification[] { new imsClassification(new imsLangString("Discipline"),
                        new imsTaxonPath[] { new imsTaxonPath("Dewey", new imsEntry[] {
                                new imsEntry(new imsLangString("Mathematics"), "510") }) },
                        new imsLangString("Arithmetic"), new imsLangString[] { new imsLangString("fractions") }) });

        // The XML is built once and the same string is both written and printed, so the console
        // and the file show identical text.
        String xml = record.imsWrite2XMLString();
        // The first argument is a base name; the closing message shows the file ends up as
        // record.xml.
        record.imsWrite2XMLFile("record", xml);
        System.out.println(xml);
        System.out.println("Written to record.xml");
    }
}
