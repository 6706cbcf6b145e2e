/*
 * A call event that also lists the attributes to copy. Both constructors hand the call details to
 * CallEvent and keep their own copy of the attribute list.
 */
package com.evbenex.tcc.manager.psevents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A call event that also changes attributes of the tracked call: after the call is processed, each
 * listed attribute is copied from this event onto it (TenfoldCall.update).
 */
public class CallAttributesChangeEvent<T> extends CallEvent<T> {

    /**
     * Each constant names one attribute of the tracked call that TenfoldCall.update may overwrite.
     */
    public enum Attributes {
        Call,
        Type,
        Device,
        Direction,
        Number,
        Extension
    }

    private final Collection<Attributes> attributes;

    public CallAttributesChangeEvent(PSCallDirection direction, PSCallType type, String id,
                                     Collection<String> participants, Attributes... attributes) {
        super(direction, type, id, participants);
        // Copied from the fixed-size Arrays.asList into a resizable ArrayList. No arguments give
        // an empty list, and duplicates are kept.
        this.attributes = new ArrayList<>(Arrays.asList(attributes));
    }

    public CallAttributesChangeEvent(T call, Collection<String> participants, Attributes... attributes) {
        super(call, participants);
        this.attributes = new ArrayList<>(Arrays.asList(attributes));
    }

    public Collection<Attributes> getAttributes() {
        return attributes;
    }
}
