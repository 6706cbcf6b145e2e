/*
 * Represents one call as a Tenfold event of type callevent and converts it to the JSON payload
 * sent on. The constructors copy fields from a phone-system CallEvent, or start from another
 * call's participants, and derive callHash from the participants' numbers. Static helpers
 * normalise participant numbers: a trunk code and an international prefix are stripped, then the
 * global PhoneNumberFormatter is applied. update copies selected attributes from a change event.
 * onSerialize and onDeserialize carry the transient call handle through a snapshot, either as
 * itself or wrapped in a CallContainer.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.SnapshotSerializable;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.failover.CallContainer;
import com.evbenex.tcc.failover.JsonContainer;
import com.evbenex.tcc.manager.CallData.CallDataSource;
import com.evbenex.tcc.manager.psevents.CallAttributesChangeEvent;
import com.evbenex.tcc.manager.psevents.CallAttributesChangeEvent.Attributes;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the phone system's own call handle type. It is held only in call and serializableCall.
 */
public class TenfoldCall<T> extends TfEvent implements Serializable, SnapshotSerializable {

    private final static Logger logger = LoggerFactory.getLogger(TenfoldCall.class);

    private static final String AGENT_CALL_TYPE = "callevent";

    private JsonContainer error;
    private Collection<Extension> participants;
    private Extension extension;
    private String number;
    private String connectionId;
    private String parentConnectionId;
    private String callHash;
    private CallEvent.PSCallStatus status;
    private CallEvent.PSCallDirection direction;
    private CallEvent.PSCallType callType;
    /**
     * Stays -1 only when the type and timestamp constructor is used.
     */
    private long callStart = -1;
    /**
     * Not written by default serialization. onSerialize copies it into serializableCall or
     * callContainer first, and onDeserialize puts it back.
     */
    private transient T call;
    private CallContainer callContainer;
    
    private Collection<CallData> callDataList;
    
    private Device device;
    private CallTag callTag;
    private EventTag eventTag;
    private String phoneSystemCallId;
    private HashMap<String, String> meta;

    private static final long serialVersionUID = 1L;
    private T serializableCall;


    /**
     * Leaves participants null, so no call hash is derived. Any later setParticipants call
     * computes one.
     */
    public TenfoldCall(final String type, long psCreatedTs) {
        super(type, psCreatedTs);
    }

    public TenfoldCall(CallEvent<T> cEvent, final Collection<Extension> formattedExtensions) {

        super(AGENT_CALL_TYPE, cEvent.getCreatedTs());

        error                 = Objects.isNull(cEvent.getError()) ? null : new JsonContainer(cEvent.getError());
        // Generated locally for each call. toJson emits it as pbxCallId, and it differs from the
        // phone-system connection id kept in meta.
        connectionId          = UUID.randomUUID().toString();
        phoneSystemCallId     = cEvent.getCallId();
        extension             = cEvent.getExtension();
        number                = cEvent.getOriginatingPhoneNumber();
        // Uses the wall clock at construction, not the event's createdTs, which instead goes to
        // the base event.
        callStart             = System.currentTimeMillis();
        status                = CallEvent.PSCallStatus.InLimbo;
        direction             = cEvent.getDirection();
        call                  = cEvent.getCallHandle();
        callType              = cEvent.getCallType();
        callDataList          = cEvent.getCallDataList();
        device                = cEvent.getAgentDevice();
        participants          = formattedExtensions;
        meta                  = cEvent.getMeta();
        callTag               = cEvent.getCallTag();
        eventTag              = cEvent.getEventTag();

        // Must run after participants is assigned, since the hash is built from it.
        initCallKey();
    }

    public TenfoldCall(CallEvent<T> cEvent) {
        this(cEvent, cEvent.getParticipants());
    }

    /**
     * Only the timing, status and participants are set here. connectionId, extension, direction
     * and meta stay null until their setters run, and toJson needs all but connectionId.
     */
    public TenfoldCall(Collection<Extension> parentCallparticipants) {
        super(AGENT_CALL_TYPE, System.currentTimeMillis());

        callStart = System.currentTimeMillis();
        status = CallEvent.PSCallStatus.InLimbo;
        participants = parentCallparticipants;

        initCallKey();
    }


    private void initCallKey() {
        callHash = createTfCallKey(participants);
    }

    /**
     * Appends each number followed by an underscore, in iteration order. For example, 101 and
     * 5551234 give 101_5551234_, and an empty collection gives an empty string.
     */
    public static String createTfCallKey(Collection<Extension> extensions) {
        final StringBuilder stringBuilder = new StringBuilder();

        for (Extension extension : extensions) {
            stringBuilder.append(extension.getNumber()).append("_");
        }

        final String callKey = stringBuilder.toString();

        logger.debug("Created call key: {}", callKey);

        return callKey;
    }
    
