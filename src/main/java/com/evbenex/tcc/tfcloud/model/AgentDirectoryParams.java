/*
 * Holds one agent directory query and, through setQuery, the list of search terms parsed from it;
 * the raw query and the terms are kept side by side.
 */
package com.evbenex.tcc.tfcloud.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * The query of an agent directory request: the directory type (path), the requesting agent and
 * the search text, split into the strings the entries are matched against.
 */
public class AgentDirectoryParams {
    private String type;
    private String agentId;
    private String query;
    /**
     * Starts empty and is never set to null, so callers can iterate over it without a check.
     */
    private Collection<String> queryStrings = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getQuery() {
        return query;
    }

    /**
     * The query is split on any of the separator characters; an empty separator splits on
     * whitespace.
     */
    public void setQuery(String query, String separatorChars) {
        this.query = query;
        // Runs of separators count as one and give no empty terms: with separators ", ", the query
        // "john, smith" gives [john, smith]. A null query gives an empty list.
        String[] strings = StringUtils.split(query, StringUtils.defaultIfEmpty(separatorChars, null));
        this.queryStrings = strings == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(strings));
    }

    public Collection<String> getQueryStrings() {
        return queryStrings;
    }
}
