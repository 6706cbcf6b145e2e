/*
 * Keeps every active call in memory as a process-wide singleton whose state lives in static
 * fields. Calls are stored in callCache under a key built from their participants.
 * callIdParticipantHashCache maps a connection id to that key, and participantsConnectionMapping
 * maps a phone-system connection id plus extension to the participants, so both lead back to the
 * same key. removeCall moves a call into secondaryCallCache, where it stays findable until the
 * entry expires. getSnapshot and setSnapshot turn all five structures into a keyed map and back,
 * replacing the static fields wholesale on restore.
 */
package com.evbenex.tcc.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.snapshot.Snapshot;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm.Extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds all calls in context of two participants concept
 * <p>
 * CallManager saves all Calls accessible by Participants (extension1 and extension2).
 */
public class CallManager implements Snapshot {
    private static final Logger logger = LoggerFactory.getLogger(CallManager.class);
    // callCache key is built from the call participants
    private static ConcurrentHashMap<String, TenfoldCall> callCache;
    /**
     * Holds calls after removeCall so late lookups can still find them; each entry expires a fixed
     * time after it was written, set from config in the constructor.
     */
    private static Cache<String, TenfoldCall<?>> secondaryCallCache;
    /**
     * Maps a connection id to its callCache key; addCall adds the entry and removeCall drops it
     * together with the call.
     */
    private static HashMap<String, String> callIdParticipantHashCache;
    /**
     * The key is the main and other extension joined by an underscore, and the value is the
     * consult call's parent PBX call id.
     */
    private static HashMap<String, String> extensionsParentPbxCallIdMapping;
    private static ParticipantsConnectionMapping participantsConnectionMapping;

    /**
     * Created eagerly when the class loads, and the constructor reads MainVerticle.appConfig, so
     * the config must be loaded before CallManager is first touched.
     */
    private static final CallManager inst = new CallManager();

    private CallManager() {
        callCache = new ConcurrentHashMap<>();
        callIdParticipantHashCache = new HashMap<>();
        extensionsParentPbxCallIdMapping = new HashMap<>();
        // The default is 2 * 60 * 1000 = 120000 ms, so removed calls stay in the secondary cache
        // for two minutes unless configured otherwise.
        int removeCallFromSecondaryCacheAfterMs = MainVerticle.appConfig.getInt("app.callmanager.removecallfromsecondarycacheafterms", 2 * 60 * 1000);
        secondaryCallCache = CacheBuilder.newBuilder().
                expireAfterWrite(removeCallFromSecondaryCacheAfterMs, TimeUnit.MILLISECONDS).build();
        participantsConnectionMapping = new ParticipantsConnectionMapping();
    }

    public static CallManager getInstance() {
        return inst;
    }

    /**
     * Looks only in the active cache; returns null when no call has the key built from these
     * participants.
     */
    public TenfoldCall<?> findCallByExtensions(Collection<Extension> extensions) {
        logger.debug("Trying to find call by call participants: {}", extensions);
        String hash = TenfoldCall.createTfCallKey(extensions);
        return callCache.get(hash);
    }

    public TenfoldCall<?> findCallByExtensions(String extension, String phoneNumber) {
        logger.debug("Trying to find call by call participants: {} - {}", extension, phoneNumber);
        String hash = TenfoldCall.createTfCallKey(extension, phoneNumber);
        return callCache.get(hash);
    }

    /**
     * Returns null when the configured phone system cannot use connection ids, or when the mapping
     * has no participants for this extension and id. Otherwise the participants are resolved to a
     * key and looked up as in findCallByExtensions. A phone system must be configured, as it is
     * read without a null check.
     */
    public TenfoldCall<?> findCallByPsConnectionIdAndExt(String extension, String psConnectionId) {
        PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        if(!phoneSystem.getProperties().canUseConnectionId()){
            return null;
        }
        logger.debug("Trying to find call by connectionId: {}", psConnectionId);
        Collection<Extension> extensions = participantsConnectionMapping.getExtensionsByConnectionIdAndExt(extension, psConnectionId);
        if(extensions == null) {
            logger.warn("Extensions for psConnectionId: {} not found", psConnectionId);
            return null;
        }
        return findCallByExtensions(extensions);
    }

    /**
     * Scans all active calls in turn and returns the first whose phone system connection id equals
     * the argument, or null; the argument must not be null, since equals is called on it.
     */
    public TenfoldCall<?> findParentCallByPsConnectionId(String psParentConnectionId) {
        logger.debug("Trying to find call by parent connectionId: {}", psParentConnectionId);
        return getInstance().findAllCalls().stream()
            .filter(c -> psParentConnectionId.equals(c.getPhoneSystemConnectionId()))
            .findFirst()
            .orElseGet(() -> {
                logger.warn("Extensions for parent psConnectionId: {} not found", psParentConnectionId);
                return null;
            });
    }

