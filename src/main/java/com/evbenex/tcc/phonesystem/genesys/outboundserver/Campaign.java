/*
 * Name, DBID and group info are fixed when the object is constructed. Status, dialing mode and
 * application id can be replaced through their setters at any time.
 */
package com.evbenex.tcc.phonesystem.genesys.outboundserver;

import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaignGroupInfo;
import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.GroupCampaignStatus;

/**
 * One campaign/group pair as OutboundServerClient keeps it: the status and dial mode follow the Outbound
 * Server's events; the application id is the one last reported for the campaign.
 */
public class Campaign {

    private final String name;
    private final Integer DBID;
    private final CfgCampaignGroupInfo group;
    /**
     * Null until setStatus is first called, because the constructor never sets it, so readers must
     * allow null.
     */
    private GroupCampaignStatus status;
    /**
     * Likewise null until setDialingMode runs.
     */
    private DialMode dialingMode;
    /**
     * Given at construction and replaced by setApplicationID; each later call overwrites the
     * earlier id.
     */
    private String applicationID;

    public Campaign(String name, Integer DBID, CfgCampaignGroupInfo group, String applicationID) {
        this.name = name;
        this.DBID = DBID;
        this.group = group;
        this.applicationID = applicationID;
    }

    public String getName() {
        return name;
    }

    public Integer getDBID() {
        return DBID;
    }

    public CfgCampaignGroupInfo getGroup() {
        return group;
    }

    public GroupCampaignStatus getStatus() {
        return status;
    }

    public void setStatus(GroupCampaignStatus status) {
        this.status = status;
    }

    public DialMode getDialingMode() {
        return dialingMode;
    }

    public void setDialingMode(DialMode dialingMode) {
        this.dialingMode = dialingMode;
    }

    public String getApplicationID() {
        return applicationID;
    }

    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    @Override
    public String toString() {
        // Prints the group through its own toString, and prints null for any status or mode not
        // yet set.
        return "Campaign{name=" + name + ", DBID=" + DBID + ", group=" + group + ", status=" + status
                + ", dialingMode=" + dialingMode + ", applicationID=" + applicationID + "}";
    }
}
