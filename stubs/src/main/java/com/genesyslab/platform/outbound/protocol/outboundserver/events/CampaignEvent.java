// Stand-in for the Genesys Platform SDK: the members that the Outbound Contact Server's campaign events share
// (campaign, group, group status, dial mode).
package com.genesyslab.platform.outbound.protocol.outboundserver.events;

import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.GroupCampaignStatus;

public abstract class CampaignEvent implements Message {
    private int campaignId;
    private int groupId;
    private GroupCampaignStatus groupCampaignStatus;
    private DialMode dialMode;

    public int getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public GroupCampaignStatus getGroupCampaignStatus() {
        return groupCampaignStatus;
    }

    public void setGroupCampaignStatus(GroupCampaignStatus groupCampaignStatus) {
        this.groupCampaignStatus = groupCampaignStatus;
    }

    public DialMode getDialMode() {
        return dialMode;
    }

    public void setDialMode(DialMode dialMode) {
        this.dialMode = dialMode;
    }

    @Override
    public String messageName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return messageName() + "{campaignId=" + campaignId + ", groupId=" + groupId + ", status="
                + groupCampaignStatus + ", dialMode=" + dialMode + "}";
    }
}
