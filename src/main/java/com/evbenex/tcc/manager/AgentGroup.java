/*
 * Immutable, serializable value made of an id and a name. Equality and hash use both, so two
 * groups with the same id but different names count as distinct in sets and maps. toString shows
 * only the name.
 */
package com.evbenex.tcc.manager;

import java.io.Serializable;
import java.util.Objects;

/**
 * A group (team, skill group) an agent belongs to on the phone system, as kept per agent in PSCache and
 * sent with agent login events.
 */
public class AgentGroup implements Serializable {

    /**
     * A fixed serial version, so serialized groups can still be read as long as the fields stay
     * the same.
     */
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public AgentGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AgentGroup)) {
            return false;
        }
        AgentGroup that = (AgentGroup) o;
        return Objects.equals(id, that.id) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name;
    }
}
