/*
 * Stand-in for the presence web service of Cisco IM and Presence (POST HOST/presence-service/soap): a small HTTP
 * server on loopback that speaks the SOAP requests TCC's PresenceClient sends (namespace
 * urn:cisco:cup:presence:soap, session key in a session-key header element). It keeps each end user's presence
 * status (start values from the data file's "presence"), the sessions, the registered endpoints and the
 * subscriptions, and posts a notification naming the contact to every endpoint subscribed to a user whose
 * status changes. A refusal is a SOAP fault.
 *
 * Start: java -cp CLASSPATH stubs.ucm.PresenceStandIn PORT [DATA_FILE]. Lines on stdin change a status from
 * outside, as the user's own client would: "set USER STATUS" (e.g. "set jdoe Away"); "list" prints them all.
 */
package stubs.ucm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Every operation except login, logout and setPresence needs a session key owned by the
 * application user. Login without a key checks the application user's password from the file.
 * Login with that key opens a session for an end user without any password of theirs. Every status
 * change, from SOAP or stdin, goes through setStatus, which sends one asynchronous POST per
 * subscription to the changed user whose endpoint is still registered; a failed delivery is only
 * logged. Sessions, endpoints and subscriptions live only in concurrent maps in memory.
 */
public class PresenceStandIn {

    private static final Logger logger = LoggerFactory.getLogger(PresenceStandIn.class);

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String NAMESPACE = "urn:cisco:cup:presence:soap";
    private static final List<String> STATES = List.of("Available", "Busy", "DND", "Away", "Unavailable", "Vacation");

    private record Subscription(String user, int endpointId) {
    }

    private final UcmData data;
    private final Map<String, String> statuses = new ConcurrentHashMap<>();
    /**
     * Session key to the user it belongs to; the application user's sessions are marked by a leading '#'.
     */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<Integer, String> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();
    private final AtomicInteger endpointIds = new AtomicInteger();
    private final HttpClient httpClient = HttpClient.newHttpClient();

    public PresenceStandIn(UcmData data) {
        this.data = data;
        for (Map<String, String> user : data.rows("enduser")) {
            statuses.put(user.get("userid"), canonical(data.getPresence().getOrDefault(user.get("userid"), "Unavailable")));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: PresenceStandIn PORT [DATA_FILE]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        PresenceStandIn presence = new PresenceStandIn(UcmData.load(args.length > 1 ? args[1] : null));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/presence-service/soap", presence::handle);
        server.start();
        logger.info("Presence stand-in listening on http://127.0.0.1:{}/presence-service/soap, users {}", port, presence.statuses);
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            System.out.println(presence.command(line));
        }
    }

