/*
 * Carries an agent login or logout to downstream handlers, together with the affected user, a
 * status text and an optional reason. User, action and status are fixed at construction, while
 * reason, agent groups and the session-termination flag can change later. The static builders
 * create a user that holds only a username and, optionally, one extension number, always with
 * status "success".
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;

public class AgentActionEvent extends PSEvent{

    private final Ccm.User user;
    private final String action;
    private final String status;
    /**
     * Stays empty rather than null when the three-argument constructor is used.
     */
    private String reason = "";
    private Collection<AgentGroup> agentGroups;
    /**
     * Defaults from "app.session.terminate", or false when that key is absent;
     * setTerminateUserSession overrides it per event.
     */
    private boolean terminateUserSession = MainVerticle.appConfig.getBoolean("app.session.terminate", false);

    /**
     * OrganizationMapper compares getAction against LOGOUT_ACTION with equals to route logouts of
     * unmapped users to all organizations.
     */
    public static String LOGIN_ACTION = "agentlogin";
    public static String LOGOUT_ACTION = "agentlogout";

    public AgentActionEvent(Ccm.User user, String action, String status)
    {
        super();
        this.user = user;
        this.action = action;
        this.status = status;
    }

    public AgentActionEvent(Ccm.User user, String action, String status, String reason) {
        this(user, action, status);
        this.reason = reason;
    }

    public Ccm.User getUser() {
        return this.user;
    }

    public String getAction() {
        return this.action;
    }

    public String getStatus() {
        return this.status;
    }

    public String getReason() {
        return this.reason;
    }

    public Collection<AgentGroup> getAgentGroups() {
        return agentGroups;
    }

    public void setAgentGroups(Collection<AgentGroup> agentGroups) {
        this.agentGroups = agentGroups;
    }

    public boolean isTerminateUserSession() {
        return terminateUserSession;
    }

    public void setTerminateUserSession(boolean terminateUserSession) {
        this.terminateUserSession = terminateUserSession;
    }

    /**
     * The built user has no extensions; only the username identifies the agent.
     */
    public static AgentActionEvent buildLogoutSuccessEvent(String agentId){
        Ccm.User user = Ccm.User.newBuilder()
                .setUsername(agentId)
                .build();
        return new AgentActionEvent(user, LOGOUT_ACTION, "success");
    }

    public static AgentActionEvent buildLoginSuccessEvent(String agentId, String extension) {
        Ccm.User user = Ccm.User.newBuilder()
                .setUsername(agentId)
                .addExtensions(Ccm.Extension.newBuilder()
                        .setNumber(extension)
                        .build()
                )
                .build();
        return new AgentActionEvent(user, LOGIN_ACTION, "success");
    }

    public static AgentActionEvent buildLogoutSuccessEvent(String agentId, String extension){
        Ccm.User user = Ccm.User.newBuilder()
                .setUsername(agentId)
                .addExtensions(Ccm.Extension.newBuilder()
                        .setNumber(extension)
                        .build()
                )
                .build();
        return new AgentActionEvent(user, LOGOUT_ACTION, "success");
    }
}
