/*
 * JUnit tests of XMLParser and the IXMLNode it returns. get must visit matching tags, nested ones
 * included, in document order. getText must decode entities, and the value getters must handle
 * present, missing, boolean and numeric attributes.
 */
package tools.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tools.interpolation.GVisitor;

public class XMLParserTest {
    @Test
    public void visitsEveryMatchingTagInDocumentOrder() throws Exception {
        IXMLNode root = XMLParser.parseString(
                "<list name=\"a\"><item id=\"1\" on=\"TRUE\"><item id=\"2\"/></item><other/><item id=\"3\"/></list>");
        List<Integer> ids = new ArrayList<>();
        root.get("item", new GVisitor<IXMLNode>() {
            @Override
            public void visit(IXMLNode node) {
                ids.add(node.getValueI("id"));
            }
        });
        // Item 2 is nested inside item 1 and other is skipped, yet the ids must still come out as
        // 1, 2, 3.
        assertEquals(List.of(1, 2, 3), ids);
        assertEquals("calibrated & sealed",
                ((XMLNode) XMLParser.parseString("<note>calibrated &amp; sealed</note>")).getText());

        assertEquals("a", root.getValue("name"));
        assertTrue(root.hasValue("name"));
        assertFalse(root.hasValue("id"));
        // A missing attribute must yield the default that is passed in.
        assertTrue(root.getValueB("missing", true));
        root.get("item", new GVisitor<IXMLNode>() {
            @Override
            public void visit(IXMLNode node) {
                // Only item 1 has on="TRUE", so uppercase TRUE must read as true, and an absent on
                // must give the false default.
                assertEquals(node.getValueI("id") == 1, node.getValueB("on", false));
            }
        });
    }

    @Test(expected = NumberFormatException.class)
    public void aMissingNumberThrows() throws Exception {
        // getValueI on a missing attribute throws instead of returning a default.
        XMLParser.parseString("<a/>").getValueI("count");
    }
}
