// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgCampaign): an outbound campaign of the
// Config Server and its campaign groups.
package com.genesyslab.platform.applicationblocks.com.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CfgCampaign {
    private Integer dbid;
    private String name;
    private List<CfgCampaignGroupInfo> campaignGroups = new ArrayList<>();

    public Integer getDBID() {
        return dbid;
    }

    public String getName() {
        return name;
    }

    public Collection<CfgCampaignGroupInfo> getCampaignGroups() {
        return campaignGroups;
    }
}
