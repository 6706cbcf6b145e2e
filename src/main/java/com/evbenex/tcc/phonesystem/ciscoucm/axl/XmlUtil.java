/*
 * Static helper that turns a DOM NodeList into a Java list of its element nodes only, so callers
 * can iterate rows and columns with for-each.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.axl;

import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtil {

    private XmlUtil() {
        // this class is not supposed to be instantiated
    }

    /**
     * Copies the element nodes of the list; text nodes (whitespace between rows) are skipped.
     */
    public static List<Node> asList(NodeList nodeList) {
        List<Node> nodes = new LinkedList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Text nodes such as whitespace between rows, and comments, are dropped, so every
            // entry is an element; the returned list is separate from the NodeList.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                nodes.add(node);
            }
        }
        return nodes;
    }
}
