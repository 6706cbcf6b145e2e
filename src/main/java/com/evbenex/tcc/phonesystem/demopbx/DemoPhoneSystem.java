/*
 * Emulates a phone system in memory so the rest of the server can run without a real switch. A
 * protobuf CcmResponse parsed once from a classpath JSON file holds the directory data, a
 * concurrent map holds each agent's status, and DemoCallManager.INSTANCE holds every call.
 * Call-control requests become status changes made through changeStatus, which passes
 * psEventListener so that each change reaches the event pipeline the way a real switch's event
 * would. Transfer and conference legs are new calls linked to the original by parentId and found
 * again through findChildCall. Login, logout and status changes update the map and then emit agent
 * events, and the snapshot methods carry the map and the calls to another instance.
 */
package com.evbenex.tcc.phonesystem.demopbx;

import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The built-in phone system used when none is configured. Its users, extensions and devices come
 * from the shipped data file; calls live in DemoCallManager and agents' statuses here, in memory.
 * Everything is loaded in the constructor, so it serves requests even if initialize() never runs.
 */
public class DemoPhoneSystem extends PhoneSystem<DemoCall> {

    private static final Logger logger = LoggerFactory.getLogger(DemoPhoneSystem.class);

    /**
     * Resolved by the class loader from the classpath root, so the file must be packaged in the
     * jar under this path.
     */
    private static final String DATA_FILE = "demopbx/demo-pbx.json";
    /**
     * The two snapshot keys are written by getSnapshot and read by setSnapshot, so both sides must
     * use the same names.
     */
    private static final String SNAPSHOT_USER_STATUSES = "userStatuses";
    private static final String SNAPSHOT_CALLS = "calls";

    /**
     * Parsed once in the constructor and never changed afterwards; protobuf messages are
     * immutable, so its lists can be returned to callers directly.
     */
    private final Ccm.CcmResponse data;
    // key - username; an agent without an entry is logged out
    private final ConcurrentHashMap<String, Ccm.UserStatus> userStatuses = new ConcurrentHashMap<>();

    public DemoPhoneSystem() {
        super(PHONE_SYSTEM.DEMO_PBX);
        // loadData throws IllegalStateException when the resource is missing or unreadable, so
        // construction fails instead of producing an empty PBX.
        this.data = loadData();
        logger.info("Demo PBX loaded {} users, {} extensions, {} devices", data.getUsersCount(),
                data.getExtensionsCount(), data.getDevicesCount());
    }

