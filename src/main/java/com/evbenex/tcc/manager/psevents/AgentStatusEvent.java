/*
 * Immutable apart from the reason. One constructor builds the event from an agent id alone, with
 * no extension. The other takes a full user and an extension and leaves the reason null until
 * setReason. toString prints the username and extension number rather than the whole objects.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

/**
 * Phone system event for a change of an agent's status (an AgentStatusType name or a phone system
 * status), with an optional reason.
 */
public class AgentStatusEvent extends PSEvent {

    private final Ccm.User user;
    private final String status;
    private final Ccm.Extension extension;
    private String reason;

    /**
     * The user carries only the agent id as its username, so organization lookup depends on it alone.
     */
    public AgentStatusEvent(String agentId, String status, String reason) {
        // A protobuf User with only the username set; every other field keeps its protobuf
        // default.
        this.user = Ccm.User.newBuilder().setUsername(agentId).build();
        this.status = status;
        this.extension = null;
        this.reason = reason;
    }

    public AgentStatusEvent(Ccm.User user, String status, Ccm.Extension extension) {
        this.user = user;
        this.status = status;
        // This constructor sets no reason, so it stays null until setReason is called.
        this.extension = extension;
    }

    public Ccm.User getUser() {
        return user;
    }

    public String getStatus() {
        return status;
    }

    /**
     * May be null when the phone system gave none.
     */
    public Ccm.Extension getExtension() {
        return extension;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "AgentStatusEvent{user=" + user.getUsername()
                + ", extension=" + (extension == null ? null : extension.getNumber())
                + ", status=" + status + ", reason=" + reason + "}";
    }
}
