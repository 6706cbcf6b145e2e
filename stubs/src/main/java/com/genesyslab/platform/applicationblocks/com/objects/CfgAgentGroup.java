// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgAgentGroup): an agent group and the DBIDs of its agents.
package com.genesyslab.platform.applicationblocks.com.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CfgAgentGroup {
    private Integer dbid;
    private String name;
    private List<Integer> agentDBIDs = new ArrayList<>();

    public Integer getDBID() {
        return dbid;
    }

    public String getName() {
        return name;
    }

    public Collection<Integer> getAgentDBIDs() {
        return agentDBIDs;
    }
}
