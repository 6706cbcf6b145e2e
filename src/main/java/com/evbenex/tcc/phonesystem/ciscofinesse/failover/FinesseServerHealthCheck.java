/*
 * Extends the single-port check so that a Finesse server counts as healthy only when both its
 * configured port and its XMPP port accept a TCP connection within the timeout.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseServerHealthCheck extends FinesseHealthCheck {

    private static final Logger logger = LoggerFactory.getLogger(FinesseServerHealthCheck.class);

    private final Integer DEFAULT_XMPP_PORT = 5223;
    /**
     * Stays 5223 when the constructor gets a null XMPP port.
     */
    private Integer xmppPort = DEFAULT_XMPP_PORT;

    public FinesseServerHealthCheck(String host, Integer timeout, Integer xmppPort) {
        super(host, timeout);

        if (!Objects.isNull(xmppPort)) {
            this.xmppPort = xmppPort;
        }
    }

    @Override
    public boolean healthCheck() {
        // Both ports are probed one after the other, so the connect waits can add up to twice the
        // timeout.
        final boolean isPortOpen = checkPortOpen(host, port);
        final boolean isXmppPortOpen = checkPortOpen(host, xmppPort);

        logger.info("Checking if port is open ({}:{}): {}.", host, port, isPortOpen);
        logger.info("Checking if XMPP port is open ({}:{}): {}.", host, xmppPort, isXmppPortOpen);

        // Both results are logged before returning, even when the first port has already failed.
        return isPortOpen && isXmppPortOpen;
    }
}
