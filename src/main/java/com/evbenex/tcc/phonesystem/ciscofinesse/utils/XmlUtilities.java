/*
 * Static DOM helpers: filtering a NodeList down to its elements, reading the text of a descendant
 * by tag, and serializing a Document to a string. The two getters search all descendants, not only
 * direct children.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Small DOM helpers for reading the XML documents of the Finesse REST API.
 */
public final class XmlUtilities {

    private XmlUtilities() {
    }

    /**
     * The element nodes of the list, for use in a for-each loop. A null list gives no elements.
     */
    public static Iterable<Element> iterable(NodeList nodeList) {
        List<Element> elements = new ArrayList<>();
        if (nodeList == null) {
            return elements;
        }
        // Only element nodes are kept; text, comment and whitespace nodes are skipped, so a list
        // of [text, element, text] yields one element.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    /**
     * Text of the first element with the given tag anywhere below the element, or null when there
     * is none.
     */
    public static String getValue(Element element, String tag) {
        // getElementsByTagName walks the subtree in document order, so a same-named element nested
        // deeper down can be the match.
        NodeList nodeList = element.getElementsByTagName(tag);
        if (nodeList.getLength() == 0) {
            return null;
        }
        // getTextContent joins the text of all descendants of the matched element.
        return nodeList.item(0).getTextContent();
    }

    /**
     * Text of the last element with the given tag anywhere below the element, or null when there
     * is none.
     */
    public static String getLastValue(Element element, String tag) {
        NodeList nodeList = element.getElementsByTagName(tag);
        if (nodeList.getLength() == 0) {
            return null;
        }
        // With three matches the index is 3 - 1 = 2, the one appearing last in document order.
        return nodeList.item(nodeList.getLength() - 1).getTextContent();
    }

    public static String convertDocumentToXML(Document document) throws TransformerException {
        // A new identity transformer per call copies the DOM unchanged into the StringWriter;
        // failures surface as TransformerException.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
