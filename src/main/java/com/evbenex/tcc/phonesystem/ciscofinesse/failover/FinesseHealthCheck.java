package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import com.evbenex.tcc.failover.HealthCheck;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to support extracting host, port and timeout parameters from finesse string configuration and performing health checks to the given server
 */
public class FinesseHealthCheck {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheck.class);

    protected final String host;
    protected final Integer port;
    protected final Integer timeout;

    /**
     * Creates new instance of Health Check based on the config string.
     *
     * @param host
     * @param timeout
     */
    public FinesseHealthCheck(String host, Integer timeout) {
        final String[] ipAndPort = extractAddressAndPortFromHost(host);
        this.host = ipAndPort[0];
        // Integer.valueOf cannot fail on format here, since the match ends in 1 to 5 digits.
        this.port = Integer.valueOf(ipAndPort[1]);
        this.timeout = timeout;
    }

    /**
     * Checks if the connection to particular port is established based on the given parameters and timeout.
     *
     * @return
     */
    public boolean healthCheck() {
        final boolean isPortOpen = checkPortOpen(host, port);
        logger.info("Checking if port is open ({}:{}): {}.", host, port, isPortOpen);
        return isPortOpen;
    }

    /**
     * Checks if port is open and timeouts after specific period of time
     *
     * @param host
     * @param port
     * @return
     */
    protected boolean checkPortOpen(String host, Integer port) {
        final long startTime = System.currentTimeMillis();
        // try-with-resources closes the probe socket whether or not it connects. The connection is
        // only opened, never used.
        try (Socket socket = new Socket()) {
            // timeout is in milliseconds; 0 waits without limit, and a null timeout throws on
            // unboxing.
            socket.connect(new InetSocketAddress(host, port), timeout);
            return true;
        } catch (IOException ex) {
            return false;
        } finally {
            final long endTime = System.currentTimeMillis();
            logger.trace("Checking if host {}:{} is available took {} ms.", host, port, endTime - startTime);
        }
    }

    /**
     * Simple method that extracts IP address and port number from the "IP address:port" following regexp pattern.
     *
     * @param host
     * @return
     *
     * @throws IllegalArgumentException
     */
    private String[] extractAddressAndPortFromHost(String host) throws IllegalArgumentException {
        // A value with no ":port" suffix never matches and is rejected.
        final String addressPattern = "(([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3})|([\\w-]+(\\.[\\w-]+)*)):[0-9]{1,5}";
        final Pattern compiledAddressPattern = Pattern.compile(addressPattern);

        Matcher addressMatcher = compiledAddressPattern.matcher(host);
        if (addressMatcher.find()) {
            final String url = addressMatcher.group();
            return url.split(":");
        } else {
            // Thrown from the constructor, so no instance exists for a host that does not match.
            throw new IllegalArgumentException(String.format("%s is not a valid host!", host));
        }
    }

    @Override
    public String toString() {
        return "Health check: " + host + ":" + port;
    }
}