    /**
     * Uses the same key as findCallByExtensions, but falls back to calls removed within the
     * secondary cache's expiry window.
     */
    public TenfoldCall<?> findCallByExtensionsIncludingLastRemovedCalls(Collection<Extension> extensions) {
        String hash = TenfoldCall.createTfCallKey(extensions);
        TenfoldCall<?> tenfoldCall = callCache.get(hash);
        if(tenfoldCall == null) {
            tenfoldCall = secondaryCallCache.getIfPresent(hash);
        }
        return tenfoldCall;
    }

    /**
     * A two-step lookup through the connection id index; it returns null when the id is unknown,
     * and also when the index points at a key that no longer holds a call.
     */
    public TenfoldCall findCallById(String id) {
        String hash = callIdParticipantHashCache.get(id);
        if (hash != null) {
            return callCache.get(hash);
        } else {
            logger.info("Failed to find call using Connection Id");
            return null;
        }
    }

    public Collection<TenfoldCall> findAllCalls() {
        // Returns the map's live values view rather than a copy, so it reflects later adds and
        // removes.
        return callCache.values();
    }

    /**
     * Registers the call in all three lookups: by its hash, by its connection id and, only when it
     * has a phone system connection id, by that id and its main extension number. A second call
     * with the same hash replaces the first in callCache.
     */
    public void addCall(TenfoldCall call) {
        logger.info("Adding call to local In-memory Cache: {}", call.getConnectionId());
        String callHash = call.getCallHash();
        callCache.put(callHash, call);
        callIdParticipantHashCache.put(call.getConnectionId(), callHash);
        Collection<Extension> extensions = call.getParticipants();
        String phoneSystemConnectionId = call.getPhoneSystemConnectionId();
        if(phoneSystemConnectionId != null) {
            logger.debug("Adding call with phone system connection id: {} to cache", phoneSystemConnectionId);
            participantsConnectionMapping.put(call.getExtension().getNumber(), phoneSystemConnectionId, extensions);
        }
    }

    /**
     * Removes by the given participants first. When the event carries a phone system connection
     * id, the mapping entry for the event's extension and that id is dropped. If nothing was found
     * by the given participants, the participants stored under that id are tried instead. Without
     * an id, the mapping is cleared by participants. The log lines call next() twice, so when an
     * id is set at least two extensions are required.
     */
    public TenfoldCall<?> removeCall(CallEvent<?> cEvent, Collection<Extension> extensions) {
        TenfoldCall<?> call = removeCall(extensions);
        String phoneSystemConnectionId = cEvent.getPhoneSystemConnectionId();
        Iterator<Extension> extIterator = extensions.iterator();
        if(phoneSystemConnectionId != null) {
            logger.info("Removing call ({} - {}) by phoneSystemConnectionId: {}", extIterator.next().getNumber(), extIterator.next().getNumber(), phoneSystemConnectionId);
            Collection<Extension> extensionsFromCache = participantsConnectionMapping.removeByPhoneSystemConnectionIdAndExt(cEvent.getExtension().getNumber(), phoneSystemConnectionId);
            if(call == null && extensionsFromCache != null) {
                Iterator<Extension> extFromCacheIterator = extensions.iterator();
                logger.info("Removing call ({} - {}) ", extFromCacheIterator.next().getNumber(), extFromCacheIterator.next().getNumber());
                call = removeCall(extensionsFromCache);
            }
        } else {
            participantsConnectionMapping.removeByExtensions(extensions);
        }

        if(call != null) {
            logger.info("Removing call was found");
        }

        return call;
    }

    /**
     * Moves the call from the active cache into the secondary cache under the same key and drops
     * its connection id entry. When no call has the key it returns null and changes nothing. The
     * participant connection mapping is left as it is.
     */
    public TenfoldCall removeCall(Collection<Extension> extensions) {
        String hash = TenfoldCall.createTfCallKey(extensions);
        TenfoldCall<?> callToBeRemoved = callCache.remove(hash);
        if(callToBeRemoved != null){
            logger.info("Removing the call: {}", callToBeRemoved);
            secondaryCallCache.put(hash, callToBeRemoved);
            callIdParticipantHashCache.remove(callToBeRemoved.getConnectionId());
        }
        return callToBeRemoved;
    }

