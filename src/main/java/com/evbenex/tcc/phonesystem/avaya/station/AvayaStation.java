/*
 * Controls one station extension through the Avaya CSTA services and keeps per-station call state.
 * Initialisation fetches the service interfaces from the provider and obtains a DeviceID for the
 * extension, which every later request carries. Call control works through simulated button
 * presses and hookswitch changes on that device, while callers record calls and events through the
 * map mutators here. Three maps track calls by call id, established events by call id and
 * consultation calls by consulted number, and number lookups across them share one matching rule.
 * Snapshots turn this state into serializable containers and back.
 */
package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.binding.ButtonPress;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.GetPhysicalDeviceInformation;
import ch.ecma.csta.binding.GetPhysicalDeviceInformationResponse;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.OtherLogicalDeviceList;
import ch.ecma.csta.binding.SetHookswitchStatus;
import ch.ecma.csta.capabilityexchange.CapabilityExchangeServices;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.monitor.MonitoringServices;
import ch.ecma.csta.physical.PhysicalDeviceServices;

import com.avaya.cmapi.ServiceProvider;
import com.avaya.csta.async.AsynchronousCallback;
import com.avaya.csta.async.AsynchronousServices;
import com.avaya.csta.binding.EndpointRegistrationInfoRequest;
import com.avaya.csta.binding.EndpointRegistrationInfoResponse;
import com.avaya.csta.binding.GetDeviceId;
import com.avaya.csta.binding.GetDeviceIdResponse;
import com.avaya.csta.binding.GetPhysicalDeviceName;
import com.avaya.csta.binding.GetPhysicalDeviceNameResponse;
import com.avaya.csta.binding.GetRegistrationState;
import com.avaya.csta.binding.GetRegistrationStateResponse;
import com.avaya.csta.binding.ReleaseDeviceId;
import com.avaya.csta.binding.UnregisterTerminalRequest;
import com.avaya.csta.binding.types.DeviceInstance;
import com.avaya.csta.binding.types.DeviceType;
import com.avaya.csta.binding.types.RegistrationState;
import com.avaya.csta.device.DeviceServices;
import com.avaya.csta.registration.RegistrationServices;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.AvayaUtil;
import com.evbenex.tcc.phonesystem.avaya.failover.AvayaCallContainer;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construct with the adapter, then call one of the public init overloads before anything else;
 * they fill in the services and the DeviceID that the other methods use.
 */
public class AvayaStation {

	/**
	 * Sent as the hookswitch identifier in every on-hook request.
	 */
	private static final String DEFAULT_VALUE = "0000";
	private static final Logger logger = LoggerFactory.getLogger(AvayaStation.class);

	private String callServerName = null;
	private String callServerAddress = null;
	private String extension = null;
	/**
	 * Instance zero unless the four-argument init supplies another; sent with every DeviceId
	 * request.
	 */
	private DeviceInstance deviceInstance = DeviceInstance.VALUE_0;

	private ServiceProvider provider;

	/**
	 * Null before init and after cleanup; every button, hookswitch and registration request
	 * carries it.
	 */
	private DeviceID deviceID = null; // the corresponding DeviceID retrieved by calling GetDeviceId();
	private DeviceServices devSvcs;
	private PhysicalDeviceServices physSvcs;
	private MonitoringServices montSvcs;
	private RegistrationServices regSvcs;
	private AsynchronousServices asyncSvcs;
	private CapabilityExchangeServices capabilityExchangeServices;
	/**
	 * Overwritten from configuration on every init, before the DeviceId request reads it.
	 */
	private boolean isMultiple = true; // Setting this attribute to true allows more than one session to control (monitor, register, etc.) the device.
	/**
	 * Taken from the adapter at the end of init, so raiseEventNotification and handleEvent need
	 * init to have completed.
	 */
	private PSEventListener listener;
	
	//these calls represent all the established calls on the station
	// CallId, EstablishedEvent
	private LinkedHashMap<String, EstablishedEvent> establishedCalls = new LinkedHashMap<String, EstablishedEvent>();
	
