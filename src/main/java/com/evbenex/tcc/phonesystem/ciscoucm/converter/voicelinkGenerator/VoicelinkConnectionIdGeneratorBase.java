/*
 * Attaches a Cisco connection id, as a string, to a CallEvent for one monitored extension, setting
 * it through setPhoneSystemConnectionId. Disconnect events first look for a matching active call
 * in CallManager and reuse its id. Other events, and the disconnect fallback, gather the call's
 * connections, work out calling and called addresses, keep only connections whose address is the
 * extension number, and take the first connection id. When no connections can be gathered, the
 * shared callParticipantConnectionIdMapping is searched by the other participant's number instead.
 * Every id found through connections is appended back to that list, so earlier events supply ids
 * for later ones.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter.voicelinkGenerator;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallParticipantConnectionIdPair;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoUCMEnvironment;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.RoutableAddressCallEventsFilter;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.retrievers.CallEvAddressRetriever;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;
import javax.telephony.events.TermConnEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses inherit the whole lookup chain and may override the protected helpers, which hold the
 * id selection, the mapping writes, number matching and the active-call query.
 */
public abstract class VoicelinkConnectionIdGeneratorBase {

    private final static Logger logger = LoggerFactory.getLogger(VoicelinkConnectionIdGeneratorBase.class);
    /**
     * The same filter instance is handed to the address retriever in the constructor, so address
     * lookups and this class use one filter.
     */
    protected final RoutableAddressCallEventsFilter callEventsFilter;
    /**
     * List of other-participant-number and connection-id pairs supplied by the caller and appended
     * to in addNewPairToMapping, so the list passed in must accept add.
     */
    protected List<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;
    protected CallEvAddressRetriever callEvAddressRetriever;
    /**
     * The extension number is compared against connection addresses, calling addresses and call
     * owners throughout.
     */
    protected Ccm.Extension extension;

    public VoicelinkConnectionIdGeneratorBase(Ccm.Extension extension,
                                              List<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping) {
        this.extension = extension;
        callEventsFilter = new RoutableAddressCallEventsFilter();
        this.callParticipantConnectionIdMapping = callParticipantConnectionIdMapping;
        this.callEvAddressRetriever = new CallEvAddressRetriever(callEventsFilter);
    }

    /**
     * Disconnect events go to the disconnect path, which ignores the conferenceHangup argument and
     * passes false if it falls back. All other events use the event's own call.
     */
    public void addVoicelinkConnectionIdToEventUsingEvent(CallEvent tenfoldCallEvent, CallCtlCallEv ciscoCallEv, boolean conferenceHangup) {
        logger.info("Adding voicelink connection id to CallEvent : {} with participants: {}, extension: {}", tenfoldCallEvent, tenfoldCallEvent.getParticipants(), tenfoldCallEvent.getExtension());

        if (ciscoCallEv instanceof CallCtlConnDisconnectedEv) {
            CallCtlConnDisconnectedEv callDisconnectedEvent = (CallCtlConnDisconnectedEv) ciscoCallEv;
            addVoicelinkConnectionIdForDisconnectedEv(tenfoldCallEvent, callDisconnectedEvent);
            return;
        }

        Call call = ciscoCallEv.getCall();
        addVoiceLinkConnectionIdToEvent(tenfoldCallEvent, ciscoCallEv, call, conferenceHangup);
    }


    /**
     * Returns true when an active call supplied the id and also whenever the UCM fallback ran,
     * even if that fallback set nothing.
     */
    private boolean addVoicelinkConnectionIdForDisconnectedEv(CallEvent<?> tenfoldCallEvent, CallCtlConnDisconnectedEv callEvent) {
        logger.info("Adding voicelink connection id in case of disconnected event for extension: {}", this.extension.getNumber());

        List<TenfoldCall<?>> activeTenfoldCalls = getActiveTenfoldCalls();

        // A call matches when its participants include every participant of the event and it
        // belongs to the same extension number. When several match, the first in CallManager's
        // order wins.
        Stream<TenfoldCall<?>> matchingActiveTenfoldCalls = activeTenfoldCalls.stream().
            filter(tenfoldCall -> tenfoldCall.getParticipants().containsAll(tenfoldCallEvent.getParticipants()) &&
                tenfoldCall.getExtension().getNumber().equals(this.extension.getNumber()));

        Optional<TenfoldCall<?>> callToHangup = matchingActiveTenfoldCalls.findFirst();
        if (callToHangup.isPresent()) {
            String connectionId = callToHangup.get().getPhoneSystemConnectionId();
            logger.info("Found call to hangup in active tenfold calls. Setting phone system connection id: {}", connectionId);
            tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
            return true;
        }

        // Only the UCM environment retries through the connection-based path. Any other
        // environment leaves the event without an id.
        if (CiscoUcmAdapter.ciscoUCMEnvironment == CiscoUCMEnvironment.UCM) {
            logger.info("Call to hangup in active tenfold calls was not found. Trying to add connection id.");
            addVoiceLinkConnectionIdToEvent(tenfoldCallEvent, callEvent, callEvent.getCall(), false);
            return true;
        }
        else {
            logger.info("Call to hangup in active tenfold calls was not found. So phone system connection id will not be set.");
            return false;
        }
    }

