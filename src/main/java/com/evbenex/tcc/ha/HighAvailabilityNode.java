/*
 * A single-method contract: the caller passes the HA state the node should start or restart in.
 */
package com.evbenex.tcc.ha;

/**
 * A TCC node that can be (re)started in an HA state: ACTIVE runs the phone system, a standby state
 * only keeps the data received from the active node.
 */
public interface HighAvailabilityNode {

    void start(HAState haState);
}
