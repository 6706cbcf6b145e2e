/*
 * Provides case-insensitive text search over agent directory entries, matching each query against
 * the entry label and its endpoint names.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agent directory search shared by the phone systems.
 */
public class PSAgentDirectoryUtils {

    private static final Logger logger = LoggerFactory.getLogger(PSAgentDirectoryUtils.class);

    private PSAgentDirectoryUtils() {
    }

    /**
     * For each query string, keeps the entries whose label or one of whose endpoint names contains it,
     * ignoring case; an entry is kept once per query string. The results of the query strings are
     * appended in their order.
     */
    public static Collection<AgentDirectoryEntry> filterDirectories(Collection<AgentDirectoryEntry> dirs,
                                                                    Collection<String> queryStrings) {
        List<AgentDirectoryEntry> results = new ArrayList<>();
        for (String queryString : queryStrings) {
            // Each query is lowercased once, and both sides use the default locale. An empty query
            // matches every entry, since every string contains it.
            String query = queryString.toLowerCase();
            // The LinkedHashSet keeps the order of dirs and stores an entry only once per query,
            // even when both its label and an endpoint match.
            Set<AgentDirectoryEntry> matched = new LinkedHashSet<>();
            for (AgentDirectoryEntry entry : dirs) {
                if (entry.getLabel().toLowerCase().contains(query)
                        || entry.getEndpointsList().stream()
                        .anyMatch(endpoint -> endpoint.getName().toLowerCase().contains(query))) {
                    matched.add(entry);
                }
            }
            logger.debug("Query {} matched {} of {} directory entries", queryString, matched.size(), dirs.size());
            // No deduplication happens across queries: with the queries "ann" and "an", an entry
            // labelled Anna appears twice.
            results.addAll(matched);
        }
        return results;
    }
}