    /**
     * Requires a non-null conferencedCall. Its connections are appended after the main call's, so
     * the main call's connections come first when the first id is later picked.
     */
    public void addVoiceLinkConnectionIdToEvent(CallEvent tenfoldCallEvent, CallEv ciscoCallEv, Call call, boolean conferenceHangup, CiscoCall conferencedCall) {
        Connection[] connections = call.getConnections();

        LinkedList<Connection> connectionsList = new LinkedList<>();
        // getConnections can return null, for example after all parties have left. An empty list
        // then lets later steps try the event's own connection or the mapping.
        if (connections != null) {
            connectionsList = new LinkedList<>(Arrays.asList(connections));
        }

        Connection[] conferencedConnections = conferencedCall.getConnections();
        if (conferencedConnections != null) {
            connectionsList.addAll(Arrays.asList(conferencedConnections));
        }

        addVoiceLinkConnectionIdToEventWithConnections(tenfoldCallEvent, ciscoCallEv, call, conferenceHangup, connectionsList);
    }

    /**
     * Same as the conference overload but uses only the main call's connections.
     */
    public void addVoiceLinkConnectionIdToEvent(CallEvent tenfoldCallEvent, CallEv ciscoCallEv, Call call, boolean conferenceHangup) {
        Connection[] connections = call.getConnections();

        LinkedList<Connection> connectionsList = new LinkedList<>();
        if (connections != null) {
            connectionsList = new LinkedList<>(Arrays.asList(connections));
        }

        addVoiceLinkConnectionIdToEventWithConnections(tenfoldCallEvent, ciscoCallEv, call, conferenceHangup, connectionsList);
    }

