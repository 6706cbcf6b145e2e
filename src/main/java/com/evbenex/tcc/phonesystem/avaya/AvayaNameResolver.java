/*
 * Turns a hostname into an IP address string through the JVM's DNS lookup, falling back to a given
 * IP.
 */
package com.evbenex.tcc.phonesystem.avaya;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvayaNameResolver {

  private static final Logger logger = LoggerFactory.getLogger(AvayaNameResolver.class);

  /**
   * A non-null hostname that resolves always wins over oldIp; on UnknownHostException or a null
   * hostname, oldIp is returned unchanged, even if it is null.
   */
  public static String resolveIP(String oldIp, String hostname) {
    if (hostname != null) {
      try {
        InetAddress serverIP = InetAddress.getByName(hostname);
        String resolvedIp = serverIP.getHostAddress();
        logger.info("[DNS] Successfully resolved host '{}' to IP: {}", hostname, resolvedIp);
        return resolvedIp;
      } catch (UnknownHostException e) {
        logger.error("[DNS] Error resolving hostname: '{}'. Fallback to configured IP: {}", hostname, oldIp);
        return oldIp;
      }
    } else {
      logger.debug("[DNS] No hostname provided, skipping IP resolution");
      return oldIp;
    }
  }
}
