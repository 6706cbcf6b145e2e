// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgDN): a directory number.
package com.genesyslab.platform.applicationblocks.com.objects;

public class CfgDN {
    private String number;

    public String getNumber() {
        return number;
    }
}