    public void addVoiceLinkConnectionIdToEventWithConnections(CallEvent tenfoldCallEvent, CallEv ciscoCallEv, Call call, boolean conferenceHangup, LinkedList<Connection> connectionsList) {
        logger.info("addVoiceLinkConnectionIdToEvent - tenfoldCallEvent: {}, callEv: {}, conferenceHangup? {}", tenfoldCallEvent, ciscoCallEv, conferenceHangup);

        String callingAddress = null;
        String calledAddress = null;
        // Addresses are derived only for CiscoCall calls. Otherwise both stay null, so no pair is
        // recorded and the mapping fallback is skipped.
        if (call instanceof CiscoCall) {
            if (ciscoCallEv instanceof CallCtlCallEv) {
                CallCtlCallEv callCtlCallEv = (CallCtlCallEv) ciscoCallEv;
                // The event is never null here, so Optional.of is used. A null address from the
                // retriever turns into a null name.
                callingAddress = Optional.of(ciscoCallEv)
                    .map(callEv -> callEvAddressRetriever.getCallingAddress(callCtlCallEv))
                    .map(Address::getName)
                    .orElse(null);
                calledAddress = Optional.of(ciscoCallEv)
                    .map(callEv -> callEvAddressRetriever.getCalledAddress(callCtlCallEv))
                    .map(Address::getName)
                    .orElse(null);

                // On disconnect the two addresses are rebuilt from the extension and the
                // disconnected connection. Example: extension 1001, event calling address 1001,
                // disconnected address 2002 gives Outbound, so calling becomes 1001 and called
                // becomes 2002. If the calling address is 3003 instead, the call is Inbound, so
                // calling becomes 2002 and called becomes 1001.
                if (ciscoCallEv instanceof CallCtlConnDisconnectedEv)
                {
                    CallCtlConnDisconnectedEv disconnectedEv = (CallCtlConnDisconnectedEv)ciscoCallEv;

                    // Falls back to an empty string when the connection or its address is missing.
                    // An empty address later stops the pair from being recorded, because both
                    // addresses must be non-empty.
                    String connAddress = Optional.ofNullable(disconnectedEv.getConnection())
                            .map(Connection::getAddress)
                            .map(Address::getName)
                            .orElse("");
                    String extensionNr = this.extension.getNumber();
                    String callingAddressName = Optional.of(disconnectedEv)
                            .map(CallCtlCallEv::getCallingAddress)
                            .map(Address::getName)
                            .orElse("");

                    CallEvent.PSCallDirection callDirection = extensionNr.equals(callingAddressName) ?
                            CallEvent.PSCallDirection.Outbound : CallEvent.PSCallDirection.Inbound;

                      if (!conferenceHangup)
                      {
                          boolean isOutbound = callDirection == CallEvent.PSCallDirection.Outbound;
                          callingAddress = isOutbound ? extensionNr : connAddress;
                          calledAddress = isOutbound ? connAddress : extensionNr;
                      }
                      else {
                          // A conference hangup keeps the event's raw calling and called addresses
                          // rather than pairing the extension with the disconnected party.
                          callingAddress = callCtlCallEv.getCallingAddress().getName();
                          calledAddress = callCtlCallEv.getCalledAddress().getName();
                      }

                    // After a disconnect the call may report no connections. The disconnected
                    // connection itself is then used so the extension filter still has a
                    // candidate.
                    if (connectionsList.isEmpty()) {
                        if (disconnectedEv.getConnection() != null) {
                            connectionsList.add(disconnectedEv.getConnection());
                        }
                    }

                    logger.info("Calculated for disconnectedEv: calling: {}, called: {}", callingAddress, calledAddress);
                }
            }
            else {
                // Events that are not call-control events use the retriever's CallEv variants of
                // the address lookups.
                callingAddress = Optional.of(ciscoCallEv)
                    .map(callEv -> callEvAddressRetriever.getCallingAddressForCallEv(ciscoCallEv))
                    .map(Address::getName)
                    .orElse(null);
                calledAddress = Optional.of(ciscoCallEv)
                    .map(callEv -> callEvAddressRetriever.getCalledAddressForCallEv(ciscoCallEv))
                    .map(Address::getName)
                    .orElse(null);
            }
        }
        logger.info("addVoiceLinkConnectionIdToEvent - calculated callingAddress: {}, calledAddress: {}", callingAddress, calledAddress);
        addVoiceLinkConnectionIdToEventUsingConnections(tenfoldCallEvent, call, connectionsList, callingAddress, calledAddress, ciscoCallEv);
    }

    /**
     * Variant for callers that already know the addresses. It skips address derivation and goes
     * straight to connection-based selection.
     */
    public void addVoiceLinkConnectionIdToEventUsingCall(CallEvent tenfoldCallEvent, Call call, String callingAddress, String calledAddress, CallEv ciscoCallEv) {
        Connection[] connections = call.getConnections();

        LinkedList<Connection> connectionsList = new LinkedList<>();
        if (connections != null) {
            connectionsList = new LinkedList<>(Arrays.asList(connections));
        }

        addVoiceLinkConnectionIdToEventUsingConnections(tenfoldCallEvent, call, connectionsList, callingAddress, calledAddress, ciscoCallEv);
    }

    /**
     * Only a CiscoConnection is added, because only those carry the numeric connection id read
     * later.
     */
    private void handleTerminalConnection(TerminalConnection terminalConnection, LinkedList<Connection> connectionsList) {
        if (terminalConnection != null && terminalConnection.getConnection() instanceof CiscoConnection) {
            CiscoConnection ciscoConnection = (CiscoConnection)terminalConnection.getConnection();
            logger.info("Adding voicelink connection from terminal connection: {} for {}", ciscoConnection.getConnectionID().intValue(), this.extension.getNumber());

            connectionsList.add(ciscoConnection);
        }
    }

    /**
     * A non-Cisco connection is silently ignored, leaving the list unchanged.
     */
    private void handleConnEv(ConnEv connEv, LinkedList<Connection> connectionsList) {
        if (!(connEv.getConnection() instanceof CiscoConnection)) return;


        CiscoConnection ciscoConnection = (CiscoConnection)connEv.getConnection();
        logger.info("Adding voicelink connection from cisco connection: {} for {}", ciscoConnection.getConnectionID().intValue(), this.extension.getNumber());

        connectionsList.add(ciscoConnection);
    }