    private static Ccm.CcmResponse loadData() {
        // getResourceAsStream returns null rather than throwing when the resource is absent, so
        // the null check below is the only not-found signal. The try-with-resources closes the
        // stream on every path.
        try (InputStream inputStream = DemoPhoneSystem.class.getClassLoader().getResourceAsStream(DATA_FILE)) {
            if (inputStream == null) {
                throw new IllegalStateException("Demo PBX data file not found: " + DATA_FILE);
            }
            Ccm.CcmResponse.Builder builder = Ccm.CcmResponse.newBuilder();
            // The JSON is read whole as UTF-8 and merged into the builder. By default the parser
            // rejects unknown fields with InvalidProtocolBufferException, which is an IOException,
            // so malformed data ends in the catch below.
            JsonFormat.parser().merge(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8), builder);
            return builder.build();
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read Demo PBX data file: " + DATA_FILE, e);
        }
    }

    @Override
    protected boolean initialize(Properties config) {
        logger.info("Demo PBX initialized");
        return true;
    }

    @Override
    protected boolean reinitialize(Properties config) {
        return true;
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * The users of the data file, each with its current status.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        // Each user is rebuilt with the status from statusOf, which overrides any status in the
        // data file. Agents without a map entry therefore appear OFFLINE.
        return data.getUsersList().stream()
                .map(user -> user.toBuilder().setStatus(statusOf(user)).build())
                .collect(Collectors.toList());
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        return data.getExtensionsList();
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        return data.getDevicesList();
    }

    /**
     * The demo has no groups, queues or IVR data, so these methods return empty collections and
     * never null.
     */
    @Override
    protected Collection<String> getGroups() {
        return Collections.emptyList();
    }

    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        return new HashMap<>();
    }

    @Override
    protected HashMap<Object, Object> getIvrData() {
        return new HashMap<>();
    }

    @Override
    protected byte[] getSnapshot() {
        Map<String, Object> map = new HashMap<>();
        // The statuses are copied into a plain HashMap so the snapshot holds their values at this
        // moment rather than the live concurrent map.
        map.put(SNAPSHOT_USER_STATUSES, new HashMap<>(userStatuses));
        map.put(SNAPSHOT_CALLS, DemoCallManager.INSTANCE.getCalls());
        return toByte(map);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void setSnapshot(Map<String, Object> data) {
        logger.info("Received snapshot data");
        // The map is cleared first, so agents missing from the snapshot end up logged out instead
        // of keeping their old status.
        userStatuses.clear();
        // The unchecked casts require the map layout written by getSnapshot. If the statuses key
        // is absent, putAll receives null and throws NullPointerException.
        userStatuses.putAll((Map<String, Ccm.UserStatus>) data.get(SNAPSHOT_USER_STATUSES));
        DemoCallManager.INSTANCE.setCalls((Map<String, DemoCall>) data.get(SNAPSHOT_CALLS));
    }

    /**
     * The agent is logged in as available on the extensions of the data file.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        // findUser throws AGENT_DOES_NOT_EXIST before any state is touched. forceLogin is not
        // consulted: logging in an agent who is already logged in simply resets the status to
        // available.
        Ccm.User demoUser = findUser(user);
        Ccm.UserStatus status = Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.AVAILABLE.getName()).build();
        // The key is the data file's username, the same key that statusOf and getAgentDirectories
        // look up.
        userStatuses.put(demoUser.getUsername(), status);
        logger.info("Demo PBX logged in {}", demoUser.getUsername());
        // The login action event is sent before the status event, and both carry the new available
        // status.
        psEventListener.handleEvent(new AgentActionEvent(demoUser.toBuilder().setStatus(status).build(),
                AgentActionEvent.LOGIN_ACTION, "success"));
        sendAgentStatusEvent(demoUser, status);
    }

    @Override
    protected void logoutUser(Ccm.User user) throws TccException {
        Ccm.User demoUser = findUser(user);
        // Removing the entry is what logs the agent out. statusOf then yields the OFFLINE default,
        // so both events below report OFFLINE.
        userStatuses.remove(demoUser.getUsername());
        logger.info("Demo PBX logged out {}", demoUser.getUsername());
        psEventListener.handleEvent(new AgentActionEvent(demoUser.toBuilder().setStatus(statusOf(demoUser)).build(),
                AgentActionEvent.LOGOUT_ACTION, "success"));
        sendAgentStatusEvent(demoUser, statusOf(demoUser));
    }

    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) throws Exception {
        // Delegates with a null device, so the call created by the overload below carries no
        // device.
        originateCall(extension, null, phoneToCall);
    }

    /**
     * The new outbound call rings the other party; its answer comes in through
     * DemoCallManager.emulateCallEvent.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall)
            throws Exception {
        // Only extensions listed in the data file may place calls, compared by exact number.
        if (!isDemoExtension(extension.getNumber())) {
            throw new TccException("No extension " + extension.getNumber() + " on the Demo PBX",
                    TccException.ErrorCode.EXTENSION_DOES_NOT_EXIST);
        }
        // The call belongs to the agent's extension, with phoneToCall as the other party.
        DemoCall call = DemoCallManager.INSTANCE.createCall(extension.getNumber(), phoneToCall, PSCallDirection.Outbound);
        call.setDevice(device);
        // The Ringing event goes out at once. The later Connected state has to be driven from
        // outside, as the method comment says.
        changeStatus(call, PSCallStatus.Ringing);
    }

    @Override
    protected void answerCall(DemoCall call, Ccm.User user) {
        // Answer, hold, retrieve and hang-up each map to one status change. The user and endpoint
        // arguments are not used.
        changeStatus(call, PSCallStatus.Connected);
    }

    @Override
    protected void holdCall(DemoCall call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        changeStatus(call, PSCallStatus.Held);
    }

    @Override
    protected void retrieveCall(DemoCall call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        changeStatus(call, PSCallStatus.Connected);
    }

    @Override
    protected void hangupCall(DemoCall call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        changeStatus(call, PSCallStatus.Hangup);
    }

    @Override
    protected void muteCall(DemoCall call, Ccm.Extension muteExt) {
        // Mute and unmute only set a flag on the call. Unlike the status changes, they send no
        // event to the listener.
        call.setMuted(true);
        logger.info("Muted {}", call);
    }

    @Override
    protected void unmuteCall(DemoCall call, Ccm.Extension unmuteExt) {
        call.setMuted(false);
        logger.info("Unmuted {}", call);
    }

    @Override
    public void sendDTMF(DemoCall call, Ccm.User user, String dtmfKey) {
        // The digits are appended to the call's record. No event is emitted.
        call.addDtmfDigits(dtmfKey);
        logger.info("Sent DTMF {} on {}", dtmfKey, call);
    }

    /**
     * Blind transfer: the agent's call ends; the other party rings the target when it is a Demo PBX
     * extension.
     */
    @Override
    protected void transferCall(DemoCall call, Ccm.Extension transferToExt, Ccm.Endpoint endpointTarget) {
        // The target is checked by the endpoint's name; transferToExt is not used. For a target
        // outside the data file, the original call is only hung up.
        if (isDemoExtension(endpointTarget.getName())) {
            // The new leg belongs to the target extension, with the original caller's number as
            // its other party, and it is inbound to the target.
            DemoCall transferred = DemoCallManager.INSTANCE.createCall(endpointTarget.getName(),
                    call.getPhoneNumber(), PSCallDirection.Inbound);
            // The parentId links the new leg to the call it replaces.
            transferred.setParentId(call.getId());
            // The target's Ringing event is sent before the original call's Hangup event below.
            changeStatus(transferred, PSCallStatus.Ringing);
        }
        changeStatus(call, PSCallStatus.Hangup);
    }

    /**
     * Starts a consult: the call is held and a new call from the agent rings the target.
     */
    @Override
    protected void conferenceCall(DemoCall conferenceCall, Ccm.Extension confExt, Ccm.Endpoint endpointTarget) {
        // The original call is put on hold before the consult leg exists, so its Held event comes
        // first.
        changeStatus(conferenceCall, PSCallStatus.Held);
        // The consult leg runs from confExt to the endpoint's name, as an outbound call from the
        // agent.
        DemoCall consultCall = DemoCallManager.INSTANCE.createCall(confExt.getNumber(), endpointTarget.getName(),
                PSCallDirection.Outbound);
        // This parentId is what getConsultCall later uses, through findChildCall, to find this leg
        // from the held call.
        consultCall.setParentId(conferenceCall.getId());
        changeStatus(consultCall, PSCallStatus.Ringing);
    }

    /**
     * The consult call joins the held call, which is connected again with all parties: its event carries
     * the Conference tag, since the consult leg's hang-up made PSEventProcessor retag it Consult.
     */
    @Override
    protected void completeConferenceCall(DemoCall confCall, Ccm.Extension confExt, Ccm.Extension extensionToAdd) {
        // getConsultCall throws IllegalStateException when no consult leg exists. The consult leg
        // is hung up before the held call is reconnected.
        changeStatus(getConsultCall(confCall), PSCallStatus.Hangup);
        // This is the only status change that passes an explicit CallTag, through the
        // four-argument overload. All other changes go through changeStatus without one.
        DemoCallManager.INSTANCE.changeStatus(confCall, PSCallStatus.Connected, CallTag.Conference, psEventListener);
    }

    @Override
    protected void cancelConferenceCall(DemoCall confCall, Ccm.Extension confExt, Ccm.Extension extensionToAdd) {
        // Cancelling a conference and cancelling a warm transfer have the same effect.
        // extensionToAdd is not used.
        endConsultCall(confCall);
    }

    @Override
    protected void cancelTransferCall(DemoCall transferCall, Ccm.Extension transferToExt, Ccm.Extension extensionToAdd) {
        endConsultCall(transferCall);
    }

    /**
     * The consult call of the held call hangs up and the held call is connected again.
     */
    private void endConsultCall(DemoCall call) {
        // The consult leg's Hangup event precedes the held call's Connected event.
        changeStatus(getConsultCall(call), PSCallStatus.Hangup);
        changeStatus(call, PSCallStatus.Connected);
    }

    /**
     * The agent leaves both calls; the other party is connected to the consulted party, which
     * gets that call when it is a Demo PBX extension.
     */
    @Override
    protected void completeTransferCall(DemoCall transferCall, Ccm.Extension transferToExt, Ccm.Extension extensionToAdd) {
        // The consult leg's phone number is the party that was consulted. When it matches an
        // extension in the data file, that extension receives the original caller.
        DemoCall consultCall = getConsultCall(transferCall);
        if (isDemoExtension(consultCall.getPhoneNumber())) {
            DemoCall transferred = DemoCallManager.INSTANCE.createCall(consultCall.getPhoneNumber(),
                    transferCall.getPhoneNumber(), PSCallDirection.Inbound);
            transferred.setParentId(transferCall.getId());
            // The new leg starts as Connected and skips Ringing.
            changeStatus(transferred, PSCallStatus.Connected);
        }
        // Both of the agent's legs end after the new leg exists: first the consult leg, then the
        // original.
        changeStatus(consultCall, PSCallStatus.Hangup);
        changeStatus(transferCall, PSCallStatus.Hangup);
    }

    @Override
    protected TfCallUserData getUserToUserInfo(DemoCall call) {
        // The demo carries no user-to-user data.
        return null;
    }

    @Override
    protected String getUserStatus(Ccm.User user) throws TccException {
        // A logged-out agent reports the OFFLINE name, and an unknown username throws.
        return statusOf(findUser(user)).getStatus();
    }

    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) throws TccException {
        Ccm.User demoUser = findUser(user);
        // Any status is stored as given, including a name that appears in none of the status lists
        // below. The event then carries its name and reason code.
        userStatuses.put(demoUser.getUsername(), status);
        sendAgentStatusEvent(demoUser, status);
    }

    @Override
    protected void setCallData(DemoCall call, Ccm.User user, List<Ccm.QueryParam> queryParams) {
        logger.info("Call data {} for {}", queryParams, call);
    }

    /**
     * Each status list holds a single AgentStatusType. The ready entry matches what loginUser
     * sets, and the logout entry matches the default used by statusOf.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        return Collections.singletonList(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.BUSY.getName()).build());
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        return Collections.singletonList(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.AVAILABLE.getName()).build());
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        return Collections.singletonList(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.OFFLINE.getName()).build());
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        return Collections.singletonList(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.WRAPUP.getName()).build());
    }

    /**
     * One "agent" entry a user, labelled with the username, carrying its status and extensions,
     * filtered by the query strings; the asking agent is left out.
     */
    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams params) {
        // Entries are built for every user except the one asking, so the total count excludes that
        // agent.
        Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
        for (Ccm.User user : data.getUsersList()) {
            // The asking agent is recognised by comparing the username with params.getAgentId().
            if (user.getUsername().equals(params.getAgentId())) {
                continue;
            }
            Ccm.AgentDirectoryEntry.Builder entry = Ccm.AgentDirectoryEntry.newBuilder()
                    .setLabel(user.getUsername())
                    .setType("agent")
                    .setStatus(statusOf(user));
            // Each of the user's extensions becomes an Extension endpoint named by its number.
            user.getExtensionsList().forEach(extension -> entry.addEndpoints(Ccm.Endpoint.newBuilder()
                    .setName(extension.getNumber()).setType(Ccm.Endpoint.Type.Extension)));
            dirs.add(entry.build());
        }
        // Filtering happens only when query strings are given; otherwise every entry matches.
        Collection<Ccm.AgentDirectoryEntry> matched = params.getQueryStrings().isEmpty()
                ? dirs : filterDirectories(dirs, params.getQueryStrings());
        // Total counts the entries before filtering and matched counts those after. For example,
        // with 5 users including the asking agent and one query hit, total is 4 and matched is 1.
        return Ccm.CcmResponse.newBuilder()
                .addAllAgentDirectories(matched)
                .putCounts("agent", Ccm.Counts.newBuilder().setTotal(dirs.size()).setMatched(matched.size()).build());
    }

    @Override
    protected boolean validateConfigProperty(Properties config, String key) {
        // No key is accepted as valid, which fits getPropertiesToConfigure offering none.
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        return String.format("Demo PBX: %d users, %d extensions, %d devices", data.getUsersCount(),
                data.getExtensionsCount(), data.getDevicesCount());
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Demo PBX shut down");
        return true;
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        // There are no debug commands: the command is logged and no result is returned.
        logger.info("Demo PBX has no debug commands: {}", debugCommand.getCommand());
        return null;
    }

    @Override
    protected JsonObject getCapabilities() {
        // The builder starts from the default capabilities. The call-control sub-builder is given
        // the nine controls that the methods above implement and is then added back.
        CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();
        CapabilitiesBuilder callControlBuilder = builder.getBuilder(CallSupportedCapability.CALL_CONTROLS);

        callControlBuilder.thenAddSupported(CallSupportedCapability.ANSWER)
                .thenAddSupported(CallSupportedCapability.DIAL)
                .thenAddSupported(CallSupportedCapability.HOLD)
                .thenAddSupported(CallSupportedCapability.MUTE)
                .thenAddSupported(CallSupportedCapability.SEND_DTMF)
                .thenAddSupported(CallSupportedCapability.BLIND_TRANSFER)
                .thenAddSupported(CallSupportedCapability.WARM_TRANSFER)
                .thenAddSupported(CallSupportedCapability.CONFERENCE)
                .thenAddSupported(CallSupportedCapability.HANGUP);

        builder.addBuilder(callControlBuilder, true);

        // Agent status and agent directory are declared at the top level, matching setUserStatus
        // and getAgentDirectories.
        builder.thenAddSupported(AgentSupportedCapability.AGENT_STATUS)
                .thenAddSupported(AgentSupportedCapability.AGENT_DIRECTORY);

        return builder.toJson();
    }

    @Override
    public PsStatus getPhoneSystemStatus() {
        // The status always reports connected, since there is no external link that could fail.
        return new PsStatus(new ServerStatus("demopbx.connection.status", true));
    }

    private void changeStatus(DemoCall call, PSCallStatus status) {
        // Every status change goes through the shared call manager together with the listener, so
        // the stored call and the emitted event stay in step.
        DemoCallManager.INSTANCE.changeStatus(call, status, psEventListener);
    }

    private DemoCall getConsultCall(DemoCall call) {
        // The consult leg is the child call whose parentId was set in conferenceCall.
        DemoCall consultCall = DemoCallManager.INSTANCE.findChildCall(call);
        if (consultCall == null) {
            throw new IllegalStateException("No consult call for " + call);
        }
        return consultCall;
    }

    private boolean isDemoExtension(String number) {
        // A linear scan of the data file's extensions by exact number; null or unknown numbers
        // give false.
        return data.getExtensionsList().stream().anyMatch(extension -> extension.getNumber().equals(number));
    }

    /**
     * The data file's user of the same username.
     */
    private Ccm.User findUser(Ccm.User user) throws TccException {
        // Users are matched by username only. The data file's copy is returned, so callers use its
        // extensions rather than those of the user passed in.
        for (Ccm.User demoUser : data.getUsersList()) {
            if (demoUser.getUsername().equals(user.getUsername())) {
                return demoUser;
            }
        }
        throw new TccException("No agent " + user.getUsername() + " on the Demo PBX",
                TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
    }

    private Ccm.UserStatus statusOf(Ccm.User user) {
        // A fresh OFFLINE status is built on every miss, which is how logged-out and
        // never-logged-in agents read.
        return userStatuses.getOrDefault(user.getUsername(),
                Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.OFFLINE.getName()).build());
    }

    private void sendAgentStatusEvent(Ccm.User user, Ccm.UserStatus status) {
        AgentStatusEvent agentStatusEvent = new AgentStatusEvent(user.toBuilder().setStatus(status).build(),
                status.getStatus(), getAnyExtension(user));
        agentStatusEvent.setReason(status.getReasonCode());
        psEventListener.handleEvent(agentStatusEvent);
    }
}
