/*
 * Ends a call on Cisco UCM on behalf of a user by choosing among several strategies in order.
 * hangup first handles a CiscoCallContainer by looking up a call known to CallManager that carries
 * both of its addresses. It then handles a non-conference CiscoCall by following its consulting
 * terminal connection back to an earlier call, where it may disconnect one party, redirect a
 * ringing call to voicemail, or drop the call. Otherwise it gathers connections from the call, the
 * user's primary extension or primary device, disconnects the one whose party info matches the
 * extension, and falls back to dropping a CallControlCall. Every disconnect or drop is wrapped by
 * runnableFactory and submitted to executorService, so hangup returns before the action runs and
 * its failures are only logged.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.cisco.jtapi.extensions.CiscoPartyInfo;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.container.CiscoCallContainer;
import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.stream.Collectors.toCollection;

public class CallHangupHelper {
    private static final Logger logger = LoggerFactory.getLogger(CallHangupHelper.class);
    private final JtapiClient tapiClient;
    /**
     * Built here rather than injected; only getCallingAddress and getCalledAddress use it, to
     * decide whether the original or the current address of a call is reported.
     */
    private final RoutableAddressCallEventsFilter callFilter;
    private final VoicemailHandler voicemailHandler;
    private final PhoneSystemExecutorService executorService;
    private final ICreateRunnable runnableFactory;

    public CallHangupHelper(JtapiClient jtapiClient,
                            VoicemailHandler voicemailHandler,
                            PhoneSystemExecutorService executorService,
                            ICreateRunnable runnableFactory) {
        this.tapiClient = jtapiClient;
        this.callFilter = new RoutableAddressCallEventsFilter();
        this.voicemailHandler = voicemailHandler;
        this.executorService = executorService;
        this.runnableFactory = runnableFactory;
    }

    /**
     * user must be non-null because its username is read for logging straight away, while target
     * may be null. Each branch either returns after submitting an action or falls through to the
     * next, more generic strategy.
     */
    public void hangup(Call callHandle, Ccm.User user, Ccm.Endpoint target) {
        logger.info("Hangup call for Cisco UCM for call: {}. Call Hangup by: {}, target: {}", callHandle, user.getUsername(), target);

        // If no matching call is found, or terminateConnectionWithLastMemberOfConference returns
        // false or throws, control falls through to the checks below.
        if (callHandle instanceof CiscoCallContainer) {
            logger.info("Last member of conference drops call, after failover");
            CiscoCallContainer call = (CiscoCallContainer) callHandle;

            // Uses the user's first extension, which can differ from the primary extension used by
            // the generic path further down; it is empty when the user has no extensions.
            Optional<String> userExtension = Optional.of(user)
                    .filter(u -> u.getExtensionsCount() > 0)
                    .map(u -> u.getExtensions(0))
                    .map(Ccm.Extension::getNumber);

            // Matches a tracked call whose connection address names include both the container's
            // calling and called addresses. For example, a container with calling 1001 and called
            // 1002 matches a call with connections 1001, 1002 and 1003. findAny means any one
            // match may be taken, and the result is null when none match.
            CiscoCall firstConferenceCall = CallManager.getInstance().findAllCalls().stream()
                    .map(TenfoldCall::getCall).filter(CiscoCall.class::isInstance).map(CiscoCall.class::cast)
                    .filter(c -> {
                        List<String> addresses = Arrays.asList(call.getCallingAddress(), call.getCalledAddress());

                        Connection[] connections = c.getConnections();
                        if (connections.length > 0) {
                            List<String> conferenceAddresses = Arrays.stream(connections)
                                    .map(Connection::getAddress).filter(Objects::nonNull)
                                    .map(Address::getName).collect(Collectors.toList());
                            return conferenceAddresses.containsAll(addresses);
                        }
                        return false;
                    }).findAny()
                    .orElse(null);
            try {
                if (terminateConnectionWithLastMemberOfConference(userExtension, firstConferenceCall, target)) {
                    return;
                }
            }catch (Exception e){
                logger.error("Failed to Hangup call: {}, For User: {}", firstConferenceCall, user.getUsername(), e);
            }
        }

        // Conference CiscoCalls skip this branch and go to the generic connection search below.
        if (callHandle instanceof CiscoCall && !((CiscoCall) callHandle).isConference()) {
            CiscoCall callControlCall = (CiscoCall) callHandle;
            Optional<String> userExtension = Optional.of(user)
                    .filter(u -> u.getExtensionsCount() > 0)
                    .map(u -> u.getExtensions(0))
                    .map(Ccm.Extension::getNumber);

            // Null when any link from the consulting terminal connection to its call is missing or
            // is not a CiscoCall.
            CiscoCall firstConferenceCall = getFirstConferenceCall(callControlCall);

            // Returns true whenever the earlier call has three or more connections, even if no
            // connection matched, so in that case nothing else is attempted.
            if (terminateConnectionWithLastMemberOfConference(userExtension, firstConferenceCall, target)) {
                return;
            }

            Optional<Address> currentCalledAddress = Optional.of(callControlCall)
                    .map(CiscoCall::getCurrentCalledAddress);

            Optional<String> calledAddressName = currentCalledAddress
                    .map(Address::getName);

            logger.info("Trying to hangup up the call that is not a conference. CalledAddress: {}", calledAddressName);

            // When calledAddressName is empty the comparison is against null and never matches, so
            // calledAddressConnection stays empty.
            Optional<CiscoConnection> calledAddressConnection = Optional.of(callControlCall)
                    .map(Call::getConnections).map(Arrays::asList).orElse(Collections.emptyList())
                    .stream().map(connection -> (CiscoConnection) connection)
                    .filter(c -> nonNull(c.getAddress()))
                    .filter(c -> c.getAddress().getName().equals(calledAddressName.orElse(null)))
                    .findFirst();

            boolean calledAddressConnectionRinging = false;
            if (calledAddressConnection.isPresent()) {
                int connectionState = calledAddressConnection.get().getState();
                // Only the ALERTING state counts as ringing; a connected or disconnected called
                // party never triggers the voicemail redirect.
                if (connectionState == Connection.ALERTING) {
                    calledAddressConnectionRinging = true;
                }
            }
            logger.info("Is Connection for currentCalledAddress in status Ringing (Alerting)?: {}", calledAddressConnectionRinging);

            // The redirect applies only when the user hanging up is the ringing called party, for
            // example user extension 1002 rejecting a call that is alerting at 1002. If the
            // redirect reports failure, the call is dropped below instead.
            if (calledAddressName.isPresent() && calledAddressConnectionRinging && userExtension.isPresent() && userExtension.get().equals(calledAddressName.get())) {
                boolean callRedirectedSuccessfully = voicemailHandler.redirectCallToVoicemail(callControlCall, currentCalledAddress.get(), calledAddressConnection.get());
                if (callRedirectedSuccessfully) {
                    return;
                }
            }

            logger.debug("Call is not a conference. Doing a call drop.");

            // If the drop throws, the earlier call is dropped as a fallback; any failure of that
            // fallback, including when no earlier call was found, is caught and only logged.
            Runnable dropRunnable = runnableFactory.createRunnable(() -> {
                try {
                    callControlCall.drop();
                }catch (Exception e){
                    logger.error("Failed to Hangup call: {}, For User: {}", callControlCall, user.getUsername(), e);
                    try {
                        logger.info("Trying to hangup using firstConferenceCall");
                        firstConferenceCall.drop();
                    }catch (Exception ex){
                        logger.error("Error occurred in hangup when trying to drop firstConferenceCall.", ex);
                    }
                }
            });
            executorService.submitRunnable(dropRunnable);
            // Returns as soon as the drop is queued, so the caller cannot tell whether it
            // succeeded.
            return;
        }

        // Generic path: reached by conference calls, by calls that are not CiscoCalls, and by
        // containers whose branch above did not return.
        CiscoConnection ciscoConnection = null;
        CiscoPartyInfo ciscoPartyInfo = null;

        List<Connection> connectionList = new ArrayList<>();
        Ccm.Extension extension = UserInformationRetriever.getPrimaryExtension(user);
        // Empty when there is no primary extension or its number is empty; in that case no party
        // info can match and the hangup ends in the plain drop.
        Optional<String> numberOptional = Optional.ofNullable(extension)
                .map(Ccm.Extension::getNumber)
                .filter(StringUtils::isNotEmpty);

        // getConnections may return null, which is treated the same as an empty array.
        Optional<Connection[]> optionalConnections = Optional.ofNullable(callHandle.getConnections());
        if (optionalConnections.isPresent()) {
            logger.debug("Found connections for call");
            connectionList.addAll(Arrays.asList(optionalConnections.get()));
        } else {
            logger.debug("Connections for call are not available");
        }

        // Second source: connections on the address of the user's primary extension, tried only
        // when the call itself yielded none.
        if (connectionList.isEmpty()) {
            logger.debug("Connections for call are empty. Trying find connections for extension");
            if (numberOptional.isPresent()) {
                logger.debug("Hangup call for {}. Found extension", user.getUsername());
                try {
                    Address address = tapiClient.getAddressByExtension(numberOptional.get());
                    Optional<Connection[]> connectionsOptional = Optional.ofNullable(address)
                            .map(Address::getConnections);

                    if (connectionsOptional.isPresent()) {
                        logger.debug("Found connections for extension: {}", extension);
                        connectionList.addAll(Arrays.asList(connectionsOptional.get()));
                    } else {
                        logger.debug("Not found connections for extension: {}", extension);
                    }
                } catch (InvalidArgumentException e) {
                    logger.error("Failed get address by number: {}", numberOptional.get());
                }
            } else {
                logger.debug("Unable to get extension from {}. Reason: not found number", user.getUsername());
            }
        }

        // Third source: connections reached through the terminal connections of the user's primary
        // device, tried only when both earlier sources were empty.
        if (connectionList.isEmpty()) {
            logger.debug("Connections for call and extension are empty. Trying find connections for device");
            Ccm.Device device = UserInformationRetriever.getPrimaryDevice(user);
            final Optional<String> deviceNameOptional = Optional.ofNullable(device)
                    .map(Ccm.Device::getName)
                    .filter(StringUtils::isNotEmpty);

            if (deviceNameOptional.isPresent()) {
                try {
                    // device.getName() is the same non-empty name checked in deviceNameOptional.
                    Terminal terminal = tapiClient.getTerminal(device.getName());
                    Optional<TerminalConnection[]> terminalConnectionsOptional = Optional.ofNullable(terminal)
                            .map(Terminal::getTerminalConnections)
                            .filter(Objects::nonNull);

                    if (terminalConnectionsOptional.isPresent()) {
                        // The collector's supplier returns the existing connectionList, so the
                        // device's connections are appended to it rather than collected into a new
                        // list.
                        Arrays.stream(terminalConnectionsOptional.get())
                                .map(TerminalConnection::getConnection)
                                .filter(Objects::nonNull)
                                .collect(toCollection(() -> connectionList));
                    } else {
                        logger.debug("Unable to get terminal connections for device {}", device);
                    }
                } catch (InvalidArgumentException e) {
                    logger.error("Failed get terminal by name {}", deviceNameOptional.get());
                }
            } else {
                logger.debug("Unable to get device from {}. Reason: not found device name", user.getUsername());
            }
        }

        // Connections that are not CiscoConnection are discarded, because party info and
        // disconnecting with a party need the Cisco extension.
        final List<CiscoConnection> ciscoConnections = connectionList.stream()
                .filter(connection -> connection instanceof CiscoConnection)
                .map(connection -> (CiscoConnection) connection)
                .collect(Collectors.toList());
        logger.debug("Finally found {} connections", ciscoConnections.size());

        // There is no break, so when several party infos match, the last one wins. For example, if
        // two connections both list party address 1001 and the extension is 1001, the second
        // connection and its party info are kept.
        for (CiscoConnection connection : ciscoConnections) {
            logger.debug("Cisco connection state: {} - call control state: {}", connection.getState(), connection.getCallControlState());
            CiscoPartyInfo[] partyInfo = connection.getPartyInfo();
            if (partyInfo != null) {
                for (CiscoPartyInfo info : partyInfo) {
                    String ext = Optional.ofNullable(info.getAddress())
                            .map(Address::getName)
                            .orElse("");
                    logger.debug("Found party info with address {}", ext);
                    // The default "" for a missing address never equals a present number, because
                    // numberOptional filters out empty strings.
                    if (numberOptional.isPresent() && ext.equals(numberOptional.get())) {
                        ciscoConnection = connection;
                        ciscoPartyInfo = info;
                        logger.debug("Found connection for extension {} : {}", ext, ciscoConnection);
                    }
                }
            }
        }

        if (ciscoConnection != null) {
            if (ciscoPartyInfo != null) {
                try {
                    logger.debug("Found cisco party info. Trying disconnect connection with party");
                    // Copied into final locals because the lambda can only capture effectively
                    // final variables, and ciscoConnection is reassigned in the loop above.
                    final CiscoConnection finalCiscoConnection = ciscoConnection;
                    final CiscoPartyInfo finalCiscoPartyInfo = ciscoPartyInfo;

                    Runnable disconnectRunnable = runnableFactory.createRunnable(() -> {
                        try {
                            // Disconnects only the matched party on this connection rather than
                            // the whole connection.
                            finalCiscoConnection.disconnect(finalCiscoPartyInfo);
                        } catch (Exception e) {
                            logger.error("Exception occurred in hangup method when trying to disconnect CiscoConnection", e);
                        }
                    });
                    executorService.submitRunnable(disconnectRunnable);
                    return;
                } catch (Exception e) {
                    logger.error("Failed disconnect call {} with party", callHandle, e);
                }
            }
            // Same capture reason as above; this plain disconnect is reached when no party info
            // was stored or when creating or queueing the party disconnect threw.
            final CiscoConnection finalCiscoConnection1 = ciscoConnection;
            Runnable disconnectRunnable = runnableFactory.createRunnable(() -> {
                try {
                    logger.debug("Not found cisco party info or disconnect connection with party failed. Trying disconnect connection");
                    finalCiscoConnection1.disconnect();
                    logger.info("Successfully disconnected CiscoConnection.");
                } catch (Exception e) {
                    logger.error("Failed disconnect call connection {}", callHandle, e);
                }
            });
            executorService.submitRunnable(disconnectRunnable);
            return;
        }

        // The drop is submitted for any CallControlCall when no connection disconnect was
        // submitted just above. The drop runs on the executor.
        try {
            // When the handle is not a CallControlCall and no connection matched, nothing is
            // submitted and hangup returns without acting.
            if (callHandle instanceof CallControlCall) {
                Runnable dropRunnable = runnableFactory.createRunnable(() -> {
                    logger.debug("Not found connection or disconnect connection failed. Trying drop call");
                    CallControlCall callControlCall1 = (CallControlCall) callHandle;
                    try {
                        callControlCall1.drop();
                    }catch (Exception e){
                        logger.error("Error occurred in hangup when trying to drop CallControlCall.", e);
                    }
                });
                executorService.submitRunnable(dropRunnable);
            }
        }catch (Exception e){
            logger.error("Failed to Hangup call: {}, For User: {}", callHandle, user.getUsername(), e);
        }
    }

    /**
     * Returns true whenever firstConferenceCall is non-null and has at least three connections,
     * whether or not a connection was found and disconnected; the caller then stops trying other
     * strategies. It returns false in every other case. The disconnect itself runs on the
     * executor.
     */
    private boolean terminateConnectionWithLastMemberOfConference(Optional<String> userExtension, CiscoCall firstConferenceCall, Ccm.Endpoint target) {
        if (nonNull(firstConferenceCall) && isConferenceConsultCall(firstConferenceCall)) {
            logger.info("First conference call is not null and it is a conference consult call.");

            // If getConnections returns null the Optional is empty, no disconnect is queued, and
            // true is still returned.
            Optional<List<Connection>> conferenceConnections = Optional.of(firstConferenceCall)
                    .map(Call::getConnections)
                    .map(Arrays::asList);

            if (conferenceConnections.isPresent()) {
                Predicate<CiscoConnection> connectionPredicate = c -> {
                    Optional<String> connectionAddressName = Optional.of(c)
                            .map(Connection::getAddress)
                            .map(Address::getName);

                    if (connectionAddressName.isPresent()) {
                        // Without a named target the user's own extension is matched; with a named
                        // target, the target's name is matched. For example, target 2002 on a call
                        // with 1001, 1002 and 2002 selects the 2002 connection. A target with an
                        // empty name and no user extension falls to the else branch and is
                        // compared against its empty name.
                        if ((isNull(target) || StringUtils.isEmpty(target.getName())) && userExtension.isPresent()) {
                            return connectionAddressName.get().equals(userExtension.get());
                        }else if (nonNull(target)) {
                            return connectionAddressName
                                    .map(s -> s.equals(target.getName()))
                                    .orElse(false);
                        }
                    }
                    return false;
                };

                // Only the first matching CiscoConnection is disconnected, even if several
                // addresses match.
                Optional<CiscoConnection> connectionToDrop = conferenceConnections.get()
                        .stream().filter(c -> c instanceof CiscoConnection)
                        .map(c -> (CiscoConnection) c)
                        .filter(connectionPredicate).findFirst();

                if (connectionToDrop.isPresent()) {
                    Runnable dropRunnable = runnableFactory.createRunnable(() -> {
                        try {
                            connectionToDrop.get().disconnect();
                        }catch (Exception e){
                            logger.error("terminateConnectionWithLastMemberOfConference exception occurred.", e);
                        }
                    });
                    executorService.submitRunnable(dropRunnable);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Finds, in the earlier call, the connection of the party the consult call was placed to, or
     * returns null when none matches. When the consult called address is reported as "Unknown", it
     * instead picks the first connection whose address is neither the earlier call's calling
     * address nor the consulting agent's address. For example, with calling 5551234, consulting
     * agent 1001 and connections 5551234, 1001 and 1002, it returns 1002.
     */
    public Connection getConsultedAgentConnection(CiscoCall callControlCall, CiscoCall firstConferenceCall) {
        String consultCalledAddress = getCalledAddress(callControlCall).getName();
        List<Connection> connections = Arrays.asList(firstConferenceCall.getConnections());
        List<CiscoConnection> ciscoConnections = connections.stream().filter(connection -> {
            return connection instanceof CiscoConnection;
        }).map(connection -> (CiscoConnection) connection).collect(Collectors.toList());

        Optional<CiscoConnection> connectionWithCalledAddress;
        // The "Unknown" test is exact and case-sensitive.
        if (consultCalledAddress.equals("Unknown")) {
            String firstCallCalling = getCallingAddress(firstConferenceCall).getName();
            String firstCallCalled = getConsultingAgentAddress(callControlCall);

            connectionWithCalledAddress = ciscoConnections.stream().filter(c -> {
                String currentAddressName = c.getAddress().getName();
                return !currentAddressName.equals(firstCallCalling) && !currentAddressName.equals(firstCallCalled);
            }).findFirst();
        } else {
            connectionWithCalledAddress = ciscoConnections.stream().filter(c -> {
                return c.getAddress().getName().equals(consultCalledAddress);
            }).findFirst();
        }

         return connectionWithCalledAddress.orElse(null);
    }

    /**
     * Follows the consulting terminal connection to its address name; any missing link yields
     * null.
     */
    private String getConsultingAgentAddress(CiscoCall consultCall) {
        Optional<CiscoCall> ciscoCallOptional = Optional.ofNullable(consultCall);

        return ciscoCallOptional.map(c -> (CiscoConsultCall) c)
                .map(CiscoConsultCall::getConsultingTerminalConnection)
                .map(TerminalConnection::getConnection)
                .map(Connection::getAddress)
                .map(Address::getName)
                .orElse(null);
    }

    /**
     * Returns the original calling address unless callFilter treats it as a route address, in
     * which case the current calling address is returned. The call is expected to be a CiscoCall.
     */
    private Address getCallingAddress(Call call) {
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        Address currentCallingAddress = ciscoCall.getCurrentCallingAddress();
        if (!callFilter.isRouteAddress(ciscoCall.getCallingAddress().getName())) {
            return ciscoCall.getCallingAddress();
        }
        return currentCallingAddress;
    }

    /**
     * Same rule as getCallingAddress, applied to the original and current called addresses.
     */
    private Address getCalledAddress(Call call) {
        CiscoCall ciscoCall = call instanceof CiscoCall ? (CiscoCall) call : null;
        Address currentCalledAddress = ciscoCall.getCurrentCalledAddress();

        if (!callFilter.isRouteAddress(ciscoCall.getCalledAddress().getName())) {
            return ciscoCall.getCalledAddress();
        }
        return currentCalledAddress;
    }

    /**
     * Treats a call as a conference when it has three or more connections; a null call or null
     * connections array gives false. For example, two connections give false and three give true.
     */
    private boolean isConferenceConsultCall(Call firstConferenceCall) {
        Connection[] connections = null;
        if (firstConferenceCall != null) {
            connections = firstConferenceCall.getConnections();
        }
        if (nonNull(connections)) {
            return connections.length >= 3;
        }
        return false;
    }

    /**
     * Follows the consulting terminal connection back to its call; returns null when a link is
     * missing or the resulting call is not a CiscoCall.
     */
    private CiscoCall getFirstConferenceCall(CiscoCall consultCall) {
        Optional<CiscoCall> ciscoCallOptional = Optional.ofNullable(consultCall);
        return ciscoCallOptional.map(c -> (CiscoConsultCall) c)
                .map(CiscoConsultCall::getConsultingTerminalConnection)
                .map(TerminalConnection::getConnection)
                .map(Connection::getCall).filter(CiscoCall.class::isInstance).map(CiscoCall.class::cast)
                .orElse(null);
    }

    public VoicemailHandler getVoicemailHandler() {
        return voicemailHandler;
    }
}
