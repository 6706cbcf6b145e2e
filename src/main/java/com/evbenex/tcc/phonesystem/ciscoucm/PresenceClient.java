/*
 * Keeps one presence service session: the application session key from init, one key per logged-in
 * end user, the single notification endpoint id and one subscription id per user. init must run
 * first, since it creates the MessageFactory and the key other calls send. All operations go
 * through send, which builds the envelope, adds the session-key header when a key is given and
 * turns a fault into an exception. End-user keys serve only logout and setPresence; every other
 * call uses the application key.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.NodeList;

/**
 * Talks SOAP over HTTP to the presence web service of the IM and Presence host
 * (ciscoucm.presence.host, path /presence-service/soap). The application user logs in first; its
 * session key then logs end users in, registers the endpoint that receives presence
 * notifications, subscribes to users' presence, polls it and sets it.
 * <p>
 * Every request is one element in namespace urn:cisco:cup:presence:soap, with the session key in
 * a session-key header element: login(username, password) and login(username, force) reply
 * session-key; logout(username); registerEndPoint(url) replies endPointID;
 * unregisterEndPoint(endPointID); subscribe(endPointID, contactsList/contact@contactURI) replies
 * subscriptionID; unsubscribe(subscriptionID); getPolledPresence(contactsList/contact@contactURI)
 * replies status; setPresence(status). A refusal is a SOAP fault.
 */
public class PresenceClient {

    private static final Logger logger = LoggerFactory.getLogger(PresenceClient.class);

    private static final String NAMESPACE = "urn:cisco:cup:presence:soap";
    private static final String PREFIX = "pres";
    private static final String SERVICE_PATH = "/presence-service/soap";

    private final CiscoUcmConfig config;
    private final SoapClient soapClient;
    private final String serviceUrl;

    /**
     * Created in init; send uses it, so any call before init throws NullPointerException.
     */
    private MessageFactory messageFactory;
    /**
     * Null until init succeeds; a request sent with a null key carries no session-key header.
     */
    private String appSessionKey;
    /**
     * Null while no endpoint is registered; read and written under this object's monitor in
     * registerEndpoint and unregisterEndpoint.
     */
    private Integer endpointId;
    /**
     * Keyed by the username given to loginEndUser; a repeat login of the same user replaces its
     * key.
     */
    private final Map<String, String> userSessionKeys = new ConcurrentHashMap<>();
    /**
     * Username to subscription id; a second subscription of the same user replaces the stored id.
     */
    private final Map<String, String> subscriptions = new ConcurrentHashMap<>();

    public PresenceClient(CiscoUcmConfig config) {
        this.config = config;
        this.soapClient = new SoapClient(config.isSslEnabled());
        // Removing one trailing slash keeps a single slash before the path when the configured
        // host ends in "/".
        this.serviceUrl = StringUtils.removeEnd(config.getPresenceHost(), "/") + SERVICE_PATH;
    }

    /**
     * Logs the application user in. Throws when the presence service refuses it.
     */
    public void init() throws Exception {
        soapClient.init();
        messageFactory = MessageFactory.newInstance();
        // This login goes with a null key, so it carries no session-key header.
        SOAPMessage reply = send("login", null, request -> {
            addText(request, "username", config.getPresenceUser());
            addText(request, "password", new String(config.getPresencePassword()));
        });
        // A reply without session-key leaves the key null with no error, and later calls then go
        // without a header.
        appSessionKey = getText(reply, "session-key");
        logger.info("Logged in to presence service {} as {}", serviceUrl, config.getPresenceUser());
    }

    public boolean loginEndUser(String username, boolean forceLogin) {
        try {
            SOAPMessage reply = send("login", appSessionKey, request -> {
                addText(request, "username", username);
                // force is sent as the text "true" or "false".
                addText(request, "force", String.valueOf(forceLogin));
            });
            String sessionKey = getText(reply, "session-key");
            if (StringUtils.isEmpty(sessionKey)) {
                logger.error("Presence login of {} returned no session", username);
                return false;
            }
            userSessionKeys.put(username, sessionKey);
            return true;
        } catch (Exception e) {
            logger.error("Failed presence login of {}", username, e);
            return false;
        }
    }

    public boolean logoutEndUser(String username) {
        // Removed before the request, so a failed logout still forgets the key and a retry returns
        // false.
        String sessionKey = userSessionKeys.remove(username);
        if (sessionKey == null) {
            logger.warn("User {} is not logged in to the presence service", username);
            return false;
        }
        try {
            send("logout", sessionKey, request -> addText(request, "username", username));
            return true;
        } catch (Exception e) {
            logger.error("Failed presence logout of {}", username, e);
            return false;
        }
    }

    /**
     * Registers the URL that receives presence notifications, once; later calls return the same id.
     * Null when the registration fails.
     */
    public synchronized Integer registerEndpoint(String url) {
        // The stored id short-circuits, so a different URL on a later call is ignored and the
        // first id returned.
        if (endpointId != null) {
            return endpointId;
        }
        try {
            SOAPMessage reply = send("registerEndPoint", appSessionKey, request -> addText(request, "url", url));
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric id; the
            // catch logs it and leaves endpointId null, so a later call tries again.
            endpointId = Integer.valueOf(getText(reply, "endPointID"));
            logger.info("Registered presence endpoint {} with id {}", url, endpointId);
        } catch (Exception e) {
            logger.error("Failed to register presence endpoint {}", url, e);
        }
        return endpointId;
    }