	//these calls represents all the calls we are aware of regardless of their status
	// CallId, AvayaCall
	private LinkedHashMap<String, AvayaCall> calls = new LinkedHashMap<String, AvayaCall>();
	/**
	 * Set only by addToCall, not by putCall; setSnapshot does not restore it and
	 * cleanCallsCollections does not clear it.
	 */
	private AvayaCall lastCall;
	
	//the call that is currently waiting to be answered
	private DeliveredEvent currentRinging;
	
	private String agentID = "";
	private String firstName = "";
	private String lastName = "";
	private AvayaAdapter adaptor;
	
	/**
	 * Read once when the class loads; numbers shorter than this (default 7) are compared as plain
	 * strings instead of with phone-number matching.
	 */
	private final static int minPhoneNumberLengthToMatch = MainVerticle.appConfig.getInt("avayaaes.min.number.length.match", 7);
	private final static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

	/**
	 * Keyed by the consulted party's number as the caller passed it, valued by the call the
	 * consultation started from. A concurrent map, so removeConsultCall(event) can remove entries
	 * while iterating its keys.
	 */
	private Map<String, AvayaCall> consultCall = new ConcurrentHashMap<String, AvayaCall>();

	public AvayaStation(AvayaAdapter adaptor) {
		this.adaptor = adaptor;
	}
	
	/**
	 * Only valid after a public init has stored the provider and extension; it re-fetches every
	 * service and requests a fresh DeviceID with the stored settings.
	 */
	public void reInitialize() throws Exception {
		init();
	}
	
	public void init(String callServerAddress, String extension, ServiceProvider provider) throws Exception {
		init(callServerAddress, extension, DeviceInstance.VALUE_0, provider);
	}
	
	public void init(String callServerAddress, String extension, DeviceInstance instance, ServiceProvider provider) throws Exception {
		logger.debug("String callServerAddress:" + callServerAddress + 
						"String extension:" + extension + 
						"String provider:" + provider);

		// callServerAddress may be null; getID then leaves the switch interface out of the
		// request.
		if ((extension == null) || (provider == null))
			throw new Exception("Extension number or provider is null.");

		// The switch name comes from configuration, not from the caller.
		this.callServerName = MainVerticle.appConfig.getString("avayaaes.switchname");
		this.callServerAddress = callServerAddress;
		this.extension = extension;
		this.deviceInstance = instance;
		this.provider = provider;

		init();
	}

	private void init() throws Exception {
		logger.debug("Getting DeviceServices");
		devSvcs = (DeviceServices) provider.getService(DeviceServices.class.getName());
		logger.debug("Getting PhysicalDeviceServices");
		physSvcs = (PhysicalDeviceServices) provider.getService(PhysicalDeviceServices.class.getName());
		logger.debug("Getting MonitoringServices");
		montSvcs = (MonitoringServices) provider.getService(MonitoringServices.class.getName());
		logger.debug("Getting RegistrationServices");
		regSvcs = (RegistrationServices) provider.getService(RegistrationServices.class.getName());
		logger.debug("Getting AsynchronousServices");
		asyncSvcs = (AsynchronousServices) provider.getService(AsynchronousServices.class.getName());
		logger.debug("Getting CapabilityExchangeServices");
		capabilityExchangeServices = (CapabilityExchangeServices) provider
				.getService(CapabilityExchangeServices.class.getName());
		
		// Must be read before getID, which decides from it whether to mark the device controllable
		// by other sessions.
		isMultiple = MainVerticle.appConfig.getBoolean("avayaaes.controllableByMultipleSessions", true);
		
		// A failed DeviceId request throws out of init before the listener is fetched.
		getID();
		this.listener = adaptor.getEventListener();
		logger.debug("Finished initializing station");
	}

	public DeviceID getDeviceID() {
		return this.deviceID;
	}

	/**
	 * Blocks until the registration service answers; the overload below returns at once and
	 * reports the outcome to the callback.
	 */
	public void unregister() throws CstaException {
		final UnregisterTerminalRequest unregisterRequest = new UnregisterTerminalRequest();
		unregisterRequest.setDevice(this.deviceID);
		this.regSvcs.unregisterTerminal(unregisterRequest);
	}

