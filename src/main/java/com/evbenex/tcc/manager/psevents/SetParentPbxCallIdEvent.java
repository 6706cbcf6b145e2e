/*
 * Immutable carrier of three strings, with no validation. toString shows the direction and parent,
 * e.g. "SetParentPbxCallIdEvent{1001 -> 2002, parent=abc}" for extension 1001, other party 2002
 * and parent call abc.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

/**
 * Records, before a transfer or conference is started, that the call between mainExtension and otherDn
 * about to be made has the call parentPbxCallId as its parent.
 */
public class SetParentPbxCallIdEvent extends PSEvent {

    private final String mainExtension;
    private final String otherDn;
    private final String parentPbxCallId;

    public SetParentPbxCallIdEvent(String mainExtension, String otherDn, String parentPbxCallId) {
        this.mainExtension = mainExtension;
        this.otherDn = otherDn;
        this.parentPbxCallId = parentPbxCallId;
    }

    public String getMainExtension() {
        return mainExtension;
    }

    public String getOtherDn() {
        return otherDn;
    }

    public String getParentPbxCallId() {
        return parentPbxCallId;
    }

    @Override
    public String toString() {
        return "SetParentPbxCallIdEvent{" + mainExtension + " -> " + otherDn + ", parent=" + parentPbxCallId + "}";
    }
}
