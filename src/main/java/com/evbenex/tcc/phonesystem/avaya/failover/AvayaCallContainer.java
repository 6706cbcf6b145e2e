/*
 * Takes a snapshot of a call's state as plain final fields, so the call can be stored for failover
 * and rebuilt later. The constructor runs the call's onSerialize step first and then reads each
 * value. The IVR error is kept only as a string and is parsed back into a JsonObject on demand. A
 * parent call waiting for removal after handover is wrapped recursively as another container.
 * collect and the parent getter each build a fresh AvayaCall from the stored data.
 */
package com.evbenex.tcc.phonesystem.avaya.failover;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;

import com.evbenex.tcc.failover.CallContainer;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/*
* AvayaCallContainer is used for failover purposes.
* AvayaCall cannot be saved in Vertx's Localmap because of getIvrError method.
* This method can return two different objects depending on the circumstances - JsonObject or JsonArray.
* Because of that it is isolated in a container.
* AvayaCall is converted to this container and back to AvayaCall if needed.
* */

public class AvayaCallContainer extends CallContainer implements Serializable {
    /**
     * Every field is final and set once in the constructor, so the snapshot can't change after
     * construction; later changes to the original call's booleans and strings are not reflected
     * here.
     */
    private final boolean calledIVR;
    private final ConnectionList connections;
    private final boolean conferenced;
    private final AvayaCall.Direction direction;
    private final AvayaCall.CallType callType;

    /**
     * Event objects taken from the call, so the rebuilt call gets them back.
     */
    private final EstablishedEvent establishedEvent;
    private final DeliveredEvent deliveredEvent;
    private final NetworkReachedEvent networkReachedEvent;
    private final OriginatedEvent originatedEvent;

    private final String callID;
    private final String UCID;
    /**
     * String form of the IVR error; getIvrErrorAsJsonObject can only parse it back when the stored
     * text is a JSON object, such as {"code":1}.
     */
    private final String ivrError;
    /**
     * Filled from the call's getIvrCallData, not from a getter with the same name.
     */
    private final HashMap<Object, Object> additionalCallData;
    private final HashMap<String, Object> uuiData;

    private final String callingParty;
    private final String calledParty;
    private final String calledVDN;
    private final ArrayList<String> activeParties;
    private final String agent_extension;
    private final boolean isCallConnected;
    private final boolean secondAgentConferenced;
    private final boolean partyChangesSinceLastEvent;
    private final boolean ifInConference;
    private final boolean disconnectAll;
    private final ConnectionID connConference;
    /**
     * Stored as a nested container rather than an AvayaCall, so each parent in a chain is kept in
     * the same serializable form as this call.
     */
    private final AvayaCallContainer parentCallToBeRemovedAfterHandover;
    private final HashMap<String, Object> data;
    private final ConnectionID initiatedConnection;
    private final boolean isFailedCall;

    /**
     * The call must be non-null, since onSerialize is invoked on it before any value is read.
     */
    public AvayaCallContainer(AvayaCall avayaCall){

        // Serialization task has to be per-formed before casting object to JSON in order not to
        // lose nested objects information
        avayaCall.onSerialize();

        this.calledIVR = avayaCall.calledIVR();
        this.connections = avayaCall.getConnections();
        this.conferenced = avayaCall.getConferenced();
        this.direction = avayaCall.getDirection();
        this.callType = avayaCall.getCallType();
        this.establishedEvent = avayaCall.getEstablishedEvent();
        this.deliveredEvent = avayaCall.getDeliveredEvent();
        this.networkReachedEvent = avayaCall.getNetworkReachedEvent();
        this.originatedEvent = avayaCall.getOriginatedEvent();
        this.callID = avayaCall.getCallID();
        this.UCID = avayaCall.getUCID();
        // A null error stays null; otherwise the toString of whatever object getIvrError returns
        // is stored.
        this.ivrError = Objects.isNull(avayaCall.getIvrError()) ? null : avayaCall.getIvrError().toString();
        this.additionalCallData = avayaCall.getIvrCallData();
        this.uuiData = avayaCall.getUuiData();
        this.callingParty = avayaCall.getCallingParty();
        this.calledParty = avayaCall.getCalledParty();
        this.calledVDN = avayaCall.getCalledVDN();
        this.activeParties = avayaCall.getActiveParties();
        this.agent_extension = avayaCall.getAgent_extension();
        this.isCallConnected = avayaCall.isCallConnected();
        this.secondAgentConferenced = avayaCall.isSecondAgentConferenced();
        this.partyChangesSinceLastEvent = avayaCall.isPartyChangesSinceLastEvent();
        this.ifInConference = avayaCall.isIfInConference();
        this.disconnectAll = avayaCall.isDisconnectAll();
        this.connConference = avayaCall.getConnConference();
        // Recurses: a chain of two parents yields two nested containers, and each one runs
        // onSerialize on its own call.
        this.parentCallToBeRemovedAfterHandover = Objects.isNull(avayaCall.getParentCallToBeRemovedAfterHandover()) ? null: new  AvayaCallContainer(avayaCall.getParentCallToBeRemovedAfterHandover());
        this.data = avayaCall.getData();
        this.initiatedConnection = avayaCall.getInitiatedConnection();
        this.isFailedCall = avayaCall.isFailedCall();
    }

