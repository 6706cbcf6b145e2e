/*
 * Holds the tracked calls in a concurrent map keyed by call id. Lookups by connection id or parent
 * connection id scan every stored value.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.store;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class CiscoStore {

    private final Map<String, CiscoStoreCall> store = new ConcurrentHashMap<>();

    public void addCall(CiscoStoreCall call) {
        // The first call stored under an id is kept, and later calls with the same id are ignored.
        if (!store.containsKey(call.getCallId())) {
            store.put(call.getCallId(), call);
        }
    }

    public CiscoStoreCall getCall(String callId) {
        return store.get(callId);
    }

    /**
     * Matching calls need a non-empty connection id equal to the argument and a non-empty parent
     * id. If several match, which one is returned follows the map's unspecified iteration order.
     */
    public Optional<String> getParentConnectionIdByConnectionId(String connectionId) {
        return store.values()
                .stream()
                .filter(call -> (StringUtils.isNotEmpty(call.getConnectionId()) && call.getConnectionId().equals(connectionId))
                        && StringUtils.isNotEmpty(call.getParentConnectionId())
                )
                .findFirst()
                .map(CiscoStoreCall::getParentConnectionId);
    }

    public boolean contains(String callId) {
        return store.containsKey(callId);
    }

    /**
     * Returns null rather than an empty Optional when nothing matches; a null or empty argument
     * never matches.
     */
    public CiscoStoreCall getCallByParentConnectionId(String parentConnectionId) {
        return store.values()
                .stream()
                .filter(c -> StringUtils.isNotEmpty(c.getParentConnectionId())
                        && c.getParentConnectionId().equals(parentConnectionId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the removed call, or null if the id was not stored.
     */
    public CiscoStoreCall removeCall(String callId) {
        return store.remove(callId);
    }
}
