/*
 * Base for phone systems where TCC only observes and takes no call control. Every call command and
 * agent status read or write throws NotImplementedException carrying the message given by the
 * subclass. The lookups answer with empty collections, null, or an empty builder. The call type
 * parameter is Object, since no call objects of a concrete type are handled here.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A phone system that takes no call control and no agent status from TCC (Genesys, IPC BlueWave): each such
 * request throws NotImplementedException with the given message, and the status lists are empty. It has no
 * devices, groups, queues, IVR data or HA snapshot of its own.
 */
public abstract class NoCallControlPhoneSystem extends PhoneSystem<Object> {

    private static final Logger logger = LoggerFactory.getLogger(NoCallControlPhoneSystem.class);

    private final String notSupported;

    /**
     * notSupported becomes the message of every NotImplementedException thrown by the command
     * methods, so users see the subclass's own explanation.
     */
    protected NoCallControlPhoneSystem(PHONE_SYSTEM phoneSystem, String notSupported) {
        super(phoneSystem);
        this.notSupported = notSupported;
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        logger.warn("[EXECUTE_DEBUG_COMMAND] Not implemented yet.");
        return null;
    }

    /**
     * The defaults: no call control and no agent status.
     */
    @Override
    protected JsonObject getCapabilities() {
        CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();
        // The call-controls builder is added back with false on top of the default capabilities,
        // and the JSON is built fresh on every call.
        builder.addBuilder(builder.getBuilder(CallSupportedCapability.CALL_CONTROLS), false);
        return builder.toJson();
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        // Devices come back as an empty list, while groups, queues and IVR data below come back as
        // null, so callers must handle both.
        return Collections.emptyList();
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        return null;
    }

    @Override
    protected HashMap<Object, Object> getIvrData() {
        return null;
    }

    @Override
    protected byte[] getSnapshot() {
        Map<String, Object> map = new HashMap<>();
        // An empty map is still serialized, so the HA peer always receives a valid serialized map
        // from this phone system.
        return toByte(map);
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        // The data is not read, so nothing of this phone system changes on the standby.
        logger.info("Received snapshot data");
    }

    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) {
        // This is the pattern for every call command below: it fails at once with notSupported and
        // touches no state.
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void answerCall(Object call, Ccm.User user) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void holdCall(Object call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void retrieveCall(Object call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void hangupCall(Object call, Ccm.User user, Ccm.Endpoint endpointTarget) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void muteCall(Object call, Ccm.Extension muteExt) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void unmuteCall(Object call, Ccm.Extension unmuteExt) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    public void sendDTMF(Object call, Ccm.User user, String dtmfKey) {
        // sendDTMF is public, unlike the other commands, but it fails the same way.
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void transferCall(Object call, Ccm.Extension transferToExt, Ccm.Endpoint endpointTarget) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void conferenceCall(Object conferenceCall, Ccm.Extension confExt, Ccm.Endpoint endpointTarget) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void completeConferenceCall(Object confCall, Ccm.Extension confExt, Ccm.Extension extensionToAdd) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void cancelConferenceCall(Object confCall, Ccm.Extension confExt, Ccm.Extension extensionToAdd) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void cancelTransferCall(Object transferCall, Ccm.Extension transferToExt, Ccm.Extension extensionToAdd) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void completeTransferCall(Object transferCall, Ccm.Extension transferToExt,
                                        Ccm.Extension extensionToAdd) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected TfCallUserData getUserToUserInfo(Object call) {
        // User-to-user data reads as null instead of throwing, so code that only inspects call
        // data keeps working.
        return null;
    }

    @Override
    protected String getUserStatus(Ccm.User user) {
        // Reading and writing an agent's status throws, while the status lists below are empty. A
        // caller listing the available statuses therefore gets nothing instead of an exception.
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected void setCallData(Object call, Ccm.User user, List<Ccm.QueryParam> queryParams) {
        throw new NotImplementedException(notSupported);
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams params) {
        // Returns a builder with nothing set, so an agent directory search yields an empty
        // response.
        return Ccm.CcmResponse.newBuilder();
    }

    @Override
    protected boolean validateConfigProperty(Properties config, String key) {
        // Every configuration property is reported as invalid.
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        // This method throws with its own fixed message, not notSupported.
        throw new NotImplementedException("");
    }
}
