/*
 * Holds the agent and extension lists that StateDbExporter serializes with Gson into the JSON dump
 * and StateDbImporter reads back. The lists are stored as given, with no copying or null checks.
 */
package com.evbenex.tcc.phonesystem.stateDb.json;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.List;

/**
 * Class that is used by JSON StateDb export/import process.
 */
public class StateDbEntities {
    /**
     * Gson uses field names as JSON keys by default, so renaming these fields changes the dump
     * format.
     */
    private final List<AgentEntity> agents;
    private final List<ExtensionEntity> extensions;

    public StateDbEntities(List<AgentEntity> agents, List<ExtensionEntity> extensions) {
        this.agents = agents;
        this.extensions = extensions;
    }

    public List<AgentEntity> getAgents() {
        return agents;
    }

    public List<ExtensionEntity> getExtensions() {
        return extensions;
    }
}
