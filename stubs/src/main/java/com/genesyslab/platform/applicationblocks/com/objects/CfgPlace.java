// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPlace): a place and its DNs.
package com.genesyslab.platform.applicationblocks.com.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CfgPlace {
    private Integer dbid;
    private String name;
    private List<CfgDN> dns = new ArrayList<>();

    public Integer getDBID() {
        return dbid;
    }

    public String getName() {
        return name;
    }

    public Collection<CfgDN> getDNs() {
        return dns;
    }
}
