/*
 * Holds the list as given, without a copy. toString embeds the list, so each item prints through
 * CallData.toString, e.g. "key=value (USER)".
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.phonesystem.PSEvent;

import java.util.List;

/**
 * Reports to the cloud which call data fields the phone system may attach to calls (the
 * "&lt;prefix&gt;.userdata.allow.list" setting).
 */
public class CallDataFieldsReportedEvent extends PSEvent {

    private final List<CallData> callDataFields;

    public CallDataFieldsReportedEvent(List<CallData> callDataFields) {
        this.callDataFields = callDataFields;
    }

    public List<CallData> getCallDataFields() {
        return callDataFields;
    }

    @Override
    public String toString() {
        return "CallDataFieldsReportedEvent{" + callDataFields + "}";
    }
}
