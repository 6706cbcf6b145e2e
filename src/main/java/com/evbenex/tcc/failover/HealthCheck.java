/*
 * Reports whether a TCP connection to the configured host and port can be opened, and logs the
 * host when it cannot. The socket is closed right after connecting, so only reachability is
 * tested.
 */
package com.evbenex.tcc.failover;

import java.net.Socket;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheck {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheck.class);

    protected String host;
    protected Integer port;

    public HealthCheck(String host, Integer port) {
        this.host = host;
        this.port = port;
    }

    protected boolean healthCheck() throws URISyntaxException {
        return checkPortOpen();
    }

    private boolean checkPortOpen() throws URISyntaxException {
        try {
            Socket s = new Socket(host, port);
            s.close();
            return true;
        } catch (Exception e) {
            logger.error("CCM is unavailable: {}", host);
            return false;
        }
    }

    @Override
    public String toString() {
        return "HealthCheck: " + host + ":" + port;
    }


}