    /**
     * This form has no trailing underscore. For example, 101 and 5551234 give 101_5551234, which
     * differs from the key the collection form builds for the same pair.
     */
    public static String createTfCallKey(String extension, String phoneNumber) {
        final String callKey = extension + "_" + phoneNumber;
        logger.debug("Created call key: {}", callKey);

        return callKey;
    }
    
    public void setCallData(Collection<CallData> data){
    	callDataList = data;
    }
    
    public Collection<CallData> getCallData(){
    	return callDataList;
    }
    
    public String getCallHash() {
        return callHash;
    }

    public void setCallHash(String callKey) {
        this.callHash = callKey;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String toString() {
        return connectionId;
    }

    public Collection<Extension> getParticipants() {
        return participants;
    }

    /**
     * Recomputes the hash so callHash follows the new participants. setCallHash can still override
     * it afterwards.
     */
    public void setParticipants(Collection<Extension> participants) {
        this.participants = participants;
        initCallKey();
    }

    public CallEvent.PSCallStatus getStatus() {
        return status;
    }

    public void setStatus(CallEvent.PSCallStatus status) {
        this.status = status;
    }

    public T getCall() { return call; }
    
    public void setCall(T connection) {
        this.call = connection;
    }
        
    /**
     * Treats every participant after the first as a callee and returns them in a new list.
     */
    public Collection<Extension> getCallee() {
        return participants.stream().skip(1).collect(Collectors.toList());
    }

    public CallEvent.PSCallDirection getDirection() {
        return direction;
    }

    public void setDirection(CallEvent.PSCallDirection direction) {
        this.direction = direction;
    }

    public Extension getExtension() {
        return extension;
    }

    public CallEvent.PSCallType getType() {
        return callType;
    }

    public void setType(CallEvent.PSCallType type) {
        this.callType = type;
    }

    /**
     * Builds a new list in which each participant keeps its other Extension fields and gets a
     * formatted number. The input is left untouched. Fewer than two participants throws
     * IllegalArgumentException.
     */
    public static Collection<Extension> formatAllParticipants(final Collection<Extension> participants) {
        final Collection<Extension> formattedParticipants = new ArrayList<>();

        if (participants.size() > 1) {
            for (final Extension extension : participants) {
                final String tfNumber = formatPhoneNumber(extension.getNumber());
                final Extension formattedExtension = Extension.newBuilder()
                        .mergeFrom(extension)
                        .setNumber(tfNumber)
                        .build();

                formattedParticipants.add(formattedExtension);

            }
        } else {
            throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
        }

        return formattedParticipants;
    }
    
    /**
     * Changes the given collection in place. Only the last participant whose number differs from
     * tfExtension, compared ignoring case, gets a formatted number. That participant is removed
     * and re-added at the end, so [5551234, 101] with tfExtension 101 becomes [101, formatted
     * 5551234].
     */
    public static void formatParticipants(final Collection<Extension> participants, String tfExtension) {

        Extension formattedExtension = null;
		Extension originalExtension = null;
    	
        if (participants.size() > 1) {
            for (final Extension extension : participants) {
            	
            	if (!extension.getNumber().equalsIgnoreCase(tfExtension)) {
            	
	                final String tfNumber = formatPhoneNumber(extension.getNumber());
	                originalExtension = extension;
	                formattedExtension = Extension.newBuilder()
	                        .mergeFrom(extension)
	                        .setNumber(tfNumber)
	                        .build();
            	}

            }
            
            // The swap happens after the loop so the collection is not modified while being
            // iterated. Nothing changes when every participant matches tfExtension.
            if (formattedExtension != null) {
            	participants.remove(originalExtension);
            	participants.add(formattedExtension);
            }
            
        } else {
            throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
        }
        
    }

    /**
     * Numbers starting with + skip prefix stripping. For others, a configured trunk code is
     * removed, then the default international prefix. With trunk code 9 and prefix 011, 9011441234
     * becomes 441234. The configured formatter, when present, then applies to every number.
     */
    public static String formatPhoneNumber(String tfNumber) {
        if (!tfNumber.startsWith("+")) {
            // The default of -1 turns off trunk code stripping when the setting is absent.
            final int trunkCode = MainVerticle.appConfig.getInt("phonesystem.trunk.code.prefix", -1);

            if (
                    trunkCode >= 0
                    && tfNumber.startsWith(String.valueOf(trunkCode))
            ) {
                // The startsWith check above means the first occurrence removed is the leading
                // trunk code.
                tfNumber = tfNumber.replaceFirst(String.valueOf(trunkCode), "");

                final String internationalPrefix = MainVerticle.appConfig.getString("phonesystem.default.international.call.prefix");

                if (
                        !StringUtils.isEmpty(internationalPrefix)
                        && !StringUtils.isEmpty(tfNumber)
                        && tfNumber.startsWith(internationalPrefix)
                ) {
                    logger.debug("Phone Number will be removed international prefix: Original Phone number: {}", tfNumber);
                    tfNumber = tfNumber.replaceFirst(internationalPrefix, "");
                    logger.debug("Formatted Phone Number after remove international prefix: {}", tfNumber);
                }

            }
        }

        // Runs for numbers with a + too, so every result passes through the formatter once one is
        // registered.
        if (PhoneNumberFormatter.instance != null) {
            logger.debug("Phone Number will be reformatted: Original Phone number: {}", tfNumber);
            tfNumber = PhoneNumberFormatter.instance.formatPhoneNumber(tfNumber);
            logger.debug("Formatted Phone Number: {}", tfNumber);
        }

        return tfNumber;
    }

    /**
     * Builds the event envelope with version, type, optional error and data. Fields are added to
     * jo only near the end, so an exception raised while building data is logged and an empty
     * object is returned. That happens with fewer than two participants, or when extension,
     * status, direction or meta is null.
     */
    public JsonObject toJson() {
        JsonObject jo = new JsonObject();
        try {
        	logger.info("Converting TenfoldCall toJson");

        	String tfNumber = null;
            if (participants.size() <= 1) {
                throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
            }

            final String tfExtension = extension.getNumber();
            // phoneNumber becomes the last participant whose number differs from the call's own
            // extension, ignoring case. It stays null if all of them match.
            for (final Extension extension : participants) {
            	if (!extension.getNumber().equalsIgnoreCase(tfExtension))
            		tfNumber = extension.getNumber();
            }
            
            JsonObject dataJson = new JsonObject();
            dataJson.put("status", status.toString());
            dataJson.put("direction", direction.toString());
            if (callType != null) {
                dataJson.put("callType", callType.toString());
            }
            if (callTag != null) {
                dataJson.put("callTag", callTag.getValue());
            }
            
            // Copies the call's event tag onto the base event as a side effect of serialising.
            super.setTfEventTag(eventTag);
            
            JsonObject metaJson = new JsonObject();
            // Each meta entry becomes a string field of the nested meta object.
            final Iterator metaIterator = meta.entrySet().iterator();
            Map.Entry<String, String> metaHashMapPair;
            while (metaIterator.hasNext()) {
            	metaHashMapPair = (Map.Entry<String, String>)metaIterator.next();
            	metaJson.put(metaHashMapPair.getKey(), metaHashMapPair.getValue());
            }
            dataJson.put("meta", metaJson);
            
            dataJson.put("phoneNumber", tfNumber);
            dataJson.put("extension", tfExtension);
            dataJson.put("pbxCallId", connectionId);
            if (StringUtils.isNotEmpty(phoneSystemCallId)) {
                dataJson.put("phoneSystemCallId", phoneSystemCallId);
            }
            if (parentConnectionId != null) {
                dataJson.put("parentPbxCallId", parentConnectionId);
            }
            
            if (callDataList != null && !callDataList.isEmpty()) {
                JsonArray callDataArray = new JsonArray();
                callDataList.stream().forEach(cd -> callDataArray.add(cd.toJson()));
                dataJson.put("callData", callDataArray);
            }
            
            if (device != null) {
                JsonObject deviceJson = new JsonObject();
                deviceJson.put("id", device.getId());
                deviceJson.put("name", device.getName());
                deviceJson.put("displayName", device.getDisplayName());
                // Missing handset or audio device details become empty strings. The id is the
                // lower-cased name.
                String handset = device.getDeviceDetailMapOrDefault("handset", "");
                JsonObject handsetJson = new JsonObject();
                handsetJson.put("id", handset.toLowerCase());
                handsetJson.put("name", handset);
                deviceJson.put("handset", handsetJson); 
                String audioDevice = device.getDeviceDetailMapOrDefault("audioDevice", "");
                JsonObject audioDeviceJson = new JsonObject();
                audioDeviceJson.put("id", audioDevice.toLowerCase());
                audioDeviceJson.put("name", audioDevice);
                deviceJson.put("audioDevice", audioDeviceJson);
                dataJson.put("device", deviceJson);
            }
            
            // VERSION comes from TfEvent.
            jo.put("version", VERSION);
            jo.put("type", AGENT_CALL_TYPE);
            if (error != null) {
                jo.put("error", new JsonObject(error.getJsonObjectAsString()));
            }
            jo.put("data", dataJson);

        } catch (Exception e)  {
            logger.error("Exception occurred when trying to convert TenfoldCall to json: {}, stack trace: {}, participants: {}",
                     e.getMessage(),
                     e.getStackTrace(),
                     participants != null ? participants : "null"
             );
         }

        return jo;
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentConnectionId() {
        return parentConnectionId;
    }

    public void setParentConnectionId(String parentConnectionId) {
        this.parentConnectionId = parentConnectionId;
    }

        
    public void setDevice(Device device) {
    	this.device = device;
    }
    
    public CallTag getCallTag() {
    	return callTag;
    }
    
    public void setCallTag(CallTag tag) {
    	this.callTag = tag;
    }

    public Device getDevice() {
    	return device;
    }

    /**
     * Copies from the event only the attributes it lists, each through its setter. A null event or
     * an empty attribute list is logged and ignored, and any other attribute value is logged as
     * unknown.
     */
    public void update(CallAttributesChangeEvent<T> mutableAttributeCallEvent) {
        if (mutableAttributeCallEvent == null) {
            logger.error("Failed update TenfoldCall. Reason: MutableCallEvent is null");
            return;
        }
        Collection<Attributes> attributes = mutableAttributeCallEvent.getAttributes();

        if (attributes == null || attributes.isEmpty()) {
            logger.error("Failed to update TenfoldCall. Reason: Attributes is empty or null");
            return;
        }

        attributes.forEach((attr) -> {
            switch (attr) {
                case Call:
                    setCall(mutableAttributeCallEvent.getCallHandle());
                    break;
                case Type:
                    setType(mutableAttributeCallEvent.getCallType());
                    break;
                case Device:
                    setDevice(mutableAttributeCallEvent.getAgentDevice());
                    break;
                case Direction:
                    setDirection(mutableAttributeCallEvent.getDirection());
                    break;
                case Number:
                    setNumber(mutableAttributeCallEvent.getOriginatingPhoneNumber());
                    break;
                case Extension:
                    setExtension(mutableAttributeCallEvent.getExtension());
                    break;
                default:
                    logger.error("Failed to update TenfoldCall. Unknown attribute to update - {}", attr);
            }
        });
    }

    /**
     * Overwrites the creation timestamp held in the TfEvent base.
     */
    public void setEventCreatedTs(long timestamp) {
        psEventCreatedTs = timestamp;
    }
    
    /**
     * Produces text such as call - id: 101 - 5551234. A missing first or second participant is
     * shown as an empty string.
     */
    public String printParticipantsInfo() {
    	String firstParticipant = "";
        String secondParticipant = "";
        
        final Iterator<Extension> participantsIterator = participants.iterator();
        if (participantsIterator.hasNext()) {
        	firstParticipant = participantsIterator.next().getNumber();
        }
        if (participantsIterator.hasNext()) {
        	secondParticipant = participantsIterator.next().getNumber();
        }
        
        return String.format("call - %s: %s - %s", connectionId, firstParticipant, secondParticipant);    	
    }
    
    /**
     * Creates the list on first use, so calls built without call data can still collect entries.
     */
    public void addCallData(String key, Object value, CallDataSource source) {
		CallData cd = new CallData(key, value, source);
		if (callDataList == null) {
			callDataList = new ArrayList<CallData>();
		}
		callDataList.add(cd);	
	}
    
    /**
     * Reads the phone system's connection id from meta, which is separate from the local
     * connectionId. Like the parent lookup below, it requires meta to be non-null.
     */
    public String getPhoneSystemConnectionId() {
        return meta.get("connectionId");
    }

    public String getParentPhoneSystemConnectionId() {
        return meta.get("parentConnectionId");
    }

    public String getPhoneSystemCallId() {
        return phoneSystemCallId;
    }

    /**
     * A Serializable handle is kept as it is and the method returns early, so callDataList is not
     * passed to SnapshotUtils in that case. Any other non-null handle is wrapped in a
     * CallContainer.
     */
    @Override
    public void onSerialize() {
		if (call instanceof Serializable) {
			serializableCall = call;
			
			return;
		}
				
		SnapshotUtils.toSerializable(callDataList);
		if (call != null) {
			callContainer = CallContainer.create( call );
		}
    }

    /**
     * Restores the handle from the container first. A stored serializableCall, when present, then
     * replaces it.
     */
    @Override
    public void onDeserialize() {
		if (callContainer != null) {
			call = (T) callContainer.collect();
		}
		
		if (serializableCall instanceof Serializable)
			call = serializableCall;
    }
 }
