/*
 * Holds the connection settings for one AES CTI server and turns them into the cmapi Properties
 * passed to the Avaya session service. Two static factories read a configuration Properties
 * object: the primary uses the avayaaes.cmapi.* keys and the secondary uses the
 * avayaaes.secondary.* keys. The secondary falls back to the primary keystore,
 * certificate-validation and protocol-version keys when its own key is absent. Each factory
 * resolves the hostname through AvayaNameResolver, fills the service properties, picks the DMCC
 * API version, logs the result, and only then adds the password. resolveIP, also run from
 * getServerIp, keeps the cmapi.server_ip property in step with the field, and isValid checks the
 * required fields.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.avaya.api.sessionsvc.ProtocolVersion;
import com.avaya.cmapi.APIProtocolVersion;

import java.util.Arrays;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POJO class representing data required for connection through the particular
 * AESCTI server.
 */
public class AvayaAESServer {

  private static final Logger logger = LoggerFactory.getLogger(AvayaAESServer.class);

  private String serverIp;
  private String serverHostname;
  private String username;
  private String password;
  private String serverPort;
  private String secure;
  private String trustStoreLocation;
  private String trustStorePassword;
  private String keyStoreLocation;
  private String keyStoreType;
  private String keyStorePassword;
  /**
   * Built up by the factories; getServiceProperties returns this same instance, so callers see
   * later changes made by resolveIP.
   */
  private Properties serviceProperties = new Properties();
  /**
   * Holds the certificate-validation setting as read; it is passed on trimmed as
   * cmapi.certificate_validation.
   */
  private String isValidPeer;

  public String getServerIp() {
    // Resolution runs again on every call, so each read may do a DNS lookup and picks up a changed
    // address; if the lookup fails, the previous IP is kept.
    resolveIP();
    return this.serverIp;
  }

  public String getServerHostname() {
    return this.serverHostname;
  }

  public String getUsername() {
    return this.username;
  }

  public String getPassword() {
    return this.password;
  }

  public String getServerPort() {
    return this.serverPort;
  }

  public String getSecure() {
    return this.secure;
  }

  public String getTrustStoreLocation() {
    return this.trustStoreLocation;
  }

  public String getTrustStorePassword() {
    return this.trustStorePassword;
  }

  public String getKeyStoreLocation() {
    return this.keyStoreLocation;
  }

  public String getKeyStoreType() {
    return this.keyStoreType;
  }

  public String getKeyStorePassword() {
    return this.keyStorePassword;
  }

  public String getIsValidPeer() {
    return this.isValidPeer;
  }

  public void resolveIP() {
    // When a hostname is set, its resolved address replaces serverIp; with no hostname, or when
    // the lookup fails, serverIp keeps its value. The property is rewritten in every case so it
    // matches the field.
    serverIp = AvayaNameResolver.resolveIP(serverIp, serverHostname);
    serviceProperties.setProperty("cmapi.server_ip", serverIp);
  }

  public Properties getServiceProperties() {
    return serviceProperties;
  }

  /**
   * Private, so instances come only from the two factories.
   */
  private AvayaAESServer() {

  }

  public static AvayaAESServer buildPrimaryServer(Properties config) {
    AvayaAESServer avayaAESServer = new AvayaAESServer();
    avayaAESServer.serverIp = config.getProperty("avayaaes.cmapi.server.ip");
    avayaAESServer.serverHostname = config.getProperty("avayaaes.cmapi.server.host");
    // Resolving here lets a configured hostname override the configured IP before cmapi.server_ip
    // is written below.
    avayaAESServer.resolveIP();
    avayaAESServer.username = config.getProperty("avayaaes.cmapi.username");
    avayaAESServer.password = config.getProperty("avayaaes.cmapi.password");
    // The port defaults to 4722 and secure defaults to "false"; the store and keystore settings
    // have no default and stay null when unset.
    avayaAESServer.serverPort = config.getProperty("avayaaes.cmapi.server.port", "4722");
    avayaAESServer.secure = config.getProperty("avayaaes.cmapi.secure", "false");
    avayaAESServer.trustStoreLocation = config.getProperty("app.truststore.location");
    avayaAESServer.trustStorePassword = config.getProperty("app.truststore.password");
    avayaAESServer.keyStoreLocation = config.getProperty("avayaaes.cmapi.keystore.location");
    avayaAESServer.keyStoreType = config.getProperty("avayaaes.cmapi.keystore.type");
    avayaAESServer.keyStorePassword = config.getProperty("avayaaes.cmapi.keystore.password");
    avayaAESServer.isValidPeer = config.getProperty("avayaaes.cmapi.certificate.validation");

    avayaAESServer.serviceProperties.setProperty("cmapi.server_ip", avayaAESServer.serverIp);
    avayaAESServer.serviceProperties.setProperty("cmapi.username", avayaAESServer.username);
    avayaAESServer.serviceProperties.setProperty("cmapi.server_port", avayaAESServer.serverPort);
    avayaAESServer.serviceProperties.setProperty("cmapi.secure", avayaAESServer.secure);

    // The full version list is set first; setDmccVersion below adds a single cmapi.api_version
    // when the configured release matches a known one.
    avayaAESServer.serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);

