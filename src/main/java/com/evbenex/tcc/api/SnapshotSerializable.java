/*
 * A pair of no-argument void hooks; an implementer must restore in onDeserialize what onSerialize
 * set aside.
 */
package com.evbenex.tcc.api;

/**
 * An object kept in a snapshot that has to prepare its non-serializable parts before Java
 * serialization (onSerialize) and restore them after (onDeserialize).
 */
public interface SnapshotSerializable {

    void onSerialize();

    void onDeserialize();
}