    @Override
    public AvayaCall collect(){
        // Passes this container to the AvayaCall constructor, so each call of collect returns a
        // new object.
        return new AvayaCall(this);
    }

    public boolean isCalledIVR() {
        return calledIVR;
    }

    public ConnectionList getConnections() {
        return connections;
    }

    public boolean isConferenced() {
        return conferenced;
    }

    public AvayaCall.Direction getDirection() {
        return direction;
    }

    public AvayaCall.CallType getCallType() {
        return callType;
    }

    public EstablishedEvent getEstablishedEvent() {
        return establishedEvent;
    }

    public DeliveredEvent getDeliveredEvent() {
        return deliveredEvent;
    }

    public NetworkReachedEvent getNetworkReachedEvent() {
        return networkReachedEvent;
    }

    public OriginatedEvent getOriginatedEvent() {
        return originatedEvent;
    }

    public String getCallID() {
        return callID;
    }

    public String getUCID() {
        return UCID;
    }

    /**
     * Returns the raw stored text; getIvrErrorAsJsonObject gives the parsed form.
     */
    public String getIvrError() {
        return ivrError;
    }

    /**
     * Returns null when no error was stored; otherwise it parses the text again on every call, so
     * each caller gets a separate JsonObject.
     */
    public JsonObject getIvrErrorAsJsonObject() {
        if (Objects.isNull(this.ivrError)) {
            return null;
        }
        return new JsonObject(this.ivrError);
    }

    public HashMap<Object, Object> getAdditionalCallData() {
        return additionalCallData;
    }

    public HashMap<String, Object> getUuiData() {
        return uuiData;
    }

    public String getCallingParty() {
        return callingParty;
    }

    public String getCalledParty() {
        return calledParty;
    }

    public String getCalledVDN() {
        return calledVDN;
    }

    public ArrayList<String> getActiveParties() {
        return activeParties;
    }

    public String getAgent_extension() {
        return agent_extension;
    }

    /**
     * Connection state as of the snapshot; it doesn't follow later changes on the original call.
     */
    public boolean isCallConnected() {
        return isCallConnected;
    }

    public boolean isSecondAgentConferenced() {
        return secondAgentConferenced;
    }

    public boolean isPartyChangesSinceLastEvent() {
        return partyChangesSinceLastEvent;
    }

    public boolean isIfInConference() {
        return ifInConference;
    }

    public boolean isDisconnectAll() {
        return disconnectAll;
    }

    public ConnectionID getConnConference() {
        return connConference;
    }

    /**
     * Builds a new AvayaCall from the nested container on every call, so two calls return distinct
     * objects.
     */
    public AvayaCall getParentCallToBeRemovedAfterHandover() {
        if (Objects.isNull(this.parentCallToBeRemovedAfterHandover)){
            return null;
        }
        return new AvayaCall(parentCallToBeRemovedAfterHandover);
    }

    /**
     * Same map reference that was read from the call when the container was built.
     */
    public HashMap<String, Object> getData() {
        return data;
    }

    public ConnectionID getInitiatedConnection() {
        return initiatedConnection;
    }

    /**
     * Failure flag as it was when the snapshot was taken.
     */
    public boolean isFailedCall() {
        return isFailedCall;
    }
}