    // Store and keystore settings are copied only when configured, and are trimmed so that
    // surrounding spaces in the configuration do not reach the cmapi properties.
    if (avayaAESServer.trustStoreLocation != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_location",
          avayaAESServer.trustStoreLocation.trim());
    }
    if (avayaAESServer.trustStorePassword != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_password",
          avayaAESServer.trustStorePassword.trim());
    }
    if (avayaAESServer.keyStoreLocation != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_location",
          avayaAESServer.keyStoreLocation.trim());
    }
    if (avayaAESServer.keyStoreType != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_type", avayaAESServer.keyStoreType.trim());
    }
    if (avayaAESServer.keyStorePassword != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_password",
          avayaAESServer.keyStorePassword.trim());
    }
    if (avayaAESServer.isValidPeer != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.certificate_validation",
          avayaAESServer.isValidPeer.trim());
    }
    // A value equal to the release of a ProtocolVersion constant selects that version; an empty or
    // unmatched value leaves only the version list.
    String dmccVersion = config.getProperty("avayaaes.session.protocol.version");

    avayaAESServer.setDmccVersion(dmccVersion);

    logger.debug(
        "Primary cmapiServerIp {} \n Secondary cmapiUsername {} \n Secondary cmapiPassword {} \n Secondary cmapiServerPort {} \n Secondary cmapiSecure {} \n ",
        avayaAESServer.serverIp, avayaAESServer.username, "", avayaAESServer.serverPort, avayaAESServer.secure);
    logger.debug("Primary AES service properties {} ", propertiesForLog(avayaAESServer.serviceProperties));

    // The password is added after the debug logging, so the logged copy of the properties never
    // holds it.
    avayaAESServer.serviceProperties.setProperty("cmapi.password", avayaAESServer.password);
    return avayaAESServer;
  }

  public static AvayaAESServer buildSecondaryServer(Properties config) {
    AvayaAESServer avayaAESServer = new AvayaAESServer();
    // The secondary IP, username and password default to empty strings, so an unconfigured
    // secondary fails isValid unless a hostname resolves.
    avayaAESServer.serverIp = config.getProperty("avayaaes.secondary.cmapi.server.ip", "");
    avayaAESServer.serverHostname = config.getProperty("avayaaes.secondary.cmapi.server.host");
    avayaAESServer.resolveIP();
    avayaAESServer.username = config.getProperty("avayaaes.secondary.cmapi.username", "");
    avayaAESServer.password = config.getProperty("avayaaes.secondary.cmapi.password", "");
    avayaAESServer.serverPort = config.getProperty("avayaaes.secondary.cmapi.server.port", "4722");
    avayaAESServer.secure = config.getProperty("avayaaes.secondary.cmapi.secure", "false");
    // Truststore values come from the shared app.truststore keys and default to empty strings, so,
    // unlike the primary, the secondary always sets both truststore properties.
    avayaAESServer.trustStoreLocation = config.getProperty("app.truststore.location", "");
    avayaAESServer.trustStorePassword = config.getProperty("app.truststore.password", "");
    // Each keystore and certificate setting falls back to the primary key of the same name when
    // the secondary key is absent, and stays null when both are absent.
    avayaAESServer.keyStoreLocation = config.getProperty("avayaaes.secondary.cmapi.keystore.location",
        config.getProperty("avayaaes.cmapi.keystore.location"));
    avayaAESServer.keyStoreType = config.getProperty("avayaaes.secondary.cmapi.keystore.type",
        config.getProperty("avayaaes.cmapi.keystore.type"));
    avayaAESServer.keyStorePassword = config.getProperty("avayaaes.secondary.cmapi.keystore.password",
        config.getProperty("avayaaes.cmapi.keystore.password"));
    avayaAESServer.isValidPeer = config.getProperty("avayaaes.secondary.cmapi.certificate.validation",
        config.getProperty("avayaaes.cmapi.certificate.validation"));

    avayaAESServer.serviceProperties.setProperty("cmapi.server_ip", avayaAESServer.serverIp);
    avayaAESServer.serviceProperties.setProperty("cmapi.username", avayaAESServer.username);
    avayaAESServer.serviceProperties.setProperty("cmapi.server_port", avayaAESServer.serverPort);
    avayaAESServer.serviceProperties.setProperty("cmapi.secure", avayaAESServer.secure);

    avayaAESServer.serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);

    if (avayaAESServer.trustStoreLocation != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_location",
          avayaAESServer.trustStoreLocation.trim());
    }
    if (avayaAESServer.trustStorePassword != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.trust_store_password",
          avayaAESServer.trustStorePassword.trim());
    }
    if (avayaAESServer.keyStoreLocation != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_location",
          avayaAESServer.keyStoreLocation.trim());
    }
    if (avayaAESServer.keyStoreType != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_type", avayaAESServer.keyStoreType.trim());
    }
    if (avayaAESServer.keyStorePassword != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.key_store_password",
          avayaAESServer.keyStorePassword.trim());
    }
    if (avayaAESServer.isValidPeer != null) {
      avayaAESServer.serviceProperties.setProperty("cmapi.certificate_validation",
          avayaAESServer.isValidPeer.trim());
    }
    // The protocol version uses the same fallback to the primary key.
    String dmccVersion = config.getProperty("avayaaes.secondary.session.protocol.version",
        config.getProperty("avayaaes.session.protocol.version"));

    avayaAESServer.setDmccVersion(dmccVersion);

    logger.debug(
        "Secondary cmapiServerIp {} \n Secondary cmapiUsername {} \n Secondary cmapiPassword {} \n Secondary cmapiServerPort {} \n Secondary cmapiSecure {} \n ",
        avayaAESServer.serverIp, avayaAESServer.username, "", avayaAESServer.serverPort, avayaAESServer.secure);
    logger.debug("Secondary AES service properties {} ", propertiesForLog(avayaAESServer.serviceProperties));

    avayaAESServer.serviceProperties.setProperty("cmapi.password", avayaAESServer.password);

    return avayaAESServer;
  }

  /**
   * Returns a copy of the given properties without the store passwords, safe for logging.
   */
  private static Properties propertiesForLog(Properties properties) {
    // The properties are cloned, so removing the store password entries leaves the live service
    // properties untouched.
    Properties loggable = (Properties) properties.clone();
    loggable.remove("cmapi.trust_store_password");
    loggable.remove("cmapi.key_store_password");
    return loggable;
  }

  /**
   * Compares the configured value with each ProtocolVersion release string and stores the version
   * of the first match as cmapi.api_version; an empty or unmatched value only puts back the
   * version list the factory already set.
   */
  private void setDmccVersion(String dmccVersion) {
    if (StringUtils.isNotEmpty(dmccVersion)) {
      logger.info("Using dmcc version: {}", dmccVersion);
      Optional<ProtocolVersion> protocolVersion = Arrays.stream(ProtocolVersion.values())
          .filter(protocol -> protocol.getRelease().equals(dmccVersion))
          .findFirst();
      if (protocolVersion.isPresent()) {
        logger.info("Using protocol version: {}, release: {}", protocolVersion.get().getVersion(),
            protocolVersion.get().getRelease());
        serviceProperties.put("cmapi.api_version", protocolVersion.get().getVersion());
      } else {
        logger.info("Incorrect dmcc version specified, using list of dmcc versions");
        serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);
      }
    } else {
      logger.info("Using list of dmcc versions");
      serviceProperties.put("cmapi.api_version_list", APIProtocolVersion.VERSION_LIST);
    }
  }

  /**
   * True only when IP, username, password, port and secure are all non-null and non-empty;
   * hostname, store and keystore settings are not checked, so a secondary with no keys configured
   * has serverIp "" and fails.
   */
  public boolean isValid() {
    if (serverIp != null && !serverIp.isEmpty() && username != null && !username.isEmpty()
        && password != null && !password.isEmpty() && serverPort != null && !serverPort.isEmpty()
        && secure != null && !secure.isEmpty()) {
      return true;
    } else {
      return false;
    }
  }

}
