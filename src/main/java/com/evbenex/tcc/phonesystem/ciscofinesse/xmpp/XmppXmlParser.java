/*
 * Wraps one XML string and turns it into a DOM Document on demand. Each parse call builds a new
 * factory and builder, so the same instance can be parsed again, and malformed input surfaces as
 * SAXException.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.xmpp;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Parses an XML string from Finesse (REST response or XMPP event payload) into a DOM document.
 * The parser is not namespace aware, so prefixed elements such as "dp:ProductVersion" are found
 * by their full tag name.
 */
public class XmppXmlParser {

    private final String xml;

    public XmppXmlParser(String xml) {
        this.xml = xml;
    }

    public Document parse() throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }
}
