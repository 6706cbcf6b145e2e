/*
 * Mutable holder for one voicemail server address, with a toString meant for log output.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

/**
 * Address of the voicemail server as read over AXL.
 */
public class VoicemailServerInfo {

    /**
     * Public and non-final, so any holder can change or null the address after construction.
     */
    public String ipAddress;

    public VoicemailServerInfo(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String toString() {
        return "VoicemailServerInfo{ipAddress='" + ipAddress + "'}";
    }
}
