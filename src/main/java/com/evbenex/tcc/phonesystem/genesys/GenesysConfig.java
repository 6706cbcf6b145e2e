/*
 * Reads every Genesys setting once in the constructor from a Properties object, applying a default
 * where one is given, and exposes the values through getters. Keys without a default, such as the
 * hosts and credentials, are null when absent. Ports are parsed strictly, while the warm standby
 * and timing values go through getInteger, which falls back to its default on blank input. The
 * three outbound client settings are static: every construction overwrites them for all readers,
 * and until the first construction they are null or false.
 */
package com.evbenex.tcc.phonesystem.genesys;

import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings of the Genesys adapter, read from the genesys.* keys: the Config Server, the T-Server and the
 * Outbound Contact Server (primary and optional warm standby). The outbound client name and tenant password
 * are static, since OutboundServerClient reads them without an instance.
 */
public class GenesysConfig {

    private static final Logger logger = LoggerFactory.getLogger(GenesysConfig.class);

    /**
     * Written by every constructor call, so they hold the values of the most recently created
     * instance.
     */
    private static String outboundServerClientName;
    private static boolean outboundServerIsUseTenantPassword;
    private static String outboundServerTenantPassword;

    private final String configServerName;
    private final String configServerHost;
    private final int configServerPort;
    private final String configServerClientName;
    private final String configServerUsername;
    private final String configServerPassword;

    private final String tserverName;
    private final String tserverHost;
    private final int tserverPort;
    private final String tserverClientName;

    private final String outboundServerName;
    private final String outboundServerHost;
    private final int outboundServerPort;
    private final String outboundServerWarmName;
    private final String outboundServerWarmHost;
    private final Integer outboundServerWarmPort;
    private final Integer outboundServerBackupDelay;
    private final Integer outboundServerReconnectionRandomDelayRange;
    private final Integer outboundServerRetryDelay;
    private final Integer outboundServerTimeout;

    private final boolean ifMuteHold;

    public GenesysConfig(Properties config) {
        // Hosts, username and password have no default and are null when their keys are absent.
        configServerName = config.getProperty("genesys.configserver.name", "confserv");
        configServerHost = config.getProperty("genesys.configserver.host");
        // Integer.parseInt uses the default only when the key is absent. A present but empty or
        // non-numeric value throws NumberFormatException.
        configServerPort = Integer.parseInt(config.getProperty("genesys.configserver.port", "2020"));
        configServerClientName = config.getProperty("genesys.configserver.clientname", "default");
        configServerUsername = config.getProperty("genesys.configserver.username");
        configServerPassword = config.getProperty("genesys.configserver.password");

        tserverName = config.getProperty("genesys.tserver.name", "tserver");
        tserverHost = config.getProperty("genesys.tserver.host");
        tserverPort = Integer.parseInt(config.getProperty("genesys.tserver.port", "3000"));
        tserverClientName = config.getProperty("genesys.tserver.clientname", "tcc");

        outboundServerName = config.getProperty("genesys.outboundserver.name", "OCServer");
        outboundServerHost = config.getProperty("genesys.outboundserver.host");
        outboundServerPort = Integer.parseInt(config.getProperty("genesys.outboundserver.port", "7000"));
        // The warm standby name defaults to the primary name plus "_backup", for example
        // "OCServer_backup" when neither key is set.
        outboundServerWarmName = config.getProperty("genesys.outboundserver.warm.name", outboundServerName + "_backup");
        outboundServerWarmHost = config.getProperty("genesys.outboundserver.warm.host");
        // The warm port stays null when the key is unset or blank, so its getter can return null.
        outboundServerWarmPort = getInteger(config, "genesys.outboundserver.warm.port", null);
        // These four values use getInteger, so a blank value falls back to its default (2000,
        // 5000, 5000, 10000), unlike the strictly parsed port keys above.
        outboundServerBackupDelay = getInteger(config, "genesys.outboundserver.backupdelay", 2000);
        outboundServerReconnectionRandomDelayRange = getInteger(config,
                "genesys.outboundserver.reconnectionrandomdelayrange", 5000);
        outboundServerRetryDelay = getInteger(config, "genesys.outboundserver.retrydelay", 5000);
        outboundServerTimeout = getInteger(config, "genesys.outboundserver.timeout", 10000);

        // BooleanUtils.toBoolean gives true for "true", "yes" or "on" in any case; any other
        // value, including the "false" default, gives false.
        ifMuteHold = BooleanUtils.toBoolean(config.getProperty("genesys.ifmutehold", "false"));

        // The static outbound settings are assigned last, after every instance field has been
        // parsed without error.
        outboundServerClientName = config.getProperty("genesys.outboundserver.clientname", "tcc");
        outboundServerIsUseTenantPassword = BooleanUtils.toBoolean(
                config.getProperty("genesys.outboundserver.usetenantpassword", "false"));
        outboundServerTenantPassword = config.getProperty("genesys.outboundserver.tenantpassword");

        logger.info("Genesys config: configserver {}:{}, tserver {}:{}, outboundserver {}:{}, warm {}:{}",
                configServerHost, configServerPort, tserverHost, tserverPort, outboundServerHost,
                outboundServerPort, outboundServerWarmHost, outboundServerWarmPort);
    }

