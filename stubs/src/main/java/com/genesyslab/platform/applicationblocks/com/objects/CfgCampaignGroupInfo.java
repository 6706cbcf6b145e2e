// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgCampaignGroupInfo): a group (agent group
// or place group) that runs a campaign.
package com.genesyslab.platform.applicationblocks.com.objects;

import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;

public class CfgCampaignGroupInfo {
    private Integer groupDBID;
    private CfgObjectType groupType;

    public Integer getGroupDBID() {
        return groupDBID;
    }

    public CfgObjectType getGroupType() {
        return groupType;
    }

    @Override
    public String toString() {
        return groupType + ":" + groupDBID;
    }
}
