// Stand-in for the Genesys Platform SDK: the members that the Outbound Contact Server's campaign requests share.
package com.genesyslab.platform.outbound.protocol.outboundserver.requests;

import com.genesyslab.platform.commons.protocol.Message;

public abstract class CampaignRequest implements Message {
    private int campaignId;
    private int groupId;
    private Integer sessionId;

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

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public String messageName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return messageName() + "{campaignId=" + campaignId + ", groupId=" + groupId + ", sessionId=" + sessionId + "}";
    }
}
