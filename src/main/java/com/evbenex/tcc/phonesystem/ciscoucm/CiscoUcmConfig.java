/*
 * Reads every Cisco UCM, presence, voicemail, AXL and device-filter setting from a Properties
 * object once, in the constructor, applying a default for each missing key and parsing lists,
 * patterns, numbers and flags. The getters return the stored values; numeric ports stay null when
 * their text is not all digits, and the environment name becomes an enum only when its getter is
 * called. Lists and arrays are returned as the internal objects themselves, so callers share them.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoUCMEnvironment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUcmConfig {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmConfig.class);

    /**
     * Fallback page size used when ciscoucm.axl.rows.per.page is absent or not made only of
     * digits.
     */
    private static final int AXL_ROWS_PER_PAGE = 900;

    /**
     * Entries are kept as split, so any after the first keep surrounding spaces; only primaryHost
     * is trimmed.
     */
    private final String[] hosts;
    private String primaryHost;
    private final String username;
    /**
     * Also serves as the default for presencePassword when no presence password is configured.
     */
    private final char[] password;

    private final String autoLogin;

    private final String jabberDesktopLabel;
    private final String jabberMobileLabel;
    private final String deskPhoneLabel;
    private final String remotePhoneLabel;
    private final String remoteDeviceIpPattern;

    private final String presenceHost;
    private final String presenceUser;
    private final char[] presencePassword;
    private final String presenceEndpoint;
    private final String presenceServerPath;
    private Integer presenceServerPort;
    private final String customPresenceDomain;

    private final List<String> excludeDeviceTypes = new ArrayList<>();
    private final List<Pattern> excludeDeviceNames = new ArrayList<>();
    private final List<String> deviceProfiles = new ArrayList<>();
    private final String extensionBlackChars;
    private final String axlVersion;

    private final String internalPhoneIdentifier;
    private final int axlRowsPerPage;
    private final boolean autoLoginUsers;

    private final boolean createPrimaryDeviceMap;
    private final String primaryDevicePrefix;
    private final boolean syncDeviceEnable;
    private final boolean logAddressesFromJTapi;

    private final String queueNumberRegex;
    private final String ciscoUcmEnvironment;

    private final boolean isSslEnabled;

    private Integer voicemailServerPort;
    private Integer voicemailServerTimeout;

    /**
     * Order matters: username and password are read before the presence credentials that default
     * to them, and presenceEndpoint is parsed before the presence path and port that take their
     * defaults from it.
     */
    public CiscoUcmConfig(Properties config) {
        String hostsStr = config.getProperty("ciscoucm.server.host", "");
        // An unset property splits into one element, so hosts[0] exists in the default case.
        this.hosts = hostsStr.split(",");
        this.primaryHost = hosts[0].trim();

        this.username = config.getProperty("ciscoucm.admin.username", "");
        this.password = config.getProperty("ciscoucm.admin.password", "").toCharArray();
        this.autoLogin = config.getProperty("app.users.autologin", "");

        this.jabberDesktopLabel = config.getProperty("ciscoucm.device.jabber.desktop.label", "Jabber Desktop (${name})");
        this.jabberMobileLabel = config.getProperty("ciscoucm.device.jabber.mobile.label", "Jabber Mobile (${name})");
        this.deskPhoneLabel = config.getProperty("ciscoucm.device.desk.label", "Desk phone (${name})");
        this.remotePhoneLabel = config.getProperty("ciscoucm.device.remote.label", "Remote phone (${name})");
        this.remoteDeviceIpPattern = config.getProperty("ciscoucm.device.remote.ip.pattern", "192.168.\\d{1,3}.\\d{1,3}");

        String excludeTypes = config.getProperty("ciscoucm.device.exclude.types",
                "PRODUCT_CISCO_DUAL_MODE_FOR_ANDROID,PRODUCT_CISCO_JABBER_FOR_TABLET");
        if (!StringUtils.isEmpty(excludeTypes)) {
            // Split on bare commas without trimming, so a value written as "A, B" keeps " B" with
            // its leading space.
            String[] split = excludeTypes.split(",");
            this.excludeDeviceTypes.addAll(Arrays.asList(split));
        }

        String excludeNames = config.getProperty("ciscoucm.device.exclude.names", "");
        if (!StringUtils.isEmpty(excludeNames)) {
            // The split tolerates spaces around commas; each entry is compiled as a regular
            // expression, so an invalid pattern throws PatternSyntaxException out of the
            // constructor.
            String[] split = excludeNames.split("\\s*,\\s*");
            List<Pattern> patterns = Arrays.stream(split).map(String::trim).map(Pattern::compile)
                    .collect(Collectors.toList());
            this.excludeDeviceNames.addAll(patterns);
        }

        // util property to disable device sync
        this.syncDeviceEnable = BooleanUtils.toBoolean(config.getProperty("ciscoucm.device.sync.enable", "true"));

        // Has no default and is null when unset.
        this.presenceHost = config.getProperty("ciscoucm.presence.host");
        this.presenceUser = config.getProperty("ciscoucm.presence.user", username);
        this.presencePassword = config.getProperty("ciscoucm.presence.password", new String(password)).toCharArray();
        this.presenceEndpoint = config.getProperty("ciscoucm.presence.endpoint", "http://0.0.0.0");

        String voicemailPort = config.getProperty("ciscoucm.voicemail.server.port", "8080");
        // isNumeric accepts only digits, so a value such as -1 or 80a leaves the port null rather
        // than throwing.
        if (StringUtils.isNumeric(voicemailPort)) {
            this.voicemailServerPort = Integer.valueOf(voicemailPort);
        }

        String voicemailTimeout = config.getProperty("ciscoucm.voicemail.server.connection.timeout", "1000");
        if (StringUtils.isNumeric(voicemailTimeout)) {
            this.voicemailServerTimeout = Integer.valueOf(voicemailTimeout);
        }

        URL url = null;
        // A malformed endpoint is only logged; the path and port defaults then stay empty, so
        // presenceServerPort is null unless the port property is set explicitly.
        try {
            url = new URL(this.presenceEndpoint);
        } catch (MalformedURLException e) {
            logger.error("Failed parse config property ciscoucm.presence.endpoint", e);
        }
        String defaultPresencePath = "";
        String defaultPresencePort = "";
        if (url != null) {
            defaultPresencePath = url.getPath();
            defaultPresencePort = String.valueOf(url.getPort());
        }

        this.presenceServerPath = config.getProperty("ciscoucm.presence.eventcallback.ws.path", defaultPresencePath);
        String presencePort = config.getProperty("ciscoucm.presence.eventcallback.ws.port", defaultPresencePort);
        if (StringUtils.isNumeric(presencePort)) {
            this.presenceServerPort = Integer.valueOf(presencePort);
        }
        this.customPresenceDomain = config.getProperty("ciscoucm.presence.user.domain", "");

        String deviceProfileProperty = config.getProperty("ciscoucm.device.profiles.allow.list",
                "DEVICE_PROFILE_REAL_DEVICE");
        // Entries are split on commas, empty ones dropped, then trimmed and added directly into
        // the deviceProfiles field through the collection supplier.
        Stream.of(deviceProfileProperty.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(String::trim)
                .collect(Collectors.toCollection(() -> this.deviceProfiles));

        this.extensionBlackChars = config.getProperty("ciscoucm.extension.chars.remove", "\\\\");

        this.axlVersion = config.getProperty("ciscoucm.axl.version", "11.5");

        this.internalPhoneIdentifier = config.getProperty("phonesystem.internal.phone.identifier", "");

        String rowsPerPage = config.getProperty("ciscoucm.axl.rows.per.page", String.valueOf(AXL_ROWS_PER_PAGE));
        // Non-digit text falls back to 900, while a digit string such as 0 is accepted as it is.
        this.axlRowsPerPage = StringUtils.isNumeric(rowsPerPage) ? Integer.parseInt(rowsPerPage) : AXL_ROWS_PER_PAGE;

        // Any non-empty autologin value turns user auto-login on; its content isn't checked here.
        this.autoLoginUsers = StringUtils.isNotEmpty(autoLogin);

        // BooleanUtils.toBoolean reads true, yes, on, y and t case-insensitively as true and
        // anything else as false.
        this.createPrimaryDeviceMap = BooleanUtils
                .toBoolean(config.getProperty("ciscoucm.devices.primarydevicemap.create", "true"));
        this.primaryDevicePrefix = config.getProperty("ciscoucm.primarydevicemap.prefix", "SEP");
        this.logAddressesFromJTapi = BooleanUtils
                .toBoolean(config.getProperty("ciscoucm.jtapi.log.addresses", "false"));

        // The default pattern is one digit, three zeros and then one or more digits; 50001 fits it
        // in full, while 5001 does not.
        this.queueNumberRegex = config.getProperty("ciscoucm.queue.regex", "\\d0{3}\\d+");

        // Kept as text here; conversion to CiscoUCMEnvironment happens in the getter.
        this.ciscoUcmEnvironment = config.getProperty("ciscoucm.environment", "UCM");
        this.isSslEnabled = BooleanUtils.toBoolean(config.getProperty("ciscoucm.security.ssl.enabled", "false"));
    }

    public char[] getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public String[] getHosts() {
        return hosts;
    }

    public String getPrimaryHost() {
        return primaryHost;
    }

    public String getAutoLogin() {
        return autoLogin;
    }

    public String getJabberDesktopLabel() {
        return jabberDesktopLabel;
    }

    public String getJabberMobileLabel() {
        return jabberMobileLabel;
    }

    public String getDeskPhoneLabel() {
        return deskPhoneLabel;
    }

    public String getRemotePhoneLabel() {
        return remotePhoneLabel;
    }

    public String getRemoteDeviceIpPattern() {
        return remoteDeviceIpPattern;
    }

    /**
     * Returns the list filled in the constructor, not a copy.
     */
    public List<String> getExcludeDeviceTypes() {
        return excludeDeviceTypes;
    }

    public List<Pattern> getExcludeDeviceNames() {
        return excludeDeviceNames;
    }

    public String getPresenceHost() {
        return presenceHost;
    }

    public String getPresenceUser() {
        return presenceUser;
    }

    public char[] getPresencePassword() {
        return presencePassword;
    }

    public String getPresenceEndpoint() {
        return presenceEndpoint;
    }

    public String getPresenceServerPath() {
        return presenceServerPath;
    }

    public Integer getPresenceServerPort() {
        return presenceServerPort;
    }

    public Integer getVoicemailServerPort() {
        return voicemailServerPort;
    }

    public Integer getVoicemailServerConnectionTimeOut() {
        return voicemailServerTimeout;
    }

    public String getCustomPresenceDomain() {
        return customPresenceDomain;
    }

    public List<String> getDeviceProfiles() {
        return deviceProfiles;
    }

    public String getInternalPhoneIdentifier() {
        return this.internalPhoneIdentifier;
    }

    public String getExtensionBlackChars() {
        return this.extensionBlackChars;
    }

    public String getAxlVersion() {
        return axlVersion;
    }

    public int getAxlRowsPerPage() {
        return this.axlRowsPerPage;
    }

    public boolean isAutoLoginUsers() {
        return this.autoLoginUsers;
    }

    public boolean isCreatePrimaryDeviceMap() {
        return createPrimaryDeviceMap;
    }

    public String getPrimaryDevicePrefix() {
        return primaryDevicePrefix;
    }

    public String getQueueNumberRegex() {
        return this.queueNumberRegex;
    }

    /**
     * Converts on every call with Enum.valueOf, which is case-sensitive and throws
     * IllegalArgumentException for a name that matches no constant.
     */
    public CiscoUCMEnvironment getCiscoUcmEnvironment() {
        return CiscoUCMEnvironment.valueOf(ciscoUcmEnvironment);
    }

    /**
     * Defaults to true, and is false only when the property holds a value that BooleanUtils does
     * not read as true.
     */
    public boolean isSyncDeviceEnable() {
        return syncDeviceEnable;
    }

    public boolean isLogAddressesFromJTapi() {
        return logAddressesFromJTapi;
    }

    public boolean isSslEnabled() {
        return isSslEnabled;
    }
}
