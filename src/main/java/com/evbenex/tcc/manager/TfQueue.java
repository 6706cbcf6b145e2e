/*
 * A queue identified by a fixed name and an id set later. equals and hashCode use both, so calling
 * setId changes the queue's hash. The display name starts as the name, can be changed freely, and
 * plays no part in equality.
 */
package com.evbenex.tcc.manager;

import java.util.Objects;

/**
 * A queue (skill, hunt group) of the phone system, the key of PhoneSystem.getQueues(). Queues are the
 * same when name and id are. The display name defaults to the name.
 */
public class TfQueue {

    private final String name;
    /**
     * Null until setId is called. A queue used as a map key needs its id before it is put in;
     * otherwise lookups with the completed queue miss.
     */
    private String id;
    private String displayName;

    public TfQueue(String name) {
        this.name = name;
        this.displayName = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TfQueue)) {
            return false;
        }
        TfQueue tfQueue = (TfQueue) o;
        return Objects.equals(name, tfQueue.name) && Objects.equals(id, tfQueue.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }

    @Override
    public String toString() {
        // Prints the name, not the display name, even after setDisplayName.
        return name;
    }
}