    /**
     * A null, empty or whitespace-only value returns defaultValue, which may itself be null.
     * Otherwise the trimmed text is parsed, so " 7001 " gives 7001 and "abc" throws
     * NumberFormatException.
     */
    private static Integer getInteger(Properties config, String key, Integer defaultValue) {
        String value = config.getProperty(key);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return Integer.valueOf(value.trim());
    }

    /**
     * The static getters return whatever the latest GenesysConfig constructor stored, or null and
     * false before any was created.
     */
    public static String getOutboundServerClientName() {
        return outboundServerClientName;
    }

    public static boolean isOutboundServerIsUseTenantPassword() {
        return outboundServerIsUseTenantPassword;
    }

    public static String getOutboundServerTenantPassword() {
        return outboundServerTenantPassword;
    }

    public String getConfigServerName() {
        return configServerName;
    }

    public String getConfigServerHost() {
        return configServerHost;
    }

    public int getConfigServerPort() {
        return configServerPort;
    }

    public String getConfigServerClientName() {
        return configServerClientName;
    }

    public String getConfigServerUsername() {
        return configServerUsername;
    }

    public String getConfigServerPassword() {
        return configServerPassword;
    }

    public String getTserverName() {
        return tserverName;
    }

    public String getTserverHost() {
        return tserverHost;
    }

    public int getTserverPort() {
        return tserverPort;
    }

    public String getTserverClientName() {
        return tserverClientName;
    }

    public String getOutboundServerName() {
        return outboundServerName;
    }

    public String getOutboundServerHost() {
        return outboundServerHost;
    }

    public int getOutboundServerPort() {
        return outboundServerPort;
    }

    public String getOutboundServerWarmName() {
        return outboundServerWarmName;
    }

    public String getOutboundServerWarmHost() {
        return outboundServerWarmHost;
    }

    /**
     * The return value may be null when no warm port is configured, so callers must check it
     * before unboxing to int.
     */
    public Integer getOutboundServerWarmPort() {
        return outboundServerWarmPort;
    }

    /**
     * The timing getters return boxed values that are never null, because each has a non-null
     * default.
     */
    public Integer getOutboundServerBackupDelay() {
        return outboundServerBackupDelay;
    }

    public Integer getOutboundServerReconnectionRandomDelayRange() {
        return outboundServerReconnectionRandomDelayRange;
    }

    public Integer getOutboundServerRetryDelay() {
        return outboundServerRetryDelay;
    }

    public Integer getOutboundServerTimeout() {
        return outboundServerTimeout;
    }

    /**
     * False unless genesys.ifmutehold holds one of the true words accepted in the constructor.
     */
    public boolean isIfMuteHold() {
        return ifMuteHold;
    }
}
