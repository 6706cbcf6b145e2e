/*
 * A single-constant enum. getValue gives the lower-case text "synthetic", while the constant name
 * keeps its capital letter.
 */
package com.evbenex.tcc.manager;

/**
 * Marks a call event that did not come from a live switch call; it is copied onto the event sent to the
 * cloud (TfEvent.setTfEventTag). getValue() is the text sent.
 */
public enum EventTag {
    Synthetic("synthetic");

    private final String value;

    EventTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
