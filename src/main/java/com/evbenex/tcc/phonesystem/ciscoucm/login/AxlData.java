/*
 * Holds a set of ring group names, empty by default, which the setter replaces by reference
 * without copying.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.login;

import java.util.HashSet;
import java.util.Set;

public class AxlData {

    private Set<String> ringGroups = new HashSet<>();

    public void setRingGroups(Set<String> ringGroups) {
        this.ringGroups = ringGroups;
    }

    public Set<String> getRingGroups() {
        return ringGroups;
    }
}
