/*
 * Stand-in for the Avaya Communication Manager switch as seen through the AES and its DMCC service (the server end of
 * the DMCC SDK stand-in in ch.ecma.csta / com.avaya). Not a rebuilt switch: it keeps the stations, agents and skills of
 * the data file (stubs/data/avaya/avaya.json, or the path in -Dstubs.avaya.data), applies each DMCC request to calls and
 * agent states in memory and hands the registered listeners the CSTA events a switch sends for it, in that order and
 * with its causes and connection states. Outside happenings come in as one text line each on the loopback port in
 * -Dstubs.avaya.control.port: "call FROM TO [UUI]" (a call from outside rings a station), "answer NUMBER" (the far end
 * or a station answers), "hangup NUMBER" (it hangs up), "divert STATION NUMBER" (a station's ringing call goes on
 * to another number), "drop" (the AES link is lost), "restore" (it is back), "calls", "agents" and "nextucid" (the UCID the next call gets,
 * for the IVR data a test puts in the IVR database beforehand). The AES XML socket (AesXmlServer, on the
 * port of -Dstubs.avaya.aes.port, which the settings name as the AES's port) and the SMS XML service (SmsXmlServer, on
 * -Dstubs.avaya.sms.port) answer from the same state.
 */
package stubs.avaya;