    String command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].equalsIgnoreCase("set") && words.length == 3) {
                setStatus(user(words[1]), words[2]);
                return "OK " + words[1] + " " + statuses.get(user(words[1]));
            } else if (words[0].equalsIgnoreCase("list")) {
                return "OK " + statuses;
            }
            return words[0].isEmpty() ? "OK" : "ERR set USER STATUS | list";
        } catch (Exception e) {
            return "ERR " + e.getMessage();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                Element operation = firstChild(request, "Body");
                if (operation == null) {
                    throw new IllegalArgumentException("No request in the SOAP body");
                }
                NodeList keys = request.getElementsByTagNameNS(NAMESPACE, "session-key");
                String sessionKey = keys.getLength() > 0 ? keys.item(0).getTextContent().trim() : null;
                String reply = dispatch(operation.getLocalName(), operation, sessionKey);
                logger.info("Presence {} -> {}", operation.getLocalName(), reply);
                reply(exchange, 200, envelope("<pres:" + operation.getLocalName() + "Response xmlns:pres=\"" + NAMESPACE + "\">"
                        + reply + "</pres:" + operation.getLocalName() + "Response>"));
            } catch (Exception e) {
                logger.info("Presence fault: {}", e.getMessage());
                reply(exchange, 500, envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>"
                        + AxlStandIn.escape(String.valueOf(e.getMessage())) + "</faultstring></soapenv:Fault>"));
            }
        }
    }

    private String dispatch(String operation, Element request, String sessionKey) {
        switch (operation) {
            case "login": {
                String username = text(request, "username");
                if (sessionKey == null) {
                    boolean known = data.rows("applicationuser").stream().anyMatch(row -> username.equals(row.get("name"))
                            && String.valueOf(row.get("password")).equals(text(request, "password")));
                    if (!known) {
                        throw new IllegalArgumentException("Invalid application user or password");
                    }
                    return element("session-key", newSession("#" + username));
                }
                applicationSession(sessionKey);
                String user = user(username);
                boolean force = Boolean.parseBoolean(text(request, "force"));
                if (sessions.containsValue(user) && !force) {
                    throw new IllegalArgumentException("User " + user + " already has a session");
                }
                sessions.values().removeIf(user::equals);
                String key = newSession(user);
                if ("Unavailable".equals(statuses.get(user))) {
                    setStatus(user, "Available");
                }
                return element("session-key", key);
            }
            case "logout": {
                String user = userSession(sessionKey);
                sessions.remove(sessionKey);
                setStatus(user, "Unavailable");
                return "";
            }
            case "registerEndPoint": {
                applicationSession(sessionKey);
                String url = text(request, "url");
                int id = endpointIds.incrementAndGet();
                endpoints.put(id, url);
                return element("endPointID", String.valueOf(id));
            }
            case "unregisterEndPoint": {
                applicationSession(sessionKey);
                int id = Integer.parseInt(text(request, "endPointID"));
                if (endpoints.remove(id) == null) {
                    throw new IllegalArgumentException("Unknown endpoint " + id);
                }
                subscriptions.values().removeIf(subscription -> subscription.endpointId() == id);
                return "";
            }
            case "subscribe": {
                applicationSession(sessionKey);
                int id = Integer.parseInt(text(request, "endPointID"));
                if (!endpoints.containsKey(id)) {
                    throw new IllegalArgumentException("Unknown endpoint " + id);
                }
                String user = user(contact(request));
                String subscriptionId = UUID.randomUUID().toString();
                subscriptions.put(subscriptionId, new Subscription(user, id));
                return element("subscriptionID", subscriptionId);
            }
            case "unsubscribe": {
                applicationSession(sessionKey);
                if (subscriptions.remove(text(request, "subscriptionID")) == null) {
                    throw new IllegalArgumentException("Unknown subscription");
                }
                return "";
            }
            case "getPolledPresence": {
                applicationSession(sessionKey);
                String user = user(contact(request));
                return "<pres:contact contactURI=\"" + AxlStandIn.escape(user) + "\">" + element("status", statuses.get(user))
                        + "</pres:contact>";
            }
            case "setPresence": {
                String user = userSession(sessionKey);
                setStatus(user, text(request, "status"));
                return element("status", statuses.get(user));
            }
            default:
                throw new IllegalArgumentException("Unknown operation " + operation);
        }
    }

    private void setStatus(String user, String status) {
        String state = canonical(status);
        String old = statuses.put(user, state);
        if (state.equals(old)) {
            return;
        }
        logger.info("Presence of {}: {} -> {}", user, old, state);
        subscriptions.forEach((subscriptionId, subscription) -> {
            String url = endpoints.get(subscription.endpointId());
            if (subscription.user().equals(user) && url != null) {
                notify(url, subscription, subscriptionId);
            }
        });
    }

    private void notify(String url, Subscription subscription, String subscriptionId) {
        String body = envelope("<pres:presenceNotification xmlns:pres=\"" + NAMESPACE + "\">"
                + element("endPointID", String.valueOf(subscription.endpointId())) + element("subscriptionID", subscriptionId)
                + "<pres:contactsList><pres:contact contactURI=\"" + AxlStandIn.escape(subscription.user())
                + "\"/></pres:contactsList></pres:presenceNotification>");
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "text/xml; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body))
                .build();
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) {
                        logger.warn("Presence notification to {} failed: {}", url, error.getMessage());
                    } else {
                        logger.info("Presence notification for {} to {}: HTTP {}", subscription.user(), url, response.statusCode());
                    }
                });
    }

    private String newSession(String owner) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, owner);
        return key;
    }

    private void applicationSession(String sessionKey) {
        String owner = sessionKey == null ? null : sessions.get(sessionKey);
        if (owner == null || !owner.startsWith("#")) {
            throw new IllegalArgumentException("Invalid application session");
        }
    }

    private String userSession(String sessionKey) {
        String owner = sessionKey == null ? null : sessions.get(sessionKey);
        if (owner == null || owner.startsWith("#")) {
            throw new IllegalArgumentException("Invalid user session");
        }
        return owner;
    }

    /**
     * An end user of the data file, named by userid or by userid@domain.
     */
    private String user(String name) {
        String user = name == null ? "" : name.contains("@") ? name.substring(0, name.indexOf('@')) : name;
        if (!statuses.containsKey(user)) {
            throw new IllegalArgumentException("Unknown user " + name);
        }
        return user;
    }

    private static String canonical(String status) {
        return STATES.stream().filter(state -> state.equalsIgnoreCase(status)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown presence status " + status));
    }

    private static String contact(Element request) {
        NodeList contacts = request.getElementsByTagNameNS("*", "contact");
        if (contacts.getLength() == 0) {
            contacts = request.getElementsByTagName("contact");
        }
        if (contacts.getLength() == 0) {
            throw new IllegalArgumentException("No contact in the request");
        }
        return ((Element) contacts.item(0)).getAttribute("contactURI");
    }

    private static String text(Element request, String name) {
        NodeList nodes = request.getElementsByTagNameNS("*", name);
        if (nodes.getLength() == 0) {
            nodes = request.getElementsByTagName(name);
        }
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }

    private static Element firstChild(Document document, String parent) {
        NodeList parents = document.getElementsByTagNameNS(SOAP_NS, parent);
        if (parents.getLength() == 0) {
            return null;
        }
        NodeList children = parents.item(0).getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element element) {
                return element;
            }
        }
        return null;
    }

    private static String element(String name, String value) {
        return "<pres:" + name + ">" + AxlStandIn.escape(value) + "</pres:" + name + ">";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS
                + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
