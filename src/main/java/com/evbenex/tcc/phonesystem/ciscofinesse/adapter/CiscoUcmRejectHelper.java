/*
 * Rejects a ringing call for a user by linking a Finesse call to the telephony provider's live
 * calls. It takes the user's first extension and the Finesse participant whose media address
 * differs from it as the caller. It then resolves the extension to a provider Address through
 * JtapiClient and lists that address's calls. It keeps the calls that hold connections for both
 * parties or any connection with reason 7. Each kept call whose agent connection is in call
 * control state 83 is passed to CallHangupHelper; any failed lookup logs an error and returns
 * without hanging up anything.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUCMUtils;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.callcontrol.CallControlCall;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides its two collaborators, so one instance can serve many users as long as
 * those collaborators allow it.
 */
public class CiscoUcmRejectHelper {
    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmRejectHelper.class);
    private final JtapiClient tapiClient;
    private final CallHangupHelper callHangupHelper;

    public CiscoUcmRejectHelper(JtapiClient tapiClient, CallHangupHelper callHangupHelper) {
        this.tapiClient = tapiClient;
        this.callHangupHelper = callHangupHelper;
    }

    /**
     * Each step depends on the one before, and each failure ends the method early with an error
     * log, so at most the calls found at the end are touched.
     */
    public void rejectCiscoUCMCall(Ccm.User cacheUser, FinesseCall callHandle) {
        logger.info("Rejecting call for user: {}.", cacheUser.getUsername());
        Collection<FinesseParticipant> participants = callHandle.getParticipants();
        // Only the first configured extension is used, so a user without extensions makes this
        // call fail before anything is logged about the call.
        String extensionNr = cacheUser.getExtensions(0).getNumber();
        // The caller is the first participant whose media address is not the agent's extension;
        // with two participants, agent 1001 and caller 5550100, this yields 5550100, and if every
        // participant matches the extension it yields null.
        String callingPhoneNumber = participants.stream()
                .filter(participant -> !participant.getMediaAddress().equals(extensionNr))
                .findFirst()
                .map(FinesseParticipant::getMediaAddress)
                .orElse(null);

        if (callingPhoneNumber == null) {
            logger.error("Unable to reject the call for user: {} with extension: {}, because caller phone number is null.",
                    cacheUser.getUsername(), extensionNr);
            return;
        }

        logger.info("Rejecting call using Cisco UCM API in case of Cisco Finesse code for user: {}. Call extension: {}, other participant number: {}.",
                cacheUser.getUsername(), extensionNr, callingPhoneNumber);

        Address addressWithCall = null;

        // A lookup exception is only logged; the address stays null and the check below stops the
        // method.
        try {
            addressWithCall = tapiClient.getAddressByExtension(extensionNr);
            logger.info("Address by extension found using TAPI client for extension nr: {}.", extensionNr);
        } catch (InvalidArgumentException e) {
            logger.error("Failed to get address by extension: ", e);
        }

        // The address name is needed both for the provider call lookup and for matching
        // connections later, so a nameless address is treated like a missing one.
        if (addressWithCall == null || addressWithCall.getName() == null) {
            logger.error("Unable to reject the call for user: {} with extension: {}, because of missing address.",
                    cacheUser.getUsername(), extensionNr);
            return;
        }

        Collection<CallControlCall> callsByAddress = null;

        try {
            callsByAddress = CiscoUCMUtils.getCallsByAddress(tapiClient, addressWithCall.getName());
            logger.info("Getting calls by address: {} for user: {} with extension: {}.", addressWithCall.getName(),
                    cacheUser.getUsername(), extensionNr);
        } catch (InvalidArgumentException e) {
            logger.error("Failed to get calls by address: ", e);
        }

        if (callsByAddress == null || callsByAddress.size() == 0) {
            logger.error("Unable to reject the call for user: {} with extension: {}, because calls by address list is empty.",
                    cacheUser.getUsername(), extensionNr);
            return;
        }

        Address finalAddressWithCall = addressWithCall;
        List<CallControlCall> callsToHangup = findCallsToHangup(callingPhoneNumber, finalAddressWithCall, callsByAddress);
        if (callsToHangup == null || callsToHangup.size() == 0) {
            logger.error("Unable to reject the call for user: {} with extension: {}, because there are no calls to hangup.",
                    cacheUser.getUsername(), extensionNr);
            return;
        }

        // A call can pass the filter on reason 7 alone without holding a connection for the agent
        // address; such calls are skipped here.
        for (CallControlCall call : callsToHangup) {
            Connection[] connections = call.getConnections();
            List<Connection> connectionsList = Arrays.asList(connections);
            List<String> connectionsAddresses = connectionsList.stream().map(Connection::getAddress).map(Address::getName).toList();
            logger.info("Found CallControlCall for user: {} with extension: {} with connections addresses: {}",
                    cacheUser, extensionNr, connectionsAddresses);
            Optional<CiscoConnection> agentCiscoConnection = findCiscoConnectionWithAddress(connectionsList, addressWithCall.getName());

            if (agentCiscoConnection.isEmpty()) {
                continue;
            }

            int callControlState = agentCiscoConnection.get().getCallControlState();
            // Only the agent's own connection state decides, so with state 83 the whole call is
            // handed to the hangup helper, and in any other state nothing happens for that call.
            if (callControlState == 83) {
                logger.info("Found call connection in state Alerting for user: {} with extension: {}, hanging up this connection.",
                        cacheUser.getUsername(), extensionNr);
                callHangupHelper.hangup(call, cacheUser, null);
            }
        }
    }

    private List<CallControlCall> findCallsToHangup(String callingPhoneNumber, Address finalAddressWithCall, Collection<CallControlCall> callsByAddress) {
        return callsByAddress.stream()
                .filter(call -> shouldCallBeHangedUp(callingPhoneNumber, finalAddressWithCall, call))
                .collect(Collectors.toList());
    }

    /**
     * Every connection is cast to CiscoConnection, so the provider must supply Cisco connections,
     * otherwise the cast throws.
     */
    private boolean shouldCallBeHangedUp(String callingPhoneNumber, Address finalAddressWithCall, CallControlCall call) {
        List<Connection> connections = Arrays.asList(call.getConnections());
        List<CiscoConnection> ciscoConnections = connections.stream().map(connection -> (CiscoConnection) connection).toList();
        // A single connection with reason 7 selects the call on its own, before any address is
        // checked.
        Optional<CiscoConnection> blindTransferConnection = ciscoConnections.stream().filter(ciscoConnection -> ciscoConnection.getReason() == 7).findAny();
        if (blindTransferConnection.isPresent()) {
            return true;
        }
        Optional<CiscoConnection> agentCiscoConnection = findCiscoConnectionWithAddress(connections, finalAddressWithCall.getName());
        Optional<CiscoConnection> callingCiscoConnection = findCiscoConnectionWithAddress(connections, callingPhoneNumber);
        // Without reason 7, both the agent address and the caller number must appear among the
        // call's connections; for example, a call holding only 1001 and another number is left
        // alone.
        return agentCiscoConnection.isPresent() && callingCiscoConnection.isPresent();
    }

    private Optional<CiscoConnection> findCiscoConnectionWithAddress(List<Connection> connections, String addressToFind) {
        // An empty or null address never matches, which keeps a blank caller or address name from
        // selecting a connection.
        if (StringUtils.isEmpty(addressToFind)) {
            return Optional.empty();
        }

        // Addresses are compared by exact string equality, so differently formatted numbers do not
        // match.
        Predicate<Connection> connectionPredicate = connection -> connection.getAddress().getName().equals(addressToFind);

        return connections.stream()
                .filter(connectionPredicate)
                .map(connection -> (CiscoConnection) connection)
                .findFirst();
    }

}