    /**
     * Returns null when no consult parent was stored for this pair; the order of the two
     * extensions matters, because the key is not symmetric.
     */
    public String getConsultParent(String mainExtension, String otherExtension) {
        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        return extensionsParentPbxCallIdMapping.get(mapKey);
    }

    public ParticipantsConnectionMapping getParticipantsConnectionMapping() {
        return participantsConnectionMapping;
    }

    public void removeConsultParent(String mainExtension, String otherExtension) {
        logger.info("Removing consult parent for mainExtension {} and otherExtension {}", mainExtension, otherExtension);
        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        extensionsParentPbxCallIdMapping.remove(mapKey);
    }

    public void addConsultParent(String mainExtension, String otherExtension, String parentPbxCallId) {
        logger.info("Adding consult parentPbxCallId {} for mainExtension {} and otherExtension {}", parentPbxCallId, mainExtension, otherExtension);
        String mapKey = getExtensionsParentPbxCallIdMappingKey(mainExtension, otherExtension);
        extensionsParentPbxCallIdMapping.put(mapKey, parentPbxCallId);
    }

    /**
     * Only the two other-party numbers are normalised with formatPhoneNumber before both the
     * connection mapping and the call are updated; the main extension is used as given.
     */
    public void updateOtherExtension(String mainExtensionStr, String oldOtherExtensionStr, String newOtherExtension) {
        String formattedOldOtherExtensionStr = TenfoldCall.formatPhoneNumber(oldOtherExtensionStr);
        String formattedNewOtherExtensionStr = TenfoldCall.formatPhoneNumber(newOtherExtension);
        participantsConnectionMapping.update(mainExtensionStr, formattedOldOtherExtensionStr, formattedNewOtherExtensionStr);
        updateOtherExtensionFormatted(mainExtensionStr, formattedOldOtherExtensionStr, formattedNewOtherExtensionStr);
    }

    /**
     * Re-keys a call whose other party changed. The call is removed under the old pair, its
     * participant at index 1 is replaced, and it is added again so every index is rebuilt under
     * the new key. For example, main 100 with other 200 changed to 300 moves the call from the
     * 100/200 key to the 100/300 key. It leaves a copy under the old key in the secondary cache
     * and moves any parent PBX id from "100_200" to "100_300".
     */
    private void updateOtherExtensionFormatted(String mainExtensionStr, String oldOtherExtensionStr, String newOtherExtension) {
        Extension mainExtension = Extension.newBuilder().setNumber(mainExtensionStr).build();
        Extension oldOtherExtension = Extension.newBuilder().setNumber(oldOtherExtensionStr).build();
        TenfoldCall<?> tfCall = removeCall(Arrays.asList(mainExtension, oldOtherExtension));

        if (tfCall != null) {
            logger.info("Other participant changed from {} to {} for call with main extension: {}.", oldOtherExtensionStr, newOtherExtension, mainExtensionStr);
            ArrayList<Extension> participants = new ArrayList<>(tfCall.getParticipants());
            // Index 1 is taken as the other party, so the participant list must have at least two
            // entries.
            participants.set(1, Extension.newBuilder().setNumber(newOtherExtension).build());
            tfCall.setParticipants(participants);
            addCall(tfCall);
        } else {
            logger.info("No such call with main extension: {} and other extension: {}", mainExtensionStr, oldOtherExtensionStr);
        }

        String oldMapKey = getExtensionsParentPbxCallIdMappingKey(mainExtensionStr, oldOtherExtensionStr);
        String parentPbxCallId = extensionsParentPbxCallIdMapping.remove(oldMapKey);
        if (parentPbxCallId != null) {
            String newMapKey = getExtensionsParentPbxCallIdMappingKey(mainExtensionStr, newOtherExtension);
            logger.info("Updating mapping of parent pbx call id {} from {} to {}", parentPbxCallId, oldMapKey, newMapKey);
            extensionsParentPbxCallIdMapping.put(newMapKey, parentPbxCallId);
        }
    }

    /**
     * Order-sensitive: ("100", "200") gives "100_200", which differs from ("200", "100").
     */
    private String getExtensionsParentPbxCallIdMappingKey(String mainExtension, String otherExtension) {
        return mainExtension + "_" + otherExtension;
    }

    /**
     * Returns a recently removed call only when its phone system call id equals the given id; a
     * null or empty id returns null without any lookup.
     */
    public TenfoldCall<?> findInSecondaryCache(Collection<Extension> extensions, String phoneSystemId) {
        if(StringUtils.isNotEmpty(phoneSystemId)) {
            String hash = TenfoldCall.createTfCallKey(extensions);
            TenfoldCall<?> tenfoldCall = secondaryCallCache.getIfPresent(hash);
            if(tenfoldCall != null && phoneSystemId.equals(tenfoldCall.getPhoneSystemCallId())) {
                return tenfoldCall;
            }
        }
        return null;
    }

