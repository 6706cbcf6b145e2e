/*
 * Stand-in for the Cisco UCM switch behind Cisco's JTAPI library (CTI Manager and the call processing it
 * reports on). Not a rebuilt switch: it keeps the lines and devices of the data file (UcmData), applies each
 * JTAPI request (connect, answer, hold, unhold, drop, disconnect, redirect, transfer, consult, conference) to
 * calls in memory and hands the registered observers the core and call control events a switch sends for it,
 * in that order and with its meta, cause and state codes. Outside happenings come in as one text line each
 * (see control) on the loopback port in -Dstubs.ucm.control.port: "call FROM TO" (a call from outside rings an
 * extension), "answer NUMBER" (the far end or the phone of an extension answers), "hold NUMBER",
 * "unhold NUMBER", "hangup NUMBER", each with an optional call id, and "calls". With -Dstubs.ucm.voicemail.port
 * it also takes connections there, as the voicemail server whose reachability the adapter probes.
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoPartyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.AddressObserver;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.events.AddrEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ProvEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every JTAPI request and every control line goes through exec onto one daemon dispatcher thread,
 * so requests never overlap. A request checks its preconditions, then makes each step's changes
 * under the switch's lock inside a Phase. The Phase takes the call's observers only after those
 * changes and hands the events over outside the lock. Lines and devices come from the data file
 * once, at construction. Outside numbers are created on first use. A call stays in the list from
 * its connect until it ends.
 */
public class UcmSwitch {

    private static final Logger logger = LoggerFactory.getLogger(UcmSwitch.class);

    public static final String CONTROL_PORT_PROPERTY = "stubs.ucm.control.port";
    public static final String VOICEMAIL_PORT_PROPERTY = "stubs.ucm.voicemail.port";

    static final int CALL_MANAGER_ID = 1;

    // meta codes
    public static final int META_CALL_STARTING = 128;
    public static final int META_CALL_PROGRESS = 129;
    public static final int META_CALL_REMOVING_PARTY = 131;
    public static final int META_CALL_ENDING = 132;
    public static final int META_CALL_MERGING = 133;
    public static final int META_UNKNOWN = 136;
    // core and call control causes
    public static final int CAUSE_NORMAL = 100;
    public static final int CAUSE_CONFERENCE = 207;
    public static final int CAUSE_REDIRECTED = 210;
    public static final int CAUSE_TRANSFER = 212;
    // Cisco feature reasons and connection reasons: the adapter reads 9 as conference and 7 as blind transfer
    public static final int REASON_NORMAL = 1;
    public static final int REASON_REDIRECT = 5;
    public static final int REASON_BLIND_TRANSFER = 7;
    public static final int REASON_CONFERENCE = 9;
    public static final int REASON_TRANSFER = 10;

    private static UcmSwitch instance;

    private final UcmData data;
    private final Map<String, UcmAddress> addresses = new LinkedHashMap<>();
    private final Map<String, UcmAddress> outsideAddresses = new HashMap<>();
    private final Map<String, UcmTerminal> terminals = new LinkedHashMap<>();
    private final Set<String> voicemailPilots = new LinkedHashSet<>();
    private final List<UcmCall> calls = new ArrayList<>();
    private final AtomicInteger callIds = new AtomicInteger(25000);
    private final AtomicInteger connectionIds = new AtomicInteger(16000000);
    private final ExecutorService dispatcher;
    private volatile Thread dispatcherThread;

    /**
     * The one switch of this JVM, built from the data file on first use.
     */
    public static synchronized UcmSwitch get() {
        if (instance == null) {
            try {
                instance = new UcmSwitch(UcmData.load(null));
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the UCM stand-in data file", e);
            }
            instance.listen(Integer.getInteger(CONTROL_PORT_PROPERTY), instance::serveControl, "control");
            // The voicemail port only accepts each connection and closes it at once, with no
            // protocol spoken, so it answers reachability probes and nothing more.
            instance.listen(Integer.getInteger(VOICEMAIL_PORT_PROPERTY), Socket::close, "voicemail");
        }
        return instance;
    }

