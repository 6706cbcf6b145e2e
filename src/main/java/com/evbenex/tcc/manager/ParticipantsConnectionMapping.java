/*
 * Keeps a two-way index between phone-system connections and the participants on them. put files a
 * participant collection under a composite key built from an extension and a connection id. For
 * calls with two or more participants, put also records a reverse link from the first
 * participant's number, through the second participant's number, to that same key. The removal
 * methods start from either side and clear both indexes. update re-points a link when the other
 * party's number changes. Both maps are plain HashMaps with no locking, so callers must not use
 * one instance from several threads at once.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.tfcloud.Ccm.Extension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParticipantsConnectionMapping implements Serializable {

    /**
     * Composite key from getKey mapped to a list of participant collections. put and update each
     * store a list holding exactly one collection, so a single remove(0) always empties the list.
     */
    private final HashMap<String, ArrayList<Collection<Extension>>> connIdExtensionsMap = new HashMap<>();
    /**
     * First participant number, then second participant number, then the composite key from getKey
     * (not the raw connection id). removeByExtensions passes that stored key straight to
     * connIdExtensionsMap.
     */
    private final HashMap<String, HashMap<String, String>> connectionIdByParticipants = new HashMap<>();
    private final static Logger logger = LoggerFactory.getLogger(ParticipantsConnectionMapping.class);


    private static final long serialVersionUID = 1L;

    public ParticipantsConnectionMapping() {
    }

    /**
     * Forward removal: takes the collection stored under extension plus connection id, then drops
     * the matching reverse link. Returns the removed collection, or null when the key was never
     * stored.
     */
    public Collection<Extension> removeByPhoneSystemConnectionIdAndExt(
            String extension,
            String phoneSystemConnectionId
    ) {
        Collection<Extension> extensions = null;
        final String mappingKey = getKey(extension, phoneSystemConnectionId);
        if (connIdExtensionsMap.containsKey(mappingKey)) {
            // Removes the key once its list is empty, so a later lookup with the same key returns
            // null instead of failing on an empty list.
            extensions = connIdExtensionsMap.get(mappingKey).remove(0);
            if (connIdExtensionsMap.get(mappingKey).isEmpty()) {
                connIdExtensionsMap.remove(mappingKey);
            }
        }

        // Only the first two participants were linked by put, so only that pair is unlinked here,
        // and in the same order.
        if (extensions != null && extensions.size() >= 2) {
            final Iterator<Extension> extensionIterator = extensions.iterator();
            final String firstExtensionFromMap = extensionIterator.next().getNumber();
            final String secondExtensionFromMap = extensionIterator.next().getNumber();

            connectionIdByParticipants.get(firstExtensionFromMap).remove(secondExtensionFromMap);
        }

        return extensions;
    }

    /**
     * Reverse removal: finds the composite key through the first and second participant numbers,
     * then drops the forward entry. A null collection, fewer than two participants, or an unknown
     * first number leaves both maps unchanged.
     */
    public void removeByExtensions(Collection<Extension> extensions) {
        String phoneSystemConnectionId = null;

        if (extensions != null && extensions.size() >= 2) {
            final Iterator<Extension> extensionIterator = extensions.iterator();
            final String firstExtensionFromMap = extensionIterator.next().getNumber();

            if (!connectionIdByParticipants.containsKey(firstExtensionFromMap)) {
                return;
            }

            final String secondExtensionFromMap = extensionIterator.next().getNumber();

            phoneSystemConnectionId = connectionIdByParticipants
                    .get(firstExtensionFromMap)
                    .remove(secondExtensionFromMap);
        }

        // phoneSystemConnectionId stays null when no reverse link existed, and isNotEmpty then
        // skips the forward removal.
        if (
                StringUtils.isNotEmpty(phoneSystemConnectionId)
                && connIdExtensionsMap.containsKey(phoneSystemConnectionId)
        ) {
            connIdExtensionsMap.get(phoneSystemConnectionId).remove(0);

            if (connIdExtensionsMap.get(phoneSystemConnectionId).isEmpty()) {
                connIdExtensionsMap.remove(phoneSystemConnectionId);
            }
        }
    }

    /**
     * Overwrites any earlier list under the same key rather than appending to it. The extensions
     * collection must not be null, because its size is read.
     */
    public void put(String extension, String phoneSystemConnectionId, Collection<Extension> extensions) {
        final String mappingKey = getKey(extension, phoneSystemConnectionId);
        final ArrayList<Collection<Extension>> extensionsList = new ArrayList<>();
        extensionsList.add(extensions);
        connIdExtensionsMap.put(mappingKey, extensionsList);

        if (extensions.size() >= 2) {
            final Iterator<Extension> extensionIterator = extensions.iterator();
            final String firstExtensionFromMap = extensionIterator.next().getNumber();
            final String secondExtensionFromMap = extensionIterator.next().getNumber();


            final HashMap<String, String> secondExtensionConnectionIdMap = new HashMap<>();
            secondExtensionConnectionIdMap.put(
                    secondExtensionFromMap, mappingKey
            );


            // Replaces the whole inner map, so a first participant keeps a link to only its latest
            // second participant. For example, a later put of 101 with 300 drops an earlier 101
            // with 200.
            connectionIdByParticipants.put(firstExtensionFromMap, secondExtensionConnectionIdMap);
        }
    }


    /**
     * Swaps the other party of an existing link while keeping its composite key. It does nothing
     * except log a warning when the main extension or the old other number has no link.
     */
    public void update(
            String mainExtension,
            String formattedOldOtherExtension,
            String formattedNewOtherExtension
    ) {

        if (connectionIdByParticipants.containsKey(mainExtension)) {
            final String connectionId = connectionIdByParticipants
                    .get(mainExtension)
                    .remove(formattedOldOtherExtension);

            if (connectionId == null) {
                logger.warn("Connection id for update not found " +
                                "for mainExtension: {}, formattedOldOtherExtension: {}, formattedNewOtherExtension: {}",
                        mainExtension,
                        formattedOldOtherExtension,
                        formattedNewOtherExtension
                );
                return;
            }
            
            // Re-files the same composite key under the new other number, so removeByExtensions
            // can still find it using the new pair.
            connectionIdByParticipants
                    .get(mainExtension)
                    .put(formattedNewOtherExtension, connectionId);


            // The forward entry is rebuilt from the two numbers alone. Any other Extension fields
            // from the original collection are not carried over.
            connIdExtensionsMap.remove(connectionId);

            final ArrayList<Collection<Extension>> extensionsList = new ArrayList<>();
            final Collection<Extension> participants = new ArrayList<>();
            participants.add(Extension.newBuilder().setNumber(mainExtension).build());
            participants.add(Extension.newBuilder().setNumber(formattedNewOtherExtension).build());

            extensionsList.add(participants);

            connIdExtensionsMap.put(connectionId, extensionsList);

        } else {
            logger.warn("There is nothing to update for mainExtension: {}, formattedOldOtherExtension: {}, formattedNewOtherExtension: {}",
                    mainExtension,
                    formattedOldOtherExtension,
                    formattedNewOtherExtension
            );

        }
    }

    /**
     * Returns the stored participant collection without removing it, or null for an unknown
     * extension and connection id pair.
     */
    public Collection<Extension> getExtensionsByConnectionIdAndExt(String extension, String phoneSystemConnectionId) {
        final String mappingKey = getKey(extension, phoneSystemConnectionId);
        if (connIdExtensionsMap.containsKey(mappingKey)) {
            return connIdExtensionsMap.get(mappingKey).get(0);
        }

        return null;
    }

    public void removeAllMappings() {
        connIdExtensionsMap.clear();
        connectionIdByParticipants.clear();
    }

    /**
     * For example, extension 101 and connection abc give the key 101_abc. A null argument is
     * written as the text null.
     */
    private String getKey(String extension, String connectionId) {
        return String.format("%s_%s", extension, connectionId);
    }
}
