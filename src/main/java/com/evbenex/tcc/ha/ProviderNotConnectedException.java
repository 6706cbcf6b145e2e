/*
 * An unchecked exception carrying only a message, so the methods that throw it need no throws
 * clause.
 */
package com.evbenex.tcc.ha;

/**
 * Thrown while a snapshot is applied to a phone system whose provider is not connected yet, so
 * that the snapshot can be loaded again later.
 */
public class ProviderNotConnectedException extends RuntimeException {

    public ProviderNotConnectedException(String message) {
        super(message);
    }
}
