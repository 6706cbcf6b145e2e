/*
 * Maps a Properties object into typed Cisco Finesse settings. The constructor first runs the
 * validator's mandatory check, which only logs on failure, and then reads the Finesse properties
 * from the same config. It reads the UCM call-rejection properties only when the validator reports
 * them valid, so otherwise those fields stay null. Host lists are split on commas. The first entry
 * becomes both the current and the primary host, and setters let callers move the current host
 * while the primary stays fixed. Most numeric settings fall back to class defaults when a value is
 * absent or unparsable.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.TccException;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class where all properties related to configuration inside config.properties file are mapped
 * to the java objects which can be easily used inside application.
 */
public class CiscoFinesseConfig {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseConfig.class);

    // Properties read from config.properties:
    public static final String FINESSE_HOSTS = "ciscofinesse.server.host";
    public static final String FINESSE_ADMIN_USER = "ciscofinesse.admin.username";
    public static final String FINESSE_ADMIN_PASSWORD = "ciscofinesse.admin.password";
    public static final String FINESSE_XMPP_PORT = "ciscofinesse.server.xmppport";
    public static final String FAILBACK_ENABLED = "ciscofinesse.failback.enabled";
    public static final String HEALTH_CHECK_INTERVAL = "ciscofinesse.healthcheck.seconds.interval";
    public static final String HEALTH_CHECK_TIMEOUT = "ciscofinesse.healthcheck.milliseconds.timeout";
    public static final String HEALTH_CHECK_MAX_RETRIES = "ciscofinesse.healthcheck.max.retries";
    public static final String PROXY_ENABLED = "ciscofinesse.proxy.enabled";
    public static final String PROXY_HOST = "ciscofinesse.proxy.host";
    public static final String PROXY_USERNAME = "ciscofinesse.proxy.username";
    public static final String PROXY_PASSWORD = "ciscofinesse.proxy.password";
    public static final String XMPP_PROXY_ENABLED = "ciscofinesse.xmpp.proxy.enabled";
    public static final String XMPP_PROXY_HOST = "ciscofinesse.xmpp.proxy.host";
    public static final String XMPP_PROXY_USERNAME = "ciscofinesse.xmpp.proxy.username";
    public static final String XMPP_PROXY_PASSWORD = "ciscofinesse.xmpp.proxy.password";
    public static final String XMPP_PROXY_TYPE = "ciscofinesse.xmpp.proxy.type";

    // optional properties
    public static final String UCM_ADMIN_USER = "ciscofinesse.ucm.admin.username";
    public static final String UCM_ADMIN_PASSWORD = "ciscofinesse.ucm.admin.password";
    public static final String UCM_HOSTS = "ciscofinesse.ucm.server.host";
    public static final String AGENTS_ALLOWED_SKILL_IDS = "ciscofinesse.allowed.agents.skill.ids";
    public static final String INITIALIZATION_TIMEOUT = "ciscofinesse.initialization.timeout";
    public static final String INITIALIZATION_PAUSE = "ciscofinesse.initialization.pause";
    public static final String SSL_ENABLED = "ciscofinesse.security.ssl.enabled";
    public static final String SSL_VERIFY = "ciscofinesse.security.ssl.verify";

    // cisco finesse
    private static final Integer DEFAULT_XMPP_PORT = 5223;
    /**
     * Finesse hosts in config order, split from the comma-separated host property; index 0 is
     * treated as the primary host.
     */
    private List<String> hosts;
    /**
     * Starts equal to primaryHost and changes only through setCurrentHost, so it can point at
     * another entry while primaryHost keeps the first one.
     */
    private String currentHost;
    private String primaryHost;
    private String username;
    private char[] password;
    /**
     * Never read from the config here; it stays an empty string until setXmppDomain is called.
     */
    private String xmppDomain = "";
    private String autologin = "";
    /**
     * The initializer matters: if the configured port fails to parse, the catch block leaves this
     * default of 5223 in place.
     */
    private Integer xmppPort = DEFAULT_XMPP_PORT;
    private int authHandlerWaitTimeInterval;
    private int authHandlerMaxWaitTime;
    private String queueCtiPortsRegex; //field that informs TCC if queue events should be processed on this instance - 80{2}\\d+ by default
    private String queueCtiRoutePointRegex; // similar to above, but for route points - \\d0{3}
    private String voicemailRegex; // regex to filter voicemail numbers
    private String translatedDialedNumberRegex; // regex for translated dialed numbers of internal transfers

    // finesse failback related properties
    private static final String DEFAULT_FAILBACK_ENABLED = "false";
    /**
     * Health-check defaults; NumberUtils.toInt falls back to these when a key is missing or is not
     * an integer.
     */
    private static final Integer DEFAULT_HEALTH_CHECK_INTERVAL = 30;
    private static final Integer DEFAULT_HEALTH_CHECK_TIMEOUT = 5000;
    private static final Integer DEFAULT_HEALTH_CHECK_MAX_RETRIES = 2;

    private static final String DEFAULT_PROXY_ENABLED = "false";
    private static final String DEFAULT_XMPP_PROXY_ENABLED = "false";
    private static final String DEFAULT_XMPP_PROXY_TYPE = "http";
    /**
     * Initialization defaults: 120 for the timeout and 10 for the pause, with the same fallback
     * rules as the health-check values.
     */
    private static final Integer DEFAULT_INITIALIZATION_TIMEOUT = 120;
    private static final Integer DEFAULT_INITIALIZATION_PAUSE = 10;

    // cisco finesse for call rejection
    private String ucmApplicationUserName;
    private char[] ucmApplicationUserPassword;
    /**
     * Stays null unless validateRejectProperties returned true, because readCiscoUCMProperties is
     * skipped otherwise; the same holds for the other UCM fields.
     */
    private List<String> ucmHosts;
    private String currentUcmHost;
    private String primaryUcmHost;
    /**
     * An empty set means agent events are not filtered by skill ID, as logged by
     * parseAgentsSkillIds.
     */
    private Set<String> allowedAgentsSkillIds;

    // cisco finesse for voicemails
    private Integer ucmVoicemailServerPort;
    /**
     * Null when the reject properties were invalid, or when the configured value is not all
     * digits.
     */
    private Integer ucmVoicemailServerTimeout;

    // finesse failback related properties
    private Integer healthCheckInterval;
    private Integer healthCheckTimeout;
    private Integer healthCheckMaxRetries;

    /**
     * Parsed with Boolean.parseBoolean, so any value other than "true" (in any letter case) gives
     * false; after construction it is never null.
     */
    private Boolean proxyEnabled;
    private String proxyHost;
	private String proxyUsername;
	/**
	 * Set to an empty array when the key is absent, never null, unlike proxyHost and
	 * proxyUsername, which stay null when their keys are missing.
	 */
	private char[] proxyPassword;
	private Boolean xmppProxyEnabled;
	private String xmppProxyHost;
	private String xmppProxyUsername;
	private char[] xmppProxyPassword;
	/**
	 * Defaults to "http" when the key is absent.
	 */
	private String xmppProxyType;

    private Integer initializationTimeout;
    private Integer initializationPause;

    private boolean isFailbackEnabled;
    /**
     * Chosen from the SSL enabled and verify flags by getFinesseSecurityOptionFromConfig.
     */
    private FinesseSecurityOption finesseSecurityOption;

    /**
     * Validates properties of Cisco Finesse. Validation problems are logged and
     * do not stop the construction. Also, it assigns
     * most of the config.properties fields to object's fields to be easily accessible
     * inside application. Reject related fields are read only if reject properties are valid.
     *
     * @param config Config.properties contents.
     * @param validator Cisco finesse config validator.
     */
    public CiscoFinesseConfig(Properties config, CiscoFinesseConfigValidator validator) {
        // The mandatory check only logs on failure, and the reads below still run on the same
        // config whatever it found.
        try {
            validator.validateMandatoryProperties(config);
        } catch (TccException e) {
            logger.error("Problem was found when validating Cisco Finesse config: ", e);
        }

        readCiscoFinesseProperties(config);

        // Starts false, so an exception thrown by validateRejectProperties is treated the same as
        // invalid reject properties.
        boolean rejectPropertiesValid = false;
        try {
            rejectPropertiesValid = validator.validateRejectProperties(config);
        } catch (TccException e) {
            logger.error("Problem was found when validating Cisco Finesse config for call rejection: ", e);
        }

        // Returning here leaves every UCM field null, including the voicemail port and timeout.
        if (!rejectPropertiesValid) {
            logger.info("Omitting reading all Cisco Finesse fields related to reject functionality, because reject properties are missing and/or invalid.");
            return;
        }

        readCiscoUCMProperties(config);
    }

    private void readCiscoFinesseProperties(Properties config) {
        // Requires the host property to be present, because split is called on the returned value
        // directly.
        String hostsStr = config.getProperty(FINESSE_HOSTS);
        String[] hosts = hostsStr.split("\\s*,\\s*");

        // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
        // remove hosts through it.
        this.hosts = Arrays.asList(hosts);
        // The length is zero only when the value holds nothing but commas and spaces, such as " ,
        // ", because split drops trailing empty strings. An empty value gives one empty string and
        // passes this check.
        if (hosts.length == 0) {
            throw new IllegalStateException("There are no Cisco Finesse server host(s) defined in configuration file." +
                    " Please add at least one to \"" + FINESSE_HOSTS + " property\" and restart the application.");
        }

        // populate current and primary host with first element from list of available hosts
        this.currentHost = getHosts().get(0);
        // Only currentHost has a setter, so primaryHost always keeps the first configured host.
        this.primaryHost = this.currentHost;

        this.username = config.getProperty(FINESSE_ADMIN_USER);
        // Requires the password property to be present, since toCharArray is called on the
        // returned value.
        this.password = config.getProperty(FINESSE_ADMIN_PASSWORD).toCharArray();

        // Uses a key outside the ciscofinesse prefix; if the key is absent this replaces the ""
        // initializer with null.
        this.autologin = config.getProperty("app.users.autologin");

        // A missing key parses the default "5223". A value such as "abc" throws
        // NumberFormatException, which is caught, so xmppPort keeps its initializer and a warning
        // is logged.
        try {
            this.xmppPort = Integer.parseInt(
                    config.getProperty(
                            FINESSE_XMPP_PORT,
                            String.valueOf(DEFAULT_XMPP_PORT)
                    )
            );
        } catch (NumberFormatException  numberFormatException) {
            logger.warn(
                    "Valid XMPP port not found in config - it should be a number. Config found: {}, providing default value: {}",
                    config.getProperty(FINESSE_XMPP_PORT),
                    DEFAULT_XMPP_PORT
            );
        }

        // These parses are not wrapped in a try block, so a non-numeric value throws
        // NumberFormatException out of the constructor. Absent keys give 500 and 1000.
        this.authHandlerWaitTimeInterval = Integer.parseInt(config.getProperty("ciscofinesse.authhandler.waittime.interval", "500"));
        this.authHandlerMaxWaitTime = Integer.parseInt(config.getProperty("ciscofinesse.authhandler.waittime.max", "1000"));

        // Patterns are stored as raw strings. With the defaults, a voicemail number is 1 followed
        // by four digits (e.g. 12345), and a translated dialed number is ten 2s followed by four
        // digits.
        this.queueCtiPortsRegex = config.getProperty("ciscofinesse.queue.regex.cti.ports", "80{2}\\d+");
        this.queueCtiRoutePointRegex = config.getProperty("ciscofinesse.queue.regex.route.point", "\\d0{3}");
        this.voicemailRegex = config.getProperty("ciscofinesse.voicemail.regex", "^1\\d{4}$");
        this.translatedDialedNumberRegex = config.getProperty("ciscofinesse.internal.transfers.translated.dn.pattern", "^2{10}\\d{4}$");

        // Only "true" in any letter case enables failback; a missing key uses the "false" default.
        this.isFailbackEnabled = Boolean.parseBoolean(config.getProperty(FAILBACK_ENABLED, DEFAULT_FAILBACK_ENABLED));
        // NumberUtils.toInt returns the default for null or unparsable input, so "30s" or an
        // absent key both give 30.
        this.healthCheckInterval = NumberUtils.toInt(config.getProperty(HEALTH_CHECK_INTERVAL),
                DEFAULT_HEALTH_CHECK_INTERVAL);
        this.healthCheckTimeout = NumberUtils.toInt(config.getProperty(HEALTH_CHECK_TIMEOUT),
                DEFAULT_HEALTH_CHECK_TIMEOUT);
        this.healthCheckMaxRetries = NumberUtils.toInt(config.getProperty(HEALTH_CHECK_MAX_RETRIES),
                DEFAULT_HEALTH_CHECK_MAX_RETRIES);
        this.proxyEnabled = Boolean.parseBoolean(config.getProperty(PROXY_ENABLED, DEFAULT_PROXY_ENABLED));
        this.proxyHost = config.getProperty(PROXY_HOST, null);
        this.proxyUsername = config.getProperty(PROXY_USERNAME, null);
        this.proxyPassword = config.getProperty(PROXY_PASSWORD, "").toCharArray();
        this.xmppProxyEnabled = Boolean.parseBoolean(config.getProperty(XMPP_PROXY_ENABLED, DEFAULT_XMPP_PROXY_ENABLED));
        this.xmppProxyHost = config.getProperty(XMPP_PROXY_HOST, null);
        this.xmppProxyUsername = config.getProperty(XMPP_PROXY_USERNAME, null);
        this.xmppProxyPassword = config.getProperty(XMPP_PROXY_PASSWORD, "").toCharArray();
        this.xmppProxyType = config.getProperty(XMPP_PROXY_TYPE, DEFAULT_XMPP_PROXY_TYPE);

        // The "" default turns an absent key into an empty set rather than passing null to the
        // parser.
        this.allowedAgentsSkillIds = parseAgentsSkillIds(config.getProperty(AGENTS_ALLOWED_SKILL_IDS, ""));

        this.initializationTimeout = NumberUtils.toInt(config.getProperty(INITIALIZATION_TIMEOUT),
                DEFAULT_INITIALIZATION_TIMEOUT);
        this.initializationPause = NumberUtils.toInt(config.getProperty(INITIALIZATION_PAUSE),
                DEFAULT_INITIALIZATION_PAUSE);

        // Must run after the other reads only because it is the last field set; it depends on no
        // other field.
        this.finesseSecurityOption = getFinesseSecurityOptionFromConfig(config);
    }

    /**
     * Called only after validateRejectProperties returned true. That check found the three UCM
     * keys non-empty and the first UCM host to be a well-formed URL.
     */
    private void readCiscoUCMProperties(Properties config) {
        this.ucmApplicationUserName = config.getProperty(UCM_ADMIN_USER);
        this.ucmApplicationUserPassword = config.getProperty(UCM_ADMIN_PASSWORD).toCharArray();

        String ucmHostsStr = config.getProperty(UCM_HOSTS);
        // Same split rule as the Finesse hosts: commas with any surrounding spaces act as
        // separators.
        String[] ucmHosts = ucmHostsStr.split("\\s*,\\s*");

        this.ucmHosts = Arrays.asList(ucmHosts);
        // Reachable only when the value holds nothing but separators, for the same reason as the
        // Finesse host check.
        if (ucmHosts.length == 0) {
            throw new IllegalStateException("There are no Cisco UCM server host(s) defined in configuration file." +
                    " Please add at least one to \"" + UCM_HOSTS + " property\" and restart the application.");
        }

        // populate current and primary host with first element from list of available hosts
        this.currentUcmHost = getUcmHosts().get(0);
        this.primaryUcmHost = this.currentUcmHost;

        String voicemailPort = config.getProperty("ciscofinesse.ucm.voicemail.server.port", "8080");
        // StringUtils.isNumeric accepts only digits, so "-1" or "8080 " leave the port null. The
        // "8080" default applies only when the key is absent.
        if (StringUtils.isNumeric(voicemailPort)) {
            ucmVoicemailServerPort = Integer.valueOf(voicemailPort);
        }

        String voicemailTimeout = config.getProperty("ciscofinesse.ucm.server.connection.timeout", "1000");
        // Same digits-only rule: an absent key gives 1000, and a non-numeric value leaves the
        // timeout null.
        if (StringUtils.isNumeric(voicemailTimeout)) {
            ucmVoicemailServerTimeout = Integer.valueOf(voicemailTimeout);
        }
    }

    /**
     * Splits on commas, trims each piece, drops empty ones and collects them into a set. For
     * example " 12, ,34,12" gives {"12", "34"}, and "" gives an empty set. The argument must not
     * be null.
     */
    protected Set<String> parseAgentsSkillIds(String agentsSkillIds) {
        Set<String> skillIds = Stream.of(agentsSkillIds.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

        if (skillIds.isEmpty()) {
            logger.info("There are no restrictions on which agents events will be processed on this TCC instance.");
        } else {
            logger.info("This TCC instance will process only events of agents which have following skill IDs: {}", skillIds);
        }

        return skillIds;
    }

    /**
     * SSL is on by default and verification on by default. Verification only counts when SSL is
     * also enabled; with SSL disabled the verify flag is ignored.
     */
    private FinesseSecurityOption getFinesseSecurityOptionFromConfig(Properties config) {
        // Both flags default to the string "true", so missing keys mean enabled. Any value other
        // than "true" in any letter case, such as "yes", reads as false.
        boolean enabledSsl = Boolean.parseBoolean(config.getProperty(SSL_ENABLED, "true"));
        boolean verifySsl = Boolean.parseBoolean(config.getProperty(SSL_VERIFY, "true"));

        if (verifySsl && enabledSsl) {
            return FinesseSecurityOption.SSL_CERTIFICATE_VALIDATION_ENABLED;
        } else if (enabledSsl) {
            return FinesseSecurityOption.SSL_ENCRYPTION_ENABLED;
        } else {
            return FinesseSecurityOption.SSL_ENCRYPTION_DISABLED;
        }
    }

    /**
     * Returns the internal array itself, so changes a caller makes to it also change this config's
     * stored password.
     */
    public char[] getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public String getCurrentHost() {
        return currentHost;
    }

    /**
     * Accepts any string without checking it against hosts, and leaves primaryHost unchanged.
     */
    public void setCurrentHost(String currentHost) {
        this.currentHost = currentHost;
    }

    public String getPrimaryHost() {
        return primaryHost;
    }

    /**
     * Empty until setXmppDomain is called, because the constructor never sets it.
     */
    public String getXmppDomain() {
        return xmppDomain;
    }

    public void setXmppDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    public String getAutologin() {
        return autologin;
    }

    public void setAutologin(String autologin) {
        this.autologin = autologin;
    }

    public Integer getXmppPort() {
        return xmppPort;
    }

    public int getAuthHandlerWaitTimeInterval() {
        return authHandlerWaitTimeInterval;
    }

    public int getAuthHandlerMaxWaitTime() {
        return authHandlerMaxWaitTime;
    }


    public String getQueueCtiPortsRegex() {
        return queueCtiPortsRegex;
    }

    public String getQueueCtiRoutePointRegex() {
        return queueCtiRoutePointRegex;
    }

    public String getVoicemailRegex() { return voicemailRegex; }

    public String getTranslatedDialedNumberRegex() {
        return translatedDialedNumberRegex;
    }

    public String getUcmApplicationUserName() {
        return ucmApplicationUserName;
    }

    public char[] getUcmApplicationUserPassword() {
        return ucmApplicationUserPassword;
    }

    public List<String> getUcmHosts() {
        return ucmHosts;
    }

    public String getCurrentUcmHost() {
        return currentUcmHost;
    }

    /**
     * Like setCurrentHost, it accepts any value without checking it against ucmHosts, and
     * primaryUcmHost stays the first UCM host.
     */
    public void setCurrentUcmHost(String currentUcmHost) {
        this.currentUcmHost = currentUcmHost;
    }

    public String getPrimaryUcmHost() {
        return primaryUcmHost;
    }

    /**
     * Null when reject support is off or the configured port is not all digits, so callers must
     * handle null before unboxing.
     */
    public Integer getUcmVoicemailServerPort() {
        return ucmVoicemailServerPort;
    }

    public Integer getUcmVoicemailServerTimeout() {
        return ucmVoicemailServerTimeout;
    }

    public boolean isFailbackEnabled() {
        return isFailbackEnabled;
    }

    public Integer getHealthCheckInterval() {
        return healthCheckInterval;
    }

    public Integer getHealthCheckTimeout() {
        return healthCheckTimeout;
    }

    public Integer getHealthCheckMaxRetries() {
        return healthCheckMaxRetries;
    }

    /**
     * Returns the boxed value, which the constructor always sets from parseBoolean, so it is
     * non-null after construction.
     */
    public Boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public char[] getProxyPassword() {
		return proxyPassword;
	}

	public Boolean isXmppProxyEnabled() {
		return xmppProxyEnabled;
	}

	public String getXmppProxyHost() {
		return xmppProxyHost;
	}

	public String getXmppProxyUsername() {
		return xmppProxyUsername;
	}

	public char[] getXmppProxyPassword() {
		return xmppProxyPassword;
	}

	public String getXmppProxyType() {
		return xmppProxyType;
	}

    /**
     * An empty set means events from all agents are processed; otherwise only agents with one of
     * these skill IDs are.
     */
    public Set<String> getAllowedAgentsSkillIds() {
        return allowedAgentsSkillIds;
    }

    public Integer getInitializationTimeout() {
		return initializationTimeout;
	}

	public Integer getInitializationPause() {
		return initializationPause;
	}

    /**
     * One of three options: certificate validation when SSL and verify are both on, encryption
     * only when verify is off, and disabled when SSL is off.
     */
    public FinesseSecurityOption getFinesseSecurityOption() {
        return finesseSecurityOption;
    }
}
