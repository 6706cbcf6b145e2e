// Stand-in for a Cisco Finesse server (UCCX or UCCE deployment), as far as the project's Finesse adapter
// (phonesystem.ciscofinesse.adapter.RestClient, FinesseEnvironmentIdentifier, xmpp.XmppClient) uses it: the REST
// API under /finesse/api (SystemInfo, Users, User/{id} GET/PUT state, User/{id}/Dialogs GET/POST MAKE_CALL,
// Dialog/{id} GET/PUT ANSWER, HOLD, RETRIEVE, DROP, SEND_DTMF, CONSULT_CALL, CONFERENCE, TRANSFER, TRANSFER_SST,
// ReasonCodes?category=, WrapUpReasons, PhoneBooks, PhoneBook/{id}/Contacts) and the diagnostic portal's
// GetProductVersion, with Basic auth checked against the data file (stubs/data/finesse/finesse.json). It keeps the
// agents' states and the dialogs (participants and their states) in memory and publishes every resulting User and
// Dialog notification to the agent's pubsub nodes (/finesse/api/User/{id} and /finesse/api/User/{id}/Dialogs on
// pubsub.<domain>) of a real XMPP server (prosody, started by stubs/xmpp/start.sh), as its publisher account.
// Happenings outside (a call from outside, the far end answering or hanging up) come on stdin, one a line:
//   call FROM TO [CALLTYPE] [DNIS] [NAME=VALUE...]   a call from outside number FROM offered to extension TO
//                                                    (call type default OTHER_IN; call variables optional)
//   answer NUMBER       the outside party NUMBER answers the call that rings it
//   hangup NUMBER       the outside party NUMBER hangs up
//   state LOGINID STATE [REASONCODEID]   an agent state change made outside (e.g. by a supervisor)
//   down | up           stop / resume answering HTTP (the failover of the adapter to another Finesse host)
//   users | dialogs     print the agents / the dialogs
// Run: java -cp CLASSPATH stubs.finesse.FinesseStandIn PORT UCCX|UCCE [XMPP_PORT] [DATA_FILE] [XMPP_DOMAIN]
// (defaults 18083 UCCX 15222 stubs/data/finesse/finesse.json 127.0.0.1; listens on 127.0.0.1 only).
package stubs.finesse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FinesseStandIn {

    private static final String API = "/finesse/api/";
    private static final String PUBSUB_NS = "http://jabber.org/protocol/pubsub";
    private static final List<String> ON_CALL_STATES = List.of("ACTIVE", "HELD");

    private final JsonObject data;
    private final String deploymentType;
    private final JsonObject deployment;
    private final String xmppDomain;
    private final int port;
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Dialog> dialogs = new LinkedHashMap<>();
    private final AtomicLong dialogIds = new AtomicLong(30000001);
    private final AtomicLong itemIds = new AtomicLong(1);
    private final Map<String, LeafNode> nodes = new HashMap<>();
    private XMPPConnection xmpp;
    private PubSubManager pubSub;
    private HttpServer server;

    /** One agent of the data file and the state the server keeps for it. */
    static class Agent {
        JsonObject info;
        String state = "LOGOUT";
        String reasonCodeId = "-1";
        String pendingState = "";
        String stateBeforeCall;
        String reasonBeforeCall;
        Instant stateChangeTime = Instant.now();

        String loginId() {
            return info.getString("loginId");
        }
    }

    /** One participant of a dialog. */
    static class Party {
        String address;
        String type;
        String state;
        /**
         * Never set elsewhere, so every participant's stateCause stays empty, where Finesse
         * reports causes such as BUSY or BAD_DESTINATION for some drops.
         */
        String stateCause = "";
        Instant startTime = Instant.now();
        Instant stateChangeTime = Instant.now();

        Party(String address, String type, String state) {
            this.address = address;
            this.type = type;
            this.state = state;
        }

        void setState(String state) {
            this.state = state;
            this.stateChangeTime = Instant.now();
        }
    }

    /** One dialog (call) with its participants, as the Dialog API shows it. */
    static class Dialog {
        String id;
        String fromAddress;
        String toAddress;
        String state;
        String callType;
        String dnis;
        String dialedNumber;
        String secondaryId = "";
        String associatedDialogUri = "";
        String consultId;
        String parentId;
        Map<String, String> callVariables = new LinkedHashMap<>();
        List<Party> parties = new ArrayList<>();
        List<String> seenBy = new ArrayList<>();

        Party party(String address) {
            return parties.stream().filter(p -> p.address.equals(address)).findFirst().orElse(null);
        }
    }

    /** A refused request: HTTP status and the ApiError type. */
    static class ApiException extends Exception {
        final int status;
        final String type;

        ApiException(int status, String type, String message) {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18083;
        String deploymentType = args.length > 1 ? args[1].toUpperCase() : "UCCX";
        int xmppPort = args.length > 2 ? Integer.parseInt(args[2]) : 15222;
        String dataFile = args.length > 3 ? args[3] : "stubs/data/finesse/finesse.json";
        String xmppDomain = args.length > 4 ? args[4] : "127.0.0.1";

        FinesseStandIn standIn = new FinesseStandIn(new JsonObject(Files.readString(Paths.get(dataFile))),
                deploymentType, xmppDomain, port);
        standIn.connectXmpp(xmppPort);
        standIn.startHttp();
        System.out.println("Finesse stand-in (" + deploymentType + ") listening on http://127.0.0.1:" + port
                + ", publishing to pubsub." + xmppDomain + " on 127.0.0.1:" + xmppPort);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.isBlank()) {
                continue;
            }
            try {
                System.out.println(standIn.command(line.trim().split("\\s+")));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }

    public FinesseStandIn(JsonObject data, String deploymentType, String xmppDomain, int port) {
        this.data = data;
        this.deploymentType = deploymentType;
        this.deployment = data.getJsonObject("deployments").getJsonObject(deploymentType);
        if (deployment == null) {
            throw new IllegalArgumentException("No deployment " + deploymentType + " in the data file");
        }
        this.xmppDomain = xmppDomain;
        this.port = port;
        for (Object o : deployment.getJsonArray("users")) {
            Agent agent = new Agent();
            agent.info = (JsonObject) o;
            agents.put(agent.loginId(), agent);
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // XMPP publisher
    // ---------------------------------------------------------------------------------------------------------

    public void connectXmpp(int xmppPort) throws XMPPException {
        ConnectionConfiguration configuration = new ConnectionConfiguration("127.0.0.1", xmppPort, xmppDomain);
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        configuration.setSASLAuthenticationEnabled(true);
        xmpp = new XMPPConnection(configuration);
        xmpp.connect();
        JsonObject account = data.getJsonObject("xmpp");
        xmpp.login(account.getString("publisher"), account.getString("password"), "finesse-" + port);
        pubSub = new PubSubManager(xmpp, "pubsub." + xmppDomain);
        for (Agent agent : agents.values()) {
            String jid = agent.loginId() + "@" + xmppDomain;
            for (String nodeId : List.of(API + "User/" + agent.loginId(), API + "User/" + agent.loginId() + "/Dialogs")) {
                LeafNode node;
                try {
                    node = (LeafNode) pubSub.getNode(nodeId);
                } catch (XMPPException e) {
                    try {
                        node = pubSub.createNode(nodeId);
                    } catch (XMPPException created) {
                        // Another stand-in on the same prosody created it in the meantime.
                        node = (LeafNode) pubSub.getNode(nodeId);
                    }
                }
                // The agent is subscribed by the server, so that its client only has to listen to the node.
                node.subscribe(jid);
                nodes.put(nodeId, node);
            }
        }
    }

    private void publish(String nodeId, String updateXml) {
        LeafNode node = nodes.get(nodeId);
        if (node == null) {
            return;
        }
        String xml = "<notification xmlns=\"" + PUBSUB_NS + "\">" + updateXml + "</notification>";
        node.publish(new PayloadItem<>(String.valueOf(itemIds.getAndIncrement()),
                new SimplePayload("notification", PUBSUB_NS, xml)));
        System.out.println("published to " + nodeId + ": " + updateXml);
    }

    private void publishUser(Agent agent) {
        publish(API + "User/" + agent.loginId(), "<Update><data><user>" + userFields(agent) + "</user></data>"
                + "<event>PUT</event><requestId></requestId><source>/finesse/api/User/" + agent.loginId()
                + "</source></Update>");
    }

    private void publishUserError(Agent agent, String type, String message, String errorData) {
        publish(API + "User/" + agent.loginId(), "<Update><data><apiErrors><apiError><errorData>" + esc(errorData)
                + "</errorData><errorMessage>" + esc(message) + "</errorMessage><errorType>" + esc(type)
                + "</errorType></apiError></apiErrors></data><event>PUT</event><requestId></requestId>"
                + "<source>/finesse/api/User/" + agent.loginId() + "</source></Update>");
    }

    /**
     * Tells every agent of the dialog what changed: POST the first time an agent sees it, PUT after that, DELETE
     * when the dialog ended or the agent left it.
     */
    private void publishDialog(Dialog dialog, boolean ended) {
        for (Party party : dialog.parties) {
            Agent agent = agentByExtension(party.address);
            if (agent == null) {
                continue;
            }
            String method = ended || "DROPPED".equals(party.state) ? "DELETE"
                    : dialog.seenBy.contains(agent.loginId()) ? "PUT" : "POST";
            if ("DELETE".equals(method) && !dialog.seenBy.contains(agent.loginId())) {
                continue;
            }
            publishDialogTo(agent, dialog, method);
        }
    }

    private void publishDialogTo(Agent agent, Dialog dialog, String method) {
        String update;
        if ("PUT".equals(method)) {
            update = "<Update><data><dialog>" + dialogFields(dialog) + "</dialog></data><event>PUT</event>"
                    + "<requestId></requestId><source>/finesse/api/Dialog/" + dialog.id + "</source></Update>";
        } else {
            update = "<Update><data><dialogs><Dialog>" + dialogFields(dialog) + "</Dialog></dialogs></data><event>"
                    + method + "</event><requestId></requestId><source>/finesse/api/User/" + agent.loginId()
                    + "/Dialogs</source></Update>";
        }
        if ("POST".equals(method)) {
            dialog.seenBy.add(agent.loginId());
        } else if ("DELETE".equals(method)) {
            dialog.seenBy.remove(agent.loginId());
        }
        publish(API + "User/" + agent.loginId() + "/Dialogs", update);
    }

    // ---------------------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------------------

    public synchronized void startHttp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this::handle);
        server.start();
    }

    private synchronized void stopHttp() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int status = 200;
        String body;
        try {
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("HTTP " + method + " " + exchange.getRequestURI()
                    + (requestBody.isBlank() ? "" : " " + requestBody.replaceAll("\\s+", " ")));
            String caller = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            synchronized (this) {
                body = route(method, path, query, requestBody, caller);
            }
            if (body == null) {
                status = 202;
                body = "";
            }
        } catch (ApiException e) {
            status = e.status;
            body = "<ApiErrors><ApiError><ErrorData>" + esc(path) + "</ErrorData><ErrorMessage>" + esc(e.getMessage())
                    + "</ErrorMessage><ErrorType>" + esc(e.type) + "</ErrorType></ApiError></ApiErrors>";
        } catch (Exception e) {
            status = 500;
            body = "<ApiErrors><ApiError><ErrorType>Internal Server Error</ErrorType><ErrorMessage>" + esc(String.valueOf(e))
                    + "</ErrorMessage></ApiError></ApiErrors>";
            e.printStackTrace();
        }
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        } catch (Exception e) {
            System.out.println("Failed to answer " + path + ": " + e);
        }
    }

    /** Returns "admin" or the loginId of the agent whose Basic credentials came with the request. */
    private String authenticate(String header) throws ApiException {
        if (header == null || !header.startsWith("Basic ")) {
            throw new ApiException(401, "Unauthorized", "Authentication required");
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        String name = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        JsonObject admin = data.getJsonObject("admin");
        if ((name.equals(admin.getString("loginId")) || name.equals(admin.getString("loginName")))
                && password.equals(admin.getString("password"))) {
            return "admin";
        }
        Agent agent = agentByName(name);
        if (agent != null && password.equals(agent.info.getString("password"))) {
            return agent.loginId();
        }
        throw new ApiException(401, "Unauthorized", "Invalid user ID or password");
    }

    private String route(String method, String path, String query, String body, String caller) throws Exception {
        if (path.equals("/finesse-dp/rest/DiagnosticPortal/GetProductVersion") && method.equals("GET")) {
            return "<dp:GetProductVersionReply xmlns:dp=\"urn:stand-in:finesse:diagnostic-portal\"><dp:ProductVersion"
                    + " VersionString=\"" + esc(deployment.getString("productVersion")) + "\"/></dp:GetProductVersionReply>";
        }
        if (!path.startsWith(API)) {
            throw new ApiException(404, "Not Found", "Unknown resource " + path);
        }
        String[] p = path.substring(API.length()).split("/");
        switch (p[0]) {
            case "SystemInfo":
                return systemInfo();
            case "Users":
                requireAdmin(caller);
                StringBuilder users = new StringBuilder("<Users>");
                agents.values().forEach(a -> users.append("<User>").append(userFields(a)).append("</User>"));
                return users.append("</Users>").toString();
            case "User":
                return user(method, p, body, caller);
            case "Dialog":
                if (p.length != 2) {
                    break;
                }
                Dialog dialog = dialogs.get(p[1]);
                if (dialog == null) {
                    throw new ApiException(404, "Not Found", "Dialog with id " + p[1] + " was not found");
                }
                if (method.equals("GET")) {
                    return "<Dialog>" + dialogFields(dialog) + "</Dialog>";
                }
                if (method.equals("PUT")) {
                    dialogAction(dialog, parse(body), caller);
                    return null;
                }
                break;
            case "ReasonCodes":
                String category = query != null && query.startsWith("category=") ? query.substring(9) : "";
                StringBuilder codes = new StringBuilder("<ReasonCodes category=\"" + esc(category) + "\">");
                for (Object o : data.getJsonArray("reasonCodes")) {
                    JsonObject code = (JsonObject) o;
                    if (code.getString("category").equals(category)) {
                        codes.append("<ReasonCode>").append(reasonCodeFields(code)).append("</ReasonCode>");
                    }
                }
                return codes.append("</ReasonCodes>").toString();
            case "WrapUpReasons":
                StringBuilder reasons = new StringBuilder("<WrapUpReasons>");
                for (Object o : data.getJsonArray("wrapUpReasons")) {
                    JsonObject reason = (JsonObject) o;
                    reasons.append("<WrapUpReason><forAll>").append(reason.getBoolean("forAll", true))
                            .append("</forAll><label>").append(esc(reason.getString("label")))
                            .append("</label><uri>/finesse/api/WrapUpReason/").append(reason.getString("id"))
                            .append("</uri></WrapUpReason>");
                }
                return reasons.append("</WrapUpReasons>").toString();
            case "PhoneBooks":
            case "PhoneBook":
                return phoneBooks(p);
            default:
                break;
        }
        throw new ApiException(404, "Not Found", "Unknown resource " + path);
    }

    /**
     * Gives only these fields, where a Finesse SystemInfo also carries others, such as its own uri
     * and time zone offset, and a secondary node when there is one.
     */
    private String systemInfo() {
        JsonObject info = deployment.getJsonObject("systemInfo");
        return "<SystemInfo><authMode>" + esc(info.getString("authMode", "")) + "</authMode><ctiHeartbeatInterval>"
                + esc(info.getString("ctiHeartbeatInterval", "")) + "</ctiHeartbeatInterval><ctiVersion>"
                + esc(info.getString("ctiVersion", "")) + "</ctiVersion><currentTimestamp>" + now()
                + "</currentTimestamp><deploymentType>" + deploymentType + "</deploymentType><primaryNode><host>"
                + xmppDomain + "</host></primaryNode><status>" + esc(info.getString("status", "IN_SERVICE"))
                + "</status><xmppDomain>" + xmppDomain + "</xmppDomain><xmppPubSubDomain>pubsub." + xmppDomain
                + "</xmppPubSubDomain></SystemInfo>";
    }

    private String phoneBooks(String[] p) throws ApiException {
        JsonArray books = data.getJsonArray("phoneBooks");
        if (p.length == 1) {
            StringBuilder xml = new StringBuilder("<PhoneBooks>");
            for (Object o : books) {
                JsonObject book = (JsonObject) o;
                String uri = "/finesse/api/PhoneBook/" + book.getString("id");
                xml.append("<PhoneBook><contacts>").append(uri).append("/Contacts</contacts><name>")
                        .append(esc(book.getString("name"))).append("</name><type>").append(book.getString("type"))
                        .append("</type><uri>").append(uri).append("</uri></PhoneBook>");
            }
            return xml.append("</PhoneBooks>").toString();
        }
        for (Object o : books) {
            JsonObject book = (JsonObject) o;
            if (book.getString("id").equals(p[1]) && p.length == 3 && p[2].equals("Contacts")) {
                StringBuilder xml = new StringBuilder("<Contacts>");
                for (Object c : book.getJsonArray("contacts")) {
                    JsonObject contact = (JsonObject) c;
                    xml.append("<Contact><description>").append(esc(contact.getString("description", "")))
                            .append("</description><firstName>").append(esc(contact.getString("firstName")))
                            .append("</firstName><lastName>").append(esc(contact.getString("lastName")))
                            .append("</lastName><phoneNumber>").append(esc(contact.getString("phoneNumber")))
                            .append("</phoneNumber><uri>/finesse/api/PhoneBook/").append(p[1]).append("/Contact/")
                            .append(contact.getString("id")).append("</uri></Contact>");
                }
                return xml.append("</Contacts>").toString();
            }
        }
        throw new ApiException(404, "Not Found", "Phone book " + p[1] + " was not found");
    }

    private String user(String method, String[] p, String body, String caller) throws Exception {
        Agent agent = p.length > 1 ? agentByName(p[1]) : null;
        if (agent == null) {
            throw new ApiException(404, "Not Found", "User " + (p.length > 1 ? p[1] : "") + " was not found");
        }
        if (!caller.equals("admin") && !caller.equals(agent.loginId())) {
            throw new ApiException(401, "Unauthorized", "Not allowed to access user " + p[1]);
        }
        if (p.length == 2 && method.equals("GET")) {
            return "<User>" + userFields(agent) + "</User>";
        }
        if (p.length == 2 && method.equals("PUT")) {
            Element user = parse(body);
            setState(agent, text(user, "state"), text(user, "reasonCodeId"), text(user, "extension"));
            return null;
        }
        if (p.length == 3 && p[2].equals("Dialogs") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder("<Dialogs>");
            for (Dialog dialog : dialogsOf(agent)) {
                xml.append("<Dialog>").append(dialogFields(dialog)).append("</Dialog>");
            }
            return xml.append("</Dialogs>").toString();
        }
        if (p.length == 3 && p[2].equals("Dialogs") && method.equals("POST")) {
            Element request = parse(body);
            if (!"MAKE_CALL".equals(text(request, "requestedAction"))) {
                throw new ApiException(400, "Invalid Input", "Unsupported action " + text(request, "requestedAction"));
            }
            makeCall(agent, text(request, "fromAddress"), text(request, "toAddress"));
            return null;
        }
        throw new ApiException(404, "Not Found", "Unknown resource");
    }

    private void requireAdmin(String caller) throws ApiException {
        if (!caller.equals("admin")) {
            throw new ApiException(401, "Unauthorized", "Administrator credentials required");
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Agent states
    // ---------------------------------------------------------------------------------------------------------

    private void setState(Agent agent, String state, String reasonCodeId, String extension) throws ApiException {
        if (state == null) {
            throw new ApiException(400, "Invalid Input", "state is missing");
        }
        switch (state) {
            case "LOGIN":
                if (!agent.state.equals("LOGOUT")) {
                    return;
                }
                if (extension == null || !extension.equals(agent.info.getString("extension"))) {
                    // Finesse accepts the request and reports the refused device on the user's node.
                    publishUserError(agent, "Invalid Device", "CF_INVALID_LOGON_DEVICE_SPECIFIED", String.valueOf(extension));
                    return;
                }
                changeState(agent, "NOT_READY", "-1");
                return;
            case "READY":
            case "NOT_READY":
                if (agent.state.equals("LOGOUT")) {
                    throw new ApiException(400, "Invalid State", "Agent " + agent.loginId() + " is not logged in");
                }
                String reason = state.equals("NOT_READY") ? reasonCode("NOT_READY", reasonCodeId) : "-1";
                if (agent.state.equals("TALKING") || agent.state.equals("RESERVED")) {
                    agent.pendingState = state;
                    agent.stateBeforeCall = state;
                    agent.reasonCodeId = reason;
                    publishUser(agent);
                    return;
                }
                changeState(agent, state, reason);
                return;
            case "LOGOUT":
                if (!agent.state.equals("NOT_READY")) {
                    throw new ApiException(400, "Invalid State", "Agent " + agent.loginId() + " must be NOT_READY to log out");
                }
                changeState(agent, "LOGOUT", reasonCode("LOGOUT", reasonCodeId));
                return;
            default:
                throw new ApiException(400, "Invalid Input", "Unsupported state " + state);
        }
    }

    private String reasonCode(String category, String reasonCodeId) throws ApiException {
        if (reasonCodeId == null || reasonCodeId.isEmpty() || reasonCodeId.equals("-1")) {
            return "-1";
        }
        if (findReasonCode(category, reasonCodeId) == null) {
            throw new ApiException(400, "Invalid Input", "Reason code " + reasonCodeId + " is not a " + category + " reason code");
        }
        return reasonCodeId;
    }

    private JsonObject findReasonCode(String category, String id) {
        for (Object o : data.getJsonArray("reasonCodes")) {
            JsonObject code = (JsonObject) o;
            if (code.getString("id").equals(id) && (category == null || code.getString("category").equals(category))) {
                return code;
            }
        }
        return null;
    }

    private void changeState(Agent agent, String state, String reasonCodeId) {
        agent.state = state;
        agent.reasonCodeId = reasonCodeId;
        agent.pendingState = "";
        agent.stateChangeTime = Instant.now();
        publishUser(agent);
    }

    /** The agent's state follows its calls: RESERVED while an ACD call rings, TALKING while on a call. */
    private void followCalls(Agent agent) {
        if (agent == null || agent.state.equals("LOGOUT")) {
            return;
        }
        boolean onCall = false;
        boolean reserved = false;
        for (Dialog dialog : dialogsOf(agent)) {
            Party party = dialog.party(agent.info.getString("extension"));
            if (ON_CALL_STATES.contains(party.state)) {
                onCall = true;
            } else if (party.state.equals("ALERTING") && List.of("ACD_IN", "PREROUTE_ACD_IN", "OFFERED").contains(dialog.callType)) {
                reserved = true;
            }
        }
        String wanted = onCall ? "TALKING" : reserved ? "RESERVED" : null;
        if (wanted != null && !agent.state.equals(wanted)) {
            if (agent.stateBeforeCall == null) {
                agent.stateBeforeCall = agent.state;
                agent.reasonBeforeCall = agent.reasonCodeId;
            }
            // A reason code belongs to NOT_READY and LOGOUT only; it comes back with the state after the call.
            changeState(agent, wanted, "-1");
        } else if (wanted == null && agent.stateBeforeCall != null) {
            String before = agent.stateBeforeCall;
            agent.stateBeforeCall = null;
            changeState(agent, before, before.equals("NOT_READY") ? agent.reasonBeforeCall : "-1");
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // Dialogs
    // ---------------------------------------------------------------------------------------------------------

    private Dialog newDialog(String from, String to, String callType, String dnis) {
        Dialog dialog = new Dialog();
        dialog.id = String.valueOf(dialogIds.getAndIncrement());
        dialog.fromAddress = from;
        dialog.toAddress = to;
        dialog.callType = callType;
        dialog.dialedNumber = to;
        dialog.dnis = dnis;
        // Like Finesse, every dialog carries the ten call variables, empty unless given a value.
        for (int i = 1; i <= 10; i++) {
            dialog.callVariables.put("callVariable" + i, "");
        }
        dialogs.put(dialog.id, dialog);
        return dialog;
    }

    private Party newParty(String address, String state) {
        return new Party(address, agentByExtension(address) != null ? "AGENT_DEVICE" : "", state);
    }

    /**
     * No call is placed anywhere: an outside number answers or hangs up only through the answer
     * and hangup commands on stdin, where Finesse learns it from the phone switch.
     */
    private void makeCall(Agent agent, String from, String to) throws ApiException {
        if (agent.state.equals("LOGOUT")) {
            throw new ApiException(400, "Invalid State", "Agent " + agent.loginId() + " is not logged in");
        }
        if (from == null || !from.equals(agent.info.getString("extension")) || to == null || to.isEmpty()) {
            throw new ApiException(400, "Invalid Input", "fromAddress must be the agent's extension and toAddress a number");
        }
        Dialog dialog = newDialog(from, to, agentByExtension(to) != null ? "AGENT_INSIDE" : "OUT", to);
        originate(dialog, from, to);
    }

    /** The originating side: INITIATING, INITIATED, then the target rings if it is an agent's phone. */
    private void originate(Dialog dialog, String from, String to) {
        Party caller = newParty(from, "INITIATING");
        dialog.parties.add(caller);
        dialog.state = "INITIATING";
        publishDialog(dialog, false);
        caller.setState("INITIATED");
        dialog.state = "INITIATED";
        publishDialog(dialog, false);
        if (agentByExtension(to) != null) {
            dialog.parties.add(newParty(to, "ALERTING"));
            dialog.state = "ALERTING";
            publishDialog(dialog, false);
            followCalls(agentByExtension(to));
        }
    }

    private void dialogAction(Dialog dialog, Element request, String caller) throws ApiException {
        String action = text(request, "requestedAction");
        String address = text(request, "targetMediaAddress");
        Party party = address == null ? null : dialog.party(address);
        if (party == null) {
            throw new ApiException(400, "Invalid Input", "targetMediaAddress " + address + " is not a participant of dialog " + dialog.id);
        }
        Agent agent = agentByExtension(address);
        if (!caller.equals("admin") && (agent == null || !caller.equals(agent.loginId()))) {
            throw new ApiException(401, "Unauthorized", "Not allowed to act on " + address);
        }
        String toAddress = text(request, "toAddress");
        switch (action == null ? "" : action) {
            case "ANSWER":
                requireState(party, "ALERTING");
                answer(dialog, party);
                return;
            case "HOLD":
                requireState(party, "ACTIVE");
                party.setState("HELD");
                publishDialog(dialog, false);
                return;
            case "RETRIEVE":
                requireState(party, "HELD");
                party.setState("ACTIVE");
                publishDialog(dialog, false);
                return;
            case "DROP":
                drop(dialog, party);
                return;
            case "SEND_DTMF":
                requireState(party, "ACTIVE");
                // The digits are only printed and reach no call, where Finesse passes them on to
                // the call.
                System.out.println("DTMF on dialog " + dialog.id + " from " + address + ": " + text(request, "value"));
                return;
            case "CONSULT_CALL":
                consult(dialog, party, toAddress);
                return;
            case "TRANSFER":
            case "CONFERENCE":
                completeConsult(dialog, party, action);
                return;
            case "TRANSFER_SST":
                blindTransfer(dialog, party, toAddress);
                return;
            default:
                throw new ApiException(400, "Invalid Input", "Unsupported action " + action);
        }
    }

    private void requireState(Party party, String state) throws ApiException {
        if (!party.state.equals(state)) {
            throw new ApiException(400, "Invalid State", "Participant " + party.address + " is " + party.state + ", not " + state);
        }
    }

    private void answer(Dialog dialog, Party party) {
        party.setState("ACTIVE");
        for (Party other : dialog.parties) {
            if (other.state.equals("INITIATED") || other.state.equals("INITIATING")) {
                other.setState("ACTIVE");
            }
        }
        dialog.state = "ACTIVE";
        publishDialog(dialog, false);
        dialog.parties.forEach(p -> followCalls(agentByExtension(p.address)));
    }

    /**
     * The party leaves the dialog. With fewer than two parties left the dialog ends and every agent in it gets
     * the DELETE; otherwise the others see the dropped party once, and the one who left gets the DELETE.
     */
    private void drop(Dialog dialog, Party party) {
        party.setState("DROPPED");
        long left = dialog.parties.stream().filter(p -> !p.state.equals("DROPPED")).count();
        if (left < 2) {
            endDialog(dialog);
        } else {
            publishDialog(dialog, false);
            dialog.parties.remove(party);
            followCalls(agentByExtension(party.address));
        }
    }

    private void endDialog(Dialog dialog) {
        dialogs.remove(dialog.id);
        // A phone still ringing stops: Finesse shows it DROPPED; the last one talking stays as it was.
        // A dialog that never reached its far end keeps INITIATED in its DELETE.
        dialog.parties.stream().filter(p -> p.state.equals("ALERTING")).forEach(p -> p.setState("DROPPED"));
        if (!dialog.state.equals("INITIATED")) {
            dialog.state = "DROPPED";
        }
        publishDialog(dialog, true);
        if (dialog.parentId != null && dialogs.containsKey(dialog.parentId)) {
            dialogs.get(dialog.parentId).consultId = null;
        }
        if (dialog.consultId != null && dialogs.containsKey(dialog.consultId)) {
            dialogs.get(dialog.consultId).parentId = null;
        }
        dialog.parties.forEach(p -> followCalls(agentByExtension(p.address)));
    }

    private void consult(Dialog dialog, Party party, String toAddress) throws ApiException {
        if (toAddress == null || toAddress.isEmpty()) {
            throw new ApiException(400, "Invalid Input", "toAddress is missing");
        }
        if (dialog.consultId != null || dialog.parentId != null) {
            throw new ApiException(400, "Invalid State", "Dialog " + dialog.id + " already has a consult call");
        }
        if (!party.state.equals("ACTIVE") && !party.state.equals("HELD")) {
            throw new ApiException(400, "Invalid State", "Participant " + party.address + " is " + party.state);
        }
        if (party.state.equals("ACTIVE")) {
            party.setState("HELD");
            publishDialog(dialog, false);
        }
        Dialog consult = newDialog(party.address, toAddress, "CONSULT", toAddress);
        consult.associatedDialogUri = "/finesse/api/Dialog/" + dialog.id;
        consult.callVariables.putAll(dialog.callVariables);
        consult.parentId = dialog.id;
        dialog.consultId = consult.id;
        originate(consult, party.address, toAddress);
    }

    /** TRANSFER or CONFERENCE: the held call and its answered consult call become one. */
    private void completeConsult(Dialog dialog, Party party, String action) throws ApiException {
        Dialog parent = dialog.consultId != null ? dialog : dialogs.get(dialog.parentId == null ? "" : dialog.parentId);
        Dialog consult = parent == null || parent.consultId == null ? null : dialogs.get(parent.consultId);
        if (parent == null || consult == null) {
            throw new ApiException(400, "Invalid State", "Dialog " + dialog.id + " has no consult call to " + action);
        }
        if (!consult.state.equals("ACTIVE")) {
            throw new ApiException(400, "Invalid State", "The consult call " + consult.id + " has not been answered");
        }
        Party target = consult.parties.stream().filter(p -> !p.address.equals(party.address)).findFirst().orElse(null);
        Party controller = parent.party(party.address);
        if (target == null || controller == null) {
            throw new ApiException(400, "Invalid State", "The consult call " + consult.id + " has no target");
        }
        // The consult leg ends for both of its parties; merged into a conference it ends as a conference leg.
        consult.parties.forEach(p -> p.setState("DROPPED"));
        consult.state = "DROPPED";
        if (action.equals("CONFERENCE")) {
            consult.callType = "CONFERENCE";
        }
        dialogs.remove(consult.id);
        publishDialog(consult, true);
        parent.consultId = null;
        parent.secondaryId = consult.id;
        parent.callType = action.equals("TRANSFER") ? "TRANSFER" : "CONFERENCE";
        parent.state = "ACTIVE";
        parent.parties.add(newParty(target.address, "ACTIVE"));
        if (action.equals("TRANSFER")) {
            // The target sees the transferred call once with the controller gone from it.
            controller.setState("DROPPED");
            publishDialog(parent, false);
            parent.parties.remove(controller);
            publishDialog(parent, false);
        } else {
            controller.setState("ACTIVE");
            publishDialog(parent, false);
        }
        followCalls(agentByExtension(controller.address));
        followCalls(agentByExtension(target.address));
    }

    private void blindTransfer(Dialog dialog, Party party, String toAddress) throws ApiException {
        if (toAddress == null || toAddress.isEmpty() || dialog.party(toAddress) != null) {
            throw new ApiException(400, "Invalid Input", "toAddress " + toAddress + " is missing or already in the call");
        }
        if (!party.state.equals("ACTIVE") && !party.state.equals("HELD")) {
            throw new ApiException(400, "Invalid State", "Participant " + party.address + " is " + party.state);
        }
        // The switch makes and completes a consult leg of its own: the call becomes a transfer whose
        // secondary id is that leg.
        dialog.callType = "TRANSFER";
        dialog.secondaryId = String.valueOf(dialogIds.getAndIncrement());
        party.setState("DROPPED");
        publishDialog(dialog, false);
        dialog.parties.remove(party);
        followCalls(agentByExtension(party.address));
        dialog.parties.add(newParty(toAddress, "ALERTING"));
        publishDialog(dialog, false);
        followCalls(agentByExtension(toAddress));
    }

    // ---------------------------------------------------------------------------------------------------------
    // Happenings outside (stdin)
    // ---------------------------------------------------------------------------------------------------------

    public synchronized String command(String[] words) throws Exception {
        switch (words[0]) {
            case "call": {
                if (words.length < 3 || agentByExtension(words[2]) == null) {
                    return "usage: call FROM AGENT_EXTENSION [CALLTYPE] [DNIS] [NAME=VALUE...]";
                }
                String callType = words.length > 3 ? words[3] : "OTHER_IN";
                String dnis = words.length > 4 && !words[4].contains("=") ? words[4] : words[2];
                Dialog dialog = newDialog(words[1], words[2], callType, dnis);
                for (int i = 4; i < words.length; i++) {
                    if (words[i].contains("=")) {
                        dialog.callVariables.put(words[i].substring(0, words[i].indexOf('=')),
                                words[i].substring(words[i].indexOf('=') + 1));
                    }
                }
                dialog.parties.add(newParty(words[1], "INITIATED"));
                dialog.parties.add(newParty(words[2], "ALERTING"));
                dialog.state = "ALERTING";
                publishDialog(dialog, false);
                followCalls(agentByExtension(words[2]));
                return "dialog " + dialog.id + ": " + words[1] + " calls " + words[2];
            }
            case "answer": {
                for (Dialog dialog : new ArrayList<>(dialogs.values())) {
                    Party party = dialog.party(words[1]);
                    if (party != null && agentByExtension(words[1]) == null && party.state.equals("ALERTING")) {
                        answer(dialog, party);
                        return "dialog " + dialog.id + " answered by " + words[1];
                    }
                    if (party == null && dialog.toAddress.equals(words[1]) && dialog.parties.size() == 1
                            && dialog.state.equals("INITIATED")) {
                        dialog.parties.add(newParty(words[1], "ACTIVE"));
                        answer(dialog, dialog.parties.get(1));
                        return "dialog " + dialog.id + " answered by " + words[1];
                    }
                }
                return "no call rings " + words[1];
            }
            case "hangup": {
                StringBuilder out = new StringBuilder();
                for (Dialog dialog : new ArrayList<>(dialogs.values())) {
                    Party party = dialog.party(words[1]);
                    if (party != null && agentByExtension(words[1]) == null) {
                        drop(dialog, party);
                        out.append("dialog ").append(dialog.id).append(" left by ").append(words[1]).append('\n');
                    } else if (party == null && dialog.toAddress.equals(words[1]) && dialog.state.equals("INITIATED")) {
                        // The far end refuses the call that has not reached it yet.
                        dialog.parties.forEach(p -> p.setState("DROPPED"));
                        endDialog(dialog);
                        out.append("dialog ").append(dialog.id).append(" refused by ").append(words[1]).append('\n');
                    }
                }
                return out.length() == 0 ? "no call with " + words[1] : out.toString().trim();
            }
            case "state": {
                Agent agent = agentByName(words[1]);
                if (agent == null || words.length < 3) {
                    return "usage: state LOGINID STATE [REASONCODEID]";
                }
                setState(agent, words[2], words.length > 3 ? words[3] : null, agent.info.getString("extension"));
                return agent.loginId() + " is " + agent.state;
            }
            case "down":
                stopHttp();
                return "HTTP stopped";
            case "up":
                if (server == null) {
                    startHttp();
                }
                return "HTTP listening on " + port;
            case "users": {
                StringBuilder out = new StringBuilder();
                agents.values().forEach(a -> out.append(a.loginId()).append(' ').append(a.info.getString("loginName"))
                        .append(' ').append(a.info.getString("extension")).append(' ').append(a.state)
                        .append(" reason=").append(a.reasonCodeId).append('\n'));
                return out.toString().trim();
            }
            case "dialogs": {
                StringBuilder out = new StringBuilder();
                for (Dialog d : dialogs.values()) {
                    out.append(d.id).append(' ').append(d.callType).append(' ').append(d.state).append(' ')
                            .append(d.fromAddress).append("->").append(d.toAddress);
                    d.parties.forEach(p -> out.append(' ').append(p.address).append('=').append(p.state));
                    out.append('\n');
                }
                return out.length() == 0 ? "no dialogs" : out.toString().trim();
            }
            default:
                return "unknown command: " + words[0];
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // XML
    // ---------------------------------------------------------------------------------------------------------

    private String userFields(Agent agent) {
        JsonObject info = agent.info;
        String id = agent.loginId();
        StringBuilder xml = new StringBuilder();
        xml.append("<dialogs>/finesse/api/User/").append(id).append("/Dialogs</dialogs>");
        xml.append("<extension>").append(esc(info.getString("extension"))).append("</extension>");
        xml.append("<firstName>").append(esc(info.getString("firstName"))).append("</firstName>");
        xml.append("<lastName>").append(esc(info.getString("lastName"))).append("</lastName>");
        xml.append("<loginId>").append(esc(id)).append("</loginId>");
        xml.append("<loginName>").append(esc(info.getString("loginName"))).append("</loginName>");
        xml.append("<mediaType>1</mediaType>");
        xml.append("<pendingState>").append(agent.pendingState).append("</pendingState>");
        xml.append("<reasonCodeId>").append(agent.reasonCodeId).append("</reasonCodeId>");
        JsonObject reasonCode = findReasonCode(null, agent.reasonCodeId);
        if (reasonCode != null) {
            xml.append("<reasonCode>").append(reasonCodeFields(reasonCode)).append("</reasonCode>");
        }
        xml.append("<roles>");
        info.getJsonArray("roles", new JsonArray().add("Agent"))
                .forEach(r -> xml.append("<role>").append(esc(String.valueOf(r))).append("</role>"));
        xml.append("</roles>");
        if (!info.getString("skillTargetId", "").isEmpty()) {
            xml.append("<skillTargetId>").append(esc(info.getString("skillTargetId"))).append("</skillTargetId>");
        }
        xml.append("<state>").append(agent.state).append("</state>");
        xml.append("<stateChangeTime>").append(agent.stateChangeTime.truncatedTo(ChronoUnit.MILLIS)).append("</stateChangeTime>");
        xml.append("<teamId>").append(esc(info.getString("teamId", ""))).append("</teamId>");
        xml.append("<teamName>").append(esc(teamName(info.getString("teamId", "")))).append("</teamName>");
        xml.append("<uri>/finesse/api/User/").append(id).append("</uri>");
        return xml.toString();
    }

    private String teamName(String teamId) {
        for (Object o : deployment.getJsonArray("teams", new JsonArray())) {
            JsonObject team = (JsonObject) o;
            if (team.getString("id").equals(teamId)) {
                return team.getString("name");
            }
        }
        return "";
    }

    private String reasonCodeFields(JsonObject code) {
        return "<category>" + code.getString("category") + "</category><code>" + esc(code.getString("code"))
                + "</code><forAll>" + code.getBoolean("forAll", true) + "</forAll><id>" + code.getString("id")
                + "</id><label>" + esc(code.getString("label")) + "</label><systemCode>"
                + code.getBoolean("systemCode", false) + "</systemCode><uri>/finesse/api/ReasonCode/"
                + code.getString("id") + "</uri>";
    }

    /** The dialog's own state comes after the participants, so that it is the last state element. */
    private String dialogFields(Dialog dialog) {
        StringBuilder xml = new StringBuilder();
        xml.append("<id>").append(dialog.id).append("</id>");
        if (!dialog.associatedDialogUri.isEmpty()) {
            xml.append("<associatedDialogUri>").append(dialog.associatedDialogUri).append("</associatedDialogUri>");
        }
        xml.append("<fromAddress>").append(esc(dialog.fromAddress)).append("</fromAddress>");
        xml.append("<mediaProperties><DNIS>").append(esc(dialog.dnis)).append("</DNIS><callType>").append(dialog.callType)
                .append("</callType><dialedNumber>").append(esc(dialog.dialedNumber)).append("</dialedNumber>")
                .append("<outboundClassification></outboundClassification><callvariables>");
        dialog.callVariables.forEach((name, value) -> xml.append("<CallVariable><name>").append(esc(name))
                .append("</name><value>").append(esc(value)).append("</value></CallVariable>"));
        xml.append("</callvariables></mediaProperties>");
        xml.append("<mediaType>Voice</mediaType>");
        xml.append("<participants>");
        for (Party party : dialog.parties) {
            xml.append("<Participant><mediaAddress>").append(esc(party.address)).append("</mediaAddress>")
                    .append("<mediaAddressType>").append(party.type).append("</mediaAddressType>")
                    .append("<startTime>").append(party.startTime.truncatedTo(ChronoUnit.MILLIS)).append("</startTime>")
                    .append("<state>").append(party.state).append("</state>")
                    .append("<stateCause>").append(party.stateCause).append("</stateCause>")
                    .append("<stateChangeTime>").append(party.stateChangeTime.truncatedTo(ChronoUnit.MILLIS))
                    .append("</stateChangeTime></Participant>");
        }
        xml.append("</participants>");
        if (!dialog.secondaryId.isEmpty()) {
            xml.append("<secondaryId>").append(dialog.secondaryId).append("</secondaryId>");
        }
        xml.append("<state>").append(dialog.state).append("</state>");
        xml.append("<toAddress>").append(esc(dialog.toAddress)).append("</toAddress>");
        xml.append("<uri>/finesse/api/Dialog/").append(dialog.id).append("</uri>");
        return xml.toString();
    }

    private static Element parse(String xml) throws ApiException {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new ApiException(400, "Invalid Input", "Malformed XML body");
        }
    }

    /** Trimmed text of the first element with the tag below the element, or null. */
    private static String text(Element element, String tag) {
        NodeList list = element.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    private static String esc(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    // ---------------------------------------------------------------------------------------------------------
    // Look-ups
    // ---------------------------------------------------------------------------------------------------------

    /** Finds an agent by loginId or loginName, the two names the adapter addresses a user by. */
    private Agent agentByName(String name) {
        for (Agent agent : agents.values()) {
            if (agent.loginId().equals(name) || agent.info.getString("loginName").equals(name)) {
                return agent;
            }
        }
        return null;
    }

    private Agent agentByExtension(String extension) {
        for (Agent agent : agents.values()) {
            if (agent.info.getString("extension").equals(extension)) {
                return agent;
            }
        }
        return null;
    }

    private List<Dialog> dialogsOf(Agent agent) {
        List<Dialog> list = new ArrayList<>();
        for (Dialog dialog : dialogs.values()) {
            Party party = dialog.party(agent.info.getString("extension"));
            if (party != null && !party.state.equals("DROPPED")) {
                list.add(dialog);
            }
        }
        return list;
    }
}
