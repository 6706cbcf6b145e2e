/*
 * Links events on a Cisco consult call back to the call the consult was made from, for one
 * monitored extension. linkByConnectionId stores a parent connection id in the event's meta. It
 * takes that id from the consulting terminal connection or, for an inbound ringing call with three
 * or more connections, from another matching connection. findParentCallParticipants follows the
 * consult call to its parent Cisco call and swaps a hunt-group address for the answering agent. It
 * then asks the CallManager singleton for a tracked call with those two numbers, trying both
 * orders and reformatted numbers. findParentCall runs the same lookup from two given addresses,
 * without reformatting.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConnectionID;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoHuntConnection;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParentCallFinder {

    private static final Logger logger = LoggerFactory.getLogger(ParentCallFinder.class);

    /**
     * Used only in log messages; none of the lookups depend on it.
     */
    private final String extension;

    public ParentCallFinder(String extension) {
        this.extension = extension;
    }

    /**
     * Any exception from the JTAPI calls is caught and logged. A failed lookup leaves the event
     * without parentConnectionId instead of breaking event handling.
     */
    public void linkByConnectionId(CallEvent<?> callEvent, CallCtlCallEv ciscoEvent) {
        try {
            logger.debug("Try to find parent connection id for event: {}", callEvent);
            var parentConnectionId = findParentConnectionId(callEvent, ciscoEvent);
            parentConnectionId.ifPresent(s -> callEvent.addToMeta("parentConnectionId", s));
        } catch (Exception exception) {
            logger.error("Exception while trying to link parent by connection id ({})", extension, exception);
        }
    }

    private Optional<String> findParentConnectionId(CallEvent<?> callEvent, CallCtlCallEv ciscoEvent) {
        logger.debug("Finding parent connection id for event for extension: {} - cause: {}, " +
                        "metacode: {} call control cause: {}", extension, ciscoEvent.getCause(),
                ciscoEvent.getMetaCode(), ciscoEvent.getCallControlCause());
        // A call that is not a consult call has no parent here, so the result is empty straight
        // away.
        var ciscoConsultCall = ciscoEvent.getCall() instanceof CiscoConsultCall ? (CiscoConsultCall) ciscoEvent.getCall() : null;

        if (ciscoConsultCall == null) {
            return Optional.empty();
        }

        // The preferred source is the JTAPI connection id of the consulting terminal connection,
        // as a decimal string. A null at any step of the chain falls through to the connection
        // scan below.
        var consultConnectionId = Optional.ofNullable(ciscoConsultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(connection -> (CiscoConnection) connection)
                .map(CiscoConnection::getConnectionID)
                .map(CiscoConnectionID::intValue)
                .map(Object::toString);

        if (consultConnectionId.isPresent()) {
            return consultConnectionId;
        }

        Connection[] connections = ciscoConsultCall.getConnections();

        // The scan runs only for an inbound ringing event on a call with three or more
        // connections. The other branches only log.
        if (connections != null && connections.length >= 3 &&
                callEvent.getStatus() == CallEvent.PSCallStatus.Ringing && callEvent.getDirection() == CallEvent.PSCallDirection.Inbound) {

            logger.info("Equal or more than 3 {}", extension);

            var callingAddress = ciscoConsultCall.getCallingAddress();

            if (callingAddress == null) {
                return Optional.empty();
            }

            // Picks any connection whose state is 51 or 52, whose address name differs from the
            // consult call's calling address, and whose connection id differs from the event's own
            // phone-system connection id. This excludes both the caller and the event's own leg.
            var parentConnection = Arrays.stream(connections)
                    .filter(c -> (c.getState() == 51 || c.getState() == 52) &&
                            (c.getAddress() != null && !c.getAddress().getName().equals(callingAddress.getName())) &&
                            c instanceof CiscoConnection &&
                            !Integer.toString(((CiscoConnection) c).getConnectionID().intValue()).equals(callEvent.getPhoneSystemConnectionId()))
                    .findAny();

            if (parentConnection.isPresent()) {
                var parentConnectionId = Integer.toString(((CiscoConnection) parentConnection.get()).getConnectionID().intValue());
                logger.info("Found parent connection id {} for extension {}", parentConnection, extension);
                return Optional.of(parentConnectionId);
            }

            // With no match, each connection is logged for diagnosis. Errors are caught per
            // connection, so a failed cast or getter on one connection does not stop the rest.
            for (Connection connection : connections) {
                try {
                    CiscoConnection cc = (CiscoConnection) connection;
                    logger.debug("Extension: {}, connection - {} - reason: {}, call control state: {}, " +
                                    "state: {}, connection: {}", extension, cc.getConnectionID().intValue(),
                            cc.getReason(), cc.getCallControlState(), cc.getState(), cc);
                } catch (Exception exception) {
                    logger.error("Failed to get connection, ext: {}", extension, exception);
                }
            }
        } else if (connections != null && connections.length >= 3) {
            logger.info("Equal or more than 3 {} with status: {}", extension, callEvent.getStatus());
        } else {
            logger.info("Less than 3 {}", this.extension);
        }

        return Optional.empty();
    }

    /**
     * Always returns a list, empty when any step fails. On success it holds the two numbers in the
     * order of the extension pair that matched.
     */
    public Collection<String> findParentCallParticipants(CallCtlCallEv callEv) {
        logger.debug("Finding parent parentCall for event.");
        Collection<String> parentParticipants = new ArrayList<>();

        var ciscoConsultCall = callEv.getCall() instanceof CiscoConsultCall ? (CiscoConsultCall) callEv.getCall() : null;

        if (ciscoConsultCall == null) {
            logger.debug("Skip find parent parentCall. Reason: Event parentCall is not Cisco Consult Call");
            return parentParticipants;
        }

        // Find parent parentCall (ConsultingTerminalConnection -> Connection -> Call)
        Call parentCall = Optional
                .ofNullable(ciscoConsultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(Connection::getCall)
                .orElse(null);

        // The parent must be a CiscoCall, because the current calling and called addresses are
        // read through that interface.
        var ciscoParentCall = parentCall instanceof CiscoCall ? (CiscoCall) parentCall : null;

        if (ciscoParentCall == null) {
            logger.debug("Skip find parent parentCall. Reason: Consult parentCall is not Cisco Call");
            return parentParticipants;
        }

        // Missing addresses become empty strings, so the emptiness check further down rejects
        // them.
        var callingAddress = Optional.ofNullable(ciscoParentCall.getCurrentCallingAddress()).map(Address::getName).orElse("");
        var calledAddress = Optional.ofNullable(ciscoParentCall.getCurrentCalledAddress()).map(Address::getName).orElse("");

        Connection[] connections = ciscoParentCall.getConnections();
        if (connections != null) {
            // Only the first hunt connection and its first agent connection are used.
            List<CiscoHuntConnection> huntConnections = Arrays.stream(connections)
                    .filter(c -> c instanceof CiscoHuntConnection)
                    .map(c -> (CiscoHuntConnection) c)
                    .collect(Collectors.toList());

            CiscoConnection[] huntAgentsConnections = null;
            if (!huntConnections.isEmpty()) {
                logger.debug("Hunt connections found!");
                CiscoHuntConnection ciscoHuntConnection = huntConnections.stream()
                        .findFirst()
                        .get();
                var huntMemberName = ciscoHuntConnection.getAddress().getName();
                huntAgentsConnections = ciscoHuntConnection.getAgentConnections();
                var huntAgentConnection = huntAgentsConnections == null ? null : Arrays.stream(huntAgentsConnections).findFirst().orElse(null);

                // Whichever side carries the hunt member's name is replaced by the agent's
                // address, with calling checked first. For example, with calling 5000 equal to the
                // hunt member and agent address 2001, callingAddress becomes 2001 and
                // calledAddress is kept.
                if (huntAgentConnection == null) {
                    logger.debug("No hunt agent connections found.");
                } else if (callingAddress.equals(huntMemberName)) {
                    callingAddress = huntAgentConnection.getAddress().getName(); // fix for hunt group calls
                } else if (calledAddress.equals(huntMemberName)) {
                    calledAddress = huntAgentConnection.getAddress().getName(); // fix for hunt group calls
                }
            }
        }

        // Both numbers are required, because every lookup below passes the pair.
        if (StringUtils.isEmpty(callingAddress) || StringUtils.isEmpty(calledAddress)) {
            logger.debug("Skip find parent parentCall. Reason: Consult parentCall not found addresses - calling address: {} - called address: {}", callingAddress, calledAddress);
            return parentParticipants;
        }

        // Find parentParticipants by consult parentCall extensions
        var calledExt = Ccm.Extension.newBuilder().setNumber(calledAddress).build();
        var callingExt = Ccm.Extension.newBuilder().setNumber(callingAddress).build();

        logger.debug("Found consult parentCall addresses - calling address: {}, called address: {}. Finding parentCall by these extensions", callingExt, calledExt);
        Collection<Ccm.Extension> parentExtensions = Arrays.asList(calledExt, callingExt);
        // Stops at the first hit, with at most four attempts: called then calling, then the
        // reverse, then both orders again using TenfoldCall.formatPhoneNumber output.
        TenfoldCall<?> callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);

        if (callByExtensions == null) {// not found by the parent call's addresses. Try mirrored
            logger.debug("Finding parentCall by flipped extensions.");
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) { // not found by primary addresses. try formatted addresses
            logger.debug("Not found parent parentCall. Reformat phone numbers");
            String calledReformatted = TenfoldCall.formatPhoneNumber(calledAddress);
            String callingReformatted = TenfoldCall.formatPhoneNumber(callingAddress);
            logger.debug("Linking parent parentCall. Reformatted phone numbers: called from {} to {} and calling from {} to {}",
                    calledAddress, calledReformatted, callingAddress, callingReformatted);

            calledExt = Ccm.Extension.newBuilder().setNumber(calledReformatted).build();
            callingExt = Ccm.Extension.newBuilder().setNumber(callingReformatted).build();
            parentExtensions = Arrays.asList(calledExt, callingExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) { // not found by phone numbers and reformatted numbers, try mirrored reformatted addresses
            logger.debug("Not found parent parentCall. Searching for parentCall by flipped reformatted extensions.");
            // This attempt uses the reformatted extensions, because it can run only after the
            // reformatting attempt ran and missed.
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Skip find parent parentCall. Reason: Not found Call in CallManager");
        } else {
            // The returned order mirrors the attempt that succeeded. A hit on the reversed raw
            // pair, for example, yields calling then called.
            parentParticipants = parentExtensions.stream().map(Ccm.Extension::getNumber).collect(Collectors.toList());
        }

        return parentParticipants;
    }

    /**
     * Called by ConferenceEventHandler. Null or empty input gives an empty list, and no
     * reformatting is tried here.
     */
    public Collection<String> findParentCall(String callingAddress, String calledAddress) {
        Collection<String> parentParticipants = new ArrayList<>();

        if (StringUtils.isEmpty(callingAddress) || StringUtils.isEmpty(calledAddress)) {
            logger.debug("Skip find parent call. Reason: Consult call not found addresses - calling address: {} - called address: {}", callingAddress, calledAddress);
            return parentParticipants;
        }

        // Find parentParticipants by the given calling and called addresses
        var calledExt = Ccm.Extension.newBuilder().setNumber(calledAddress).build();
        var callingExt = Ccm.Extension.newBuilder().setNumber(callingAddress).build();

        Collection<Ccm.Extension> parentExtensions = Arrays.asList(calledExt, callingExt);
        // childExtensions holds the same called-then-calling pair as the first parentExtensions,
        // so a first-try hit returns the numbers in that order.
        Collection<Ccm.Extension> childExtensions = Arrays.asList(calledExt, callingExt);
        TenfoldCall<?> callByExtensions = CallManager.getInstance().findCallByExtensions(childExtensions);

        // With calling 300 and called 200, a hit on [200, 300] returns ["200", "300"]. Otherwise a
        // hit on [300, 200] returns ["300", "200"].
        if (callByExtensions == null) {// not found by the given addresses. Try mirrored
            parentExtensions = Arrays.asList(callingExt, calledExt);
            callByExtensions = CallManager.getInstance().findCallByExtensions(parentExtensions);
        }

        if (callByExtensions == null) {
            logger.debug("Skip find parent call. Reason: Not found Call in CallManager");
        } else {
            parentParticipants = parentExtensions.stream().map(Ccm.Extension::getNumber).collect(Collectors.toList());
        }

        return parentParticipants;
    }
}
