/*
 * Mutable state for one tracked call. The call, extension, callId and direction are fixed at
 * construction. The phone number, consult call, connection ids and merged flag can be set later.
 * CiscoStore keys these objects by callId and searches them by connectionId and
 * parentConnectionId.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.store;

import com.evbenex.tcc.manager.psevents.CallEvent;

import javax.telephony.Call;

public class CiscoStoreCall {

    private final String extension;
    private String phoneNumber;
    private final String callId;
    private final Call call;
    private final CallEvent.PSCallDirection direction;
    /**
     * Links to a second tracked call; it stays null until setConsultCall is used.
     */
    private CiscoStoreCall consultCall;
    /**
     * Stays null until set, and CiscoStore's connection-id lookup skips calls whose value is null
     * or empty, so a call becomes findable that way only after setConnectionId.
     */
    private String connectionId;
    /**
     * Also null by default; CiscoStore's parent lookups ignore calls with a null or empty value
     * here.
     */
    private String parentConnectionId;
    /**
     * Starts false for every new call and changes only through setMerged.
     */
    private boolean merged = false;

    public CiscoStoreCall(Call call, String extension, String phoneNumber, String callId, CallEvent.PSCallDirection direction) {
        this.extension = extension;
        this.phoneNumber = phoneNumber;
        this.callId = callId;
        this.direction = direction;
        this.call = call;
    }

    public String getExtension() {
        return extension;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCallId() {
        return callId;
    }

    public CallEvent.PSCallDirection getDirection() {
        return direction;
    }

    public CiscoStoreCall getConsultCall() {
        return consultCall;
    }

    public void setConsultCall(CiscoStoreCall consultCall) {
        this.consultCall = consultCall;
    }

    public Call getCall() {
        return call;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber =  phoneNumber;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getParentConnectionId() {
        return parentConnectionId;
    }

    public void setParentConnectionId(String parentConnectionId) {
        this.parentConnectionId = parentConnectionId;
    }

    public boolean isMerged() {
        return merged;
    }

    public void setMerged(boolean merged) {
        this.merged = merged;
    }
}
