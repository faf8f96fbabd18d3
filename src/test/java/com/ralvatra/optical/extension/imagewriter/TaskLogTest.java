/*
 * Writes int and string values into a TaskLog, renders it as XML and parses it back with
 * XMLParser. The check confirms that negative numbers, and a string holding quotes, angle brackets
 * and an ampersand, come back unchanged.
 */
package com.ralvatra.optical.extension.imagewriter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import tools.xml.IXMLNode;
import tools.xml.XMLParser;

public class TaskLogTest {
    @Test
    public void loggedValuesReadBackThroughTheParser() throws Exception {
        TaskLog log = new TaskLog();
        log.open("Old");
        log.reset();
        log.open("VerifyData");
        log.log("accept", 3);
        log.log("reject", -1);
        log.log("idTable", "5,2,\"<&>\"");
        log.close();

        IXMLNode root = XMLParser.parseString(log.toXml());
        assertEquals(3, root.getValueI("accept"));
        assertEquals(-1, root.getValueI("reject"));
        assertEquals("5,2,\"<&>\"", root.getValue("idTable"));
    }
}
