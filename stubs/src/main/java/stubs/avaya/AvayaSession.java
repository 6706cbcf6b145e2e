/*
 * Stand-in for the AES end of one DMCC session (what a ServiceProvider of the DMCC SDK stand-in talks to): it serves
 * every DMCC service of the session by passing each request to the switch stand-in (AvayaSwitch), keeps the session's
 * monitors, and tells the provider's listeners when the link is lost.
 */
package stubs.avaya;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.AgentInfoItem;
import ch.ecma.csta.binding.AgentStateEntry;
import ch.ecma.csta.binding.AgentStateEntryAgentInfo;
import ch.ecma.csta.binding.AgentStateList;
import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.ButtonPress;
import ch.ecma.csta.binding.CSTAErrorCode;
import ch.ecma.csta.binding.ClearCall;
import ch.ecma.csta.binding.ClearConnection;
import ch.ecma.csta.binding.CompoundCallState;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.CrossRefIDorSnapshotCallData;
import ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.GenerateDigits;
import ch.ecma.csta.binding.GenerateDigitsResponse;
import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.GetPhysicalDeviceInformation;
import ch.ecma.csta.binding.GetPhysicalDeviceInformationResponse;
import ch.ecma.csta.binding.HoldCall;
import ch.ecma.csta.binding.HoldCallResponse;
import ch.ecma.csta.binding.LocalCallState;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.OtherLogicalDeviceList;
import ch.ecma.csta.binding.RetrieveCall;
import ch.ecma.csta.binding.RetrieveCallResponse;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.binding.SetHookswitchStatus;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallData;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotCallResponseInfo;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceDataList;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.binding.SnapshotDeviceResponseInfo;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.OperationErrors;
import ch.ecma.csta.binding.types.ReqAgentState;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.callcontrol.CallControlServices;
import ch.ecma.csta.capabilityexchange.CapabilityExchangeServices;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidAgentStateException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;
import ch.ecma.csta.logical.LogicalDeviceFeatureServices;
import ch.ecma.csta.monitor.MonitoringServices;
import ch.ecma.csta.physical.PhysicalDeviceServices;
import ch.ecma.csta.snapshot.SnapshotServices;
import com.avaya.cmapi.ServiceProviderListener;
import com.avaya.cmapi.callinformation.CallInformationServices;
import com.avaya.csta.async.AsynchronousCallback;
import com.avaya.csta.async.AsynchronousServices;
import com.avaya.csta.binding.EndpointRegistrationInfoRequest;
import com.avaya.csta.binding.EndpointRegistrationInfoResponse;
import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;
import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;
import com.avaya.csta.binding.GetDeviceId;
import com.avaya.csta.binding.GetDeviceIdResponse;
import com.avaya.csta.binding.GetPhysicalDeviceName;
import com.avaya.csta.binding.GetPhysicalDeviceNameResponse;
import com.avaya.csta.binding.GetRegistrationState;
import com.avaya.csta.binding.GetRegistrationStateResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.ReleaseDeviceId;
import com.avaya.csta.binding.SelectiveListeningHold;
import com.avaya.csta.binding.SelectiveListeningRetrieve;
import com.avaya.csta.binding.SetAgentStatePrivateData;
import com.avaya.csta.binding.UnregisterTerminalRequest;
import com.avaya.csta.binding.types.DeviceType;
import com.avaya.csta.binding.types.RegistrationState;
import com.avaya.csta.device.DeviceServices;
import com.avaya.csta.registration.RegistrationServices;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AvayaSession implements CallControlServices, MonitoringServices, SnapshotServices, LogicalDeviceFeatureServices,
        DeviceServices, PhysicalDeviceServices, CallInformationServices, RegistrationServices, AsynchronousServices,
        CapabilityExchangeServices {

    private static final AtomicInteger sessionIds = new AtomicInteger(1);

    final int id = sessionIds.getAndIncrement();
    private final AvayaSwitch avayaSwitch;
    private final List<ServiceProviderListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean connected = true;
    private volatile boolean ended = false;

    AvayaSession(AvayaSwitch avayaSwitch) {
        this.avayaSwitch = avayaSwitch;
    }

    /** The services of this session by the SDK's class names, for ServiceProvider.getService. */
    public Map<String, Object> services() {
        Map<String, Object> services = new HashMap<>();
        for (Class<?> type : getClass().getInterfaces()) {
            services.put(type.getName(), this);
        }
        return services;
    }

    public void addListener(ServiceProviderListener listener) {
        listeners.add(listener);
    }

    /** The client leaves; with terminate the session ends at once, else it may come back with reconnect. */
    public void close(boolean terminate) {
        connected = false;
        if (terminate) {
            ended = true;
            avayaSwitch.closeSession(this);
        }
    }

    /** Recovers the session after a lost link, refused while the link is down or once the session has ended. */
    public void reconnect() throws IOException {
        if (avayaSwitch.isLinkDown()) {
            throw new IOException("Connection refused: the AES cannot be reached");
        }
        if (ended) {
            throw new IOException("The session has ended");
        }
        connected = true;
    }

    /** The link is lost: the session ends on the AES side, with its monitors. */
    void connectionLost(String reason) {
        connected = false;
        ended = true;
        listeners.forEach(listener -> new Thread(() -> listener.serverConnectionDown(reason), "avaya-session-" + id).start());
    }

    private static OperationException operationError(String message) {
        CSTAErrorCode code = new CSTAErrorCode();
        code.setOperation(OperationErrors.GENERIC);
        return new OperationException(message, code);
    }

    private void check() throws CstaException {
        if (!connected || ended) {
            throw operationError("The session is not open");
        }
    }

    // ---- call control ----

    @Override
    public MakeCallResponse makeCall(MakeCall request) throws CstaException {
        check();
        MakeCallResponse response = new MakeCallResponse();
        response.setCallingDevice(avayaSwitch.makeCall(avayaSwitch.station(request.getCallingDevice()),
                AvayaSwitch.number(request.getCalledDirectoryNumber())));
        return response;
    }

    @Override
    public AnswerCallResponse answerCall(AnswerCall request) throws CstaException {
        check();
        avayaSwitch.answer(request.getCallToBeAnswered());
        return new AnswerCallResponse();
    }

    @Override
    public HoldCallResponse holdCall(HoldCall request) throws CstaException {
        check();
        avayaSwitch.hold(request.getCallToBeHeld());
        return new HoldCallResponse();
    }

    @Override
    public RetrieveCallResponse retrieveCall(RetrieveCall request) throws CstaException {
        check();
        avayaSwitch.retrieve(request.getCallToBeRetrieved());
        return new RetrieveCallResponse();
    }

    @Override
    public void clearConnection(ClearConnection request) throws CstaException {
        check();
        avayaSwitch.clearConnection(request.getConnectionToBeCleared());
    }

    @Override
    public void clearCall(ClearCall request) throws CstaException {
        check();
        avayaSwitch.clearCall(request.getCallToBeCleared());
    }

    @Override
    public ConferenceCallResponse conferenceCall(ConferenceCall request) throws CstaException {
        check();
        return avayaSwitch.conference(request.getHeldCall(), request.getActiveCall());
    }

    @Override
    public TransferCallResponse transferCall(TransferCall request) throws CstaException {
        check();
        return avayaSwitch.transfer(request.getHeldCall(), request.getActiveCall());
    }

    @Override
    public void singleStepTransferCall(SingleStepTransferCall request) throws CstaException {
        check();
        avayaSwitch.singleStepTransfer(request.getActiveCall(), AvayaSwitch.number(request.getTransferredTo()));
    }

    @Override
    public GenerateDigitsResponse generateDigits(GenerateDigits request) throws CstaException {
        check();
        avayaSwitch.generateDigits(request.getConnectionToSendDigits(), request.getCharactersToSend());
        return new GenerateDigitsResponse();
    }

    @Override
    public void selectiveListeningHold(SelectiveListeningHold request) throws CstaException {
        check();
        avayaSwitch.selectiveListening(request.getSelectiveListening().getSubjectConnection(), true);
    }

    @Override
    public void selectiveListeningRetrieve(SelectiveListeningRetrieve request) throws CstaException {
        check();
        avayaSwitch.selectiveListening(request.getSelectiveListening().getSubjectConnection(), false);
    }

    // ---- monitoring ----

    @Override
    public void addCallControlListener(DeviceID device, CallControlListener listener) throws CstaException {
        check();
        avayaSwitch.addMonitor(this, avayaSwitch.station(device), listener);
    }

    @Override
    public void removeCallControlListener(DeviceID device, CallControlListener listener) throws CstaException {
        avayaSwitch.removeMonitor(AvayaSwitch.number(device), listener);
    }

    @Override
    public void addLogicalDeviceFeatureListener(DeviceID device, LogicalDeviceFeatureListener listener) throws CstaException {
        check();
        String number = AvayaSwitch.number(device);
        if (!avayaSwitch.skills.containsKey(number) && !avayaSwitch.stations.containsKey(number)) {
            throw new InvalidDeviceIDException("Unknown device " + number);
        }
        avayaSwitch.addMonitor(this, number, listener);
    }

    // ---- snapshots ----

    @Override
    public SnapshotDeviceResponse snapshotDevice(SnapshotDevice request) throws CstaException {
        check();
        String station = avayaSwitch.station(request.getSnapshotObject());
        SnapshotDeviceDataList list = new SnapshotDeviceDataList();
        for (AvayaSwitch.Call call : avayaSwitch.callsAt(station)) {
            SnapshotDeviceResponseInfo info = new SnapshotDeviceResponseInfo();
            info.setConnectionIdentifier(avayaSwitch.connection(call.id, station));
            CompoundCallState compound = new CompoundCallState();
            compound.setLocalConnectionState(new LocalConnectionState[] {avayaSwitch.stateAt(call, station)});
            LocalCallState state = new LocalCallState();
            state.setCompoundCallState(compound);
            info.setLocalCallState(state);
            list.addSnapshotDeviceResponseInfo(info);
        }
        CrossRefIDorSnapshotDeviceData data = new CrossRefIDorSnapshotDeviceData();
        data.setSnapshotData(list);
        SnapshotDeviceResponse response = new SnapshotDeviceResponse();
        response.setCrossRefIDorSnapshotDeviceData(data);
        return response;
    }

    @Override
    public SnapshotCallResponse snapshotCall(SnapshotCall request) throws CstaException {
        check();
        AvayaSwitch.Call call = avayaSwitch.call(request.getSnapshotObject());
        SnapshotCallData list = new SnapshotCallData();
        synchronized (avayaSwitch) {
            for (AvayaSwitch.Party party : call.parties) {
                SnapshotCallResponseInfo info = new SnapshotCallResponseInfo();
                SubjectDeviceID device = new SubjectDeviceID();
                device.setDeviceIdentifier(avayaSwitch.deviceId(party.device));
                info.setDeviceOnCall(device);
                info.setCallIdentifier(avayaSwitch.connection(call.id, party.device));
                info.setLocalConnectionInfo(party.state);
                list.addSnapshotCallResponseInfo(info);
            }
        }
        CrossRefIDorSnapshotCallData data = new CrossRefIDorSnapshotCallData();
        data.setSnapshotData(list);
        SnapshotCallResponse response = new SnapshotCallResponse();
        response.setCrossRefIDorSnapshotCallData(data);
        return response;
    }

    // ---- agents ----

    @Override
    public GetAgentStateResponse getAgentState(GetAgentState request) throws CstaException {
        check();
        // the device is an agent ID or a station
        String number = AvayaSwitch.number(request.getDevice());
        AvayaSwitch.Agent agent = avayaSwitch.agents.containsKey(number) ? avayaSwitch.agents.get(number)
                : avayaSwitch.agentAt(avayaSwitch.station(request.getDevice()));
        if (agent != null && agent.station == null) {
            agent = null;
        }
        AgentStateEntry entry = new AgentStateEntry();
        entry.setLoggedOnState(agent != null);
        AgentStateEntryAgentInfo info = new AgentStateEntryAgentInfo();
        AgentInfoItem item = new AgentInfoItem();
        item.setAgentState(agent == null ? AgentState.AGENTNULL : avayaSwitch.reportedState(agent));
        info.addAgentInfoItem(item);
        entry.setAgentStateEntryAgentInfo(info);
        if (agent != null) {
            entry.setAgentID(agent.loginId);
        }
        AgentStateList list = new AgentStateList();
        list.addAgentStateEntry(entry);
        GetAgentStateResponse response = new GetAgentStateResponse();
        response.setAgentStateList(list);
        return response;
    }

    @Override
    public SetAgentStateResponse setAgentState(SetAgentState request) throws CstaException {
        check();
        String station = avayaSwitch.station(request.getDevice());
        ReqAgentState requested = request.getRequestedAgentState();
        String reasonCode = null;
        if (request.getExtensions() != null && request.getExtensions().getSinglePrivateData() instanceof SetAgentStatePrivateData privateData) {
            reasonCode = String.valueOf(privateData.getReasonCode());
        }
        if (requested == ReqAgentState.LOGGEDON) {
            avayaSwitch.login(station, request.getAgentID(), request.getPassword() == null ? null : new String(request.getPassword()));
        } else if (requested == ReqAgentState.LOGGEDOFF) {
            avayaSwitch.setState(station, request.getAgentID(), AgentState.AGENTNULL, "0");
        } else if (requested == ReqAgentState.READY) {
            avayaSwitch.setState(station, request.getAgentID(), AgentState.AGENTREADY, "0");
        } else if (requested == ReqAgentState.NOTREADY) {
            avayaSwitch.setState(station, request.getAgentID(), AgentState.AGENTNOTREADY, reasonCode);
        } else if (requested == ReqAgentState.WORKINGAFTERCALL) {
            avayaSwitch.setState(station, request.getAgentID(), AgentState.AGENTWORKINGAFTERCALL, "0");
        } else {
            throw new InvalidAgentStateException("Unknown requested state " + requested);
        }
        return new SetAgentStateResponse();
    }

    @Override
    public GetAgentLoginResponse getAgentLogin(GetAgentLogin request) throws CstaException {
        check();
        avayaSwitch.reportAgentLogins(AvayaSwitch.number(request.getDevice()));
        return new GetAgentLoginResponse();
    }

    @Override
    public GetCallInformationResponse getCallInformation(GetCallInformation request) throws CstaException {
        check();
        AvayaSwitch.Agent agent = avayaSwitch.agentAt(avayaSwitch.station(request.getDevice()));
        GetCallInformationResponse response = new GetCallInformationResponse();
        if (agent != null) {
            response.setAgentLoginID(agent.loginId);
            response.setAgentName(agent.name);
        }
        return response;
    }

    // ---- devices ----

    @Override
    public GetDeviceIdResponse getDeviceID(GetDeviceId request) throws CstaException {
        check();
        DeviceID id = new DeviceID();
        // Only the extension of the request is used here; any switch name or switch IP interface
        // it carries is ignored, while DMCC uses them to choose the switch the device ID belongs
        // to.
        id.setContent(request.getExtension());
        GetDeviceIdResponse response = new GetDeviceIdResponse();
        response.setDevice(avayaSwitch.deviceId(avayaSwitch.station(id)));
        return response;
    }

    @Override
    public GetThirdPartyDeviceIdResponse getThirdPartyDeviceID(GetThirdPartyDeviceId request) throws CstaException {
        check();
        if (request.getExtension() == null || request.getExtension().isEmpty()) {
            throw new InvalidDeviceIDException("No extension given");
        }
        GetThirdPartyDeviceIdResponse response = new GetThirdPartyDeviceIdResponse();
        response.setDevice(avayaSwitch.deviceId(request.getExtension()));
        return response;
    }

    @Override
    public void releaseDeviceID(ReleaseDeviceId request) throws CstaException {
        // Only checks that a device is given and frees nothing in this stub, unlike DMCC, where
        // releasing a device ID gives it back on the AES so the session no longer holds it.
        AvayaSwitch.number(request.getDevice());
    }

    @Override
    public void pressButton(ButtonPress request) throws CstaException {
        // Always refuses in this stub, even before the session check, unlike DMCC, which presses
        // the button on a device the session has registered.
        throw operationError("Button presses are not handled by the switch stand-in");
    }

    @Override
    public void setHookswitchStatus(SetHookswitchStatus request) throws CstaException {
        // Always refuses in this stub, unlike DMCC, which takes the registered device on or off
        // hook.
        throw operationError("Hookswitch changes are not handled by the switch stand-in");
    }

    @Override
    public GetRegistrationStateResponse getRegistrationState(GetRegistrationState request) throws CstaException {
        check();
        String station = avayaSwitch.station(request.getDevice());
        GetRegistrationStateResponse response = new GetRegistrationStateResponse();
        response.setRegistrationState(avayaSwitch.registrations.containsKey(station) ? RegistrationState.REGISTERED : RegistrationState.UNREGISTERED);
        return response;
    }

    @Override
    public EndpointRegistrationInfoResponse getRegistrationInfo(EndpointRegistrationInfoRequest request) throws CstaException {
        check();
        String station = avayaSwitch.station(request.getDevice());
        String address = avayaSwitch.registrations.get(station);
        EndpointRegistrationInfoResponse response = new EndpointRegistrationInfoResponse();
        response.setEndpointRegistrationInfo(address == null ? new String[0] : new String[] {station + "@" + address});
        return response;
    }

    @Override
    public void unregisterTerminal(UnregisterTerminalRequest request) throws CstaException {
        // Only checks that the device is a station; the registration stays in place in this stub,
        // so getRegistrationState still reports REGISTERED afterwards, unlike DMCC, which
        // unregisters the terminal.
        avayaSwitch.station(request.getDevice());
    }

    @Override
    public void sendRequest(CastorObject request, AsynchronousCallback callback) throws CstaException {
        check();
        // Every asynchronous request is refused and the callback is never called in this stub,
        // unlike DMCC's asynchronous service, which sends the request and answers through the
        // callback.
        throw operationError("Asynchronous " + request.getClass().getSimpleName() + " is not handled by the switch stand-in");
    }

    @Override
    public GetPhysicalDeviceInformationResponse getPhysicalDeviceInformation(GetPhysicalDeviceInformation request) throws CstaException {
        check();
        String number = AvayaSwitch.number(request.getDevice());
        GetPhysicalDeviceInformationResponse response = new GetPhysicalDeviceInformationResponse();
        OtherLogicalDeviceList list = new OtherLogicalDeviceList();
        synchronized (avayaSwitch) {
            AvayaSwitch.Agent agent = avayaSwitch.agents.get(number);
            if (agent != null) {
                // an agent ID: the station it is logged in at, if any
                response.setHasLogicalElement(true);
                if (agent.station != null) {
                    list.addDeviceID(avayaSwitch.deviceId(agent.station));
                }
            } else {
                agent = avayaSwitch.agentAt(avayaSwitch.station(request.getDevice()));
                response.setHasLogicalElement(agent != null);
                if (agent != null) {
                    list.addDeviceID(avayaSwitch.deviceId(agent.loginId));
                }
            }
        }
        response.setOtherLogicalDeviceList(list);
        return response;
    }

    @Override
    public GetPhysicalDeviceNameResponse getPhysicalDeviceName(GetPhysicalDeviceName request) throws CstaException {
        check();
        String number = AvayaSwitch.number(request.getDevice());
        GetPhysicalDeviceNameResponse response = new GetPhysicalDeviceNameResponse();
        response.setDeviceType(avayaSwitch.agents.containsKey(number) ? DeviceType.LOGICALAGENT : DeviceType.STATION);
        return response;
    }
}