    public boolean subscribeUserPresence(String username, Integer endpointId) {
        // A null id, as registerEndpoint returns after a failure, is refused without a request.
        if (endpointId == null) {
            logger.error("Cannot subscribe presence of {}: no endpoint registered", username);
            return false;
        }
        try {
            SOAPMessage reply = send("subscribe", appSessionKey, request -> {
                addText(request, "endPointID", String.valueOf(endpointId));
                addContact(request, username);
            });
            // A reply without subscriptionID makes ConcurrentHashMap reject the null value with
            // NullPointerException, which the catch turns into false.
            subscriptions.put(username, getText(reply, "subscriptionID"));
            return true;
        } catch (Exception e) {
            logger.error("Failed to subscribe presence of {}", username, e);
            return false;
        }
    }

    /**
     * The user's current presence state, e.g. "Available".
     */
    public String pollPresenceStatus(String username) throws Exception {
        // Polled with the application key, so the user need not be logged in; a reply without
        // status returns null.
        SOAPMessage reply = send("getPolledPresence", appSessionKey, request -> addContact(request, username));
        return getText(reply, "status");
    }

    public void setUserStatus(String username, String status) throws Exception {
        // Found with the domain fallback below, whereas logoutEndUser needs the exact username.
        String sessionKey = getUserSessionKey(username);
        if (sessionKey == null) {
            throw new Exception("User " + username + " is not logged in to the presence service");
        }
        send("setPresence", sessionKey, request -> addText(request, "status", status));
    }

    public void unsubscribeAllSubscriptions() {
        // Each failure is logged and skipped, and the map is cleared afterwards regardless, so ids
        // that failed to unsubscribe are forgotten.
        for (Map.Entry<String, String> subscription : subscriptions.entrySet()) {
            try {
                send("unsubscribe", appSessionKey, request -> addText(request, "subscriptionID", subscription.getValue()));
            } catch (Exception e) {
                logger.error("Failed to unsubscribe presence of {}", subscription.getKey(), e);
            }
        }
        subscriptions.clear();
    }

    public synchronized void unregisterEndpoint() throws Exception {
        if (endpointId == null) {
            return;
        }
        Integer id = endpointId;
        // Cleared before the request, so even a failing unregister lets a later registerEndpoint
        // register anew.
        endpointId = null;
        send("unregisterEndPoint", appSessionKey, request -> addText(request, "endPointID", String.valueOf(id)));
    }

    /**
     * Users log in under their presence name (user@domain with a custom domain), while the other
     * calls name them by username.
     */
    private String getUserSessionKey(String username) {
        String sessionKey = userSessionKeys.get(username);
        if (sessionKey == null) {
            // Without an exact key, the first key whose part before "@" equals the username is
            // used, e.g. key "agent1@dom" for "agent1"; among several such keys, which comes first
            // is not defined by the map.
            sessionKey = userSessionKeys.entrySet().stream()
                    .filter(entry -> StringUtils.substringBefore(entry.getKey(), "@").equals(username))
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
        }
        return sessionKey;
    }

    /**
     * Sends one request and returns the reply; a SOAP fault throws with its text.
     */
    private SOAPMessage send(String operation, String sessionKey, Consumer<SOAPElement> requestFiller) throws Exception {
        SOAPMessage message = messageFactory.createMessage();
        // The SOAPAction MIME header carries the bare operation name.
        message.getMimeHeaders().addHeader("SOAPAction", operation);
        SOAPPart soapPart = message.getSOAPPart();
        SOAPEnvelope envelope = soapPart.getEnvelope();
        // Declared on the envelope so the header and body elements share the pres prefix.
        envelope.addNamespaceDeclaration(PREFIX, NAMESPACE);
        if (sessionKey != null) {
            envelope.getHeader().addHeaderElement(envelope.createName("session-key", PREFIX, NAMESPACE)).addTextNode(sessionKey);
        }
        SOAPElement request = envelope.getBody().addBodyElement(envelope.createName(operation, PREFIX, NAMESPACE));
        requestFiller.accept(request);
        // saveChanges updates the MIME headers and content from the built envelope before it is
        // sent.
        message.saveChanges();

        SOAPMessage reply = soapClient.sendMessage(message, serviceUrl);
        SOAPBody body = reply.getSOAPBody();
        if (body.hasFault()) {
            throw new Exception(String.format("Presence %s failed: %s", operation, body.getFault().getFaultString()));
        }
        return reply;
    }

    private static void addText(SOAPElement parent, String name, String value) {
        try {
            // A null value becomes an empty element; checked SOAP exceptions are rethrown
            // unchecked because the request filler is a plain Consumer.
            parent.addChildElement(name).addTextNode(StringUtils.defaultString(value));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build presence request", e);
        }
    }

    private static void addContact(SOAPElement parent, String username) {
        try {
            // One contact per request, with the username as its contactURI attribute.
            parent.addChildElement("contactsList").addChildElement("contact").setAttribute("contactURI", username);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to build presence request", e);
        }
    }

    private static String getText(SOAPMessage reply, String name) throws Exception {
        NodeList nodes = reply.getSOAPBody().getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) {
            // Falls back to the plain tag name when no element matches by local name in any
            // namespace; only the first match's text is returned.
            nodes = reply.getSOAPBody().getElementsByTagName(name);
        }
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }
}