    /**
     * Matches on the call's main extension number only and returns a new list built from the
     * active calls.
     */
    public Collection<TenfoldCall> getCallsForExtension(String extension) {
        return callCache.values().stream()
                .filter(call -> call.getExtension().getNumber().equals(extension))
                .collect(Collectors.toList());
    }

    @Override
    public byte[] getSnapshot() {
        Map<String, Object> container = new HashMap<>();

        // Put in before the try, so this entry is present even when serialising the other
        // structures fails.
        container.put(SnapshotData.CALL_ID_PARTICIPANT_HASH_CODE.toString(), callIdParticipantHashCache);
        try {
            // Each call is prepared for serialisation on its own; a failure is logged and the loop
            // goes on, so one bad call does not stop the snapshot.
            callCache.values().forEach(t -> {
                try {
                    t.onSerialize();
                } catch (Exception e){
                    logger.warn("[SNAPSHOT_SERIALIZATION] Call in Call Cache: {} is not serializable", t, e);
                }
            });
            secondaryCallCache.asMap().values().forEach(t -> {
                try {
                    t.onSerialize();
                } catch (Exception e){
                    logger.warn("[SNAPSHOT_SERIALIZATION] Call in Secondary Call Cache: {} is not serializable", t, e);
                }
            });
            // If any of these conversions throws, the later keys are missing from the container,
            // but the partial container is still returned as bytes.
            container.put(SnapshotData.CALL_CACHE.toString(), SnapshotUtils.toSerializable(callCache));
            container.put(SnapshotData.SECONDARY_CALL_CACHE.toString(), SnapshotUtils.toSerializable(secondaryCallCache));
            container.put(SnapshotData.EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING.toString(), extensionsParentPbxCallIdMapping);
            container.put(SnapshotData.PARTICIPANT_CONNECTION_MAPPING.toString(), SnapshotUtils.toSerializable(participantsConnectionMapping));
        } catch (Exception e){
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to retrieve CallManager snapshot. Calls state will not be recovered", e);
        }

        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        try {
            callIdParticipantHashCache = (HashMap<String, String>) data.get(SnapshotData.CALL_ID_PARTICIPANT_HASH_CODE.toString());

            // These local variables shadow the static fields, so the calls are deserialised before
            // the caches are published, and the static fields are then written through the class
            // name.
            ConcurrentHashMap<String, TenfoldCall> callCache = (ConcurrentHashMap<String, TenfoldCall>) data.get(SnapshotData.CALL_CACHE.toString());
            callCache.values().forEach(TenfoldCall::onDeserialize);

            Cache<String, TenfoldCall<?>> secondaryCallCache = (Cache<String, TenfoldCall<?>>) data.get(SnapshotData.SECONDARY_CALL_CACHE.toString());
            secondaryCallCache.asMap().values().forEach(TenfoldCall::onDeserialize);

            CallManager.callCache = callCache;
            CallManager.secondaryCallCache = secondaryCallCache;
            extensionsParentPbxCallIdMapping = (HashMap<String, String>) data.get(SnapshotData.EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING.toString());
            participantsConnectionMapping = (ParticipantsConnectionMapping) data.get(SnapshotData.PARTICIPANT_CONNECTION_MAPPING.toString());

        }catch(Exception e){
            // On failure only these two mappings are reset to empty. callIdParticipantHashCache
            // may already hold the snapshot's value, and the two call caches keep their previous
            // contents unless they had already been replaced.
            extensionsParentPbxCallIdMapping = new HashMap<>();
            participantsConnectionMapping = new ParticipantsConnectionMapping();
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to set CallManager snapshot. Calls state will not be recovered", e);
        }

    }

    /**
     * Keys of the snapshot map; toString supplies the key text, so the strings must match on the
     * node that writes the snapshot and on the one that reads it.
     */
    private static enum SnapshotData {
        CALL_CACHE("callCache"),
        CALL_ID_PARTICIPANT_HASH_CODE("callIdParticipantHashCache"),
        SECONDARY_CALL_CACHE("secondaryCallCache"),
        EXTENSIONS_PARENT_PBX_CALL_ID_MAPPING("extensionsParentPbxCallIdMapping"),
        PARTICIPANT_CONNECTION_MAPPING("participantsConnectionMapping");

        private final String name;

        SnapshotData(String s) {
            name = s;
        }

        @Override
        public String toString() {
            return name;
        }
    }


}
