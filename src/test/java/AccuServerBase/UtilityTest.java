/*
 * Unit tests for Utility's string helpers, grouped by use. They cover reading elements and
 * attributes from loosely written XML and config text, filling {{...}} report templates and XML
 * print templates, and reading files, JSON and classpath images. The nested classes share only
 * their fixture strings. The file tests write only under a JUnit temporary folder.
 */
package AccuServerBase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilityTest {

    @Nested
    class XmlElements {
        @Test
        void missingTagOrNullXmlGivesEmptyString() {
            // Lookups that find nothing give "" rather than null, even for null XML. The numeric
            // getters give 0 and the boolean getter gives false.
            assertEquals("", Utility.getElement("Token", "<Success>true</Success>"));
            assertEquals("", Utility.getElement("Token", null));
            assertEquals(0, Utility.getIntElement("Count", "<Other>5</Other>"));
            // "abc" is not a number, so the double getter returns 0.0 instead of throwing.
            assertEquals(0.0, Utility.getDoubleElement("budget", "<budget>abc</budget>"));
            assertFalse(Utility.getBooleanElement("Debug", ""));
        }

        @Test
        void numbersAndBooleansAreParsed() {
            String xml = "<Count>12</Count><budget>3.5</budget><Debug>TRUE</Debug>";
            assertEquals(12, Utility.getIntElement("Count", xml));
            assertEquals(3.5, Utility.getDoubleElement("budget", xml));
            // "TRUE" in upper case reads as true, so the boolean test ignores case.
            assertTrue(Utility.getBooleanElement("Debug", xml));
        }

        @Test
        void tagThatIsAPrefixOfAnotherIsMatchedExactly() {
            // Names must match exactly. <OrderId> starts with "<Order" but is a different element,
            // and <Total1> comes before <Total>, so a plain prefix search would give "77" and "1".
            String xml = "<OrderId>77</OrderId><Order>body</Order><Total1>1</Total1><Total>2</Total>";
            assertEquals("body", Utility.getElement("Order", xml));
            assertEquals("2", Utility.getElement("Total", xml));
        }

        @Test
        void startTagMayCarryAttributesAndPrefix() {
            // The start tag may carry a namespace prefix and attributes; a self-closing <Empty/>
            // gives an empty body.
            String xml = "<a:Limit xmlns:a=\"x\">150</a:Limit><Empty/>";
            assertEquals("150", Utility.getElement("a:Limit", xml));
            assertEquals("", Utility.getElement("Empty", xml));
        }

        @Test
        void nestedSameNameElementsFindTheMatchingClose() {
            String xml = "<Line><Line>inner</Line>tail</Line>";
            // The inner pair stays in the result, so the close is found by counting depth, not by
            // taking the first </Line>.
            assertEquals("<Line>inner</Line>tail", Utility.getElement("Line", xml));
        }

        @Test
        void elementListKeepsOrder() {
            // <ReceiptLines> is skipped because its name differs, and the two matches keep their
            // document order.
            String xml = "<ReceiptLine>a</ReceiptLine><ReceiptLines>x</ReceiptLines><ReceiptLine>b</ReceiptLine>";
            Vector<String> list = Utility.getElementList("ReceiptLine", xml);
            assertEquals(2, list.size());
            assertEquals("a", list.get(0));
            assertEquals("b", list.get(1));
            assertTrue(Utility.getElementList("None", xml).isEmpty());
        }
    }

    @Nested
    class ConfigFile {
        /**
         * Settings attributes are unquoted, and DateFormat holds spaces and a comma. Line ends mix
         * \n and \r\n, one value is quoted, and the Url value holds colons and slashes.
         */
        String cfg = "<Settings Country=US DateFormat=MMM dd, yyyy DebugLog=false></Settings>\n"
                + "<Module Port=2147 Secure=false>QuameNix.AccuServerWebServer</Module>\r\n"
                + "<Module port=\"8080\">AlleLix.AccuServerSocketConnector</Module>\r\n"
                + "<Module Url=https://127.0.0.1:9444/svc/>DalneNia.TenbisCardHandler</Module>";

        @Test
        void settingsAttributesKeepSpacesAndCommas() {
            Hashtable<String, String> settings = new Hashtable<String, String>();
            // The three-argument form fills the table with the start tag's attributes and returns
            // the body, which is empty here.
            assertEquals("", Utility.getElement("Settings", cfg, settings));
            assertEquals("US", settings.get("Country"));
            assertEquals("MMM dd, yyyy", settings.get("DateFormat"));
            assertEquals("false", settings.get("DebugLog"));
        }

        @Test
        void moduleListGivesBodiesAndAttributesInOrder() {
            Vector<Hashtable<String, String>> parms = new Vector<Hashtable<String, String>>();
            // Each element adds one attribute table to parms, so parms.get(i) belongs to
            // modules.get(i).
            Vector<String> modules = Utility.getElementList("Module", cfg, parms);
            assertEquals(3, modules.size());
            assertEquals("https://127.0.0.1:9444/svc/", parms.get(2).get("Url"));
            assertEquals("QuameNix.AccuServerWebServer", modules.get(0));
            assertEquals("AlleLix.AccuServerSocketConnector", modules.get(1));
            assertEquals("2147", parms.get(0).get("Port"));
            assertEquals("false", parms.get(0).get("Secure"));
            // Attribute names are case-sensitive, so "port" and "Port" are separate keys, and the
            // quotes around 8080 are dropped.
            assertEquals("8080", parms.get(1).get("port"));
            assertNull(parms.get(0).get("port"));
        }
    }

    @Nested
    class ReportTemplates {
        /**
         * {{Name}} marks a data tag and {{#Block}}...{{/Block}} a section. TenderBlock sits inside
         * ServerBlock, and the DateFormat block's body is a format string.
         */
        String html = "<h1>{{Company Name}}</h1>{{#ServerBlock}}<p>{{ServerId}}</p>"
                + "{{#TenderBlock}}<td>{{Total}}|{{Total1}}</td>{{/TenderBlock}}{{/ServerBlock}}"
                + "{{#DateFormat}}MM/dd/yyyy{{/DateFormat}}";

        @Test
        void nestedBlocksAreReadWhole() {
            // A block's contents leave out its own tags but keep inner blocks whole.
            assertEquals("<p>{{ServerId}}</p>{{#TenderBlock}}<td>{{Total}}|{{Total1}}</td>{{/TenderBlock}}",
                    Utility.getDataBlockContents("ServerBlock", html));
            assertEquals("<td>{{Total}}|{{Total1}}</td>", Utility.getDataBlockContents("TenderBlock", html));
            assertEquals("", Utility.getDataBlockContents("Missing", html));
        }

        @Test
        void sameNameNestingIsCounted() {
            String text = "{{#B}}a{{#B}}b{{/B}}c{{/B}}d";
            // Nested same-name tags are counted: the outer B ends at the second {{/B}}, and
            // replaceBlock removes the whole block, tags included, leaving "X" then "d".
            assertEquals("a{{#B}}b{{/B}}c", Utility.getDataBlockContents("B", text));
            assertEquals("Xd", Utility.replaceBlock(text, "B", "X"));
        }

        @Test
        void dataTagsMatchExactNamesIncludingSpaces() {
            // Only exact {{Total}} tags change, every time they appear; {{Total1}} is left alone.
            String text = Utility.replaceDataTag("{{Total}}|{{Total1}}|{{Total}}", "Total", "5");
            assertEquals("5|{{Total1}}|5", text);
            assertEquals("<h1>Acme</h1>", Utility.replaceDataTag("<h1>{{Company Name}}</h1>", "Company Name", "Acme"));
            // The value goes in unescaped, and a null value removes the tag.
            assertEquals("a<b>", Utility.replaceDataTag("a{{X}}", "X", "<b>"));
            assertEquals("a", Utility.replaceDataTag("a{{X}}", "X", null));
        }

        @Test
        void rowsFilledFromContentsReplaceTheBlock() {
            // Rows are filled as a report would: fill one copy of the block body per row, join the
            // copies, then put them in place of the block. Two rows with Total 1 and 2 give two
            // <td> cells.
            String row = Utility.getDataBlockContents("TenderBlock", html);
            String rows = Utility.replaceDataTag(row, "Total", "1") + Utility.replaceDataTag(row, "Total", "2");
            String server = Utility.replaceBlock(Utility.getDataBlockContents("ServerBlock", html), "TenderBlock", rows);
            assertEquals("<p>{{ServerId}}</p><td>1|{{Total1}}</td><td>2|{{Total1}}</td>", server);
            // Replacing with "" deletes the block and its tags; a block that is not there leaves
            // the text unchanged.
            String removed = Utility.replaceBlock(html, "DateFormat", "");
            assertFalse(removed.contains("DateFormat"));
            assertEquals("", Utility.getDataBlockContents("DateFormat", removed));
            assertEquals("same", Utility.replaceBlock("same", "Missing", "x"));
        }

        @Test
        void getTagReadsBlocksLikeGetDataBlockContents() {
            // getTag reads {{#...}} blocks the same way as getDataBlockContents.
            assertEquals("MM/dd/yyyy", Utility.getTag("DateFormat", html));
            assertEquals(Utility.getDataBlockContents("ServerBlock", html), Utility.getTag("ServerBlock", html));
        }
    }

    @Nested
    class PrintTemplates {
        /**
         * In print templates the blocks are XML elements, and a data tag is either self-closing
         * (<Title/>) or an empty pair (<ClockInTime></ClockInTime>).
         */
        String template = "<Ticket><DateTimeFormat>HH:mm</DateTimeFormat>"
                + "<ClockInBlock><Line><Title/> <ClockInTime></ClockInTime></Line></ClockInBlock>"
                + "<ClockOutBlock><Line><Title/></Line></ClockOutBlock></Ticket>";

        @Test
        void blockIsTheWholeElement() {
            // Unlike getDataBlockContents, the XML block includes its own start and end tags.
            assertEquals("<ClockOutBlock><Line><Title/></Line></ClockOutBlock>",
                    Utility.getXmlBlock("ClockOutBlock", template));
        }

        @Test
        void fillAndPutBackLikeTimeClockPrinter() {
            String block = Utility.getXmlBlock("ClockInBlock", template);
            // The whole tag is replaced in either form, and the value is XML-escaped, so "&"
            // appears as "&amp;" in the result.
            block = Utility.replaceXmlDataTag(block, "Title", "In & Out");
            block = Utility.replaceXmlDataTag(block, "ClockInTime", "08:00");
            String result = Utility.replaceXmlBlock(template, "ClockInBlock", block);
            // An unused block is removed by replacing it with "".
            result = Utility.replaceXmlBlock(result, "ClockOutBlock", "");
            assertEquals("<Ticket><DateTimeFormat>HH:mm</DateTimeFormat>"
                    + "<ClockInBlock><Line>In &amp; Out 08:00</Line></ClockInBlock></Ticket>", result);
        }
    }

    @Nested
    class FilesAndJson {
        @Test
        void writeOverwritesAndReadGivesTextOrEmpty(@TempDir Path dir) throws Exception {
            String path = new File(dir.toFile(), "t.xml").getPath();
            Utility.writeXml(path, "first text");
            // The second write replaces the first, and Hebrew text reads back intact, so writing
            // and reading agree on a Unicode charset.
            Utility.writeXml(path, "שלום");
            assertEquals("שלום", Utility.getXml(path));
            // A missing file reads as "", not as an error.
            assertEquals("", Utility.getXml(new File(dir.toFile(), "missing.xml").getPath()));
        }

        @Test
        void jsonStringOrEmpty() {
            // A numeric value comes back as its text; a missing key or non-JSON input gives "".
            assertEquals("0", Utility.getJSONString("{\"Result\":0}", "Result"));
            assertEquals("", Utility.getJSONString("{\"Other\":\"x\"}", "Result"));
            assertEquals("", Utility.getJSONString("<Result>ERROR</Result>", "Result"));
        }

        @Test
        void absentImageResourceGivesNull() {
            // A resource that does not exist gives null rather than an exception.
            assertEquals(null, Utility.readImageFromJar("no-such-image.png"));
        }
    }
}