import ch.ecma.csta.binding.AgentLoggedOffEvent;
import ch.ecma.csta.binding.AgentLoggedOnEvent;
import ch.ecma.csta.binding.AgentNotReadyEvent;
import ch.ecma.csta.binding.AgentReadyEvent;
import ch.ecma.csta.binding.AgentWorkingAfterCallEvent;
import ch.ecma.csta.binding.CSTACommonArguments;
import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.CallLinkageData;
import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceHistory;
import ch.ecma.csta.binding.DeviceHistoryListItem;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.DivertedEvent;
import ch.ecma.csta.binding.Endpoint;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.FailedEvent;
import ch.ecma.csta.binding.GlobalCallData;
import ch.ecma.csta.binding.GlobalCallLinkageID;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OldDeviceID;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.UserData;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.TypeOfNumber;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidAgentStateException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.InvalidObjectStateException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;
import com.avaya.csta.binding.AgentLoginExtensionEvent;
import com.avaya.csta.binding.AgentLoginExtensionList;
import com.avaya.csta.binding.CallEventPrivateData;
import com.avaya.csta.binding.OriginalCallInfo;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaSwitch {

    private static final Logger logger = LoggerFactory.getLogger(AvayaSwitch.class);

    public static final String DATA_PROPERTY = "stubs.avaya.data";
    public static final String CONTROL_PORT_PROPERTY = "stubs.avaya.control.port";
    public static final String AES_PORT_PROPERTY = "stubs.avaya.aes.port";
    public static final String SMS_PORT_PROPERTY = "stubs.avaya.sms.port";

    private static final long START_SECONDS = System.currentTimeMillis() / 1000;

    private static AvayaSwitch instance;

    final String switchName;
    final String callServer;
    final JsonObject data;
    final Map<String, String> stations = new LinkedHashMap<>();
    final Map<String, String> registrations = new LinkedHashMap<>();
    final Map<String, Agent> agents = new LinkedHashMap<>();
    final Map<String, JsonObject> skills = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final List<Monitor> monitors = new CopyOnWriteArrayList<>();
    private final List<AvayaSession> sessions = new CopyOnWriteArrayList<>();
    private final AtomicInteger callIds = new AtomicInteger(1000);
    private final AtomicInteger crossRefIds = new AtomicInteger(1);
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "avaya-switch");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean linkDown = false;

    static class Agent {
        final String loginId;
        final String name;
        final String password;
        final List<String> skills = new ArrayList<>();
        String station;
        AgentState state = AgentState.AGENTNULL;
        String reasonCode = "0";

        Agent(JsonObject json) {
            loginId = json.getString("loginId");
            name = json.getString("name");
            password = json.getString("password", "");
            json.getJsonArray("skills", new JsonArray()).forEach(skill -> skills.add((String) skill));
        }
    }

    static class Party {
        final String device;
        final boolean internal;
        LocalConnectionState state;
        boolean listenHeld;

        Party(String device, boolean internal, LocalConnectionState state) {
            this.device = device;
            this.internal = internal;
            this.state = state;
        }
    }

    static class Call {
        final String id;
        final String ucid;
        final List<Party> parties = new ArrayList<>();
        String calling;
        String called;
        String uui;
        boolean inbound;
        String digits = "";

        Call(String id) {
            this(id, ucid(id));
        }

        Call(String id, String ucid) {
            this.id = id;
            this.ucid = ucid;
        }

        Party party(String device) {
            return parties.stream().filter(p -> p.device.equals(device)).findFirst().orElse(null);
        }
    }

    /** The UCID of a call: node number, call number and the switch's start time in seconds, 20 digits. */
    static String ucid(String callId) {
        // The node number is always 1 here, not one set on the switch, and the sequence is the
        // call id modulo 100000; for example, call 1000 gives "00001", then "01000", then the
        // start time padded to ten digits.
        return String.format("%05d%05d%010d", 1, Integer.parseInt(callId) % 100000, START_SECONDS);
    }

    record Monitor(AvayaSession session, String device, String crossRefId, Object listener) {
    }

    /**
     * The one switch of this JVM, built from the data file on first use, with its control port and servers.
     */
    public static synchronized AvayaSwitch get() throws IOException {
        if (instance == null) {
            String file = System.getProperty(DATA_PROPERTY, "stubs/data/avaya/avaya.json");
            instance = new AvayaSwitch(new JsonObject(Files.readString(Path.of(file))));
            Integer controlPort = Integer.getInteger(CONTROL_PORT_PROPERTY);
            if (controlPort != null) {
                instance.serveControl(controlPort);
            }
            Integer aesPort = Integer.getInteger(AES_PORT_PROPERTY);
            if (aesPort != null) {
                new AesXmlServer(instance, aesPort).start();
            }
            Integer smsPort = Integer.getInteger(SMS_PORT_PROPERTY);
            if (smsPort != null) {
                new SmsXmlServer(instance, smsPort).start();
            }
        }
        return instance;
    }

    AvayaSwitch(JsonObject data) {
        this.data = data;
        this.switchName = data.getString("switchName");
        this.callServer = data.getString("callServer");
        data.getJsonArray("stations").forEach(o -> {
            JsonObject station = (JsonObject) o;
            stations.put(station.getString("extension"), station.getString("name"));
            if (station.getString("registeredAt") != null) {
                registrations.put(station.getString("extension"), station.getString("registeredAt"));
            }
        });
        data.getJsonArray("skills").forEach(o -> skills.put(((JsonObject) o).getString("extension"), (JsonObject) o));
        data.getJsonArray("agents").forEach(o -> {
            JsonObject json = (JsonObject) o;
            Agent agent = new Agent(json);
            if (json.getString("loggedInAt") != null) {
                agent.station = json.getString("loggedInAt");
                agent.state = "agentReady".equals(json.getString("state")) ? AgentState.AGENTREADY : AgentState.AGENTNOTREADY;
                agent.reasonCode = json.getString("reasonCode", "0");
            }
            agents.put(agent.loginId, agent);
        });
    }

    // ---- sessions (the DMCC link) ----

    /**
     * Opens a DMCC session for ServiceProvider.getServiceProvider: the AES must be the one this switch stands behind
     * and the user one of its AES users.
     */
    public synchronized AvayaSession openSession(String serverIp, String serverPort, String username, String password) throws IOException {
        Integer aesPort = Integer.getInteger(AES_PORT_PROPERTY);
        // Only a loopback address with the port from -Dstubs.avaya.aes.port is accepted here,
        // whereas a reachable AES accepts connections on any of its addresses.
        if (linkDown || aesPort == null || !String.valueOf(aesPort).equals(serverPort) || !InetAddress.getByName(serverIp).isLoopbackAddress()) {
            throw new IOException("Connection refused: " + serverIp + ":" + serverPort);
        }
        if (!aesUser(username, password)) {
            throw new IOException("Authentication failed for " + username);
        }
        AvayaSession session = new AvayaSession(this);
        sessions.add(session);
        logger.info("DMCC session {} opened for {}", session.id, username);
        return session;
    }

    boolean aesUser(String username, String password) {
        return data.getJsonArray("aesUsers").stream().map(JsonObject.class::cast)
                .anyMatch(u -> u.getString("username").equals(username) && u.getString("password").equals(password));
    }

    boolean isLinkDown() {
        return linkDown;
    }

    synchronized void closeSession(AvayaSession session) {
        sessions.remove(session);
        monitors.removeIf(m -> m.session == session);
    }

    // ---- devices ----

    DeviceID deviceId(String number) {
        DeviceID id = new DeviceID();
        boolean internal = stations.containsKey(number) || skills.containsKey(number) || agents.containsKey(number);
        id.setContent(number + ":" + switchName + ":" + (internal ? callServer : "") + ":0");
        id.setTypeOfNumber(internal ? TypeOfNumber.INTERNAL : TypeOfNumber.EXTERNAL);
        return id;
    }

    static String number(DeviceID id) throws CstaException {
        if (id == null || id.getExtension() == null) {
            throw new InvalidDeviceIDException("No device given");
        }
        return id.getExtension();
    }

    String station(DeviceID id) throws CstaException {
        String number = number(id);
        if (!stations.containsKey(number)) {
            throw new InvalidDeviceIDException("Not a station: " + number);
        }
        return number;
    }

    ConnectionID connection(String callId, String device) {
        ConnectionID connection = new ConnectionID();
        connection.setCallID(callId);
        LocalDeviceID local = new LocalDeviceID();
        DeviceID id = deviceId(device);
        local.setContent(id.getContent());
        local.setStaticID(id);
        connection.setDeviceID(local);
        return connection;
    }

    private <T extends ExtendedDeviceID> T device(T holder, String number) {
        holder.setDeviceIdentifier(deviceId(number));
        return holder;
    }

    synchronized Call call(ConnectionID connection) throws CstaException {
        Call call = connection == null ? null : calls.get(connection.getCallID());
        if (call == null) {
            throw new InvalidObjectStateException("No such call: " + (connection == null ? null : connection.getCallID()));
        }
        return call;
    }

    static String device(ConnectionID connection) throws CstaException {
        LocalDeviceID local = connection.getDeviceID();
        if (local == null) {
            throw new InvalidDeviceIDException("No device in the connection");
        }
        return local.getStaticID() != null ? local.getStaticID().getExtension() : local.getContent().split(":")[0];
    }

    synchronized List<Call> callsAt(String device) {
        return calls.values().stream().filter(c -> c.party(device) != null).toList();
    }

    synchronized Agent agentAt(String station) {
        return agents.values().stream().filter(a -> station.equals(a.station)).findFirst().orElse(null);
    }

    // ---- monitors and events ----

    String addMonitor(AvayaSession session, String device, Object listener) {
        String crossRefId = String.valueOf(crossRefIds.getAndIncrement());
        monitors.add(new Monitor(session, device, crossRefId, listener));
        return crossRefId;
    }

    void removeMonitor(String device, Object listener) {
        monitors.removeIf(m -> m.device.equals(device) && m.listener == listener);
    }

    /**
     * Hands an event built for each monitored station on the call (with that station's connection state) to its
     * listeners, in the order of the requests.
     */
    private void callEvent(List<String> devices, java.util.function.BiFunction<String, String, Object> build) {
        List<Runnable> deliveries = new ArrayList<>();
        for (String device : devices) {
            for (Monitor monitor : monitors) {
                if (monitor.device.equals(device) && monitor.listener instanceof CallControlListener listener) {
                    Object event = build.apply(device, monitor.crossRefId);
                    deliveries.add(() -> deliver(listener, event));
                }
            }
        }
        deliveries.forEach(dispatcher::execute);
    }

    private static void deliver(CallControlListener listener, Object event) {
        try {
            if (event instanceof ServiceInitiatedEvent e) listener.serviceInitiated(e);
            else if (event instanceof OriginatedEvent e) listener.originated(e);
            else if (event instanceof NetworkReachedEvent e) listener.networkReached(e);
            else if (event instanceof DeliveredEvent e) listener.delivered(e);
            else if (event instanceof EstablishedEvent e) listener.established(e);
            else if (event instanceof HeldEvent e) listener.held(e);
            else if (event instanceof RetrievedEvent e) listener.retrieved(e);
            else if (event instanceof ConnectionClearedEvent e) listener.connectionCleared(e);
            else if (event instanceof CallClearedEvent e) listener.callCleared(e);
            else if (event instanceof TransferedEvent e) listener.transferred(e);
            else if (event instanceof ConferencedEvent e) listener.conferenced(e);
            else if (event instanceof DivertedEvent e) listener.diverted(e);
            else if (event instanceof FailedEvent e) listener.failed(e);
        } catch (RuntimeException e) {
            logger.error("Listener failed on {}", event.getClass().getSimpleName(), e);
        }
    }

    private void agentEvent(Agent agent, Consumer<LogicalDeviceFeatureListener> delivery) {
        for (Monitor monitor : monitors) {
            if (agent.skills.contains(monitor.device) && monitor.listener instanceof LogicalDeviceFeatureListener listener) {
                dispatcher.execute(() -> delivery.accept(listener));
            }
        }
    }

    private static List<String> internals(Call call) {
        return call.parties.stream().filter(p -> p.internal).map(p -> p.device).toList();
    }

    private LocalConnectionState stateOf(Call call, String device) {
        Party party = call.party(device);
        return party == null ? LocalConnectionState.NULL : party.state;
    }

    private CallLinkageData linkage(Call call) {
        GlobalCallLinkageID id = new GlobalCallLinkageID();
        id.setGloballyUniqueCallLinkageID(call.ucid);
        GlobalCallData global = new GlobalCallData();
        global.setGlobalCallLinkageID(id);
        CallLinkageData linkage = new CallLinkageData();
        linkage.setGlobalCallData(global);
        return linkage;
    }

    /** The private data of a call from or to a trunk: the original network calling and called numbers. */
    private CSTACommonArguments privateData(Call call) {
        OriginalCallInfo info = new OriginalCallInfo();
        if (!stations.containsKey(call.calling)) {
            info.setNetworkCallingDevice(device(new ExtendedDeviceID(), call.calling));
        }
        if (!stations.containsKey(call.called)) {
            info.setNetworkCalledDevice(device(new ExtendedDeviceID(), call.called));
        }
        CallEventPrivateData privateData = new CallEventPrivateData();
        privateData.setOriginalCallInfo(info);
        CSTACommonArguments arguments = new CSTACommonArguments();
        arguments.setSinglePrivateData(privateData);
        return arguments;
    }

    private UserData userData(Call call) {
        if (call.uui == null) {
            return null;
        }
        UserData userData = new UserData();
        userData.setString(call.uui.getBytes(StandardCharsets.UTF_8));
        return userData;
    }

    private void sendDelivered(Call call, String alerting, EventCause cause) {
        callEvent(internals(call), (to, ref) -> {
            DeliveredEvent e = new DeliveredEvent();
            e.setConnection(connection(call.id, alerting));
            e.setAlertingDevice(device(new SubjectDeviceID(), alerting));
            e.setCallingDevice(device(new ExtendedDeviceID(), call.calling));
            e.setCalledDevice(device(new CalledDeviceID(), call.called));
            e.setUserData(userData(call));
            e.setMonitorCrossRefID(ref);
            e.setCause(cause);
            e.setLocalConnectionInfo(stateOf(call, to));
            e.setCallLinkageData(linkage(call));
            e.setExtensions(privateData(call));
            return e;
        });
    }

    private void sendEstablished(Call call, String answering) {
        callEvent(internals(call), (to, ref) -> {
            EstablishedEvent e = new EstablishedEvent();
            e.setEstablishedConnection(connection(call.id, answering));
            e.setAnsweringDevice(device(new SubjectDeviceID(), answering));
            e.setCallingDevice(device(new ExtendedDeviceID(), call.calling));
            e.setCalledDevice(device(new CalledDeviceID(), call.called));
            e.setUserData(userData(call));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NORMAL);
            e.setLocalConnectionInfo(stateOf(call, to));
            e.setCallLinkageData(linkage(call));
            e.setExtensions(privateData(call));
            return e;
        });
    }

    // ---- call control ----

    /**
     * A station dials: ServiceInitiated and Originated to it, then the far side is offered the call (Delivered to a
     * station, NetworkReached then Delivered for an outside number) or, for a number of the switch's own length that
     * is no station, Failed. A feature access code logs an agent in or out and the call ends.
     */
    synchronized ConnectionID makeCall(String from, String to) throws CstaException {
        if (!stations.containsKey(from)) {
            throw new InvalidDeviceIDException("Not a station: " + from);
        }
        Call call = new Call(String.valueOf(callIds.getAndIncrement()));
        call.calling = from;
        call.called = to;
        call.parties.add(new Party(from, true, LocalConnectionState.CONNECTED));
        calls.put(call.id, call);
        callEvent(List.of(from), (dev, ref) -> {
            ServiceInitiatedEvent e = new ServiceInitiatedEvent();
            e.setInitiatedConnection(connection(call.id, from));
            e.setInitiatingDevice(device(new SubjectDeviceID(), from));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NEWCALL);
            e.setLocalConnectionInfo(LocalConnectionState.INITIATED);
            e.setCallLinkageData(linkage(call));
            return e;
        });
        JsonObject codes = data.getJsonObject("featureAccessCodes", new JsonObject());
        if (featureAccessCode(from, to, codes)) {
            dropParty(call, from, EventCause.NORMAL);
            return connection(call.id, from);
        }
        callEvent(List.of(from), (dev, ref) -> {
            OriginatedEvent e = new OriginatedEvent();
            e.setOriginatedConnection(connection(call.id, from));
            e.setCallingDevice(device(new ExtendedDeviceID(), from));
            e.setCalledDevice(device(new CalledDeviceID(), to));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NORMAL);
            e.setLocalConnectionInfo(LocalConnectionState.CONNECTED);
            e.setCallLinkageData(linkage(call));
            return e;
        });
        offer(call, to, EventCause.NEWCALL);
        return connection(call.id, from);
    }

    private void offer(Call call, String to, EventCause cause) {
        if (stations.containsKey(to)) {
            call.parties.add(new Party(to, true, LocalConnectionState.ALERTING));
            sendDelivered(call, to, cause);
        } else if (to.length() == stations.keySet().iterator().next().length() || to.startsWith("*") || to.startsWith("#")) {
            callEvent(internals(call), (dev, ref) -> {
                FailedEvent e = new FailedEvent();
                e.setFailedConnection(connection(call.id, to));
                e.setFailingDevice(device(new SubjectDeviceID(), to));
                e.setCallingDevice(device(new ExtendedDeviceID(), call.calling));
                e.setCalledDevice(device(new CalledDeviceID(), to));
                e.setMonitorCrossRefID(ref);
                e.setCause(EventCause.DESTNOTOBTAINABLE);
                e.setLocalConnectionInfo(stateOf(call, dev));
                e.setCallLinkageData(linkage(call));
                return e;
            });
        } else {
            call.parties.add(new Party(to, false, LocalConnectionState.ALERTING));
            callEvent(internals(call), (dev, ref) -> {
                NetworkReachedEvent e = new NetworkReachedEvent();
                e.setOutboundConnection(connection(call.id, to));
                e.setNetworkInterfaceUsed(device(new ExtendedDeviceID(), to));
                e.setCallingDevice(device(new ExtendedDeviceID(), call.calling));
                e.setCalledDevice(device(new CalledDeviceID(), to));
                e.setMonitorCrossRefID(ref);
                e.setCause(EventCause.NORMAL);
                e.setLocalConnectionInfo(stateOf(call, dev));
                e.setCallLinkageData(linkage(call));
                e.setExtensions(privateData(call));
                return e;
            });
            sendDelivered(call, to, cause);
        }
    }

    private boolean featureAccessCode(String station, String dialed, JsonObject codes) {
        String login = codes.getString("login");
        String logout = codes.getString("logout");
        if (logout != null && dialed.equals(logout)) {
            Agent agent = agentAt(station);
            if (agent != null) {
                changeAgentState(agent, station, AgentState.AGENTNULL, "0");
            }
            return true;
        }
        if (login != null && dialed.startsWith(login)) {
            String rest = dialed.substring(login.length());
            for (Agent agent : agents.values()) {
                if (rest.equals(agent.loginId + agent.password) && agent.station == null && agentAt(station) == null) {
                    changeAgentState(agent, station, AgentState.AGENTNOTREADY, "0");
                }
            }
            return true;
        }
        return false;
    }

    synchronized void answer(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        answerParty(call, device(connection));
    }

    private void answerParty(Call call, String device) throws CstaException {
        Party party = call.party(device);
        if (party == null || party.state != LocalConnectionState.ALERTING) {
            throw new InvalidObjectStateException(device + " is not alerting on call " + call.id);
        }
        party.state = LocalConnectionState.CONNECTED;
        sendEstablished(call, device);
    }

    synchronized void hold(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        String device = device(connection);
        Party party = call.party(device);
        if (party == null || party.state != LocalConnectionState.CONNECTED) {
            throw new InvalidObjectStateException(device + " is not connected on call " + call.id);
        }
        party.state = LocalConnectionState.HOLD;
        callEvent(internals(call), (to, ref) -> {
            HeldEvent e = new HeldEvent();
            e.setHeldConnection(connection(call.id, device));
            e.setHoldingDevice(device(new SubjectDeviceID(), device));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NORMAL);
            e.setLocalConnectionInfo(stateOf(call, to));
            e.setCallLinkageData(linkage(call));
            return e;
        });
    }

    synchronized void retrieve(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        String device = device(connection);
        Party party = call.party(device);
        if (party == null || party.state != LocalConnectionState.HOLD) {
            throw new InvalidObjectStateException(device + " is not holding call " + call.id);
        }
        party.state = LocalConnectionState.CONNECTED;
        callEvent(internals(call), (to, ref) -> {
            RetrievedEvent e = new RetrievedEvent();
            e.setRetrievedConnection(connection(call.id, device));
            e.setRetrievingDevice(device(new SubjectDeviceID(), device));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NORMAL);
            e.setLocalConnectionInfo(stateOf(call, to));
            e.setCallLinkageData(linkage(call));
            return e;
        });
    }

    synchronized void clearConnection(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        String device = device(connection);
        if (call.party(device) == null) {
            throw new InvalidObjectStateException(device + " is not on call " + call.id);
        }
        dropParty(call, device, EventCause.NORMAL);
    }

    synchronized void clearCall(ConnectionID connection) throws CstaException {
        Call call = call(connection);
        endCall(call, EventCause.NORMAL);
    }

    /**
     * A party leaves: ConnectionCleared to every station on the call; with one party or none left the call ends
     * (the last one is cleared and CallCleared goes to the stations still on it).
     */
    private void dropParty(Call call, String device, EventCause cause) {
        List<String> recipients = internals(call);
        call.parties.remove(call.party(device));
        callEvent(recipients, (to, ref) -> connectionCleared(call, device, to, ref, cause));
        if (call.parties.size() <= 1) {
            endCall(call, cause);
        }
    }

    private ConnectionClearedEvent connectionCleared(Call call, String device, String to, String ref, EventCause cause) {
        ConnectionClearedEvent e = new ConnectionClearedEvent();
        e.setDroppedConnection(connection(call.id, device));
        e.setReleasingDevice(device(new SubjectDeviceID(), device));
        e.setMonitorCrossRefID(ref);
        e.setCause(cause);
        e.setLocalConnectionInfo(stateOf(call, to));
        e.setCallLinkageData(linkage(call));
        return e;
    }

    private void endCall(Call call, EventCause cause) {
        List<String> recipients = internals(call);
        calls.remove(call.id);
        callEvent(recipients, (to, ref) -> {
            CallClearedEvent e = new CallClearedEvent();
            e.setClearedCall(connection(call.id, to));
            e.setMonitorCrossRefID(ref);
            e.setCause(cause);
            e.setLocalConnectionInfo(LocalConnectionState.NULL);
            e.setCallLinkageData(linkage(call));
            return e;
        });
        call.parties.clear();
    }

    /**
     * Single-step transfer: the transferring station leaves, the new destination is offered the call (Delivered with
     * cause singleStepTransfer); the stations that stay see Transferred with the same cause.
     */
    synchronized void singleStepTransfer(ConnectionID connection, String destination) throws CstaException {
        Call call = call(connection);
        String device = device(connection);
        if (call.party(device) == null) {
            throw new InvalidObjectStateException(device + " is not on call " + call.id);
        }
        List<String> recipients = internals(call);
        call.parties.remove(call.party(device));
        callEvent(recipients, (to, ref) -> transferred(call, call, device, destination, to, ref, EventCause.SINGLESTEPTRANSFER));
        call.called = destination;
        offer(call, destination, EventCause.SINGLESTEPTRANSFER);
    }

    private TransferedEvent transferred(Call primary, Call secondary, String transferring, String transferredTo,
            String to, String ref, EventCause cause) {
        TransferedEvent e = new TransferedEvent();
        e.setPrimaryOldCall(connection(primary.id, transferring));
        e.setSecondaryOldCall(connection(secondary.id, transferring));
        e.setTransferringDevice(device(new SubjectDeviceID(), transferring));
        e.setTransferredToDevice(device(new SubjectDeviceID(), transferredTo));
        e.setTransferredConnections(connectionList(primary, primary, secondary));
        e.setDeviceHistory(history(primary.called));
        e.setMonitorCrossRefID(ref);
        e.setCause(cause);
        e.setLocalConnectionInfo(stateOf(primary, to));
        e.setCallLinkageData(linkage(primary));
        e.setExtensions(privateData(primary));
        return e;
    }

    /** The device history of a redirected call: the number first dialed. */
    private DeviceHistory history(String dialed) {
        OldDeviceID old = new OldDeviceID();
        old.setNumberDialed(deviceId(dialed));
        DeviceHistoryListItem item = new DeviceHistoryListItem();
        item.setOldDeviceID(old);
        DeviceHistory history = new DeviceHistory();
        history.addDeviceHistoryListItem(item);
        return history;
    }

    private ConnectionList connectionList(Call result, Call... oldCalls) {
        ConnectionList list = new ConnectionList();
        for (Party party : result.parties) {
            ConnectionListItem item = new ConnectionListItem();
            for (Call old : oldCalls) {
                if (old.party(party.device) != null || old == result) {
                    item.setOldConnection(connection(old.id, party.device));
                    break;
                }
            }
            item.setNewConnection(connection(result.id, party.device));
            Endpoint endpoint = new Endpoint();
            endpoint.setDeviceID(deviceId(party.device));
            item.setEndpoint(endpoint);
            list.addConnectionListItem(item);
        }
        return list;
    }

    /**
     * Consult transfer: the controlling station leaves both calls; the other parties of the consultation call join
     * the held call, which keeps its id. Transferred (cause transfer) goes to every station of both calls.
     */
    synchronized TransferCallResponse transfer(ConnectionID heldConnection, ConnectionID activeConnection) throws CstaException {
        Call held = call(heldConnection);
        Call active = call(activeConnection);
        String controller = device(heldConnection);
        List<String> recipients = new ArrayList<>(internals(held));
        internals(active).stream().filter(d -> !recipients.contains(d)).forEach(recipients::add);
        String transferredTo = active.parties.stream().map(p -> p.device).filter(d -> !d.equals(controller)).findFirst()
                .orElseThrow(() -> new InvalidObjectStateException("Nobody to transfer to on call " + active.id));
        Map<String, Party> joining = new LinkedHashMap<>();
        active.parties.stream().filter(p -> !p.device.equals(controller)).forEach(p -> joining.put(p.device, p));
        held.parties.remove(held.party(controller));
        Call snapshot = new Call(active.id);
        snapshot.parties.addAll(active.parties);
        held.parties.addAll(joining.values());
        calls.remove(active.id);
        callEvent(recipients, (to, ref) -> transferred(held, snapshot, controller, transferredTo, to, ref, EventCause.TRANSFER));
        TransferCallResponse response = new TransferCallResponse();
        response.setTransferredCall(connection(held.id, transferredTo));
        response.setConnections(connectionList(held, held, snapshot));
        if (held.parties.size() <= 1) {
            endCall(held, EventCause.NORMAL);
        }
        return response;
    }

    /**
     * Conference: the parties of both calls make up a new call (a new call id, the held call's UCID) on which the
     * controlling station is connected again. Conferenced (cause conference) goes to every station of both calls.
     */
    synchronized ConferenceCallResponse conference(ConnectionID heldConnection, ConnectionID activeConnection) throws CstaException {
        Call held = call(heldConnection);
        Call active = call(activeConnection);
        String controller = device(heldConnection);
        List<String> recipients = new ArrayList<>(internals(held));
        internals(active).stream().filter(d -> !recipients.contains(d)).forEach(recipients::add);
        String added = active.parties.stream().map(p -> p.device).filter(d -> !d.equals(controller)).findFirst()
                .orElseThrow(() -> new InvalidObjectStateException("Nobody to add from call " + active.id));
        Call conference = new Call(String.valueOf(callIds.getAndIncrement()), held.ucid);
        conference.calling = held.calling;
        conference.called = held.called;
        conference.uui = held.uui;
        conference.inbound = held.inbound;
        held.party(controller).state = LocalConnectionState.CONNECTED;
        conference.parties.addAll(held.parties);
        active.parties.stream().filter(p -> !p.device.equals(controller)).forEach(conference.parties::add);
        calls.remove(held.id);
        calls.remove(active.id);
        calls.put(conference.id, conference);
        callEvent(recipients, (to, ref) -> {
            ConferencedEvent e = new ConferencedEvent();
            e.setPrimaryOldCall(connection(held.id, controller));
            e.setSecondaryOldCall(connection(active.id, controller));
            e.setConferencingDevice(device(new SubjectDeviceID(), controller));
            e.setAddedParty(device(new SubjectDeviceID(), added));
            e.setConferenceConnections(connectionList(conference, held, active));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.CONFERENCE);
            e.setLocalConnectionInfo(stateOf(conference, to));
            e.setCallLinkageData(linkage(conference));
            e.setExtensions(privateData(conference));
            return e;
        });
        ConferenceCallResponse response = new ConferenceCallResponse();
        response.setConferenceCall(connection(conference.id, controller));
        response.setConnections(connectionList(conference, held, active));
        return response;
    }

    /**
     * A ringing station's call goes on to another number (coverage, forwarding): Diverted to the stations on the
     * call, then the new destination is offered it.
     */
    private void divert(Call call, String from, String to) {
        List<String> recipients = internals(call);
        call.parties.remove(call.party(from));
        callEvent(recipients, (dev, ref) -> {
            DivertedEvent e = new DivertedEvent();
            e.setConnection(connection(call.id, from));
            e.setDivertingDevice(device(new SubjectDeviceID(), from));
            e.setNewDestination(device(new SubjectDeviceID(), to));
            e.setMonitorCrossRefID(ref);
            e.setCause(EventCause.NORMAL);
            e.setLocalConnectionInfo(stateOf(call, dev));
            e.setCallLinkageData(linkage(call));
            return e;
        });
        offer(call, to, EventCause.NORMAL);
    }

    synchronized void generateDigits(ConnectionID connection, String digits) throws CstaException {
        Call call = call(connection);
        Party party = call.party(device(connection));
        if (party == null || party.state != LocalConnectionState.CONNECTED) {
            throw new InvalidObjectStateException("Not connected on call " + call.id);
        }
        // The digits are only appended to the call and logged in this stub; a switch sends them as
        // DTMF tones on the connection.
        call.digits += digits;
        logger.info("Call {}: {} sent digits {}", call.id, party.device, digits);
    }

    synchronized void selectiveListening(ConnectionID connection, boolean hold) throws CstaException {
        Call call = call(connection);
        Party party = call.party(device(connection));
        if (party == null) {
            throw new InvalidObjectStateException("Not on call " + call.id);
        }
        // Only a flag, shown as "/muted" in the "calls" control answer; no audio path changes
        // here, unlike on a switch, where selective listening changes which parties of the call
        // hear each other.
        party.listenHeld = hold;
        logger.info("Call {}: listening of {} {}", call.id, party.device, hold ? "held" : "retrieved");
    }

    synchronized LocalConnectionState stateAt(Call call, String device) {
        return stateOf(call, device);
    }

    // ---- agents ----

    synchronized AgentState reportedState(Agent agent) {
        if (agent.state == AgentState.AGENTREADY && agent.station != null && callsAt(agent.station).stream()
                .anyMatch(c -> c.party(agent.station).state != LocalConnectionState.ALERTING)) {
            return AgentState.AGENTBUSY;
        }
        return agent.state;
    }

    synchronized void login(String station, String agentId, String password) throws CstaException {
        Agent agent = agents.get(agentId);
        if (agent == null || !agent.password.equals(password == null ? "" : password)) {
            throw new InvalidAgentStateException("Login refused for agent " + agentId);
        }
        if (agent.station != null && !agent.station.equals(station)) {
            throw new InvalidAgentStateException("Agent " + agentId + " is logged in at " + agent.station);
        }
        Agent other = agentAt(station);
        if (other != null && other != agent) {
            throw new InvalidAgentStateException("Agent " + other.loginId + " is logged in at " + station);
        }
        if (agent.station == null) {
            changeAgentState(agent, station, AgentState.AGENTNOTREADY, "0");
        }
    }

    synchronized void setState(String station, String agentId, AgentState state, String reasonCode) throws CstaException {
        Agent agent = agentId != null && agents.containsKey(agentId) ? agents.get(agentId) : agentAt(station);
        if (agent == null || !station.equals(agent.station)) {
            throw new InvalidAgentStateException("No agent logged in at " + station);
        }
        changeAgentState(agent, station, state, reasonCode);
    }

    private void changeAgentState(Agent agent, String station, AgentState state, String reasonCode) {
        boolean login = agent.station == null && state != AgentState.AGENTNULL;
        agent.state = state;
        agent.reasonCode = reasonCode == null ? "0" : reasonCode;
        agent.station = state == AgentState.AGENTNULL ? null : station;
        logger.info("Agent {} at {}: {} {}", agent.loginId, station, state, agent.reasonCode);
        if (login) {
            agentEvent(agent, l -> {
                AgentLoggedOnEvent e = new AgentLoggedOnEvent();
                e.setAgentDevice(device(new SubjectDeviceID(), station));
                e.setAgentID(agent.loginId);
                l.agentLoggedOn(e);
            });
        }
        if (state == AgentState.AGENTNULL) {
            agentEvent(agent, l -> {
                AgentLoggedOffEvent e = new AgentLoggedOffEvent();
                e.setAgentDevice(device(new SubjectDeviceID(), station));
                e.setAgentID(agent.loginId);
                l.agentLoggedOff(e);
            });
        } else if (state == AgentState.AGENTREADY) {
            agentEvent(agent, l -> {
                AgentReadyEvent e = new AgentReadyEvent();
                e.setAgentDevice(device(new SubjectDeviceID(), station));
                e.setAgentID(agent.loginId);
                l.agentReady(e);
            });
        } else if (state == AgentState.AGENTNOTREADY) {
            agentEvent(agent, l -> {
                AgentNotReadyEvent e = new AgentNotReadyEvent();
                e.setAgentDevice(device(new SubjectDeviceID(), station));
                e.setAgentID(agent.loginId);
                l.agentNotReady(e);
            });
        } else if (state == AgentState.AGENTWORKINGAFTERCALL) {
            agentEvent(agent, l -> {
                AgentWorkingAfterCallEvent e = new AgentWorkingAfterCallEvent();
                e.setAgentDevice(device(new SubjectDeviceID(), station));
                e.setAgentID(agent.loginId);
                l.agentWorkingAfterCall(e);
            });
        }
    }

    /**
     * The stations where agents of a skill are logged in, as AgentLoginExtensionEvents to the skill's listeners, the
     * last one final.
     */
    synchronized void reportAgentLogins(String skill) throws CstaException {
        if (!skills.containsKey(skill)) {
            throw new InvalidDeviceIDException("Not a skill: " + skill);
        }
        List<String> extensions = agents.values().stream()
                .filter(a -> a.station != null && a.skills.contains(skill)).map(a -> a.station).toList();
        for (Monitor monitor : monitors) {
            if (monitor.device.equals(skill) && monitor.listener instanceof LogicalDeviceFeatureListener listener) {
                AgentLoginExtensionList list = new AgentLoginExtensionList();
                extensions.forEach(list::addAgentExtension);
                AgentLoginExtensionEvent e = new AgentLoginExtensionEvent();
                e.setAgentLoginExtensionList(list);
                e.setIsFinalResponse(true);
                e.setMonitorCrossRefID(monitor.crossRefId);
                dispatcher.execute(() -> listener.agentLoginExtensionEvent(e));
            }
        }
    }

    // ---- outside happenings ----

    private void serveControl(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.println(control(line.trim()));
                    }
                } catch (IOException e) {
                    logger.warn("Control connection failed", e);
                }
            }
        }, "avaya-switch-control");
        thread.setDaemon(true);
        thread.start();
        logger.info("Avaya switch stand-in control port on 127.0.0.1:{}", port);
    }

    /**
     * Carries out one control line and answers it with "OK ..." or "ERR ...".
     */
    public String control(String line) {
        String[] words = line.split("\\s+", 4);
        try {
            switch (words[0]) {
                case "call": {
                    ConnectionID connection = outsideCall(words[1], words[2], words.length > 3 ? words[3] : null);
                    return "OK call " + connection.getCallID();
                }
                case "divert":
                    synchronized (this) {
                        Call call = findCall(words[1], LocalConnectionState.ALERTING, null);
                        divert(call, words[1], words[2]);
                        return "OK call " + call.id;
                    }
                case "answer":
                    synchronized (this) {
                        Call call = findCall(words[1], LocalConnectionState.ALERTING, words.length > 2 ? words[2] : null);
                        answerParty(call, words[1]);
                        return "OK call " + call.id;
                    }
                case "hangup":
                    synchronized (this) {
                        Call call = findCall(words[1], null, words.length > 2 ? words[2] : null);
                        dropParty(call, words[1], EventCause.NORMAL);
                        return "OK call " + call.id;
                    }
                case "drop":
                    dropLink();
                    return "OK link down";
                case "restore":
                    linkDown = false;
                    return "OK link up";
                case "nextucid":
                    return "OK " + ucid(String.valueOf(callIds.get()));
                case "calls":
                    synchronized (this) {
                        StringBuilder out = new StringBuilder("OK");
                        calls.values().forEach(c -> {
                            out.append(' ').append(c.id).append('[');
                            c.parties.forEach(p -> out.append(p.device).append('=').append(p.state).append(p.listenHeld ? "/muted" : "").append(' '));
                            out.append(']');
                        });
                        return out.toString();
                    }
                case "agents":
                    synchronized (this) {
                        StringBuilder out = new StringBuilder("OK");
                        agents.values().forEach(a -> out.append(' ').append(a.loginId).append('@').append(a.station)
                                .append('=').append(reportedState(a)).append('/').append(a.reasonCode));
                        return out.toString();
                    }
                default:
                    return "ERR unknown command " + words[0];
            }
        } catch (Exception e) {
            return "ERR " + e.getMessage();
        }
    }

    private Call newOutsideCall(String from, String to, String uui) {
        Call call = new Call(String.valueOf(callIds.getAndIncrement()));
        call.calling = from;
        call.called = to;
        call.inbound = true;
        call.uui = uui != null ? uui : data.getJsonObject("uuiSamples", new JsonObject()).getString(from);
        call.parties.add(new Party(from, false, LocalConnectionState.CONNECTED));
        calls.put(call.id, call);
        return call;
    }

    synchronized ConnectionID outsideCall(String from, String to, String uui) throws CstaException {
        if (!stations.containsKey(to)) {
            throw new InvalidDeviceIDException("Not a station: " + to);
        }
        Call call = newOutsideCall(from, to, uui);
        offer(call, to, EventCause.NEWCALL);
        return connection(call.id, to);
    }

    private Call findCall(String device, LocalConnectionState state, String callId) throws CstaException {
        return calls.values().stream()
                .filter(c -> callId == null || c.id.equals(callId))
                .filter(c -> c.party(device) != null && (state == null || c.party(device).state == state))
                .findFirst().orElseThrow(() -> new InvalidObjectStateException("No call of " + device));
    }

    /**
     * The AES link is lost: every session is told and its monitors end; new sessions are refused until "restore".
     */
    void dropLink() {
        linkDown = true;
        for (AvayaSession session : sessions) {
            closeSession(session);
            session.connectionLost("Link to the AES lost");
        }
    }
}
