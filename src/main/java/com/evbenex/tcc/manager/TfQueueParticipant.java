/*
 * Holds one fixed extension and returns it from toString. equals is not overridden, so two
 * participants with the same extension are different objects to sets and maps.
 */
package com.evbenex.tcc.manager;

/**
 * An extension taking part in a TfQueue.
 */
public class TfQueueParticipant {

    private final String extension;

    public TfQueueParticipant(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return extension;
    }
}
