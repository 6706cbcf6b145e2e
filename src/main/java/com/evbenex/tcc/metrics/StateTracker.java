/*
 * Holds process-wide static state: a bounded list of recent TccEvents, the agent sets per
 * organization, and the set of monitored extensions. It exposes that state to MetricsStore through
 * the count getters. An instance works as the Snapshot: getSnapshot serializes copies of all five
 * pieces under fixed keys, and setSnapshot on the standby replaces the static state with them. The
 * events list is guarded by its own monitor. The maps and sets are concurrent collections, so
 * callers need no lock.
 */
package com.evbenex.tcc.metrics;

import com.evbenex.tcc.manager.snapshot.Snapshot;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps what TCC knows about its own state, for the heartbeats and the HA snapshot: the latest TCC
 * events, the agents logged in per organization (and those who logged in through TCC), and the
 * extensions being monitored. The state is shared by the whole process; instances only serve as its
 * Snapshot.
 */
public class StateTracker implements Snapshot {

    private static final Logger logger = LoggerFactory.getLogger(StateTracker.class);

    /**
     * Only the latest events are kept.
     */
    static final int MAX_EVENTS = 100;

    /**
     * These keys must match between getSnapshot and setSnapshot on both nodes of the pair.
     */
    private static final String EVENTS = "events";
    private static final String LOGGED_IN_AGENTS = "loggedInAgents";
    private static final String AGENTS_LOGGED_IN_THROUGH_TCC = "agentsLoggedInThroughTcc";
    private static final String MONITORED_EXTENSIONS = "monitoredExtensions";
    private static final String TREAT_EXTENSIONS_AS_USERS = "treatExtensionsAsUsers";

    /**
     * A LinkedList is used so the oldest event can be dropped cheaply. Every access goes through a
     * synchronized block on this list.
     */
    private static final LinkedList<TccEvent> events = new LinkedList<>();
    private static final Map<String, Set<String>> loggedInAgents = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> agentsLoggedInThroughTcc = new ConcurrentHashMap<>();
    private static final Set<String> monitoredExtensions = ConcurrentHashMap.newKeySet();
    private static volatile boolean treatExtensionsAsUsers = false;

    public static void addEvent(String name, TccEvent.Type type) {
        addEvent(name, null, type);
    }

    public static void addEvent(String name, String message, TccEvent.Type type) {
        TccEvent event = new TccEvent(name, message, type);
        logger.info("TCC event: {}", event);
        synchronized (events) {
            events.addLast(event);
            // When the 101st event is added, the first one is removed, so the list never holds
            // more than MAX_EVENTS.
            if (events.size() > MAX_EVENTS) {
                events.removeFirst();
            }
        }
    }

    public static List<TccEvent> getEvents() {
        synchronized (events) {
            // Returns a copy taken under the lock, so callers never iterate the live list.
            return new ArrayList<>(events);
        }
    }

    public static void addLoggedInAgent(String org, String username) {
        // The per-organization set is created on first use and is itself concurrent, so concurrent
        // logins for one organization do not race.
        loggedInAgents.computeIfAbsent(org, k -> ConcurrentHashMap.newKeySet()).add(username);
    }

    public static void removeLoggedInAgent(String org, String username) {
        // The agent is removed from both maps, so an agent who logged out no longer counts as
        // logged in through TCC either. Sets left empty stay in the map.
        Set<String> agents = loggedInAgents.get(org);
        if (agents != null) {
            agents.remove(username);
        }
        Set<String> tccAgents = agentsLoggedInThroughTcc.get(org);
        if (tccAgents != null) {
            tccAgents.remove(username);
        }
    }

    /**
     * The agent logged in with the login command of TCC (not on the phone).
     */
    public static void agentClickedLoginButton(String org, String username) {
        agentsLoggedInThroughTcc.computeIfAbsent(org, k -> ConcurrentHashMap.newKeySet()).add(username);
    }

    public static void addMonitoredExtension(String extension) {
        monitoredExtensions.add(extension);
    }

    public static void removeMonitoredExtension(String extension) {
        monitoredExtensions.remove(extension);
    }

    /**
     * For phone systems where agents log in on an extension and have no user id of their own: each
     * monitored extension then counts as an active user.
     */
    public static void setTreatExtensionsAsUsers(boolean treatExtensionsAsUsers) {
        StateTracker.treatExtensionsAsUsers = treatExtensionsAsUsers;
    }