    /**
     * The event's own connection is appended after any connections from the call. The checks run
     * in this order: terminal-connection event, connection event, then transfer end, where the
     * transfer controller's connection is used.
     */
    private void tryToAddConnectionFromEvent(CallEv ciscoCallEv, LinkedList<Connection> connectionsList) {
        if (ciscoCallEv instanceof TermConnEv) {
            TerminalConnection terminalConnection = ((TermConnEv)ciscoCallEv).getTerminalConnection();
            handleTerminalConnection(terminalConnection, connectionsList);
        }
        else if (ciscoCallEv instanceof ConnEv) {
            ConnEv connEv = (ConnEv)ciscoCallEv;
            handleConnEv(connEv, connectionsList);
        }
        else if (ciscoCallEv instanceof CiscoTransferEndEv){
            TerminalConnection terminalConnection = ((CiscoTransferEndEv)ciscoCallEv).getTransferController();
            handleTerminalConnection(terminalConnection, connectionsList);
        }
    }

    /**
     * Always logs how many connections survived. At debug level it lists every original connection
     * when none survived, to show what was filtered out.
     */
    private void printFilteredConnectionInformation(List<CiscoConnection> ciscoConnections, LinkedList<Connection> originalConnections) {
        logger.info("Number of valid (non-null) CiscoConnections for extension {}: {} ", this.extension.getNumber(), ciscoConnections.size());

        if (ciscoConnections.size() == 0) {
            for (Connection connection : originalConnections) {
                if (connection instanceof CiscoConnection) {
                    logger.debug("Filtered connection: {} for {}", ((CiscoConnection) connection).getConnectionID().intValue(), this.extension.getNumber());
                    continue;
                }

                logger.debug("Filtered connection: {} for {}", connection, this.extension.getNumber());
            }
        }
    }

    public void addVoiceLinkConnectionIdToEventUsingConnections(CallEvent tenfoldCallEvent, Call call, LinkedList<Connection> connectionsList, String callingAddress, String calledAddress, CallEv ciscoCallEv) {
        // Runs first, so the list is empty only when the call had no connections and the event
        // offered no Cisco connection.
        tryToAddConnectionFromEvent(ciscoCallEv, connectionsList);

        if (connectionsList.isEmpty()) {
            logger.info("Adding voicelink connection id by call.getConnections() failed because they are null." +
                "Trying to add the voicelinkConnectionId in another way. Extension: {}", this.extension.getNumber());

            if (call instanceof CiscoCall) {
                // The other participant is the called address when the extension placed the call,
                // and the calling address otherwise. Example: extension 1001 with calling 1001 and
                // called 2002 gives 2002.
                String otherParticipantAddress =
                    this.extension.getNumber().equals(callingAddress) ? calledAddress : callingAddress;

                logger.info("Trying to find phone number on a call with current extension in the mapping: " +
                    " other participant phoneNumber: {}, extension: {}", otherParticipantAddress, this.extension.getNumber());
                // reduce keeps the last matching pair. Since addNewPairToMapping appends, this is
                // the most recently recorded id for that number.
                Optional<CallParticipantConnectionIdPair> foundPair = this.callParticipantConnectionIdMapping
                    .stream()
                    .filter(pair -> this.areNumbersMatching(pair.callParticipant, otherParticipantAddress))
                    .reduce((first, second) -> second);

                if (!foundPair.isPresent()) {
                    logger.info("Cannot find phone number: {} in the mapping, so there is no connectionId that we can use for callEvent (leaving it as null).", otherParticipantAddress);
                    return;
                }

                String connectionId = foundPair.get().connectionId;
                logger.info("Added connection id: {} for extension: {}, calling: {}, called: {}, tenfold call event: {}",
                    connectionId, this.extension.getNumber(), callingAddress, calledAddress, tenfoldCallEvent);
                logger.info("Found connectionId: {}. Setting it in CallEvent.", connectionId);
                tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
            }
            // A non-Cisco call returns here with no id set.
            return;
        }

        // Compares Address.toString() with the extension number, not Address.getName() as the
        // address derivation does.
        List<Connection> connectionsListFiltered = Arrays.stream(connectionsList.toArray(new Connection[0])).
            filter(c -> {
                Address address = c.getAddress();
                return address != null && address.toString().equals(this.extension.getNumber());
            }).
            collect(Collectors.toList());

        logger.info("Number of Connections for extension {}: {}", this.extension.getNumber(), connectionsListFiltered.stream().count());

        List<CiscoConnection> ciscoConnections = connectionsListFiltered.
            stream().
            map(c -> (CiscoConnection) c).
            filter(Objects::nonNull).
            collect(Collectors.toList());

        printFilteredConnectionInformation(ciscoConnections, connectionsList);

        // A pair is recorded only when an id was set and both addresses are non-empty.
        if (addConnectionIdsToTenfoldCallEvent(ciscoConnections, tenfoldCallEvent)) {
            String connectionId = tenfoldCallEvent.getPhoneSystemConnectionId();
            logger.info("Added connection id: {} for extension: {}, calling: {}, called: {}, tenfold call event: {}", connectionId, this.extension.getNumber(), callingAddress, calledAddress, tenfoldCallEvent);

            if (StringUtils.isNotEmpty(callingAddress) && StringUtils.isNotEmpty(calledAddress)) {
                addNewPairToMapping(connectionId, callingAddress, calledAddress);
            }
        }
    }

