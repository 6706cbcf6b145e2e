/*
 * Describes one phone-system call update: direction, internal or external type, status, call id, a
 * phone-system-specific handle of type T, and the participant numbers. Participants are stored as
 * plain strings and turned into Ccm.Extension objects on request. Connection ids live in the
 * string meta map under fixed keys, and extra call data is collected in a set. needsParentCall and
 * forceNewCallCreation can only be switched on, and toString joins the main fields with "::" for
 * logging.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.EventTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CallEvent<T> extends PSEvent {
    /**
     * Keys into meta for the connection ids; entries added through addToMeta share the same map,
     * so reusing these names overwrites the ids.
     */
    private static final String CONNECTION_ID = "connectionId";
    private static final String PARENT_CONNECTION_ID = "parentConnectionId";

    public enum PSCallDirection {
        Inbound,
        Outbound,
    }

    public enum PSCallType {
        Internal,
        External
    }

    public enum PSCallStatus {
        InLimbo,
        Ringing,
        Connected,
        Hangup,
        Held
    }

    /**
     * Numeric codes 128 to 134 for call lifecycle phases, read through getValue.
     */
    public enum PSCallMetacode {
        META_CALL_STARTING(128),
        META_CALL_PROGRESS(129),
        META_CALL_ADDITIONAL_PARTY(130),
        META_CALL_REMOVING_PARTY(131),
        META_CALL_ENDING(132),
        META_CALL_MERGING(133),
        META_CALL_TRANSFERRING(134);

        private final int id;

        PSCallMetacode(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    private PSCallType callType;
    private PSCallDirection direction;
    private PSCallStatus status;
    private String callId;
    private T callHandle;
    private String originatingPhoneNumber;
    private Collection<String> participants;
    private Ccm.Extension extension;
    /**
     * Starts false and setNeedsParentCall only ever sets it to true, so needsParentCall never
     * returns null.
     */
    private Boolean needsParentCall = false;
    private boolean isHuntCall = false;
    private TenfoldCall<?> parentCall;
    /**
     * A HashSet, so call data entries that are equal by CallData's equals and hashCode are kept
     * once.
     */
    private final Collection<CallData> callDataList = new HashSet<>();
    private Ccm.Device agentDevice;
    private JsonObject error;
    private CallTag callTag;
    private EventTag eventTag;
    private HashMap<String, String> meta = new HashMap<>();
    private boolean forceNewCallCreation = false;

    /**
     * Handle-based events start as External with no direction and no call id; the participants
     * collection is stored as given.
     */
    public CallEvent(T call, Collection<String> participants){
        this(null, PSCallType.External, null);
        this.callHandle = call;
        this.participants = participants;
    }

    public CallEvent(T call, Collection<String> participants, Ccm.Device agentDevice){
        this(null, PSCallType.External, null);
        this.callHandle = call;
        this.participants = participants;
        this.agentDevice = agentDevice;
    }

    public CallEvent(PSCallDirection direction, PSCallType type, String id) {
        this.callType = type;
        this.direction = direction;
        this.callId = id;
    }

    public CallEvent(PSCallDirection direction, PSCallType type, String id, Collection<String> participants){
        this(direction, type, id, participants, null);
    }

    public CallEvent(PSCallDirection direction, PSCallType type, String id, Collection<String> participants, EventTag eventTag) {
        this.callType = type;
        this.direction = direction;
        this.callId = id;
        this.participants = participants;
        this.eventTag = eventTag;
    }

    public PSCallType getCallType() {
        return callType;
    }

    public void setCallType(PSCallType callType) {
        this.callType = callType;
    }

    public PSCallDirection getDirection() {
        return direction;
    }

    public void setDirection(PSCallDirection direction) {
        this.direction = direction;
    }

    public PSCallStatus getStatus() {
        return status;
    }

    public void setStatus(PSCallStatus status) {
        this.status = status;
    }

    public String getOriginatingPhoneNumber() {
        return originatingPhoneNumber;
    }

    public void setOriginatingPhoneNumber(String originatingPhoneNumber) {
        this.originatingPhoneNumber = originatingPhoneNumber;
    }

    public Ccm.Extension getExtension() {
        return extension;
    }

    public JsonObject getError() {
        return error;
    }

    public void setError(JsonObject error) {
        this.error = error;
    }

    public void setExtension(Ccm.Extension extension){
        this.extension = extension;
    }

    /**
     * Wraps a bare number in an extension that has no other fields set.
     */
    public void setExtension(String extension){
        this.extension = Ccm.Extension.newBuilder().setNumber(extension).build();
    }

    public String getCallId(){
        return this.callId;
    }

    public void setCallId(String callId){
        this.callId = callId;
    }

    public Boolean needsParentCall(){
        return this.needsParentCall;
    }

    @Deprecated
    public void setNeedsParentCall() {
        this.needsParentCall = true;
    }

    public T getCallHandle(){
        return this.callHandle;
    }

    public TenfoldCall<?> getParentCall(){
        return this.parentCall;
    }

    /**
     * Builds a new list each call, with extensions holding only the number; a null participant
     * list gives an empty list, not null.
     */
    public Collection<Ccm.Extension> getParticipants(){
        Collection<Ccm.Extension> extensions = new ArrayList<>();
        if(participants != null) {
            for (String participant : participants) {
                Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
                bldr.setNumber(participant);
                extensions.add(bldr.build());
            }
        }
        return extensions;
    }

    public Collection<String> getParticipantsStrings(){
        return this.participants;
    }

    /**
     * A null argument leaves the current list untouched. Otherwise the stored list is replaced by
     * a fresh ArrayList when it is null or any AbstractCollection, which covers ArrayList and
     * Arrays.asList lists, and is then filled with the given elements. A collection passed in
     * earlier is therefore not cleared or grown in place.
     */
    public void setParticipants(Collection<String> participants){
        if(participants != null){
            if(this.participants == null || this.participants instanceof AbstractCollection){
                // convert to ArrayList to accommodate add operation
                this.participants = new ArrayList<>();
            }
            this.participants.clear();
            this.participants.addAll(participants);
        }
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        // Example: extension 101, origin 5551234, External, Inbound, Connected, not a hunt call,
        // participants 101 and 5551234, connection id c1 and parent p1 give
        // "101::5551234::External::Inbound::Connected::false::[101, 5551234]::c1-p1". Null fields
        // print as "null".
        String extensionNr = this.extension == null ? null : this.extension.getNumber();
        stringBuilder
                .append(extensionNr)
                .append("::")
                .append(this.originatingPhoneNumber)
                .append("::")
                .append(this.callType)
                .append("::")
                .append(this.direction)
                .append("::")
                .append(this.status)
                .append("::")
                .append(this.isHuntCall)
                .append("::")
                .append("[").append(this.participants == null ? "" : String.join(", ", this.participants)).append("]");

        String psConnectionId = getPhoneSystemConnectionId();
        String parentPsConnectionId = getParentPhoneSystemConnectionId();

        if (StringUtils.isNotEmpty(psConnectionId)) {
            stringBuilder.append("::").append(psConnectionId);
        }

        // The parent id is appended with "-" even when the connection id was empty, giving a
        // trailing "]-p1".
        if (StringUtils.isNotEmpty(parentPsConnectionId)) {
            stringBuilder.append("-").append(parentPsConnectionId);
        }

        return stringBuilder.toString();
    }

    public boolean isHuntCall() {
        return isHuntCall;
    }

    public void setHuntCall(boolean isHuntCall) {
        this.isHuntCall = isHuntCall;
    }

    /**
     * The parent's participants are ordered extension first, then phone number.
     */
    public void linkParentCall(String parentCallExtension, String parentCallPhoneNumber){
        linkParentCall(Arrays.asList(parentCallExtension, parentCallPhoneNumber));
    }

    /**
     * Creates a new TenfoldCall from the numbers in iteration order and replaces any earlier
     * parent; each number becomes an extension carrying only that number.
     */
    public void linkParentCall(Collection<String> parentCallParticipants) {
        this.parentCall = new TenfoldCall<>(parentCallParticipants
                .stream()
                .map(number -> Ccm.Extension.newBuilder().setNumber(number).build())
                .collect(Collectors.toList())
        );
    }

    public Collection<CallData> getCallDataList() {
        return callDataList;
    }

    /**
     * Overwrites the createdTs inherited from PSEvent with the current epoch milliseconds.
     */
    public void resetTimeStamp() {
        this.createdTs = System.currentTimeMillis();
    }

    public void addCallData(String key, Object value, CallData.CallDataSource source){
        CallData cd = new CallData(key, value, source);
        callDataList.add(cd);
    }

    public void addCallData(CallData callData) {
        callDataList.add(callData);
    }

    public void setCallTag(CallTag tag) {
        this.callTag = tag;
    }

    public CallTag getCallTag(){
        return callTag;
    }

    public EventTag getEventTag() {
        return eventTag;
    }

    public Ccm.Device getAgentDevice() { return agentDevice; }

    /**
     * Returns the live map, so changes made by callers also change the connection ids read below.
     */
    public HashMap<String, String> getMeta() {
        return meta;
    }

    public void addToMeta(String key, String value){
        meta.put(key, value);
    }

    public void setPhoneSystemConnectionId(String value) {
        meta.put(CONNECTION_ID, value);
    }
    public String getPhoneSystemConnectionId() {
        return meta.get(CONNECTION_ID);
    }
    public void setParentPhoneSystemConnectionId(String value) {
        meta.put(PARENT_CONNECTION_ID, value);
    }
    public String getParentPhoneSystemConnectionId() {
        return meta.get(PARENT_CONNECTION_ID);
    }

    public boolean forceNewCallCreation() {
        return forceNewCallCreation;
    }

    /**
     * One-way flag that has no method to clear it once set.
     */
    public void setForceNewCallCreation() {
        this.forceNewCallCreation = true;
    }

    /**
     * Joins participants with "_": 101 and 5551234 give "101_5551234". Null participants give
     * null, and an empty list gives an empty string.
     */
    public String getParticipantsKey() {
        return StringUtils.join(participants, "_");
    }
}
