/*
 * Acts as a JAX-WS SOAP handler on the service client. On each outgoing message it records the
 * time and, once a session ID is known, adds that ID as a header. On each incoming message or
 * fault it reads the header and keeps any new ID. Both fields are volatile because one handler
 * instance may see messages from several threads.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the SMS XML session: the session ID the service returns in the "sessionID" SOAP header is
 * sent back in the header of every later request, so the requests share one session. Also notes
 * when the last request went out, so the client only pings an idle session.
 */
public class SessionIDHandler implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(SessionIDHandler.class);
    private static final QName SESSION_ID = new QName("http://xml.avaya.com/ws/SystemManagementService/2008/07/01", "sessionID");

    /**
     * Null until the first reply carries an ID; until then, requests go out without the header.
     */
    private volatile String sessionID;
    private volatile long lastRequestTimestamp = 0L;

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // The unboxing relies on JAX-WS setting the outbound flag on every message passed to a
        // handler.
        boolean outbound = (Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        try {
            SOAPMessage message = context.getMessage();
            if (outbound) {
                // Set for every request before the header step, so a request sent without a
                // session still counts as activity.
                lastRequestTimestamp = System.currentTimeMillis();
                if (sessionID != null) {
                    // A header is created when the message has none, so the ID can always be
                    // attached.
                    SOAPHeader header = message.getSOAPHeader() != null ? message.getSOAPHeader() : message.getSOAPPart().getEnvelope().addHeader();
                    header.addChildElement(SESSION_ID).addTextNode(sessionID);
                    // Marks the message as changed so the added header is written out.
                    message.saveChanges();
                }
            } else {
                readSessionID(message);
            }
        } catch (SOAPException e) {
            // The failure is only logged and true is still returned, so the message goes on,
            // possibly without the session ID.
            logger.error("Handling the SMS XML session ID failed", e);
        }
        return true;
    }

    private void readSessionID(SOAPMessage message) throws SOAPException {
        SOAPHeader header = message.getSOAPHeader();
        if (header == null) {
            return;
        }
        Iterator<?> elements = header.getChildElements(SESSION_ID);
        if (elements.hasNext()) {
            String receivedSessionID = ((SOAPElement) elements.next()).getValue();
            // A reply without the header, or with the same ID, leaves the stored ID unchanged.
            if (receivedSessionID != null && !receivedSessionID.equals(sessionID)) {
                logger.debug("SMS XML session ID: {}", receivedSessionID);
                sessionID = receivedSessionID;
            }
        }
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        try {
            readSessionID(context.getMessage());
        } catch (SOAPException e) {
            logger.error("Reading the SMS XML session ID from a fault failed", e);
        }
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        // Declares the sessionID header as handled, so the runtime does not reject a reply that
        // marks it mustUnderstand.
        return Collections.singleton(SESSION_ID);
    }

    public long getLastRequestTimestamp() {
        return lastRequestTimestamp;
    }
}