    /**
     * Returns true only if at least one id was read. A NullPointerException while reading an id
     * skips that connection. Example: ids 17 and 42 in list order set "17" on the event.
     */
    protected boolean addConnectionIdsToTenfoldCallEvent(List<CiscoConnection> ciscoConnections, CallEvent tenfoldCallEvent) {
        LinkedList<Integer> callConnectionIds = new LinkedList<>();
        for (CiscoConnection ciscoConnection : ciscoConnections) {
            try {
                int ciscoConnectionId = ciscoConnection.getConnectionID().intValue();
                callConnectionIds.add(ciscoConnectionId);
                logger.info("Added ciscoConnectionId {} to the call event!", ciscoConnectionId);
            } catch (NullPointerException ex) {
                logger.debug("Connection was null");
            }
        }

        if (!callConnectionIds.isEmpty()) {
            logger.info("Added ciscoConnectionId: {} to the CallEvent which will be sent to cloud (monitored extension: {}).", callConnectionIds.getFirst(), extension.getNumber());
            String connectionId = callConnectionIds.getFirst().toString();
            tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
            return true;
        }
        return false;
    }

    /**
     * The pair is keyed by the other participant's number, chosen as in the fallback lookup, so
     * later lookups for that number find this id. An empty id adds nothing.
     */
    protected void addNewPairToMapping(String connectionId, String callingAddress, String calledAddress) {
        if (StringUtils.isNotEmpty(connectionId)) {
            String otherParticipantAddress =
                this.extension.getNumber().equals(callingAddress) ? calledAddress : callingAddress;

            CallParticipantConnectionIdPair memberConnectionIdPair =
                new CallParticipantConnectionIdPair(otherParticipantAddress, connectionId);

            logger.info("Adding new pair to callParticipantConnectionIdMapping. CallParticipant: {}, connectionId: {}",
                otherParticipantAddress, connectionId);

            this.callParticipantConnectionIdMapping.add(memberConnectionIdPair);
        }
    }

    /**
     * Relies on libphonenumber's MatchType order NOT_A_NUMBER, NO_MATCH, SHORT_NSN_MATCH,
     * NSN_MATCH, EXACT_MATCH. Any of the last three counts as a match.
     */
    protected boolean areNumbersMatching(String phoneNumber1, String phoneNumber2) {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        if (phoneNumberUtil == null) return false;

        return phoneNumberUtil.isNumberMatch(phoneNumber1, phoneNumber2).
            ordinal() >= PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.ordinal();
    }

    /**
     * Active means every call known to CallManager whose underlying call is a CiscoCall and whose
     * status is not Hangup.
     */
    protected List<TenfoldCall<?>> getActiveTenfoldCalls() {
        return CallManager.getInstance().findAllCalls().stream().
            filter(t -> t.getCall() instanceof CiscoCall).
            filter(tenfoldCall -> tenfoldCall.getStatus() != CallEvent.PSCallStatus.Hangup).
            map(t -> (TenfoldCall<?>) t).
            collect(Collectors.toList());
    }
}
