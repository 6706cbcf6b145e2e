/*
 * UCCX variant of the Finesse adapter that performs blind transfers and keeps track of who took
 * part in them. transferCall records the initiator and the target under the calling party's
 * number, then asks the Finesse REST client to transfer, using a cache-resolved user for the
 * initiating extension. The same map is handed by reference to each UccxAgentData built for an
 * authentication handler. It is also saved into and restored from adapter snapshots, alongside the
 * parent's data.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.google.gson.Gson;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUccxAdapter extends CiscoFinesseAdapter {
    private final static Logger logger = LoggerFactory.getLogger(CiscoUccxAdapter.class);

    // Key - number of the party that originated the call
    // Value - transfer initiator and transfer target numbers of the blind transfer
    public Map<String, List<String>> finesseBlindTransferData = new ConcurrentHashMap<>();

    @Override
    protected FinesseAgentData<?> prepareAgentDataForAuthHandler(String extensionNr, String userOriginalUsername) {
        // getInstance enforces the call order: extension number, then username, then the optional
        // setters and build. The transfer map is passed as is, not copied.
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

    @Override
    protected void transferCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        // The endpoint's name becomes the target extension number.
        final Ccm.Extension extensionToTransfer = Ccm.Extension.newBuilder()
                .setNumber(endpointToTransfer.getName())
                .build();
        logger.info("transferCall(): callHandle: {}, extension: {}, extensionToTransfer: {} ", new Gson().toJson(callHandle), extension, extensionToTransfer);

        // With no initiating extension, nothing is recorded and no transfer is sent.
        if (extension == null) {
            logger.error("transferCall(): failed to blind transfer call. Reason: user may not be logged in.");
            return;
        }
        // A user that holds only the initiating extension is the argument to getUserFromCache.
        final Ccm.User user = Ccm.User.newBuilder()
                .addExtensions(extension)
                .build();
        try {
            // The transfer entry is stored before the REST call, so it remains in the map even if
            // the request below throws. Failures are only logged.
            addBlindTransferDataEntry(callHandle, extension, extensionToTransfer);
            Ccm.User cacheUser = getUpdateUser(getUserFromCache(user));
            RestClient restClient = FinesseUtils.getRestClient(currentHost, adminUser, proxyData);
            restClient.blindTransfer(cacheUser, callHandle, extensionToTransfer);
        } catch (Exception e) {
            logger.error("transferCall(): failed to transfer call: ", e);
        }
    }

    protected void addBlindTransferDataEntry(CiscoFinesseCall callHandle, Ccm.Extension transferInitiator, Ccm.Extension transferTarget) {
        String transferInitiatorNumber = transferInitiator.getNumber();
        String transferTargetNumber = transferTarget.getNumber();
        // The call's from-address identifies the caller. Example: caller 5550100 transferred by
        // 2001 to 2002 stores 5550100 -> [2001, 2002].
        String originateCallerNumber = callHandle.getFromAddress();

        List<String> blindTransferParticipants = new ArrayList<>();
        blindTransferParticipants.add(transferInitiatorNumber);
        logger.debug("addBlindTransferDataEntry(): added transfer initiator number: {} to blindTransferParticipants list.", transferInitiatorNumber);
        blindTransferParticipants.add(transferTargetNumber);
        logger.debug("addBlindTransferDataEntry(): added transfer target number: {} to blindTransferParticipants list.", transferTargetNumber);
        finesseBlindTransferData.put(originateCallerNumber, blindTransferParticipants);
        logger.debug("addBlindTransferDataEntry(): transferring call originated by: {}; initiator: {} transferred call to {}. ", originateCallerNumber, transferInitiatorNumber, transferTargetNumber);
    }

    @Override
    public byte[] getSnapshot() {
        Map<String, Object> container = super.getSnapshotContainer();
        try {
            // Adds the transfer map to the parent's snapshot container under the key
            // UccxBlindTransferDetails, and the whole container is then serialized by toByte.
            container.put(SnapshotData.UCCX_BLIND_TRANSFER_DETAILS.toString(), finesseBlindTransferData);
        } catch (Exception e) {
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to retrieve CiscoFinesseAdapter snapshot.", e);
        }

        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        super.setSnapshot(data);
        // The parent restores its state first. Because of type erasure, only the Map cast is
        // checked here, not the element types. putAll merges the entries, so existing entries
        // survive unless the snapshot has the same caller. A missing key leaves the map unchanged.
        Map<String, List<String>> blindTransferDetails = (Map<String, List<String>>) data.get(SnapshotData.UCCX_BLIND_TRANSFER_DETAILS.toString());
        if (blindTransferDetails != null) {
            finesseBlindTransferData.putAll(blindTransferDetails);
        }
    }

    /**
     * Snapshot keys. toString returns the stored name, and that name is the key written into the
     * container.
     */
    private enum SnapshotData {
        UCCX_BLIND_TRANSFER_DETAILS("UccxBlindTransferDetails");

        private final String name;

        SnapshotData(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
