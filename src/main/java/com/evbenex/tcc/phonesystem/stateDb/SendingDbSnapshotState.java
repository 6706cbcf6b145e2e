/*
 * States of the snapshot exchange with the secondary instance.
 */
package com.evbenex.tcc.phonesystem.stateDb;

public enum SendingDbSnapshotState {
    SENDING_NOT_NEEDED,
    SHOULD_RETRIEVE_SNAPSHOT,
    SNAPSHOT_SENT;
}