    /**
     * Clears the agents and extensions (the events are kept), so that a new start of the phone system
     * begins from nothing.
     */
    public static void clearTrackerData() {
        loggedInAgents.clear();
        agentsLoggedInThroughTcc.clear();
        monitoredExtensions.clear();
    }

    public static Collection<String> getLoggedInAgents(String org) {
        // A missing organization gives an empty result rather than null. The returned set is a
        // copy.
        return new HashSet<>(loggedInAgents.getOrDefault(org, Set.of()));
    }

    public static Collection<String> getAgentsLoggedInThroughTcc(String org) {
        return new HashSet<>(agentsLoggedInThroughTcc.getOrDefault(org, Set.of()));
    }

    public static int getMonitoredExtensionsCount() {
        return monitoredExtensions.size();
    }

    public static int getActiveUsersCount(String org) {
        if (treatExtensionsAsUsers) {
            // In this mode the organization is ignored, and every organization reports the total
            // count of monitored extensions.
            return monitoredExtensions.size();
        }
        return loggedInAgents.getOrDefault(org, Set.of()).size();
    }

    @Override
    public byte[] getSnapshot() {
        // Copies go into plain HashMap and HashSet, so the serialized state is a single consistent
        // copy and the standby receives the types that setSnapshot casts to.
        Map<String, Object> container = new HashMap<>();
        container.put(EVENTS, new ArrayList<>(getEvents()));
        container.put(LOGGED_IN_AGENTS, copy(loggedInAgents));
        container.put(AGENTS_LOGGED_IN_THROUGH_TCC, copy(agentsLoggedInThroughTcc));
        container.put(MONITORED_EXTENSIONS, new HashSet<>(monitoredExtensions));
        container.put(TREAT_EXTENSIONS_AS_USERS, treatExtensionsAsUsers);
        return toByte(container);
    }

    /**
     * Replaces the tracked state by the snapshot's.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        // All casts happen before any state is cleared, so a ClassCastException leaves the tracker
        // unchanged.
        List<TccEvent> snapshotEvents = (List<TccEvent>) data.get(EVENTS);
        Map<String, Set<String>> snapshotAgents = (Map<String, Set<String>>) data.get(LOGGED_IN_AGENTS);
        Map<String, Set<String>> snapshotTccAgents = (Map<String, Set<String>>) data.get(AGENTS_LOGGED_IN_THROUGH_TCC);
        Set<String> snapshotExtensions = (Set<String>) data.get(MONITORED_EXTENSIONS);
        Boolean snapshotTreatExtensionsAsUsers = (Boolean) data.get(TREAT_EXTENSIONS_AS_USERS);

        synchronized (events) {
            events.clear();
            // A missing key leaves that part empty rather than keeping the old values, and a
            // missing flag sets it to false.
            if (snapshotEvents != null) {
                events.addAll(snapshotEvents);
            }
        }
        restore(loggedInAgents, snapshotAgents);
        restore(agentsLoggedInThroughTcc, snapshotTccAgents);
        monitoredExtensions.clear();
        if (snapshotExtensions != null) {
            monitoredExtensions.addAll(snapshotExtensions);
        }
        treatExtensionsAsUsers = Boolean.TRUE.equals(snapshotTreatExtensionsAsUsers);
        logger.info("State tracker restored from snapshot: {} events, agents {}, {} monitored extensions",
                events.size(), loggedInAgents, monitoredExtensions.size());
    }

    /**
     * Turns each concurrent set into a HashSet for serialization.
     */
    private static HashMap<String, HashSet<String>> copy(Map<String, Set<String>> map) {
        HashMap<String, HashSet<String>> copy = new HashMap<>();
        map.forEach((org, names) -> copy.put(org, new HashSet<>(names)));
        return copy;
    }

    /**
     * Rebuilds each set as a concurrent set, so later add and remove calls on the restored state
     * stay safe across threads.
     */
    private static void restore(Map<String, Set<String>> target, Map<String, Set<String>> source) {
        target.clear();
        if (source != null) {
            source.forEach((org, names) -> {
                Set<String> set = ConcurrentHashMap.newKeySet();
                set.addAll(names);
                target.put(org, set);
            });
        }
    }
}