	public void unregister(AsynchronousCallback callBack) throws CstaException {
		final UnregisterTerminalRequest unregisterRequest = new UnregisterTerminalRequest();
		unregisterRequest.setDevice(this.deviceID);
		this.asyncSvcs.sendRequest(unregisterRequest, callBack);
	}

	// Avaya reserves ButtonID 261 for the spontaneous hold/retrieve button
	public void pressButton(String buttonCode) throws CstaException {
		final ButtonPress request = new ButtonPress();

		// Avaya API expects 10 for "*" and 11 for "#"
		String translatedButton;
		// For example "*" becomes "10"; any other code, whether a digit or a numeric button ID
		// such as "261", is sent unchanged.
		if ("*".equals(buttonCode)) {
			translatedButton = "10";
		} else if ("#".equals(buttonCode)) {
			translatedButton = "11";
		} else {
			translatedButton = buttonCode;
		}

		request.setDevice(this.deviceID);
		request.setButton(translatedButton);

		this.physSvcs.pressButton(request);
	}

	public void pressKeypadButtons(String dialString) throws CstaException {
		// One press per character with a 100 ms pause after each, so "9#" sends "9" then "11" and
		// takes about 200 ms; an empty string presses nothing. An interrupt is only logged and the
		// loop goes on, and catching it clears the thread's interrupt status.
		for (int i = 0; i < dialString.length(); i++) {
			pressButton(dialString.substring(i, i + 1));
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				logger.debug("Exception during sleep: " + e);
			}
		}
	}

	public void answerCall(String callAppearance) throws CstaException {
		// The caller supplies the call appearance button ID that follows button 261.
		pressButton("261");
		pressButton(callAppearance);
	}

	/**
	 * Never throws: onHook logs a failed hookswitch request instead of raising it.
	 */
	public void disconnect() {
		onHook();
	}

	// Avaya reserves ButtonID 261 for the spontaneous hold/retrieve button
	public void disconnect(String callAppearance) throws CstaException {
		// Selects the appearance the same way as answerCall, waits one second, then goes on-hook;
		// only the button presses can throw.
		pressButton("261");
		pressButton(callAppearance);
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			logger.debug("Exception during sleep: " + e);
		}
		onHook();
	}

	public void dropLastParty() throws CstaException {
		pressButton("258");
	}

	// Avaya reserves ButtonID 261 for the spontaneous hold/retrieve button
	public void hold() throws CstaException {
		pressButton("261");
	}

	// Avaya reserves ButtonID 261 for the spontaneous hold/retrieve button
	public void retrieve(String callAppearance) throws CstaException {
		pressButton("261");
		pressButton(callAppearance);
	}

	public void transfer(String dialString) throws CstaException {
		// The same button is pressed before and after the dialed digits; because
		// pressKeypadButtons paces the digits, the call blocks about 100 ms per character.
		pressButton("260");
		pressKeypadButtons(dialString);
		pressButton("260");
	}

	public void conference(String dialString) throws CstaException {
		// Same press, dial, press sequence as transfer, with button 259 instead.
		pressButton("259");
		pressKeypadButtons(dialString);
		pressButton("259");
	}

	/**
	 * After this the station has no DeviceID until init or reInitialize obtains a new one.
	 */
	public void cleanup() throws CstaException {
		releaseID();
	}

	private void getID() throws CstaException {
		getID(this.deviceInstance);
	}

	/**
	 * Builds the GetDeviceId request from the stored fields and keeps the returned device. A
	 * CstaException from the device service propagates and leaves the previous deviceID in place.
	 */
	private void getID(DeviceInstance instance) throws CstaException {

		final GetDeviceId devRequest = new GetDeviceId();

		// Name of the switch the device belongs to, if configured.
		if ((this.callServerName != null) && (this.callServerName.length() > 0)) {
			logger.debug("SwitchName:" + this.callServerName);
			devRequest.setSwitchName(this.callServerName);
		}

		// Switch interface address, if given.
		if ((this.callServerAddress != null) && (this.callServerAddress.length() > 0)) {
			logger.debug("SwitchIPInterface:" + this.callServerAddress);
			devRequest.setSwitchIPInterface(this.callServerAddress);
		}

		// Station extension for which an ID is requested.
		logger.debug("extension:" + this.extension);
		devRequest.setExtension(this.extension);

		// The administered instance of the deviceID that is being requested.
		logger.debug("deviceInstance:" + this.deviceInstance);
		devRequest.setDeviceInstance(this.deviceInstance);

		// When isMultiple is false the flag is left unset rather than set to FALSE.
		if (this.isMultiple) {
			logger.debug("Setting setControllableByOtherSessions to true");
			devRequest.setControllableByOtherSessions(Boolean.TRUE);
		}

		logger.info("Sending GetDeviceId request");
		final GetDeviceIdResponse devResponse = this.devSvcs.getDeviceID(devRequest);
		logger.info("Received GetDeviceId response");

		this.deviceID = devResponse.getDevice();
	}

	private void releaseID() throws CstaException {
		releaseID(this.deviceID);
	}

	/**
	 * deviceID is cleared only after the release request returns; if it throws, the old ID stays.
	 */
	private void releaseID(DeviceID device) throws CstaException {
		final ReleaseDeviceId deviceRequest = new ReleaseDeviceId();
		deviceRequest.setDevice(device);
		this.devSvcs.releaseDeviceID(deviceRequest);
		this.deviceID = null;
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether the phone went on-hook.
	 */
	private void onHook() {
		final SetHookswitchStatus hookRequest = new SetHookswitchStatus();
		hookRequest.setHookswitchOnhook(Boolean.TRUE);
		hookRequest.setHookswitch(DEFAULT_VALUE);
		hookRequest.setDevice(this.deviceID);

		try {
			this.physSvcs.setHookswitchStatus(hookRequest);
		} catch (CstaException e) {
			logger.error("Could not hang up the phone", e);
		}
	}

	public RegistrationState isRegistered() throws CstaException {
		final GetRegistrationState request = new GetRegistrationState();
		request.setDevice(this.deviceID);
		final GetRegistrationStateResponse resp = regSvcs.getRegistrationState(request);
		return resp.getRegistrationState();
	}
	
    public boolean isExtensionInService() {
        // True when the server lists at least one endpoint registration; any exception along the
        // way yields false instead of propagating.
        try {
            EndpointRegistrationInfoRequest registrationInfoRequest = new EndpointRegistrationInfoRequest();
            registrationInfoRequest.setDevice(this.deviceID);
            EndpointRegistrationInfoResponse registrationInfoResponse = regSvcs.getRegistrationInfo(registrationInfoRequest);
            return registrationInfoResponse.getEndpointRegistrationInfo().length > 0;
        } catch (Exception e) {
        	logger.error("GetRegistrationState for {} failed", extension, e);
            return false;
        }
    }

	/**
	 * Produces four keys, establishedCalls, consultCall, calls and currentRinging, which
	 * setSnapshot reads back; lastCall, the listener and the device are not included.
	 */
	public HashMap<String, Object> getSnapshot() {
		HashMap<String, Object> container = new HashMap<String, Object>();

		addEstablishedCallsContainer(container);
		addConsultCallsContainer(container);
		addCallsContainer(container);
		container.put("currentRinging", SnapshotUtils.toSerializable(currentRinging));
		return container;
	}
	
	private void addEstablishedCallsContainer(HashMap<String, Object> container) {
		container.put("establishedCalls", SnapshotUtils.toSerializable(establishedCalls));
	}

	private void addConsultCallsContainer(HashMap<String, Object> container) {
		// AvayaCall not serializable, use AvayaCallContainer
		Map<String, AvayaCallContainer> consultCall = this.consultCall.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, e -> new AvayaCallContainer(e.getValue())));
		container.put("consultCall", SnapshotUtils.toSerializable(consultCall));
	}

	private void addCallsContainer(HashMap<String, Object> container) {
		// AvayaCall not serializable, use AvayaCallContainer
		// Keep the LinkedHashMap to preserve the insertion order
		LinkedHashMap<String, AvayaCallContainer> calls = this.calls.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, e -> new AvayaCallContainer(e.getValue()), (e1, e2) -> e1, LinkedHashMap::new));
		container.put("calls", SnapshotUtils.toSerializable(calls));
	}

	/**
	 * Expects a map in the shape getSnapshot wrote; a missing consultCall or calls entry makes the
	 * stream conversion fail. Each container is turned back into a new AvayaCall.
	 */
	public void setSnapshot(Map<String, Object> data) {
		getEstablishedCallsContainer(data);
		getConsultCallsContainer(data);
		getCallsContainer(data);
		currentRinging = (DeliveredEvent) data.get("currentRinging");
	}

	private void getEstablishedCallsContainer(Map<String, Object> data) {
		establishedCalls = (LinkedHashMap<String, EstablishedEvent>) data.get("establishedCalls");
	}

	private void getConsultCallsContainer(Map<String, Object> data) {
		// AvayaCall not serializable, use AvayaCallContainer
		Map<String, AvayaCallContainer> consultCall = (Map<String, AvayaCallContainer>) data.get("consultCall");
		// Rebuilt as a ConcurrentHashMap so removing entries while iterating in
		// removeConsultCall(event) keeps working after a restore.
		this.consultCall = consultCall.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, e -> new AvayaCall(e.getValue()), (e1, e2) -> e1, ConcurrentHashMap::new));
	}

	private void getCallsContainer(Map<String, Object> data) {
		// AvayaCall not serializable, use AvayaCallContainer
		// Keep the LinkedHashMap to preserve the insertion order
		LinkedHashMap<String, AvayaCallContainer> calls = (LinkedHashMap<String, AvayaCallContainer>) data.get("calls");
		this.calls = calls.entrySet().stream().collect(
				Collectors.toMap(Map.Entry::getKey, e -> new AvayaCall(e.getValue()),(e1, e2) -> e1, LinkedHashMap::new));
	}

	public String getExtension() {
		return extension;
	}
	
	public void setExtension(String extension) {
		this.extension = extension;
	}
	
	public EstablishedEvent getEstablishedCall(String callid) {
		logger.debug("getEstablishedCall with callid[" + callid + "]");
		return establishedCalls.get(callid);
	}

	public OriginatedEvent getOriginatedEventForCompleteTransfer(String extension) {
		logger.debug("getEstablishedCallBasedOnExtension with [" + extension + "]");
		// Collects the originated events of known calls in insertion order, skipping calls without
		// one.
		List<OriginatedEvent> originatedEvents = calls.values().stream()
				.map(AvayaCall::getOriginatedEvent)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		// Scanning from the end makes the most recently added matching call win; each called
		// number is formatted before matching, and null means no match.
		for(int i=originatedEvents.size() - 1; i>=0; i--) {
			OriginatedEvent originatedEvent = originatedEvents.get(i);
			String calledDevice = TenfoldCall.formatPhoneNumber(originatedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
			if (areNumbersMatching(calledDevice, extension)) {
				logger.debug(AvayaAdapter.getString("getCallForCompleteTransfer returning", originatedEvent));
				return originatedEvent;
			}
		}
		logger.error("getCallForCompleteTransfer for station {}, extension {}, call not found", this.extension, extension);
		return null;
	}
	
	public EstablishedEvent getEstablishedCallBasedOnExtension(String extension) {
		logger.debug("getEstablishedCallBasedOnExtension with [" + extension + "]");
		
		//We need to work off calledDevice & answeringDevice since, depending on the transfer order,
		//the call id stored for the call is not composed in a reliable order.
		EstablishedEvent matchingEvent = null;
		//get the newest item first:
		ArrayList<EstablishedEvent> reversedList = new ArrayList<>(establishedCalls.values());
		Collections.reverse(reversedList);
		for (EstablishedEvent establishedEvent :reversedList) {
			// Events missing either device are skipped; a match on either the called or the
			// answering number is enough, and the first hit in newest-first order is returned,
			// else null.
			if (AvayaUtil.isDevicePresent(establishedEvent.getCalledDevice()) && AvayaUtil.isDevicePresent(establishedEvent.getAnsweringDevice())) {
				String calledDevice = TenfoldCall.formatPhoneNumber(establishedEvent.getCalledDevice().getDeviceIdentifier().getExtension());
				String answeringDevice = TenfoldCall.formatPhoneNumber(establishedEvent.getAnsweringDevice().getDeviceIdentifier().getExtension());
				if (areNumbersMatching(calledDevice, extension) || areNumbersMatching(answeringDevice, extension)) {
					matchingEvent = establishedEvent;
					break;
				}
			}
		}
		logger.debug(AvayaAdapter.getString("getEstablishedCallBasedOnExtension returning", matchingEvent));
		return matchingEvent;
	}
	
	public AvayaCall getCallBasedOnExtension(String extension) {
		logger.debug("getCallBasedOnExtension with [" + extension + "]");
		// Scans in insertion order, so the oldest call with any matching active party is returned,
		// unlike the newest-first searches above.
		for (AvayaCall call : calls.values()) {
			for (String activeParty : call.getActiveParties()) {
				if (areNumbersMatching(activeParty, extension)) {
					logger.debug(AvayaAdapter.getString("getCallBasedOnExtension returning", call));
					return call;
				}
			}
		}
		return null;
	}

	public void addToEstablishedCalls(String callid, EstablishedEvent establishedCall){
		logger.debug("addToEstablishedCalls with callid[" + callid + "]");
		// Re-putting an existing callid replaces the event but keeps its original position, so its
		// place in the newest-first search does not change.
		this.establishedCalls.put(callid, establishedCall);
	}
	
	public EstablishedEvent removeEstablishedCalls(String callid){
		return this.establishedCalls.remove(callid);
	}
	
	/**
	 * Order matters: a Hangup with no participants is dropped before reaching the listener or
	 * callIvrDataAsync. A Hangup with participants first removes matching consult entries, so
	 * those can no longer supply a parent to this event; parent linking, the listener and the
	 * asynchronous callIvrDataAsync follow.
	 */
	public void raiseEventNotification(CallEvent<AvayaCall> event) {
		logger.debug("raiseEventNotification \n" + event);

		if (event.getStatus() == CallEvent.PSCallStatus.Hangup) {
			if (CollectionUtils.isEmpty(event.getParticipants())) {
				logger.info("Ignore event. Number of participants is 0");
				return;
			} else {
				removeConsultCall(event);
			}
		}

		if (CollectionUtils.isNotEmpty(event.getParticipants())) {
			linkParentCallToEvent(event);
		}
		listener.handleEvent(event);
		adaptor.callIvrDataAsync(event);
	}

	private void removeConsultCall(CallEvent<AvayaCall> event) {
		// Removes every consult entry whose key matches any participant, under the same matching
		// rule as the lookups.
		for(Ccm.Extension ext : event.getParticipants()){
			for(String consultCallKey:consultCall.keySet()){
				if (areNumbersMatching(ext.getNumber(), consultCallKey)) {
					removeConsultCall(consultCallKey);
				}
			}
		}
	}

	/**
	 * Forwards straight to the listener, without the consult cleanup, parent linking and
	 * callIvrDataAsync call that raiseEventNotification adds.
	 */
	public void handleEvent(PSEvent event) {
		listener.handleEvent(event);
	}
	
	public DeliveredEvent getCurrentRinging() {
		return currentRinging;
	}
	
	public void setCurrentRinging(DeliveredEvent currentRinging) {
		logger.debug("setCurrentRinging, {}", currentRinging);
		this.currentRinging = currentRinging;
	}
	
	/**
	 * @param callid - callid to look for in the calls collection
	 * @return a AvayaCall object. returns null if the call is not found or if the param has a null value
	 */
	public AvayaCall getCall(String callid) {
		logger.debug("getCall entered with callId: {}, extension: {}", callid, extension);
		return calls.get(callid);
	}
	
	public boolean containsCall(String callid) {
		return calls.containsKey(callid);
	}

	public void putCall(String callid, AvayaCall call) {
		logger.debug("putCall entered with callId: {}, extension: {}", callid, extension);
		// Unlike addToCall, leaves lastCall unchanged.
		calls.put(callid, call);
	}
	
	public AvayaCall getLastCall() {
		return lastCall;
	}

	public void addToCall(String callid, AvayaCall call) {
		logger.debug("addToCall entered with callId: {}, extension: {}", callid, extension);
		calls.put(callid, call);
		lastCall = call;
	}
	
	public AvayaCall removeCall(String callid) {
		logger.debug("removeCall entered with callId: {}, extension: {}", callid, extension);
		return calls.remove(callid);
	}
	
	public String getAgentID() {
		return agentID;
	}

	public void setAgentID(String agentID) {
		logger.debug("setAgentID entered with " + agentID);
		this.agentID = agentID;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public AvayaAdapter getAdaptor() {
		return adaptor;
	}

	// XXX this might cause problem with 3 party conferencing, need to make the list with object containing more data like the call and participating party's
	public void addConsultCall(String extensionToConsult, AvayaCall callHandle){
		logger.info("addConsultCall for {} consultParty {} parentCallID {}", extension, extensionToConsult, callHandle.getCallID());
		// A second consultation to the same number replaces the stored parent call.
		consultCall.put(extensionToConsult, callHandle);
	}
	
	public void removeConsultCall(String consultParty){
		logger.info("removeConsultCall {} consultParty {}", extension, consultParty);
		consultCall.remove(consultParty);
	}
	
	/**
	 * Both numbers must be non-null. When both reach minPhoneNumberLengthToMatch, libphonenumber's
	 * isNumberMatch must report SHORT_NSN_MATCH, NSN_MATCH or EXACT_MATCH, which the ordinal check
	 * selects because the enum lists them in that order after NO_MATCH. Shorter numbers, such as
	 * the four-digit "4001" and "4001" under the default 7, need case-insensitive equality.
	 */
	private boolean areNumbersMatching(String phoneNumber1, String phoneNumber2) {
		if (phoneNumber1.length() >= minPhoneNumberLengthToMatch && phoneNumber2.length() >= minPhoneNumberLengthToMatch) {
			return phoneNumberUtil.isNumberMatch(phoneNumber1, phoneNumber2).ordinal() >= PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.ordinal();
		}
		return phoneNumber1.equalsIgnoreCase(phoneNumber2);
	}

	private boolean assignParentFromExactMatch(CallEvent<AvayaCall> event, String phoneNumber) {
		// Plain key lookup; on a hit the parent call's active parties are linked to the event.
		AvayaCall parent = consultCall.get(phoneNumber);
		if (parent != null) {
			logger.info("linkParentCallToEvent event.status {} parentCallParties {}", event.getStatus(), 
					parent.getActiveParties());
			event.linkParentCall(parent.getActiveParties());
			return true;
		}
		return false;
	}

	private boolean assignParentFromFormattedMatch(CallEvent<AvayaCall> event, String phoneNumber) {
		// Retry the lookup with the formatted number
		String formattedNumber = TenfoldCall.formatPhoneNumber(phoneNumber);
		logger.info("Using formatted number {} to search for parent call for extension: {}", 
				formattedNumber, extension);
		return assignParentFromExactMatch(event, formattedNumber);
	}

	private boolean assignParentFromNSN(CallEvent<AvayaCall> event, String phoneNumber) {
		// Fuzzy fallback only for numbers of at least the minimum length. The first key that
		// matches and still resolves in the map wins, and since the concurrent map has no defined
		// order, the choice among several matching keys is arbitrary.
		if (phoneNumber.length() >= minPhoneNumberLengthToMatch) {
			for (String phoneNumberKey : consultCall.keySet()) {
				if (areNumbersMatching(phoneNumber, phoneNumberKey)) {
					logger.info("Found at least SHORT_NSN_MATCH for {} and {}", phoneNumber, phoneNumberKey);
					boolean matchResult = assignParentFromExactMatch(event, phoneNumberKey);
					if (matchResult) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Participants are tried in event order; empty numbers and this station's own extension are
	 * skipped, and each remaining number tries exact, formatted and then fuzzy lookup, stopping at
	 * the first parent found. Requires extension to be set, since it is compared with every
	 * number.
	 */
	public void linkParentCallToEvent(CallEvent<AvayaCall> event) {
		for(Ccm.Extension participant : event.getParticipants()) {
			String phoneNumber = participant.getNumber();
			if (StringUtils.isNotEmpty(phoneNumber) && !extension.equalsIgnoreCase(phoneNumber)) {
				if (assignParentFromExactMatch(event, phoneNumber)) {
					return;
				}

				if (assignParentFromFormattedMatch(event, phoneNumber)) {
					return;
				}

				if (assignParentFromNSN(event, phoneNumber)) {
					return;
				}
			}
		}
		logger.debug("Not assigning any parent call for {}", extension);
	}

	/**
	 * Returns the consult call for the first matching key in the concurrent map's undefined order,
	 * or null.
	 */
	public AvayaCall getConsultCallBasedOnExtension(String extension) {
		for (String consultPhoneNumber : consultCall.keySet()) {
			if (areNumbersMatching(consultPhoneNumber, extension))
				return consultCall.get(consultPhoneNumber);
		}
		return null;
	}

	/**
	 * currentRinging and lastCall are left as they are.
	 */
	public void cleanCallsCollections() {
		calls.clear();
		establishedCalls.clear();
		consultCall.clear();
	}

	/**
	 * An unknown device becomes a TccException with DEVICE_DOES_NOT_EXIST; any other failure is
	 * logged and yields null.
	 */
	private GetPhysicalDeviceInformationResponse getPhysicalDeviceInformation(DeviceID device) throws TccException {
		GetPhysicalDeviceInformation getPhysicalDeviceInformationRequest = new GetPhysicalDeviceInformation();
		getPhysicalDeviceInformationRequest.setDevice(device);
		try {
			GetPhysicalDeviceInformationResponse getPhysicalDeviceInformationResponse = 
					capabilityExchangeServices.getPhysicalDeviceInformation(getPhysicalDeviceInformationRequest);
			logger.info(AvayaAdapter.getString("GetPhysicalDeviceInformationResponse", getPhysicalDeviceInformationResponse));
			return getPhysicalDeviceInformationResponse;
		} catch (InvalidDeviceIDException invalidDeviceIDException) {
			logger.error("Device {} does not exist", device);			
			throw new TccException(TccException.ErrorCode.DEVICE_DOES_NOT_EXIST);
		} catch (Exception exception) {
			logger.error("GetPhysicalDeviceInformation failed for {}", device);
		}
		return null;
	}

	/**
	 * Fetches the device's physical information, then asks for the type of each other logical
	 * device and returns the extension of the first whose type equals deviceTypeToFind. For
	 * LOGICALAGENT the search runs only when the device reports a logical element. The
	 * TccException for an unknown device propagates; a missing list, no match or any failure
	 * inside the search returns null.
	 */
	public String getRelatedDevice(DeviceID thisDevice, DeviceType deviceTypeToFind) throws TccException {
		GetPhysicalDeviceInformationResponse getPhysicalDeviceInformationResponse = getPhysicalDeviceInformation(thisDevice);
		try {
			boolean canResponseHaveSearchedDevices = (deviceTypeToFind == DeviceType.LOGICALAGENT) ? 
					getPhysicalDeviceInformationResponse.getHasLogicalElement().booleanValue() : true;
			if (canResponseHaveSearchedDevices) {
				OtherLogicalDeviceList devices = getPhysicalDeviceInformationResponse.getOtherLogicalDeviceList();
				if (devices == null) {
					logger.info("No devices of type {} have been found", deviceTypeToFind);
					return null;
				}
				for (DeviceID device : devices.getDeviceID()) {
					// One name request per listed device, so the search costs a round trip for
					// each device until a match.
					GetPhysicalDeviceName getPhysicalDeviceName = new GetPhysicalDeviceName();
					getPhysicalDeviceName.setDevice(device);
					GetPhysicalDeviceNameResponse getPhysicalDeviceNameResponse = 
							capabilityExchangeServices.getPhysicalDeviceName(getPhysicalDeviceName);
					logger.info(AvayaAdapter.getString("GetPhysicalDeviceNameResponse", getPhysicalDeviceNameResponse));
					if (getPhysicalDeviceNameResponse.getDeviceType().equals(deviceTypeToFind)) {
						logger.info("Found {}: {}", deviceTypeToFind, device.getExtension());
						return device.getExtension();
					}
				}
			}
		} catch (Exception e) {
			logger.error("getPhysicalDeviceInformation exception", e);
		}
		logger.info("No devices of type {} have been found", deviceTypeToFind);
		return null;
	}

}
