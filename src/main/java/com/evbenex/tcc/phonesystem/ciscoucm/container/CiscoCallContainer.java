/*
 * Captures a CiscoCall as plain values so a failover CallContainer can hold it and later turn it
 * back into a call. store reads the call id, its call manager id and the two party addresses
 * through CiscoCallUtils. collect hands the container to JtapiClient.retrieveCall and falls back
 * to the container itself when no live call is found. store has to run before collect, or the
 * fields are still 0 and null.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.container;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.failover.CallContainer;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoCallUtils;

/**
 * Keeps what identifies a CiscoCall across a failover: the call id with its call manager id, and
 * the calling and called parties. On the other node the call is looked up again in JTAPI.
 */
public class CiscoCallContainer extends CallContainer {

    private int callID;
    private int callManagerID;
    private String callingAddress;
    private String calledAddress;

    public void store(CiscoCall call) {
        this.callID = call.getCallID().intValue();
        this.callManagerID = call.getCallID().getCallManagerID();
        this.callingAddress = CiscoCallUtils.getAddress(call.getCallingAddress());
        this.calledAddress = CiscoCallUtils.getAddress(call.getCalledAddress());
    }

    /**
     * The live call when JTAPI still knows it; otherwise this container stands in for it, and the
     * hangup matches it by its parties.
     */
    @Override
    public Object collect() {
        CiscoCall call = JtapiClient.retrieveCall(this);
        return call != null ? call : this;
    }

    public int getCallID() {
        return callID;
    }

    public int getCallManagerID() {
        return callManagerID;
    }

    public String getCallingAddress() {
        return callingAddress;
    }

    public String getCalledAddress() {
        return calledAddress;
    }
}
