/*
 * Call-handling capability identifiers; CALL_CONTROLS is the parent node under which the default
 * builder nests every other constant here as an unsupported child.
 */
package com.evbenex.tcc.config.capability;

public enum CallSupportedCapability implements SupportedCapability {
    CALL_CONTROLS("callControls"),
    CALL_RECORDING("callRecording"),
    ANSWER("answer"),
    BLIND_TRANSFER("blindTransfer"),
    CONFERENCE("conference"),
    DIAL("dial"),
    HANGUP("hangup"),
    HOLD("hold"),
    MUTE("mute"),
    WARM_TRANSFER("warmTransfer"),
    SWITCH("switch"),
    /**
     * The name keeps its underscore, so the config key is
     * phonesystem.capability.send_dtmf.enabled.
     */
    SEND_DTMF("send_dtmf"),
    CANNOT_CREATE_CONSULT_CALL_WHILE_IN_HELD_STATUS("cannotCreateConsultCallWhileInHeldStatus");

    private final String name;

    CallSupportedCapability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
