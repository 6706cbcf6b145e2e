package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the UCCE adapter, blind-transfer data here is keyed by the calling party's number and
 * holds the initiator and target numbers.
 */
public class CiscoUccxAdapter extends CiscoFinesseAdapter {

    private static final Logger logger  = LoggerFactory.getLogger(CiscoUccxAdapter.class);

    /**
     * Each value lists the initiator first and the target second. The map is also handed to the
     * agent data builder and the snapshot.
     */
    public Map<String, List<String>> finesseBlindTransferData = new ConcurrentHashMap<>();

    @Override
    protected FinesseAgentData<?> prepareAgentDataForAuthHandler(String extensionNr, String userOriginalUsername) {
        return UccxAgentData.UccxAgentDataBuilder.getInstance()
                                                .setExtensionNr(extensionNr)
                                                .setUserUsername(userOriginalUsername)
                                                .setCaches(callsCache, extensionCache, notificationsCache)
                                                .setCiscoFinesseConfig(config)
                                                .setPsEventListener(psEventListener)
                                                .setUserLoginMapper(userLoginMapper)
                                                .setXmppClientMap(xmppClientMap)
                                                .setExecutorService(executorService)
                                                .setAdminUser(adminUser)
                                                .setConferenceData(conferenceData)
                                                .setFinesseBlindTransferData(finesseBlindTransferData)
                                                .build();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void transferCall(FinesseCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        // 1. Initialising local variables.
        var extensionToTransfer = Ccm.Extension.newBuilder()
                                                .setNumber(endpointToTransfer.getName())
                                                .build();

        logger.info("[BLIND_TRANSFER] callHandle: {}, initiator: {}, target: {} ", new Gson().toJson(callHandle), extension, extensionToTransfer);

        if (extension == null) {
            logger.error("Failed to blind transfer call - user may not be logged in.");
            return;
        }

        try {
            var user = Ccm.User.newBuilder().addExtensions(extension).build();
            var cacheUser = this.getUpdateUser(getUserFromCache(user));

            // Checked before storing, so a rejected transfer leaves the map untouched. The
            // exception is only logged below.
            if (userTriesToBlindTransferCallToOneself(extension, endpointToTransfer)) {
                throw new TccException(TccException.ErrorCode.ATTEMPT_TO_CALL_ONESELF);
            } else {
                // 2. Adding blind transfer data to finesseBlindTransferData map.
                this.addBlindTransferDataEntry(callHandle, extension, extensionToTransfer);

                // 3. Performing call.
                var restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
                restClient.blindTransfer(cacheUser, callHandle, extensionToTransfer);
            }
        } catch (Exception e) {
            logger.error("Failed to blind transfer call: ", e);
        }
    }

    /**
     * Adds data to finesseBlindTransferData map. The attempt e.g. can be: <br>
     *              transferInitiator - <b> 111222 </b> <br>
     *              transferTarget - 333222     <br>
     *   And the call data is:                  <br>
     *              fromAddress - 999222        <br>
     *   The data that will be added to finesseBlindTransferData cache will look as follows:
     *              Key for which list will be retrieved -> 999222 (only call originator number); <br>
     *              And the data from transferInitiator and transferTarget will be added to list.
     * @param callHandle - call being transferred; its from address is used as the key.
     * @param transferInitiator - extension that initiated the blind transfer.
     * @param transferTarget - call target to whom call will be transferred.
     */
    protected void addBlindTransferDataEntry(FinesseCall callHandle, Ccm.Extension transferInitiator, Ccm.Extension transferTarget) {
        // 1. Initialising local variables.
        final var transferInitiatorNumber = transferInitiator.getNumber();
        final var transferTargetNumber = transferTarget.getNumber();
        // The key is the call's from address, not the initiator, so a later transfer of a call
        // from the same caller replaces the entry.
        final var originateCallerNumber = callHandle.getFromAddress();
        final var blindTransferParticipants = new ArrayList<String>();

        // 2. Adding participants to list.
        blindTransferParticipants.add(transferInitiatorNumber);
        blindTransferParticipants.add(transferTargetNumber);

        // 3. Putting data to cache.
        this.finesseBlindTransferData.put(originateCallerNumber, blindTransferParticipants);
        logger.debug("Created blind transfer data cache entry: transferring call originated by: {}; initiator: {} transferred call to {}.",
                     originateCallerNumber, transferInitiatorNumber, transferTargetNumber);
    }

    /**
     * The string value is the snapshot map key, so renaming it leaves this field unrestored from
     * existing snapshots.
     */
    private enum SnapshotData {
        UCCX_BLIND_TRANSFER_DETAILS("UccxBlindTransferDetails");

        private final String name;

        SnapshotData(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    @Override
    public byte[] getSnapshot() {
        var container = super.getSnapshotContainer();

        try {
            container.put(SnapshotData.UCCX_BLIND_TRANSFER_DETAILS.toString(), this.finesseBlindTransferData);
        } catch (Exception e) {
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to retrieve CiscoUccxAdapter snapshot.", e);
        }

        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        // Parent state is restored first. Entries are then merged into the current map when the
        // snapshot holds this key.
        super.setSnapshot(data);

        Map<String, List<String>> blindTransferDetails = (Map<String, List<String>>)
                data.get(SnapshotData.UCCX_BLIND_TRANSFER_DETAILS.toString());
        if (blindTransferDetails != null) {
            this.finesseBlindTransferData.putAll(blindTransferDetails);
        }
    }
}
