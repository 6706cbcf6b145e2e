/*
 * Tests whether a TCP endpoint accepts connections. The constructor parses a "host:port" string
 * once into host and port, and each healthCheck() call opens a fresh socket to that endpoint
 * within the configured timeout and logs whether the connection succeeded.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.failover;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheck {
	private static final Logger logger = LoggerFactory.getLogger(com.evbenex.tcc.failover.HealthCheck.class);

	protected final String host;
	protected final Integer port;
	private final Integer timeout;

	/**
	 * Throws IllegalArgumentException when no host:port text is found, so a bad address fails at
	 * construction rather than on each check.
	 */
	public HealthCheck(final String host, final Integer timeout) {
		final String[] ipAndPort = extractAddressAndPortFromHost(host);
		this.host = ipAndPort[0];
		this.port = Integer.valueOf(ipAndPort[1]);
		this.timeout = timeout;
	}

	public boolean healthCheck() {
		final boolean isPortOpen = checkPortOpen();
		logger.info("Is Port Open Check ({}:{}): {}", this.host, this.port, isPortOpen);
		return isPortOpen;
	}

	/**
	 * Gets its result from the connect call: a successful connect returns true, and any
	 * IOException, including a timeout, falls through to false.
	 */
	private boolean checkPortOpen() {
		final long startTime = System.currentTimeMillis();

		try (Socket socket = new Socket()) {
			// The timeout is in milliseconds, and zero waits with no limit.
			socket.connect(new InetSocketAddress(this.host, this.port), this.timeout);
			return true;
		} catch (final IOException ex) {
			// Nothing to do here, just checking if the port is open.
		} finally {
			// Runs on both outcomes, so the elapsed time is logged for every check.
			final long endTime = System.currentTimeMillis();
			logger.trace("Checking if host {}:{} is available took {} ms.", this.host, this.port, (endTime - startTime));
		}

		return false;
	}

	private String[] extractAddressAndPortFromHost(final String host) throws IllegalArgumentException {
		final String addressPattern = "(([0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3}.[0-9]{1,3})|([\\w-]+(\\.[\\w-]+)*)):[0-9]{1,5}";
		final Pattern compiledAddressPattern = Pattern.compile(addressPattern);
		final Matcher addressMatcher = compiledAddressPattern.matcher(host);

		if (addressMatcher.find()) {
			final String url = addressMatcher.group();
			return url.split(":");
		}

		throw new IllegalArgumentException(String.format("%s is not a valid host!", host));
	}

	@Override
	public String toString() {
		return "HealthCheck: " + this.host + ":" + this.port;
	}
}
