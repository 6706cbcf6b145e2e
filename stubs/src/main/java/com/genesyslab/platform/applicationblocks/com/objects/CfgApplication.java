// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgApplication): an application (server) of
// the Config Server, such as the Outbound Contact Server.
package com.genesyslab.platform.applicationblocks.com.objects;

public class CfgApplication {
    private Integer dbid;
    private String name;

    public Integer getDBID() {
        return dbid;
    }

    public String getName() {
        return name;
    }
}
