// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPlaceGroup): a place group and the DBIDs of its places.
package com.genesyslab.platform.applicationblocks.com.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CfgPlaceGroup {
    private Integer dbid;
    private String name;
    private List<Integer> placeDBIDs = new ArrayList<>();

    public Integer getDBID() {
        return dbid;
    }

    public String getName() {
        return name;
    }

    public Collection<Integer> getPlaceDBIDs() {
        return placeDBIDs;
    }
}
