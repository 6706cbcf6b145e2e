/*
 * Callback with no arguments, signalling only that an error occurred.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

/**
 * Told when Finesse reports an error for an agent, e.g. a rejected login in an XMPP event.
 */
public interface FinesseErrorListener {
    void errorHasOccurred();
}
