/*
 * Builds AXL SOAP requests for a Cisco UCM server, sends them through the injected SoapClient and
 * screens the replies. Each public send method builds a request and hands it to sendMessage. That
 * method logs the request and posts it to an endpoint URL built from AxlProperties, with the
 * username and password placed in the URL. It then inspects the reply body for a SOAP fault. A
 * faulted reply comes back as null, and a missing reply raises an exception.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.soap;

import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlProperties;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Optional;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPMessageSender {

    private static final Logger logger = LoggerFactory.getLogger(SOAPMessageSender.class);

    /**
     * Shared by every send; it must be initialised through init before messages go out, which the
     * constructor arranges.
     */
    private final SoapClient soapClient;
    private final AxlProperties axlProperties;
    private final SoapNodePrinter soapNodePrinter;

    public SOAPMessageSender(AxlProperties axlProperties, SoapClient soapClient) {
        this.axlProperties = axlProperties;
        this.soapNodePrinter = new SoapNodePrinter();
        this.soapClient = soapClient;
        // Initialisation runs during construction, but a failure is only logged, so the sender is
        // still created even when the client is not ready.
        init();
    }

    public void init() {
        try {
            soapClient.init();
        } catch (Exception e) {
            // The exception is swallowed here, so callers can retry by calling init again.
            logger.info("Exception occurred when trying to initialize SoapClient: {}", e.getMessage());
        }
    }

    /**
     * The SQL text is sent inside an executeSQLQuery element; the result is null if the server
     * answers with a fault, and an exception is thrown if no reply arrives.
     */
    public SOAPMessage sendSQLMessage(String sql) throws Exception {
        return sendMessage(createSqlMessage(sql));
    }

    public SOAPMessage sendListApplicationServerMessage() throws Exception {
        return sendMessage(createListApplicationServerMessage());
    }

    private SOAPMessage sendMessage(SOAPMessage requestMessage) throws Exception {
        logger.trace("Printing SOAP Message which will be sent...");
        soapNodePrinter.prettyPrint(requestMessage.getSOAPPart());

        // The endpoint is rebuilt on every send from axlProperties.getCurrentHost(), so a change
        // of current host applies to the next request.
        SOAPMessage soapMessageReply = soapClient.sendMessage(requestMessage, getUrlEndpoint());
        boolean soapMessageSendSuccessfully = handleSoapMessageReplyErrors(soapMessageReply);

        if (soapMessageSendSuccessfully) {
            return soapMessageReply;
        } else {
            return null;
        }
    }

    /**
     * Returns true when the body carries no fault code, including when the body itself or its
     * Fault element is absent, because each Optional step then yields empty.
     */
    private boolean handleSoapMessageReplyErrors(SOAPMessage soapMessageReply) throws Exception {
        if (soapMessageReply != null) {

            SOAPBody soapBody = soapMessageReply.getSOAPBody();
            logger.trace("SOAP AXL Client response body {}", soapNodePrinter.prettyPrint(soapBody));

            Optional<String> faultCodeOptional = Optional.ofNullable(soapBody)
                    .map(SOAPBody::getFault)
                    .map(SOAPFault::getFaultCode);

            if (faultCodeOptional.isPresent()) {
                logger.debug("Fault code: {}", faultCodeOptional.get());
                return false;
            } else {
                return true;
            }

        } else {
            throw new Exception("SOAPMessage is null");
        }
    }

    private SOAPMessage createSqlMessage(String sql) throws Exception {
        // Create a message from the message factory.
        MessageFactory messageFactory = MessageFactory.newInstance();
        SOAPMessage soapMessage = messageFactory.createMessage();

        // Headers
        MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();
        // The SOAPAction value embeds the configured version; with axlVersion X it reads "CUCM:DB
        // ver=X".
        mimeHeaders.addHeader("SOAPAction", String.format("CUCM:DB ver=%s", axlProperties.axlVersion));

        SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();
        // The same versioned namespace is bound to the "ns" prefix in both request builders, so
        // body elements are qualified by the configured AXL version.
        String namespaceUri = String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion);
        envelope.addNamespaceDeclaration("ns", namespaceUri);

        SOAPBody body = envelope.getBody();
        SOAPBodyElement bodyElement = body.addBodyElement(envelope.createName("executeSQLQuery", "ns", namespaceUri));

        // The sequence attribute takes the current time in milliseconds, so successive SQL
        // requests carry distinct values, unlike the fixed "1" used for listApplicationServer.
        bodyElement.addAttribute(envelope.createName("sequence"), String.valueOf(System.currentTimeMillis()));

        bodyElement
                .addChildElement("sql")
                .addTextNode(sql);
        return soapMessage;
    }

    private SOAPMessage createListApplicationServerMessage() throws Exception {
        // Create a message from the message factory.
        MessageFactory messageFactory = MessageFactory.newInstance();

        SOAPMessage soapMessage = messageFactory.createMessage();
        SOAPEnvelope envelope = soapMessage.getSOAPPart().getEnvelope();

        String namespaceUri = String.format("http://www.cisco.com/AXL/API/%s", axlProperties.axlVersion);
        envelope.addNamespaceDeclaration("ns", namespaceUri);

        SOAPBody body = envelope.getBody();
        SOAPBodyElement bodyElement = body.addBodyElement(envelope.createName("listApplicationServer", "ns", namespaceUri));
        bodyElement.addAttribute(envelope.createName("sequence"), "1");

        SOAPElement searchCriteria = bodyElement.addChildElement("searchCriteria");
        searchCriteria.addChildElement("name").addTextNode("%");
        SOAPElement returnedTags = bodyElement.addChildElement("returnedTags");
        // Each name becomes an empty child of returnedTags, naming a field the reply should
        // include.
        String[] returnedTagsChildren = {"appServerType", "name", "ipAddress", "url", "endUserUrl", "processNodeName"};
        for (String returnedTagsChild : returnedTagsChildren) {
            returnedTags.addChildElement(returnedTagsChild);
        }
        bodyElement.addChildElement(searchCriteria);
        bodyElement.addChildElement(returnedTags);

        soapNodePrinter.prettyPrint(soapMessage.getSOAPPart());
        logger.info("Soap message: {}", soapMessage);
        // saveChanges is called only in this builder; createSqlMessage returns its message without
        // it.
        soapMessage.saveChanges();
        return soapMessage;
    }

    private String getUrlEndpoint() throws UnsupportedEncodingException, MalformedURLException {
        URL url = new URL(axlProperties.getCurrentHost());
        String urlString = null;
        // URL.getPort returns -1 when the host string has no explicit port, which selects the
        // second format without a port.
        if (url.getPort() > 0) {
            urlString = String.format("%s://%s:%s@%s:%s/axl/",
                    url.getProtocol(),
                    URLEncoder.encode(axlProperties.username, "UTF-8"),
                    URLEncoder.encode(axlProperties.password, "UTF-8"),
                    url.getHost(),
                    url.getPort());
        } else {
            urlString = String.format("%s://%s:%s@%s/axl/",
                    url.getProtocol(),
                    URLEncoder.encode(axlProperties.username, "UTF-8"),
                    URLEncoder.encode(axlProperties.password, "UTF-8"),
                    url.getHost());
        }
        return urlString;
    }

    public AxlProperties getAxlProperties() {
        return axlProperties;
    }
}
