package com.evbenex.tcc.phonesystem.ciscoucm.soap;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

/**
 * Renders a DOM node (a SOAP part, body or row) as indented XML for the logs.
 */
public class SoapNodePrinter {

    private static final Logger logger = LoggerFactory.getLogger(SoapNodePrinter.class);

    /**
     * Returns the indented XML, or an empty string for a null node or when rendering fails.
     */
    public String prettyPrint(Node node) {
        if (node == null) {
            return "";
        }
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            String xml = writer.toString();
            logger.trace("{}", xml);
            return xml;
        } catch (Exception e) {
            logger.debug("Failed to print SOAP node: {}", e.getMessage());
            return "";
        }
    }
}
