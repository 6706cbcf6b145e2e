/*
 * Gives a CallEvent its phone-system connection id, taken from the Cisco connection that belongs
 * to the monitored extension. Whenever an id is set from a connection, a pair of the other
 * participant's number and that id is appended to the shared mapping list. When a call exposes no
 * connections, that list is searched instead, matching the other participant's number with
 * libphonenumber. Disconnect events with a connection are handled from that connection alone.
 * Every other event goes through the call-based path. Calling and called addresses come from the
 * call's original addresses, and the current ones are used when the original is a media terminal
 * address.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicelinkConnectionIdGenerator {
	private static final Logger logger = LoggerFactory.getLogger(VoicelinkConnectionIdGenerator.class);
    private final RoutableAddressCallEventsFilter callEventsFilter;
    /**
     * Owned by the constructor's caller and shared with it. Pairs are appended here and read only
     * by the connection-less fallback.
     */
    private LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;
    private Ccm.Extension extension;

	public VoicelinkConnectionIdGenerator(Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping) {
		this.extension = extension;
		callEventsFilter =  new RoutableAddressCallEventsFilter();
		this.callParticipantConnectionIdMapping = callParticipantConnectionIdMapping;
	}

	/**
	 * Disconnect events are handled first because the disconnected connection identifies the
	 * extension's leg directly, even when the call may no longer list it.
	 */
	public void addVoicelinkConnectionIdToEventUsingEvent(CallEvent tenfoldCallEvent, CallCtlCallEv callEv) {
		 logger.info("Adding voicelink connection id to CallEvent: {}", callEv.getClass().toString());
    	if (callEv instanceof CallCtlConnDisconnectedEv) {
    		logger.info("Adding voicelink connection id in case of disconnected event for extension: {}", extension.getNumber());
    		CallCtlConnDisconnectedEv callDisconnectedEvent = (CallCtlConnDisconnectedEv)callEv;
    		Connection connection = callDisconnectedEvent.getConnection();
        	CiscoConnection ciscoConnection = (CiscoConnection)connection;
			if (ciscoConnection != null) {
				// The id is taken only when the disconnected connection's address text equals the
				// extension number; otherwise an error is logged and no id is set.
				if (ciscoConnection.getAddress() != null && ciscoConnection.getAddress().toString().equals(extension.getNumber())) {
					addConnectionIdsToTenfoldCallEvent(Arrays.asList(ciscoConnection), tenfoldCallEvent);
					// Present only when the event returns a call, so the pair is recorded only
					// when both addresses can be read.
					Optional<CiscoCall> ciscoCall = Optional.of(callDisconnectedEvent).map(CallEv::getCall).map(call -> (CiscoCall) call);
					if (ciscoCall.isPresent()) {
						String callingAddress = getValidCallingAddress(ciscoCall.get());
						String calledAddress = getValidCalledAddress(ciscoCall.get());
						String connectionId = tenfoldCallEvent.getPhoneSystemConnectionId();
						addNewPairToMapping(connectionId, callingAddress, calledAddress);
					}
				} else {
					logger.error("addVoicelinkConnectionIdToEvent - extension {} does not equal to connection address {}", extension.getNumber(), ciscoConnection.getAddress());
				}
				// Returning here skips the call-based path even on an address mismatch. Only a
				// disconnect event without a connection falls through to it.
				return;
			}
    	}
		// Reached for non-disconnect events and for disconnect events whose connection is null.
		final Call call = callEv.getCall();
		addVoiceLinkConnectionIdToEventUsingCall(tenfoldCallEvent, call);
	}

	/**
	 * Addresses are read only for CiscoCall instances and stay null otherwise. The connection-less
	 * fallback then does nothing, and any pair recorded has null participants.
	 */
	public void addVoiceLinkConnectionIdToEventUsingCall(CallEvent tenfoldCallEvent, Call call) {
		Connection [] connections = call.getConnections();
		String callingAddress = null;
		String calledAddress = null;
		if (call instanceof CiscoCall) {
			CiscoCall ciscoCall = (CiscoCall) call;
			callingAddress = getValidCallingAddress(ciscoCall);
			calledAddress = getValidCalledAddress(ciscoCall);
		}
		if (connections == null) {
	    	logger.info("Adding voicelink connection id by call.getConnections() failed because they are null.Trying to add the voicelinkConnectionId in another way. Extension: {}", extension.getNumber());
			if (call instanceof CiscoCall) {
				// Example: extension 1001, calling 1001, called 5550100 gives 5550100. With
				// calling 5550100 and called 1001 it also gives 5550100.
				String otherParticipantAddress = extension.getNumber().equals(callingAddress) ? calledAddress : callingAddress;
		    	logger.info("Trying to find phone number on a call with current extension in the mapping:  other participant phoneNumber: {}, extension: {}",
		    			otherParticipantAddress, extension.getNumber());
		    	// Pairs are only appended here, never removed, so one number can appear more than
		    	// once. The last matching pair, the most recently added, is taken.
		    	Optional<CallParticipantConnectionIdPair> foundPair = callParticipantConnectionIdMapping.stream()
		    			.filter(pair -> areNumbersMatching(pair.callParticipant, otherParticipantAddress)).reduce((first, second) -> second);
		    	if (! foundPair.isPresent()) {
		    		logger.info("Cannot find phone number: {} in the mapping, so there is no connectionId that we can use for callEvent (leaving it as null).", otherParticipantAddress);
		    		return;
		    	}
	    		String connectionId = foundPair.get().connectionId;
		    	logger.info("Found connectionId: {}. Setting it in CallEvent.", connectionId);
		    	tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
			}
			return;
		}
    	// Keeps only connections whose address text equals the extension number; connections
    	// without an address are dropped.
    	List<Connection> connectionsList = Arrays.stream(connections)
    			.filter(c -> {
    				if (c.getAddress() == null) {
    					return false;
    				}
    				return c.getAddress().toString().equals(extension.getNumber());
    			})
    			.collect(Collectors.toList());
    	logger.info("Number of Connections for extension {}: {}", extension.getNumber(), connectionsList.stream().count());
    	List<CiscoConnection> ciscoConnections = connectionsList.stream()
				.map(c -> (CiscoConnection) c)
				.filter(c -> c != null)
				.collect(Collectors.toList());
    	logger.info("Number of valid (non-null) CiscoConnections for extension {}: {} ", extension.getNumber(), ciscoConnections.stream().count());
    	// A pair is recorded only when an id was actually set, so the mapping never gains entries
    	// with empty ids from this path.
    	if (addConnectionIdsToTenfoldCallEvent(ciscoConnections, tenfoldCallEvent)) {
			String connectionId = tenfoldCallEvent.getPhoneSystemConnectionId();
    		addNewPairToMapping(connectionId, callingAddress, calledAddress);
    	}
	}

	/**
	 * Does nothing for a null or empty id. The participant stored is whichever address is not the
	 * extension, using the same rule as the fallback lookup so later searches can find it.
	 */
	private void addNewPairToMapping(String connectionId, String callingAddress, String calledAddress) {
		if (StringUtils.isNotEmpty(connectionId)) {
    		String otherParticipantAddress = extension.getNumber().equals(callingAddress) ? calledAddress : callingAddress;
    		CallParticipantConnectionIdPair memberConnectionIdPair = new CallParticipantConnectionIdPair(otherParticipantAddress, connectionId);
    		logger.info("Adding new pair to callParticipantConnectionIdMapping. CallParticipant: {}, connectionId: {}", otherParticipantAddress, connectionId);
    		callParticipantConnectionIdMapping.add(memberConnectionIdPair);
    	}
	}
	
	private boolean areNumbersMatching(String phoneNumber1, String phoneNumber2) {
		final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance(); 
		if (phoneNumberUtil == null) {
			return false;
		}
		// In libphonenumber's MatchType order, this accepts SHORT_NSN_MATCH, NSN_MATCH and
		// EXACT_MATCH, and rejects NO_MATCH and NOT_A_NUMBER.
		return phoneNumberUtil.isNumberMatch(phoneNumber1, phoneNumber2).ordinal() >= PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.ordinal();
	}

	/**
	 * Returns true only when at least one id was set on the event.
	 */
	private boolean addConnectionIdsToTenfoldCallEvent(List<CiscoConnection> ciscoConnections, CallEvent tenfoldCallEvent) {
		LinkedList<Integer> callConnectionIds = new LinkedList<>();
		for (CiscoConnection ciscoConnection: ciscoConnections) {
			try {
				// A connection whose getConnectionID result is null throws here and is skipped, so
				// one bad connection does not stop the rest.
				int ciscoConnectionId = ciscoConnection.getConnectionID().intValue();
				callConnectionIds.add(ciscoConnectionId);
			} catch(NullPointerException ex) {
				logger.debug("Connection was null");
			}
		}
		if (! callConnectionIds.isEmpty()) {
    		logger.info("Added ciscoConnectionId: {} to the CallEvent which will be sent to cloud (monitored extension: {}).", callConnectionIds.getFirst(), extension.getNumber());
	    	// Only the first collected id is used; for ids 17 and 42 the event gets "17".
	    	String connectionId = callConnectionIds.getFirst().toString();
	    	tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
	    	return true;
		}
		return false;
	}
    /**
     * Returns an empty string when the call, its calling address or the address name is missing. A
     * media terminal address is replaced by the current calling address.
     */
    private String getValidCallingAddress(CiscoCall ciscoCall) {
        String callingAddress =  Optional.ofNullable(ciscoCall)
                .map(CallControlCall::getCallingAddress)
                .map(Address::getName)
                .orElse(StringUtils.EMPTY);
        // this can be media terminal address
        if (callEventsFilter.isMediaTerminalAddress(callingAddress)) {
            return Optional.ofNullable(ciscoCall)
                    .map(CiscoCall::getCurrentCallingAddress)
                    .map(Address::getName)
                    .orElse(StringUtils.EMPTY);
        }
        return callingAddress;
    }
    /**
     * Mirrors getValidCallingAddress for the called side, switching to the current called address
     * for media terminal addresses.
     */
    private String getValidCalledAddress(CiscoCall ciscoCall) {
        final String calledAddress =  Optional.ofNullable(ciscoCall)
                .map(CallControlCall::getCalledAddress)
                .map(Address::getName)
                .orElse(StringUtils.EMPTY);
        // this can be media terminal address
        if (callEventsFilter.isMediaTerminalAddress(calledAddress)) {
            return Optional.ofNullable(ciscoCall)
                    .map(CiscoCall::getCurrentCalledAddress)
                    .map(Address::getName)
                    .orElse(StringUtils.EMPTY);
        }
        return calledAddress;
    }
	/**
	 * Builds one Extension per given number, in argument order, with only the number set.
	 */
	private Collection<Ccm.Extension> createExtensions(String...participants) {
    	Collection<Ccm.Extension> extensions = new ArrayList<>();
        for (String participant: participants) {
            Ccm.Extension.Builder builder = Ccm.Extension.newBuilder();
            builder.setNumber(participant);
            extensions.add(builder.build());
        }
        return extensions;
    }

}
