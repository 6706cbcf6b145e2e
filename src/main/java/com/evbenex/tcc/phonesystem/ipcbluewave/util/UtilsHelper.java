/*
 * Pretty-prints XML text for log output by parsing it into a DOM and writing it back out with
 * indentation. formatXML is the only entry point. SILENT makes parse problems throw, so they reach
 * the catch-all fallback that returns the input.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Holds static helpers only; the private constructor blocks instances.
 */
public class UtilsHelper {

    /**
     * Turns parse problems into exceptions instead of printing them on stderr.
     */
    private static final ErrorHandler SILENT = new ErrorHandler() {
        // Warnings are dropped, since they do not stop parsing and should not change the result.
        @Override
        public void warning(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) throws SAXParseException {
            // Rethrowing aborts the parse, and formatXML then returns the input unchanged.
            throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXParseException {
            throw exception;
        }
    };

    private UtilsHelper() {
    }

    /**
     * Indents an XML text for the logs. A null or blank text, or one that is not XML, comes back as it
     * was; this never throws.
     */
    public static String formatXML(String xml) {
        if (StringUtils.isBlank(xml)) {
            return xml;
        }
        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            documentBuilder.setErrorHandler(SILENT);
            Document document = documentBuilder.parse(new InputSource(new StringReader(xml)));

            // A new factory and transformer are made on each call, because Transformer instances
            // are not thread-safe and this method is static.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration is dropped from the output, so a body that had one comes back
            // without it.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets two spaces per nesting level, for transformers that honour this extension
            // property.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        } catch (Exception e) {
            return xml;
        }
    }
}
