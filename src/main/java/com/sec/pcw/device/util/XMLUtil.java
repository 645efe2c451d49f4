/*
 * Parses an XML string into its root element and reads the text of a named element beneath it, so
 * a caller parses once and then pulls values by tag name.
 */
package com.sec.pcw.device.util;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

    public static Element getRootElement(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /**
     * Text of the first element named name below root; a missing element throws
     * NullPointerException.
     */
    public static String getNodeValue(Element root, String name) {
        // getElementsByTagName searches all descendants in document order, so a repeated or nested
        // tag gives the first match's full text.
        return root.getElementsByTagName(name).item(0).getTextContent();
    }
}