    UcmSwitch(UcmData data) {
        this.data = data;
        this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ucm-switch");
            thread.setDaemon(true);
            dispatcherThread = thread;
            return thread;
        });
        for (Map<String, String> device : data.rows("device")) {
            String moniker = monikerOf(device);
            // Hunt list devices are always left out here, whatever the peer's hunt list setting.
            if (moniker.contains("HUNT_LIST")) {
                continue;
            }
            boolean routePoint = moniker.contains("CTI_ROUTE_POINT");
            UcmTerminal terminal = routePoint || moniker.contains("CTI_PORT")
                    ? new UcmMediaTerminal(this, device.get("name")) : new UcmTerminal(this, device.get("name"));
            terminals.put(terminal.getName(), terminal);
            for (Map<String, String> line : data.findAll("devicenumplanmap", "fkdevice", device.get("pkid"))) {
                Map<String, String> numplan = data.find("numplan", "pkid", line.get("fknumplan"));
                if (numplan == null) {
                    continue;
                }
                String number = numplan.get("dnorpattern");
                UcmAddress address = addresses.computeIfAbsent(number,
                        name -> routePoint ? new UcmRouteAddress(this, name) : new UcmAddress(this, name, true));
                address.terminals.add(terminal);
                terminal.addresses.add(address);
            }
        }
        for (Map<String, String> pilot : data.rows("voicemessagingpilot")) {
            voicemailPilots.add(pilot.get("voicemailpilot"));
        }
        logger.info("UCM switch stand-in with {} lines, {} devices, voicemail pilots {}", addresses.size(),
                terminals.size(), voicemailPilots);
    }

    private String monikerOf(Map<String, String> device) {
        Map<String, String> product = data.find("typeproduct", "enum", device.get("tkproduct"));
        return product == null || product.get("moniker") == null ? "" : product.get("moniker");
    }

    // ---- provider ----

    /**
     * The devices in the control list of the application user, or null when the login is refused.
     */
    List<UcmTerminal> login(String user, String password) {
        Map<String, String> applicationUser = data.rows("applicationuser").stream()
                .filter(row -> row.get("name") != null && row.get("name").equals(user)
                        && String.valueOf(row.get("password")).equals(password))
                .findFirst().orElse(null);
        if (applicationUser == null) {
            return null;
        }
        List<UcmTerminal> controlled = new ArrayList<>();
        for (Map<String, String> entry : data.findAll("applicationuserdevicemap", "fkapplicationuser", applicationUser.get("pkid"))) {
            Map<String, String> device = data.find("device", "pkid", entry.get("fkdevice"));
            if (device != null && terminals.containsKey(device.get("name"))) {
                controlled.add(terminals.get(device.get("name")));
            }
        }
        return controlled;
    }

    UcmCall createCall() {
        return new UcmCall(this, callIds.incrementAndGet());
    }

    synchronized UcmCall findCall(int callId) {
        return calls.stream().filter(call -> call.getCallID().intValue() == callId).findFirst().orElse(null);
    }

    void providerInService(ProviderObserver observer) {
        dispatcher.execute(() -> {
            try {
                observer.providerChangedEvent(new ProvEv[] {new UcmEvents.ProvInService()});
            } catch (Exception e) {
                logger.warn("Provider observer failed", e);
            }
        });
    }

    void addressInService(UcmAddress address, AddressObserver observer) {
        dispatcher.execute(() -> {
            try {
                observer.addressChangedEvent(new AddrEv[] {new UcmEvents.AddrInService(address)});
            } catch (Exception e) {
                logger.warn("Address observer failed", e);
            }
        });
    }

    synchronized Connection[] connectionsOf(UcmAddress address) {
        return calls.stream().flatMap(call -> call.connections.stream())
                .filter(connection -> connection.getAddress() == address)
                .toArray(Connection[]::new);
    }

    synchronized TerminalConnection[] terminalConnectionsOf(UcmTerminal terminal) {
        return calls.stream().flatMap(call -> call.connections.stream())
                .flatMap(connection -> connection.terminalConnections.stream())
                .filter(tc -> tc.getTerminal() == terminal)
                .toArray(TerminalConnection[]::new);
    }

    // ---- requests ----

    Connection[] connect(UcmCall call, Terminal origterm, Address origaddr, String dialed, UcmTerminalConnection consulting)
            throws InvalidStateException, InvalidArgumentException, InvalidPartyException {
        return exec(() -> {
            if (call.state != UcmCall.IDLE) {
                throw new InvalidStateException("The call is not idle");
            }
            if (!(origaddr instanceof UcmAddress from) || !(origterm instanceof UcmTerminal terminal)
                    || !terminal.addresses.contains(from)) {
                throw new InvalidArgumentException("Terminal " + origterm + " has no line " + origaddr);
            }
            if (dialed == null || dialed.isBlank()) {
                throw new InvalidPartyException("No number dialed");
            }
            if (consulting != null) {
                if (consulting.callControlState != UcmTerminalConnection.CC_TALKING) {
                    throw new InvalidStateException("The consulting terminal connection is not talking");
                }
                hold(consulting);
            }
            UcmEvents.Cause starting = cause(META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL);
            UcmConnection origin;
            Phase phase = new Phase(call);
            synchronized (this) {
                call.state = UcmCall.ACTIVE;
                calls.add(call);
                call.calling = from;
                call.currentCalling = from;
                call.consultingTerminalConnection = consulting;
                origin = addConnection(call, from, REASON_NORMAL, UcmConnection.CONNECTED, UcmConnection.CC_INITIATED);
                UcmTerminalConnection tc = addTerminalConnection(origin, terminal, UcmTerminalConnection.ACTIVE,
                        UcmTerminalConnection.CC_TALKING);
                phase.add(new UcmEvents.TermConnTalking(call, starting, tc));
                phase.close();
            }
            phase.deliver();

            UcmConnection destination;
            phase = new Phase(call);
            synchronized (this) {
                UcmAddress to = resolve(dialed.trim());
                call.called = to;
                call.currentCalled = to;
                origin.callControlState = UcmConnection.CC_ESTABLISHED;
                phase.add(new UcmEvents.ConnEstablished(call, starting, origin));
                destination = offer(phase, call, to, starting, REASON_NORMAL);
                phase.close();
            }
            phase.deliver();
            answerIfVoicemail(destination);
            return new Connection[] {origin, destination};
        });
    }

    void answer(UcmTerminalConnection tc) throws InvalidStateException {
        exec(() -> {
            UcmConnection connection = (UcmConnection) tc.getConnection();
            UcmCall call = (UcmCall) connection.getCall();
            if (tc.state != UcmTerminalConnection.RINGING || call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("The terminal connection is not ringing");
            }
            UcmEvents.Cause progress = cause(META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL);
            Phase phase = new Phase(call);
            synchronized (this) {
                connection.state = UcmConnection.CONNECTED;
                connection.callControlState = UcmConnection.CC_ESTABLISHED;
                tc.state = UcmTerminalConnection.ACTIVE;
                tc.callControlState = UcmTerminalConnection.CC_TALKING;
                for (UcmTerminalConnection other : connection.terminalConnections) {
                    if (other != tc) {
                        other.state = UcmTerminalConnection.PASSIVE;
                        other.callControlState = UcmTerminalConnection.CC_BRIDGED;
                    }
                }
                phase.add(new UcmEvents.ConnEstablished(call, progress, connection));
                phase.add(new UcmEvents.TermConnTalking(call, progress, tc));
                phase.close();
            }
            phase.deliver();
            return null;
        });
    }

    void hold(UcmTerminalConnection tc) throws InvalidStateException {
        exec(() -> {
            UcmCall call = (UcmCall) tc.getConnection().getCall();
            if (tc.callControlState != UcmTerminalConnection.CC_TALKING || call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("The terminal connection is not talking");
            }
            Phase phase = new Phase(call);
            synchronized (this) {
                tc.callControlState = UcmTerminalConnection.CC_HELD;
                phase.add(new UcmEvents.TermConnHeld(call, cause(META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL), tc));
                phase.close();
            }
            phase.deliver();
            return null;
        });
    }

    void unhold(UcmTerminalConnection tc) throws InvalidStateException {
        exec(() -> {
            UcmCall call = (UcmCall) tc.getConnection().getCall();
            if (tc.callControlState != UcmTerminalConnection.CC_HELD || call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("The terminal connection is not held");
            }
            Phase phase = new Phase(call);
            synchronized (this) {
                tc.callControlState = UcmTerminalConnection.CC_TALKING;
                phase.add(new UcmEvents.TermConnTalking(call, cause(META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL), tc));
                phase.close();
            }
            phase.deliver();
            return null;
        });
    }

    /**
     * One party leaves; a call left with fewer than two parties ends.
     */
    void disconnect(UcmConnection connection) throws InvalidStateException {
        exec(() -> {
            UcmCall call = (UcmCall) connection.getCall();
            if (call.state != UcmCall.ACTIVE || !call.connections.contains(connection)) {
                throw new InvalidStateException("The connection is not in an active call");
            }
            if (call.connections.size() <= 2) {
                endCall(call, cause(META_CALL_ENDING, CAUSE_NORMAL, REASON_NORMAL));
            } else {
                removeParty(call, connection, cause(META_CALL_REMOVING_PARTY, CAUSE_NORMAL, REASON_NORMAL));
            }
            return null;
        });
    }

    UcmConnection connectionOfParty(UcmConnection connection, CiscoPartyInfo partyInfo) {
        if (partyInfo == null || partyInfo.getAddress() == null) {
            return connection;
        }
        UcmCall call = (UcmCall) connection.getCall();
        synchronized (this) {
            return call.connections.stream().filter(c -> c.getAddress() == partyInfo.getAddress()).findFirst().orElse(connection);
        }
    }

    void drop(UcmCall call) throws InvalidStateException {
        exec(() -> {
            if (call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("The call is not active");
            }
            endCall(call, cause(META_CALL_ENDING, CAUSE_NORMAL, REASON_NORMAL));
            return null;
        });
    }

    Connection redirect(UcmConnection connection, String destination) throws InvalidStateException, InvalidPartyException {
        return exec(() -> {
            UcmCall call = (UcmCall) connection.getCall();
            if (connection.state != UcmConnection.ALERTING || call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("Only an alerting connection can be redirected");
            }
            if (destination == null || destination.isBlank()) {
                throw new InvalidPartyException("No redirect destination");
            }
            synchronized (this) {
                call.lastRedirected = (UcmAddress) connection.getAddress();
            }
            removeParty(call, connection, cause(META_CALL_REMOVING_PARTY, CAUSE_REDIRECTED, REASON_REDIRECT));
            UcmConnection redirected;
            Phase phase = new Phase(call);
            synchronized (this) {
                UcmAddress to = resolve(destination.trim());
                call.currentCalled = to;
                redirected = offer(phase, call, to, cause(META_CALL_PROGRESS, CAUSE_REDIRECTED, REASON_REDIRECT), REASON_REDIRECT);
                phase.close();
            }
            phase.deliver();
            answerIfVoicemail(redirected);
            return redirected;
        });
    }

    /**
     * Blind transfer: the transfer controller (or else the talking party) leaves and the destination is offered
     * the call.
     */
    Connection blindTransfer(UcmCall call, String destination) throws InvalidStateException, InvalidPartyException {
        return exec(() -> {
            if (call.state != UcmCall.ACTIVE) {
                throw new InvalidStateException("The call is not active");
            }
            if (destination == null || destination.isBlank()) {
                throw new InvalidPartyException("No transfer destination");
            }
            UcmTerminalConnection controller = call.transferController;
            if (controller == null || !call.connections.contains((UcmConnection) controller.getConnection())) {
                controller = findTerminalConnection(call, tc -> tc.callControlState == UcmTerminalConnection.CC_TALKING);
            }
            if (controller == null) {
                throw new InvalidStateException("No transfer controller on the call");
            }
            UcmConnection controllerConnection = (UcmConnection) controller.getConnection();
            synchronized (this) {
                call.lastRedirected = (UcmAddress) controllerConnection.getAddress();
                call.transferController = null;
            }
            removeParty(call, controllerConnection, cause(META_CALL_REMOVING_PARTY, CAUSE_TRANSFER, REASON_BLIND_TRANSFER));
            UcmConnection offered;
            Phase phase = new Phase(call);
            synchronized (this) {
                UcmAddress to = resolve(destination.trim());
                if (!call.connections.isEmpty()) {
                    call.currentCalling = (UcmAddress) call.connections.get(0).getAddress();
                }
                call.currentCalled = to;
                offered = offer(phase, call, to, cause(META_CALL_PROGRESS, CAUSE_TRANSFER, REASON_BLIND_TRANSFER),
                        REASON_BLIND_TRANSFER);
                phase.close();
            }
            phase.deliver();
            answerIfVoicemail(offered);
            return offered;
        });
    }

    /**
     * The parties of the other call join this one, whose controller's held line is taken back.
     */
    void conference(UcmCall call, Call other) throws InvalidArgumentException, InvalidStateException {
        exec(() -> {
            UcmCall consult = checkCallPair(call, other);
            UcmAddress controllerAddress = controllerOf(call, consult);
            UcmEvents.Cause merging = cause(META_CALL_MERGING, CAUSE_CONFERENCE, REASON_CONFERENCE);
            Phase phase = new Phase(call);
            synchronized (this) {
                phase.add(new UcmEvents.ConferenceStart(call, merging, consult));
                phase.close();
            }
            phase.deliver();
            List<Party> joining = partiesBesides(consult, controllerAddress);
            endCall(consult, merging);
            phase = new Phase(call);
            synchronized (this) {
                join(phase, call, joining, merging, REASON_CONFERENCE);
                UcmTerminalConnection controller = findTerminalConnection(call,
                        tc -> tc.getConnection().getAddress() == controllerAddress
                                && tc.callControlState == UcmTerminalConnection.CC_HELD);
                if (controller != null) {
                    controller.callControlState = UcmTerminalConnection.CC_TALKING;
                    phase.add(new UcmEvents.TermConnTalking(call, merging, controller));
                }
                call.conference = true;
                call.lastRedirected = controllerAddress;
                phase.close();
            }
            phase.deliver();
            return null;
        });
    }

    /**
     * Consult transfer: the controller leaves both calls and the parties of the other call join this one.
     */
    void transfer(UcmCall call, Call other) throws InvalidArgumentException, InvalidStateException {
        exec(() -> {
            UcmCall consult = checkCallPair(call, other);
            UcmAddress controllerAddress = controllerOf(call, consult);
            UcmConnection controllerConnection = call.connections.stream()
                    .filter(c -> c.getAddress() == controllerAddress).findFirst().orElseThrow();
            UcmTerminalConnection controller = controllerConnection.terminalConnections.stream()
                    .filter(tc -> tc.state == UcmTerminalConnection.ACTIVE).findFirst().orElse(null);
            List<Party> joining = partiesBesides(consult, controllerAddress);
            endCall(consult, cause(META_CALL_MERGING, CAUSE_TRANSFER, REASON_TRANSFER));
            synchronized (this) {
                call.lastRedirected = controllerAddress;
            }
            removeParty(call, controllerConnection, cause(META_CALL_REMOVING_PARTY, CAUSE_TRANSFER, REASON_TRANSFER));
            UcmEvents.Cause merging = cause(META_CALL_MERGING, CAUSE_TRANSFER, REASON_TRANSFER);
            Phase phase = new Phase(call);
            synchronized (this) {
                if (!call.connections.isEmpty()) {
                    call.currentCalling = (UcmAddress) call.connections.get(0).getAddress();
                }
                if (!joining.isEmpty()) {
                    call.currentCalled = joining.get(0).address();
                }
                join(phase, call, joining, merging, REASON_TRANSFER);
                phase.add(new UcmEvents.TransferEnd(call, merging, consult, controller));
                phase.close();
            }
            phase.deliver();
            return null;
        });
    }

    private UcmCall checkCallPair(UcmCall call, Call other) throws InvalidArgumentException, InvalidStateException {
        if (!(other instanceof UcmCall consult) || other == call) {
            throw new InvalidArgumentException("Not another call of this switch");
        }
        if (call.state != UcmCall.ACTIVE || consult.state != UcmCall.ACTIVE) {
            throw new InvalidStateException("Both calls must be active");
        }
        return consult;
    }

    private synchronized UcmAddress controllerOf(UcmCall call, UcmCall consult) throws InvalidArgumentException {
        for (UcmConnection connection : call.connections) {
            for (UcmConnection consultConnection : consult.connections) {
                if (connection.getAddress() == consultConnection.getAddress()) {
                    return (UcmAddress) connection.getAddress();
                }
            }
        }
        throw new InvalidArgumentException("The calls have no party in common");
    }

    /**
     * A party of a call that is to join another call: its line and the devices it talks on.
     */
    private record Party(UcmAddress address, List<UcmTerminal> terminals) {
    }

    private synchronized List<Party> partiesBesides(UcmCall call, UcmAddress address) {
        return call.connections.stream().filter(c -> c.getAddress() != address)
                .map(c -> new Party((UcmAddress) c.getAddress(), c.terminalConnections.stream()
                        .filter(tc -> tc.state == UcmTerminalConnection.ACTIVE)
                        .map(tc -> (UcmTerminal) tc.getTerminal()).collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /**
     * The parties of an ended call come into this call as talking parties, on the devices they talked on.
     */
    private void join(Phase phase, UcmCall call, List<Party> parties, UcmEvents.Cause cause, int reason) {
        for (Party party : parties) {
            UcmConnection joined = addConnection(call, party.address(), reason, UcmConnection.CONNECTED,
                    UcmConnection.CC_ESTABLISHED);
            phase.add(new UcmEvents.ConnEstablished(call, cause, joined));
            for (UcmTerminal terminal : party.terminals()) {
                UcmTerminalConnection talking = addTerminalConnection(joined, terminal, UcmTerminalConnection.ACTIVE,
                        UcmTerminalConnection.CC_TALKING);
                phase.add(new UcmEvents.TermConnTalking(call, cause, talking));
            }
        }
    }

    // ---- the switch's own moves ----

    /**
     * A new party is offered the call: the phones of a line ring, a number outside is alerted by the network.
     */
    private UcmConnection offer(Phase phase, UcmCall call, UcmAddress to, UcmEvents.Cause cause, int reason) {
        if (to.isInternal() && !to.terminals.isEmpty()) {
            UcmConnection connection = addConnection(call, to, reason, UcmConnection.ALERTING, UcmConnection.CC_ALERTING);
            phase.add(new UcmEvents.ConnAlerting(call, cause, connection));
            for (UcmTerminal terminal : to.terminals) {
                UcmTerminalConnection tc = addTerminalConnection(connection, terminal, UcmTerminalConnection.RINGING,
                        UcmTerminalConnection.CC_RINGING);
                phase.add(new UcmEvents.TermConnRinging(call, cause, tc));
            }
            return connection;
        }
        UcmConnection connection = addConnection(call, to, reason, UcmConnection.ALERTING, UcmConnection.CC_NETWORK_ALERTING);
        phase.add(new UcmEvents.ConnNetworkAlerting(call, cause, connection));
        return connection;
    }

    /**
     * The voicemail server takes every call offered to its pilot number.
     */
    private void answerIfVoicemail(UcmConnection connection) {
        if (connection != null && voicemailPilots.contains(connection.getAddress().getName())) {
            farEndAnswers(connection);
        }
    }

    private void farEndAnswers(UcmConnection connection) {
        UcmCall call = (UcmCall) connection.getCall();
        Phase phase = new Phase(call);
        synchronized (this) {
            connection.state = UcmConnection.CONNECTED;
            connection.callControlState = UcmConnection.CC_ESTABLISHED;
            phase.add(new UcmEvents.ConnEstablished(call, cause(META_CALL_PROGRESS, CAUSE_NORMAL, REASON_NORMAL), connection));
            phase.close();
        }
        phase.deliver();
    }

    private void removeParty(UcmCall call, UcmConnection connection, UcmEvents.Cause cause) {
        Phase phase = new Phase(call);
        List<CallObserver> leaving;
        synchronized (this) {
            leave(phase, call, connection, cause);
            phase.close();
            UcmAddress address = (UcmAddress) connection.getAddress();
            boolean stillThere = call.connections.stream().anyMatch(c -> c.getAddress() == address);
            leaving = stillThere ? List.of() : call.observers.entrySet().stream()
                    .filter(entry -> entry.getValue() == address).map(Map.Entry::getKey).collect(Collectors.toList());
            leaving.forEach(call.observers::remove);
        }
        phase.deliver();
        deliver(List.of(new UcmEvents.ObservationEnded(call, cause)), leaving);
        // With fewer than three parties connected the call is no conference any more (this leave was its last step)
        call.conference &= call.connections.stream().filter(c -> c.state == UcmConnection.CONNECTED).count() > 2;
    }

    private void endCall(UcmCall call, UcmEvents.Cause cause) {
        Phase phase = new Phase(call);
        List<CallObserver> observing;
        synchronized (this) {
            for (UcmConnection connection : new ArrayList<>(call.connections)) {
                leave(phase, call, connection, cause);
            }
            call.state = UcmCall.INVALID;
            calls.remove(call);
            phase.close();
            observing = new ArrayList<>(call.observers.keySet());
            call.observers.clear();
        }
        phase.deliver();
        deliver(List.of(new UcmEvents.ObservationEnded(call, cause)), observing);
    }

    private void leave(Phase phase, UcmCall call, UcmConnection connection, UcmEvents.Cause cause) {
        for (UcmTerminalConnection tc : connection.terminalConnections) {
            tc.state = UcmTerminalConnection.DROPPED;
            tc.callControlState = UcmTerminalConnection.CC_DROPPED;
            phase.add(new UcmEvents.TermConnDropped(call, cause, tc));
        }
        connection.state = UcmConnection.DISCONNECTED;
        connection.callControlState = UcmConnection.CC_DISCONNECTED;
        call.connections.remove(connection);
        phase.add(new UcmEvents.ConnDisconnected(call, cause, connection));
        phase.add(new UcmEvents.CallCtlConnDisconnected(call, cause, connection));
    }

    private UcmConnection addConnection(UcmCall call, UcmAddress address, int reason, int state, int callControlState) {
        UcmConnection connection = new UcmConnection(this, call, address, connectionIds.incrementAndGet(), reason);
        connection.state = state;
        connection.callControlState = callControlState;
        call.connections.add(connection);
        for (CallObserver observer : address.callObservers) {
            call.observers.putIfAbsent(observer, address);
        }
        return connection;
    }

    private UcmTerminalConnection addTerminalConnection(UcmConnection connection, UcmTerminal terminal, int state,
                                                        int callControlState) {
        UcmTerminalConnection tc = new UcmTerminalConnection(this, connection, terminal);
        tc.state = state;
        tc.callControlState = callControlState;
        connection.terminalConnections.add(tc);
        return tc;
    }

    /**
     * A new call observer also sees the calls its address is in already.
     */
    synchronized void callObserverAdded(UcmAddress address, CallObserver observer) {
        for (UcmCall call : calls) {
            if (call.connections.stream().anyMatch(c -> c.getAddress() == address)) {
                call.observers.putIfAbsent(observer, address);
            }
        }
    }

    /**
     * A provider that shuts down takes its observers along.
     */
    synchronized void removeObservers(List<UcmAddress> providerAddresses) {
        for (UcmAddress address : providerAddresses) {
            for (UcmCall call : calls) {
                // Call observers removed this way get no observation-ended event, though JTAPI
                // sends one to an observer whose observation stops.
                call.observers.keySet().removeAll(address.callObservers);
            }
            address.callObservers.clear();
            address.addressObservers.clear();
        }
    }

    private synchronized UcmAddress resolve(String number) {
        UcmAddress address = addresses.get(number);
        if (address != null) {
            return address;
        }
        // Any number that is not a line of the data file is taken as an outside party without a
        // dial plan check, so no call here fails for an unknown number.
        return outsideAddresses.computeIfAbsent(number, name -> new UcmAddress(this, name, false));
    }

    private synchronized UcmTerminalConnection findTerminalConnection(UcmCall call, Predicate<UcmTerminalConnection> test) {
        return call.connections.stream().flatMap(c -> c.terminalConnections.stream()).filter(test).findFirst().orElse(null);
    }

    private static UcmEvents.Cause cause(int metaCode, int callControlCause, int featureReason) {
        return new UcmEvents.Cause(metaCode, CAUSE_NORMAL, callControlCause, featureReason);
    }

    // ---- event delivery ----

    /**
     * The events of one step of the switch, for the observers that see the call once the step is done (and those
     * that leave with it).
     */
    private class Phase {
        private final UcmCall call;
        private final List<CallEv> events = new ArrayList<>();
        private List<CallObserver> observers = List.of();

        Phase(UcmCall call) {
            this.call = call;
        }

        void add(CallEv event) {
            events.add(event);
        }

        /**
         * Takes the observers; called inside the switch's lock, after the step's changes.
         */
        void close() {
            observers = new ArrayList<>(call.observers.keySet());
        }

        void deliver() {
            UcmSwitch.this.deliver(events, observers);
        }
    }

    private void deliver(List<CallEv> events, Collection<CallObserver> observers) {
        if (events.isEmpty()) {
            return;
        }
        logger.debug("Events {} to {} observers", events, observers.size());
        CallEv[] batch = events.toArray(new CallEv[0]);
        for (CallObserver observer : observers) {
            try {
                observer.callChangedEvent(batch);
            } catch (Exception e) {
                logger.warn("Call observer failed", e);
            }
        }
    }

    // ---- running requests one after the other ----

    private interface Request<T> {
        T run() throws Exception;
    }

    /**
     * Runs a request on the switch's thread, one at a time, and waits for it (an observer that makes a request
     * runs it at once); its JTAPI exception reaches the caller.
     */
    private <T> T exec(Request<T> request) {
        if (Thread.currentThread() == dispatcherThread) {
            try {
                return request.run();
            } catch (Exception e) {
                return rethrow(e);
            }
        }
        // Unlike the library, which delivers events asynchronously on its own threads, here every
        // observer has already been handed the request's events by the time this returns to the
        // caller.
        Future<T> result = dispatcher.submit(request::run);
        try {
            return result.get();
        } catch (ExecutionException e) {
            return rethrow(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T, E extends Throwable> T rethrow(Throwable throwable) throws E {
        throw (E) throwable;
    }

    // ---- outside happenings ----

    /**
     * Carries out one control line and answers it with "OK ..." or "ERR ...".
     */
    public String control(String line) {
        String[] words = line.trim().split("\\s+");
        String command = words[0].toLowerCase();
        try {
            switch (command) {
                case "call":
                    return "OK " + outsideCall(word(words, 1), word(words, 2));
                case "answer":
                    answerFromOutside(word(words, 1), callIdOf(words));
                    return "OK";
                case "hold":
                    hold(terminalConnectionOf(word(words, 1), callIdOf(words), UcmTerminalConnection.CC_TALKING));
                    return "OK";
                case "unhold":
                case "retrieve":
                    unhold(terminalConnectionOf(word(words, 1), callIdOf(words), UcmTerminalConnection.CC_HELD));
                    return "OK";
                case "hangup":
                    disconnect(connectionOf(word(words, 1), callIdOf(words), c -> true));
                    return "OK";
                case "calls":
                    return "OK " + describeCalls();
                case "":
                    return "OK";
                default:
                    return "ERR unknown command " + command
                            + " (call FROM TO | answer NUMBER [CALLID] | hold NUMBER [CALLID] | unhold NUMBER [CALLID]"
                            + " | hangup NUMBER [CALLID] | calls)";
            }
        } catch (Exception e) {
            return "ERR " + e.getMessage();
        }
    }

    private static String word(String[] words, int index) {
        if (words.length <= index) {
            throw new IllegalArgumentException("missing argument " + index);
        }
        return words[index];
    }

    private static Integer callIdOf(String[] words) {
        return words.length > 2 ? Integer.valueOf(words[2]) : null;
    }

    /**
     * A call from outside rings a line; a line of the switch that calls dials from its first device.
     */
    private String outsideCall(String from, String to) throws Exception {
        UcmAddress caller = addresses.get(from);
        if (caller != null && !caller.terminals.isEmpty()) {
            UcmCall call = createCall();
            connect(call, caller.terminals.get(0), caller, to, null);
            return "call " + call.getCallID();
        }
        UcmCall call = createCall();
        exec(() -> {
            UcmEvents.Cause starting = cause(META_CALL_STARTING, CAUSE_NORMAL, REASON_NORMAL);
            UcmConnection offered;
            Phase phase = new Phase(call);
            synchronized (this) {
                UcmAddress outside = resolve(from);
                UcmAddress dialed = resolve(to);
                call.state = UcmCall.ACTIVE;
                calls.add(call);
                call.calling = outside;
                call.currentCalling = outside;
                call.called = dialed;
                call.currentCalled = dialed;
                UcmConnection origin = addConnection(call, outside, REASON_NORMAL, UcmConnection.CONNECTED,
                        UcmConnection.CC_ESTABLISHED);
                phase.add(new UcmEvents.ConnEstablished(call, starting, origin));
                offered = offer(phase, call, dialed, starting, REASON_NORMAL);
                phase.close();
            }
            phase.deliver();
            answerIfVoicemail(offered);
            return null;
        });
        return "call " + call.getCallID();
    }

    private void answerFromOutside(String number, Integer callId) throws Exception {
        UcmConnection connection = connectionOf(number, callId, c -> c.state == UcmConnection.ALERTING);
        UcmTerminalConnection ringing = connection.terminalConnections.stream()
                .filter(tc -> tc.state == UcmTerminalConnection.RINGING).findFirst().orElse(null);
        if (ringing != null) {
            answer(ringing);
        } else {
            exec(() -> {
                if (connection.state != UcmConnection.ALERTING) {
                    throw new InvalidStateException(number + " is not alerting");
                }
                farEndAnswers(connection);
                return null;
            });
        }
    }

    private synchronized UcmConnection connectionOf(String number, Integer callId, Predicate<UcmConnection> test) {
        List<UcmCall> newestFirst = new ArrayList<>(calls);
        Collections.reverse(newestFirst);
        return newestFirst.stream()
                .filter(call -> callId == null || call.getCallID().intValue() == callId)
                .flatMap(call -> call.connections.stream())
                .filter(c -> c.getAddress().getName().equals(number))
                .filter(test)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no such party " + number));
    }

    private UcmTerminalConnection terminalConnectionOf(String number, Integer callId, int callControlState) {
        UcmConnection connection = connectionOf(number, callId, c -> c.terminalConnections.stream()
                .anyMatch(tc -> tc.callControlState == callControlState));
        return connection.terminalConnections.stream().filter(tc -> tc.callControlState == callControlState)
                .findFirst().orElseThrow();
    }

    synchronized String describeCalls() {
        return calls.isEmpty() ? "no calls" : calls.stream().map(String::valueOf).collect(Collectors.joining("; "));
    }

    synchronized String describe(UcmCall call) {
        return call.connections.stream()
                .map(c -> c.getAddress() + ":" + c.getCallControlState()
                        + c.terminalConnections.stream().map(tc -> "/" + tc.getTerminal() + ":" + tc.getCallControlState())
                        .collect(Collectors.joining()))
                .collect(Collectors.joining(" "));
    }

    private interface SocketHandler {
        void handle(Socket socket) throws IOException;
    }

    private void listen(Integer port, SocketHandler handler, String name) {
        if (port == null) {
            return;
        }
        try {
            ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            logger.info("UCM switch stand-in {} port listening on 127.0.0.1:{}", name, port);
            Thread acceptor = new Thread(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Thread worker = new Thread(() -> {
                            try {
                                handler.handle(socket);
                            } catch (IOException e) {
                                logger.debug("UCM switch stand-in {} connection ended: {}", name, e.getMessage());
                            }
                        }, "ucm-switch-" + name + "-connection");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        logger.warn("UCM switch stand-in {} port failed", name, e);
                        return;
                    }
                }
            }, "ucm-switch-" + name);
            acceptor.setDaemon(true);
            acceptor.start();
        } catch (IOException e) {
            logger.error("UCM switch stand-in cannot listen on {} port {}", name, port, e);
        }
    }

    private void serveControl(Socket socket) throws IOException {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                String reply = control(line);
                logger.info("UCM switch stand-in control: {} -> {}", line, reply);
                out.println(reply);
            }
        }
    }
}
