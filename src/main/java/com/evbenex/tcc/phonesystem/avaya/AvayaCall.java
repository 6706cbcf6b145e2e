/*
 * Models one station's view of an Avaya CSTA call: the last originated, delivered, network-reached
 * and established events, call ID and UCID, parties, direction, internal/external type, and
 * user-to-user and IVR data. Static factories build an instance from a CSTA event, and
 * createFromEvent picks the factory by the event's class. raiseEvent later copies the data
 * gathered here onto a CallEvent and passes it to the station. onSerialize and onDeserialize
 * convert the three data maps for snapshots, and the AvayaCallContainer constructor restores a
 * snapshot and then calls onDeserialize.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.CallLinkageData;
import ch.ecma.csta.binding.CalledDeviceID;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.GlobalCallData;
import ch.ecma.csta.binding.GlobalCallLinkageID;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.UserData;
import ch.ecma.csta.binding.types.TypeOfNumber;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.SnapshotSerializable;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSInternalIdentifier;
import com.evbenex.tcc.phonesystem.avaya.failover.AvayaCallContainer;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaCall implements SnapshotSerializable {
	private static final Logger logger = LoggerFactory.getLogger(AvayaCall.class);

	/**
	 * Set only by setCalledIVR and restored from a snapshot; nothing in this class resets it.
	 */
	private boolean calledIVR = false;

	private ConnectionList connections;
	private boolean conferenced = false;
	/**
	 * Filled only by setDid; raiseEvent adds it as "tcc.did" when it is not empty.
	 */
	private String did;

	public enum Direction {
		Inbound, Outbound
	}

	public enum CallType {
		Internal,
		External
	}

	private Direction direction;
	private CallType callType;
	/**
	 * getConnection reads the connection from the first non-null event, checking these in the
	 * order established, delivered, network reached, originated.
	 */
	private EstablishedEvent establishedEvent;
	private DeliveredEvent deliveredEvent;
	private NetworkReachedEvent networkReachedEvent;
	private OriginatedEvent originatedEvent;
	private String callID;
	/**
	 * setUCID also copies a non-empty value into ivrCallData under "UCID", so it reaches listeners
	 * as call data.
	 */
	private String UCID;
	/**
	 * A non-null error makes hasIvrData return true and is passed to the event in raiseEvent.
	 */
	private JsonObject ivrError;
	/**
	 * this map stores the additional call data, such as data returned from the IVR and the UCID
	 */
	private HashMap<Object, Object> ivrCallData = new HashMap<>();
	/**
	 * this map stores the user to user information
	 */
	private HashMap<String, Object> uuiData = new HashMap<>();

	/**
	 * Entries are added to each raised event after all other call data; only the delivered-event
	 * factory adds one here.
	 */
	private final Collection<CallData> callData = new ArrayList<>();

	private String callingParty;
	private String calledParty;
	/**
	 * Starts empty and is set by the factories from the called device, or to "" when there is
	 * none; raiseEvent always sends it under AvayaAdapter.getCalledPartyKey().
	 */
	private String calledVDN = "";
	/**
	 * Holds each number once, because addToActiveParties skips numbers already present.
	 */
	private ArrayList<String> activeParties = new ArrayList<String>();
	private String agent_extension;
	private boolean isCallConnected = false;
	private boolean secondAgentConferenced = false;
	/**
	 * Set whenever a new number joins activeParties and cleared at the start of raiseEvent, so it
	 * tells whether parties changed since the last raised event.
	 */
	private boolean partyChangesSinceLastEvent = false;

	private boolean ifInConference = false;
	private boolean disconnectAll = false;
	private ConnectionID connConference;
	private AvayaCall parentCallToBeRemovedAfterHandover;
	// user to user information (parsed if a parser is configured) passed on as call data
	HashMap<String, Object> data = new HashMap<>();
	private ConnectionID initiatedConnection;

	private boolean isFailedCall = false;

	// when set, takes precedence over the connections taken from the stored events
	private ConnectionID connectionID;

	/**
	 * Used by the originated and service-initiated factories; leaves parties, direction and type
	 * unset until filled in.
	 */
	private AvayaCall() {

	}

	/**
	 * Also called on an existing call by updateFromOriginatedEvent, where the three party fields
	 * are overwritten but activeParties keeps earlier numbers and only gains new ones. Duplicates
	 * among the arguments are skipped by addToActiveParties.
	 */
	private void fillParties(String extension, String callingParty, String calledParty, String... newActiveParties) {
		agent_extension = extension;
		this.callingParty = callingParty;
		this.calledParty = calledParty;
		addToActiveParties(extension);
		addToActiveParties(callingParty);
		addToActiveParties(calledParty);
		if (newActiveParties != null) {
			for (String party : newActiveParties) {
				addToActiveParties(party);
			}
		}
	}

	public AvayaCall(String extension, String callingParty, String calledParty, String... newActiveParties) {
		fillParties(extension, callingParty, calledParty, newActiveParties);
	}

	/**
	 * Rebuilds a call from a failover snapshot field by field. onDeserialize runs last, turning
	 * the stored map values back into JsonObjects.
	 */
	public AvayaCall(AvayaCallContainer avayaCallContainer){
		calledIVR = avayaCallContainer.isCalledIVR();
		connections = avayaCallContainer.getConnections();
		conferenced = avayaCallContainer.isConferenced();
		direction = avayaCallContainer.getDirection();
		callType = avayaCallContainer.getCallType();
		establishedEvent = avayaCallContainer.getEstablishedEvent();
		deliveredEvent = avayaCallContainer.getDeliveredEvent();
		networkReachedEvent = avayaCallContainer.getNetworkReachedEvent();
		originatedEvent = avayaCallContainer.getOriginatedEvent();
		callID = avayaCallContainer.getCallID();
		UCID = avayaCallContainer.getUCID();
		ivrError = avayaCallContainer.getIvrErrorAsJsonObject();
		ivrCallData = avayaCallContainer.getAdditionalCallData();
		uuiData = avayaCallContainer.getUuiData();
		callingParty = avayaCallContainer.getCallingParty();
		calledParty = avayaCallContainer.getCalledParty();
		calledVDN = avayaCallContainer.getCalledVDN();
		activeParties = avayaCallContainer.getActiveParties();
		agent_extension = avayaCallContainer.getAgent_extension();
		isCallConnected = avayaCallContainer.isCallConnected();
		secondAgentConferenced = avayaCallContainer.isSecondAgentConferenced();
		partyChangesSinceLastEvent = avayaCallContainer.isPartyChangesSinceLastEvent();
		ifInConference = avayaCallContainer.isIfInConference();
		disconnectAll = avayaCallContainer.isDisconnectAll();
		connConference = avayaCallContainer.getConnConference();
		parentCallToBeRemovedAfterHandover = avayaCallContainer.getParentCallToBeRemovedAfterHandover();
		data = avayaCallContainer.getData();
		initiatedConnection = avayaCallContainer.getInitiatedConnection();
		isFailedCall = avayaCallContainer.isFailedCall();
		onDeserialize();
		
		
	}
	public static AvayaCall createFromEvent(DeliveredEvent deliveredEvent,String extension, String callingParty, String calledParty, String... newActiveParties) {
		return createFromDeliveredEvent(deliveredEvent,extension,callingParty,calledParty, newActiveParties);
	}

	/**
	 * Returns null for any event that is not originated, network reached or service initiated, so
	 * callers must check the result.
	 */
	public static AvayaCall createFromEvent(CastorObject event, String extension) {
		AvayaCall call = null;

		if (event instanceof OriginatedEvent) {
			call = createFromOriginatedEvent((OriginatedEvent) event, extension);
		} else if (event instanceof NetworkReachedEvent) {
			call = createFromNetworkReachedEvent((NetworkReachedEvent) event, extension);
		} else if (event instanceof ServiceInitiatedEvent) {
			call = createFromServiceInitiatedEvent((ServiceInitiatedEvent) event, extension);
		}

		return call;

	}

	/**
	 * The agent extension decides direction: Outbound only when it equals the calling number. When
	 * the calling device has no extension, the network called device is compared instead.
	 * extension must not be null, because the directCall check calls equals on it.
	 */
	private static AvayaCall createFromDeliveredEvent(DeliveredEvent deliveredEvent, String extension, String callingParty, String calledParty, String... newActiveParties) {
		AvayaCall deliveredCall = new AvayaCall(extension, callingParty, calledParty);
		logger.debug("creating AvayaCall using DeliveredEvent for extension " + deliveredCall.getAgent_extension());
		deliveredCall.deliveredEvent = deliveredEvent;
		deliveredCall.callID = deliveredEvent.getConnection().getCallID();
		// The Optional chain guards each step, so the UCID is set only when the whole linkage path
		// is present; otherwise it stays null.
		boolean isCallLinkageDataPresent = Optional.of(deliveredEvent)
				.map(DeliveredEvent::getCallLinkageData)
				.map(CallLinkageData::getGlobalCallData)
				.map(GlobalCallData::getGlobalCallLinkageID)
				.map(GlobalCallLinkageID::getGloballyUniqueCallLinkageID)
				.isPresent();
		if (isCallLinkageDataPresent)
			deliveredCall.UCID = deliveredEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
		boolean isExtensionPresent = Optional.of(deliveredEvent)
				.map(DeliveredEvent::getCallingDevice)
				.map(ExtendedDeviceID::getDeviceIdentifier)
				.map(DeviceID::getExtension)
				.isPresent();
		// Default before setType, which then sets the final value from the two devices.
		deliveredCall.callType = CallType.Internal;
		if (isExtensionPresent) {
			deliveredCall.direction = checkDirection(deliveredCall.getAgent_extension(), deliveredEvent.getCallingDevice().getDeviceIdentifier().getExtension());
			deliveredCall.setType(deliveredEvent.getCalledDevice(), deliveredEvent.getCallingDevice());
		} else {
			deliveredCall.direction = checkDirection(deliveredCall.getAgent_extension(), deliveredEvent.getNetworkCalledDevice().getDeviceIdentifier().getExtension());
			deliveredCall.setType(deliveredEvent.getCalledDevice(), deliveredEvent.getNetworkCalledDevice());
		}

		deliveredCall.isCallConnected = false;
		deliveredCall.calledVDN = getExtensionFromCalledDeviceID(deliveredEvent.getCalledDevice());

		UserData userData = deliveredEvent.getUserData();
		if (userData != null && userData.getString() != null) {
			deliveredCall.uuiData.put("uui", new String(userData.getString()));
		}
		String called = AvayaUtil.getExtension(deliveredEvent.getCalledDevice());

		// Marks the call as direct when the station's own extension was the called device, e.g.
		// extension "4001" with called device "4001".
		if (extension.equals(called)) {
			deliveredCall.callData.add(new CallData("directCall", "true", CallData.CallDataSource.CUSTOM));
		}
		return deliveredCall;
	}

	/**
	 * The called party prefers the answering device and the calling party prefers the network
	 * calling device. Direction, however, is worked out from the plain calling device.
	 */
	public static AvayaCall createFromEstablishedEvent(String extension, EstablishedEvent establishedEvent) {

		String calledParty, callingParty;

		if (AvayaUtil.isDevicePresent(establishedEvent.getAnsweringDevice())) {
			calledParty = establishedEvent.getAnsweringDevice().getDeviceIdentifier().getExtension();
		} else {
			calledParty = establishedEvent.getCalledDevice().getDeviceIdentifier().getExtension();
		}

		if (AvayaUtil.isDevicePresent(establishedEvent.getNetworkCallingDevice())) {
			callingParty = establishedEvent.getNetworkCallingDevice().getDeviceIdentifier().getExtension();
		} else {
			callingParty = establishedEvent.getCallingDevice().getDeviceIdentifier().getExtension();
		}

		AvayaCall establishedCall = new AvayaCall(extension, callingParty, calledParty);
		logger.debug("creating AvayaCall using EstablishedEvent for extension " + establishedCall.getAgent_extension());
		establishedCall.setEstablishedEvent(establishedEvent);
		establishedCall.setCallID(establishedEvent.getEstablishedConnection().getCallID());
		// A missing link anywhere in the chain throws; the catch logs it and the call keeps a null
		// UCID.
		try {
			establishedCall.setUCID(establishedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID());
		} catch (Exception e) {
			logger.error("UCID not available for event {}", establishedEvent);
		}

		establishedCall.direction = checkDirection(establishedCall.getAgent_extension(), establishedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
		establishedCall.callType = CallType.Internal;
		// Unlike the other factories, a call built from an established event starts as connected.
		establishedCall.isCallConnected = true;
		if (establishedCall.direction == Direction.Inbound) {
			establishedCall.setType(establishedEvent.getCalledDevice(),  establishedEvent.getCallingDevice());
		} else {
			establishedCall.setType(establishedEvent.getCallingDevice(), establishedEvent.getCalledDevice());
		}
		establishedCall.calledVDN = getExtensionFromCalledDeviceID(establishedEvent.getCalledDevice());

		UserData userData = establishedEvent.getUserData();
		if (userData != null && userData.getString() != null) {
			establishedCall.uuiData.put("uui", new String(userData.getString()));
		}

		return establishedCall;
	}

	/**
	 * Parties come straight from the calling and called devices; the call ID comes from the
	 * outbound connection.
	 */
	private static AvayaCall createFromNetworkReachedEvent(NetworkReachedEvent networkReachedEvent, String extension) {
		AvayaCall networkReachedCall = new AvayaCall(extension, networkReachedEvent.getCallingDevice().getDeviceIdentifier().getExtension(),
				networkReachedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
		logger.debug("creating AvayaCall using NetworkReachedEvent for extension " + networkReachedCall.getAgent_extension());
		networkReachedCall.networkReachedEvent = networkReachedEvent;
		networkReachedCall.callID = networkReachedEvent.getOutboundConnection().getCallID();

		try {
			networkReachedCall.UCID = networkReachedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
		} catch (Exception e) {
			logger.error("UCID not available for event {}", networkReachedEvent);
		}
		networkReachedCall.direction = checkDirection(networkReachedCall.getAgent_extension(), networkReachedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
		networkReachedCall.callType = CallType.Internal;
		networkReachedCall.isCallConnected = false;
		networkReachedCall.setType(networkReachedEvent.getCalledDevice(), networkReachedEvent.getCallingDevice());
		networkReachedCall.calledVDN = getExtensionFromCalledDeviceID(networkReachedEvent.getCalledDevice());

		UserData userdata = networkReachedEvent.getUserData();
		if (userdata != null && userdata.getString() != null) {
			networkReachedCall.uuiData.put("uui", new String(userdata.getString()));
		}

		return networkReachedCall;
	}

	/**
	 * Public so an existing call can be refilled from a later originated event. Any failure
	 * reading the UCID is ignored without logging and leaves the previous UCID unchanged.
	 */
	public void updateFromOriginatedEvent(OriginatedEvent originatedEvent, String extension) {
		fillParties(extension, originatedEvent.getCallingDevice().getDeviceIdentifier().getExtension(), originatedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
		logger.debug("creating AvayaCall using OriginatedEvent for extension " + extension);
		this.originatedEvent = originatedEvent;
		setCallID(originatedEvent.getOriginatedConnection().getCallID());
		try {
			setUCID(originatedEvent.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID());
		} catch (Exception e) {
		}

		direction = checkDirection(getAgent_extension(), originatedEvent.getCallingDevice().getDeviceIdentifier().getExtension());
		callType = CallType.Internal;
		isCallConnected = false;
		if (direction == Direction.Inbound) {
			setType(originatedEvent.getCallingDevice(), originatedEvent.getCalledDevice());
		} else {
			setType(originatedEvent.getCalledDevice(), originatedEvent.getCallingDevice());
		}
		calledVDN = getExtensionFromCalledDeviceID(originatedEvent.getCalledDevice());
	}

	private static AvayaCall createFromOriginatedEvent(OriginatedEvent originatedEvent, String extension) {
		AvayaCall originatedCall = new AvayaCall();
		originatedCall.updateFromOriginatedEvent(originatedEvent, extension);

		return originatedCall;
	}

	/**
	 * The call ID and initiated connection are set first, so a missing linkage chain leaves only
	 * the UCID null.
	 */
	private static AvayaCall createFromServiceInitiatedEvent(ServiceInitiatedEvent event, String extension) {

		// Direction, call type and parties stay unset here, and getConnection does not read
		// initiatedConnection.
		AvayaCall call = new AvayaCall();

		logger.debug("creating AvayaCall using ServiceInitiatdEvent for extension: {}", extension);
		try {
			call.setCallID(event.getInitiatedConnection().getCallID());
			call.setInitiatedConnection(event.getInitiatedConnection());
			String ucid = event.getCallLinkageData().getGlobalCallData().getGlobalCallLinkageID().getGloballyUniqueCallLinkageID();
			call.setUCID(ucid);
		} catch (Exception e) {
			logger.error("Exception while setting ucid", e);
		}

		return call;
	}

	public void setInitiatedConnection(ConnectionID initConn) {
		initiatedConnection = initConn;
	}

	public ConnectionID getInitiatedConnection() {
		return initiatedConnection;
	}

	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	public EstablishedEvent getEstablishedEvent() {
		return establishedEvent;
	}

	public void setEstablishedEvent(EstablishedEvent establishedEvent) {
		this.establishedEvent = establishedEvent;
	}

	public String getCalledVDN() {
		return calledVDN;
	}

	public DeliveredEvent getDeliveredEvent() {
		return deliveredEvent;
	}

	public void setDeliveredEvent(DeliveredEvent deliveredEvent) {
		this.deliveredEvent = deliveredEvent;
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public HashMap<Object, Object> getIvrCallData() {
		return ivrCallData;
	}

	public JsonObject getIvrError() {
		return ivrError;
	}

	public void setIvrError(JsonObject ivrError) {
		this.ivrError = ivrError;
	}

	/**
	 * Adds additional call data into the map
	 *
	 * @param key   the key of the additional call data
	 * @param value the value of the additional call data
	 */
	public void addAdditionalCallData(String key, Object value) {
		this.ivrCallData.put(key, value);
	}

	/**
	 * Comparison ignores case, and a null extension always gives Inbound. Example: extension
	 * "4001" with calling number "4001" gives Outbound; with "4002" it gives Inbound.
	 */
	public static Direction checkDirection(String extension, String callingNumber) {
		logger.debug("checkDirection extension[" + extension + "] callingNumber[" + callingNumber + "]");
		if (extension != null && extension.equalsIgnoreCase(callingNumber)) {
			return Direction.Outbound;
		}
		return Direction.Inbound;
	}

	public CallType getCallType() {
		return callType;
	}

	public void setCallType(CallType callType) {
		this.callType = callType;
	}

	/**
	 * The final value follows PSInternalIdentifier.isInternal. The loop stops at the first
	 * extension that is not internal, leaving External. If every extension is internal, the last
	 * pass leaves Internal. Example: devices "4001" (internal) and "+4930123" (not internal) give
	 * External.
	 */
	private void setType(ExtendedDeviceID... devices) {
		for (ExtendedDeviceID dev : devices) {
			if (dev.getDeviceIdentifier().getTypeOfNumber().getType() != TypeOfNumber.INTERNAL.getType()) {
				callType = CallType.External;
			}
			logger.debug("number type is " + dev.getDeviceIdentifier().getTypeOfNumber());
			String phoneToCall = dev.getDeviceIdentifier().getExtension();
			if (!PSInternalIdentifier.isInternal(phoneToCall)) {
				callType = CallType.External;
				break;
			} else {
				callType = CallType.Internal;
			}
		}
		logger.debug("set type as " + callType);
	}

	public String getCallingParty() {
		return callingParty;
	}

	/**
	 * The previous calling party stays in activeParties; only the new number is added.
	 */
	public void setCallingParty(String callingParty) {
		this.callingParty = callingParty;
		addToActiveParties(callingParty);
	}

	public String getCalledParty() {
		return calledParty;
	}

	/**
	 * As with the calling party, the old value is not removed from activeParties.
	 */
	public void setCalledParty(String calledParty) {
		this.calledParty = calledParty;
		addToActiveParties(calledParty);
	}

	public void addToActiveParties(String number) {
		if (!activeParties.contains(number)) {
			logger.debug("addToActiveParties " + number);
			activeParties.add(number);
			//parties changed since the last event was raised
			partyChangesSinceLastEvent = true;
		} else {
			logger.warn("addToActiveParties ignored: {}", number);
		}
	}

	/**
	 * Removes only the first match and leaves partyChangesSinceLastEvent unchanged.
	 */
	public void removeActiveParty(String number) {
		logger.debug("removeActiveParty " + number);
		activeParties.remove(number);
	}

	/**
	 * Replaces the list, so a list got earlier from getActiveParties no longer reflects this call.
	 */
	public void resetActiveParties() {
		activeParties = new ArrayList<String>();
	}

	/**
	 * Returns the live list; changes made through it bypass the duplicate check and the change
	 * flag.
	 */
	public ArrayList<String> getActiveParties() {
		return activeParties;
	}

	public String getAgent_extension() {
		return agent_extension;
	}

	@Override
	public String toString() {
		return AvayaUtil.getJsonString(this);
	}

	/**
	 * An explicit connectionID wins over every stored event. Returns null when no event is stored
	 * either, which is the case for a call built only from a ServiceInitiatedEvent.
	 */
	public ConnectionID getConnection() {
		if (connectionID != null)
			return connectionID;

		if (establishedEvent != null) {
			return establishedEvent.getEstablishedConnection();
		} else if (deliveredEvent != null) {
			return deliveredEvent.getConnection();
		} else if (networkReachedEvent != null) {
			return networkReachedEvent.getOutboundConnection();
		} else if (originatedEvent != null) {
			return originatedEvent.getOriginatedConnection();
		} else {
			logger.error("error no active connection!!!,returnning null");
			return null;
		}

	}

	public boolean isCallConnected() {

		return isCallConnected;
	}

	public void setCallConnected(boolean isCallConnected) {
		this.isCallConnected = isCallConnected;

	}

	public boolean hasIvrData() {
        // && binds tighter than ||, so the result is true when the additional data map is
        // non-empty or an IVR error is set. A UCID set through setUCID already counts as data.
        if(ivrCallData != null && !ivrCallData.isEmpty() || this.getIvrError() != null) {
        	logger.info("IVR data are already assigned for this call or responded with error");
            return true;
        }
        return false;
    }

	/**
	 * Order of steps: UUI data, then additional data, then the error, the on-call list, the called
	 * VDN, the DID and last the CallData entries. Any exception is only logged, and the
	 * notification is then not sent.
	 */
	public void raiseEvent(AvayaStation station, CallEvent<AvayaCall> event) {
		try {
			logger.debug("raise event " + agent_extension + " " + event.getStatus());
			// Cleared before anything else, so it is reset even if raising the event then fails.
			partyChangesSinceLastEvent = false;
			//parse the user to user info.
			if (this.getUuiData() != null && !this.getUuiData().isEmpty()) {
				logger.info("Setting {} UuiData fields", this.getUuiData().size());
				//if uuiParser is configured in adapter parse and set
				AvayaAdapter adaptor = station.getAdaptor();
				if (adaptor.getAvayaUUIParser() != null) {
					// The parsed result replaces the data field, which is what getData and
					// snapshots see afterwards.
					data = adaptor.getAvayaUUIParser().parse(uuiData);
				} else {
					//set the raw data as it is received from UUI event
					data = uuiData;
				}
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					event.addCallData(entry.getKey(), entry.getValue(),CallData.CallDataSource.IVR);
				}
			}
			//add the additional call data when present
			if (this.getIvrCallData() != null && !this.getIvrCallData().isEmpty()) {
				logger.info("Setting {} AdditionalCallData fields", this.getIvrCallData().size());
				for (Map.Entry<Object, Object> entry : ivrCallData.entrySet()) {
					// Keys are cast to String; a non-String key throws ClassCastException, which
					// the catch below logs, and the event is not raised.
					event.addCallData((String) entry.getKey(), entry.getValue(),CallData.CallDataSource.IVR);
				}
			}
			if (this.getIvrError() != null) {
				event.setError(this.getIvrError());
			}
			//add extension to busy list if Connected(speech path established) raised. should be registered before listeners receive
			if (event.getStatus() == CallEvent.PSCallStatus.Connected) {
				logger.info("Adding extension: {} agent: {} to on call list", event.getExtension().getNumber(), station.getAgentID());
				station.getAdaptor().addToOnCallExtensions(event.getExtension().getNumber(), station.getAgentID());
			} else if (event.getStatus() == CallEvent.PSCallStatus.Hangup) {
				logger.info("Removing extension: {} agent: {} from on call list", event.getExtension().getNumber(), station.getAgentID());
				station.getAdaptor().removeFromOnCallExtensions(event.getExtension().getNumber(), station.getAgentID());
			}
			event.addCallData(AvayaAdapter.getCalledPartyKey(), calledVDN,CallData.CallDataSource.CUSTOM);
			if(StringUtils.isNotEmpty(did))
				event.addCallData("tcc.did", did, CallData.CallDataSource.CUSTOM);
			for (CallData callDataEntry : callData) {
				event.addCallData(callDataEntry);
			}


			logger.debug(AvayaAdapter.getString("raiseEvent ", event));
			station.raiseEventNotification(event);
		} catch (Exception e) {
			logger.error("Exception in raiseEvent", e);
		}
	}

	public boolean isIfInConference() {
		return ifInConference;
	}

	public void setIfInConference(boolean ifInConference) {
		this.ifInConference = ifInConference;
	}

	public void setConferenced() {
		conferenced = true;
	}

	public boolean getConferenced() {
		return conferenced;
	}

	public boolean isSecondAgentConferenced() {

		return secondAgentConferenced;
	}

	public void setSecondAgentConferenced() {
		this.secondAgentConferenced = true;

	}

	public ConnectionID getConnConference() {
		return connConference;
	}

	public void setConnConference(ConnectionID connDevice) {
		this.connConference = connDevice;
	}

	public boolean isDisconnectAll() {
		return disconnectAll;
	}

	/**
	 * Get the user to user information of the call. The raw value received from the events is stored under the key "uui",
	 * so it can be read using uuiData.get("uui");
	 */
	public HashMap<String, Object> getUuiData() {
		return uuiData;
	}

	/**
	 * Set the user to user information for this call
	 *
	 * @param uuiData
	 */
	public void setUuiData(HashMap<String, Object> uuiData) {
		this.uuiData = uuiData;
	}

	public String getUCID() {
		return UCID;
	}

	/**
	 * Only a non-empty UCID is mirrored into the additional data. null or "" changes the field but
	 * adds no entry.
	 */
	public void setUCID(String uCID) {
		UCID = uCID;
		if (StringUtils.isNotEmpty(uCID))
			this.addAdditionalCallData("UCID", uCID);
	}

	/**
	 * Returns "" for a missing called device, so calledVDN set through this method is never null
	 * on that path.
	 */
	private static String getExtensionFromCalledDeviceID(CalledDeviceID cd) {
		if (cd != null)
			return cd.getDeviceIdentifier().getExtension();

		return "";
	}

	public void setParentCallToBeRemovedAfterHandover(AvayaCall parentCall) {
		this.parentCallToBeRemovedAfterHandover = parentCall;
	}

	public AvayaCall getParentCallToBeRemovedAfterHandover() {
		return parentCallToBeRemovedAfterHandover;
	}

	public OriginatedEvent getOriginatedEvent() {
		return originatedEvent;
	}

	public void setCalledIVR(){
		calledIVR = true;
	}

	public boolean calledIVR(){
		return calledIVR;
	}

	public void setFailedCall() {
		isFailedCall = true;
	}

	public boolean isFailedCall() {
		return isFailedCall;
	}

	public void setConnections(ConnectionList connections) {
		logger.debug("Setting connections list");

		this.connections = connections;
	}

	public ConnectionList getConnections() {
		return connections;
	}

	public NetworkReachedEvent getNetworkReachedEvent() {
		return networkReachedEvent;
	}

	public boolean isPartyChangesSinceLastEvent() {
		return partyChangesSinceLastEvent;
	}

	public HashMap<String, Object> getData() {
		return data;
	}

	/**
	 * Each map is rebuilt as a new HashMap instead of collected with Collectors.toMap, which would
	 * reject null values. Values are converted first so the removal step below checks the
	 * converted values. Maps got earlier through getters keep their old contents.
	 */
	@Override
	public void onSerialize() {
		// transform json objects to ones with type definition
		ivrCallData = ivrCallData.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.jsonObjectToJsonContainer(e.getValue())),
				HashMap::putAll);
		uuiData = uuiData.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.jsonObjectToJsonContainer(e.getValue())),
				HashMap::putAll);
		data = data.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.jsonObjectToJsonContainer(e.getValue())),
				HashMap::putAll);

		// remove all not serializable objects
		ivrCallData.entrySet().removeIf(SnapshotUtils::removeNotSerializableObject);
		uuiData.entrySet().removeIf(SnapshotUtils::removeNotSerializableObject);
		data.entrySet().removeIf(SnapshotUtils::removeNotSerializableObject);
	}

	@Override
	public void onDeserialize() {
		// Reverses onSerialize by turning stored containers back into JsonObjects. Entries removed
		// during serialization do not come back.
		ivrCallData = ivrCallData.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.toJsonObject(e.getValue())),
				HashMap::putAll);
		uuiData = uuiData.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.toJsonObject(e.getValue())),
				HashMap::putAll);
		data = data.entrySet().stream().collect(HashMap::new,
				(m, e) -> m.put(e.getKey(), SnapshotUtils.toJsonObject(e.getValue())),
				HashMap::putAll);
	}

	public ConnectionID getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(ConnectionID connection) {
		connectionID = connection;
	}

	/**
	 * Requires direction to be set first. A DID is taken only for inbound calls, when
	 * "avayaaes.event.did.from.calling.device" is true (default false), and when a network calling
	 * device is present. The value is the extension of the plain calling device, not of the
	 * network calling device.
	 */
	public void setDid(EstablishedEvent establishedEvent) {
		if (getDirection() == Direction.Inbound && MainVerticle.appConfig.getBoolean("avayaaes.event.did.from.calling.device", false)
				&& AvayaUtil.isDevicePresent(establishedEvent.getNetworkCallingDevice())) {
			did = establishedEvent.getCallingDevice().getDeviceIdentifier().getExtension();
			logger.debug("Extracted DID: {}", did);

		}
	}
}
