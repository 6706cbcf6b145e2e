/*
 * Stand-in for com.avaya.cmapi.ServiceProviderListener of the Avaya DMCC Java SDK, which no registry serves:
 * told when the connection or the session to the server is lost.
 */
package com.avaya.cmapi;

public interface ServiceProviderListener {
    /** The link to the server is down; the session may still be recovered with reconnect(). */
    void serverConnectionDown(String reason);

    /** The session has ended on the server; a new provider is needed. */
    void serverSessionTerminated(String reason);
}
