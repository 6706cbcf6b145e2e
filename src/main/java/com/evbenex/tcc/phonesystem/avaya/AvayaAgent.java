/*
 * Serializable record of the agent logged in at one extension. The extension and agent ID are
 * fixed at construction, and only the name can change afterwards.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;

import java.io.Serializable;

/**
 * An agent logged in at a monitored extension, as the switch reports it. Kept in the adapter's
 * extension-agent map, which goes into the failover snapshot. The switch reports no IVR data for an
 * agent, so getIvrData gives null and the state DB keeps the IVR data it has stored.
 */
public class AvayaAgent implements Serializable {

    /**
     * A fixed serial version lets snapshots written earlier be read back as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String extension;
    private String name;
    private final String agentID;
    private IvrData ivrData;

    public AvayaAgent(String extension, String name, String agentID) {
        this.extension = extension;
        this.name = name;
        this.agentID = agentID;
    }

    public String getExtension() {
        return extension;
    }

    public String getName() {
        return name;
    }

    /**
     * The only mutator; extension and agentID are final and identify the agent for its whole life.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getAgentID() {
        return agentID;
    }

    public IvrData getIvrData() {
        return ivrData;
    }

    @Override
    public String toString() {
        return "AvayaAgent{extension=" + extension + ", name=" + name + ", agentID=" + agentID + "}";
    }
}
