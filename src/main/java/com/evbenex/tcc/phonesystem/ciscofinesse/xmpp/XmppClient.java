/*
 * Wraps a Smack XMPP connection to a Finesse server. The constructor reads the host, port, pubsub
 * domain, security option and optional proxy from the config. initialize then builds the
 * connection settings, creates the pubsub manager and connects. loginUser authenticates and
 * attaches the listener to the user's pubsub nodes. initialize must run before loginUser, because
 * connection and subscriptionManager are only assigned there; each call to initialize, including
 * the one inside checkConnection, replaces both.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.xmpp;

import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseSecurityOption;
import com.evbenex.tcc.phonesystem.utils.CustomSSLSocketFactory;
import com.evbenex.tcc.phonesystem.utils.StringExtractUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.proxy.ProxyInfo;
import org.jivesoftware.smackx.pubsub.Node;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppClient {
  private static final Logger logger = LoggerFactory.getLogger(XmppClient.class);

  private final XmppItemEventListener listener;
  private final FinesseSecurityOption securityOption;
  /**
   * Only this port selects the SSL branch of initializeSecuritySettings; any other port, or any
   * usable proxy, takes the plain-socket branch.
   */
  private final int SECURE_XMPP_PORT = 5223;

  private final String host;
  private final int port;
  private final boolean isXmppProxyEnabled;
  /**
   * Stays null until initialize runs, and loginUser dereferences it without a check.
   */
  private volatile PubSubManager subscriptionManager = null;

  /**
   * Reassigned on every initialize call; a previous connection is not disconnected there.
   */
  private XMPPConnection connection;

  private String xmppDomain = "";
  private ProxyInfo proxyInfo = null;

  public XmppClient(CiscoFinesseConfig config, XmppItemEventListener listener) throws MalformedURLException {
    URL url = new URL(config.getCurrentHost());
    this.host = url.getHost();
    this.port = config.getXmppPort();
    this.xmppDomain = config.getXmppDomain();
    this.isXmppProxyEnabled = config.isXmppProxyEnabled();

    this.securityOption = config.getFinesseSecurityOption();

    this.listener = listener;

    // Without this, proxyInfo stays null, which isXmppProxyAvailable treats as no proxy.
    if (config.isXmppProxyEnabled()) {
      initializeXmppProxy(config);
    }
  }

  public void initialize() throws XMPPException {
    logger.info("Initializing XMPP client.");

    ConnectionConfiguration bosh;

    if (isXmppProxyAvailable(proxyInfo)) {
      bosh = new ConnectionConfiguration(this.host, this.port, proxyInfo);
      logger.info("XMPP connection will be initialized via proxy: {}:{}.", proxyInfo.getProxyAddress(), proxyInfo.getProxyPort());
    } else {
      bosh = new ConnectionConfiguration(this.host, this.port);
      logger.info("XMPP connection will not use proxy.");
    }

    bosh.setSASLAuthenticationEnabled(true);
    // With reconnection off, a dropped connection stays down until initialize is called again.
    bosh.setReconnectionAllowed(false);
    // This can throw IllegalStateException before the XMPPConnection is created, so a port and SSL
    // mismatch never opens a socket.
    initializeSecuritySettings(bosh);

    connection = new XMPPConnection(bosh);
    // The pubsub service address is derived from the domain; for example, domain "finesse.local"
    // gives "pubsub.finesse.local".
    String subManager = "pubsub." + this.xmppDomain;

    subscriptionManager = new PubSubManager(connection, subManager);

    connection.connect();

    logger.info("Successfully connected via XMPP: {}:{}", this.host, this.port);
  }

  /**
   * Performs a full initialize and connect, then disconnects at once. Any exception, including a
   * configuration IllegalStateException, maps to DISCONNECTED. Afterwards the connection field
   * holds the disconnected connection, so a later login needs initialize again.
   */
  public ConnectionStatus checkConnection() {
    try {
      initialize();
      connection.disconnect();
      logger.debug("Successfully disconnected XMPP.");
      return ConnectionStatus.CONNECTED;
    } catch (Exception e) {
      logger.error("XMPP connection check failed.", e);
      return ConnectionStatus.DISCONNECTED;
    }
  }


  /**
   * Login is skipped when the connection is already authenticated, so a repeated call only
   * refreshes the subscriptions.
   */
  public void loginUser(String username, String password, String extension) throws XMPPException {
    logger.info("Logging in user: {} with extension: {} via XMPP.", username, extension);

    if (!connection.isAuthenticated()) {
      connection.login(username, password, extension);
    }

    // For username "agent1", the nodes are "/finesse/api/User/agent1" and
    // "/finesse/api/User/agent1/Dialogs".
    Node userNode = subscriptionManager.getNode("/finesse/api/User/" + username);
    Node dialogNode = subscriptionManager.getNode("/finesse/api/User/" + username + "/Dialogs");

    // Removing before adding keeps the listener registered once per node, even when loginUser is
    // called repeatedly on the same connection.
    userNode.removeItemEventListener(listener);
    dialogNode.removeItemEventListener(listener);
    userNode.addItemEventListener(listener);
    dialogNode.addItemEventListener(listener);

    logger.info("Successfully logged in via XMPP and subscribed to receive XMPP notifications user: {} with extension: {}.", username, extension);
  }

  /**
   * Every exception is logged and swallowed, including the NullPointerException thrown when
   * initialize never ran. The username is used only in the log.
   */
  public void disconnect(String username) {
    logger.info("Disconnecting user: {} from XMPP.", username);

    try {
      connection.disconnect();
    } catch (Exception exception) {
      logger.error("Exception while disconnecting user: {} from XMPP.", username);
    }
  }

  /**
   * The user's id is preferred as the login name when it is non-empty, otherwise the username is
   * used. Only the first extension is sent.
   */
  public void loginUser(Ccm.User user) throws XMPPException {

    String username = user.getUsername();
    String password = user.getPassword();
    String extension = user.getExtensions(0).getNumber();
    String userId = user.getId();

    if (StringUtils.isEmpty(userId)) {
      loginUser(username, password, extension);
    } else {
      loginUser(userId, password, extension);
    }
  }

  public String getXmppDomain() {
    return xmppDomain;
  }

  public int getXmppPort() {
    return port;
  }

  /**
   * The value is upper-cased so that "socks5" matches SOCKS5. An unrecognized name returns null,
   * which later disables the proxy instead of failing.
   */
  private ProxyInfo.ProxyType getProxyTypeFromConfig(String proxyTypeValue) {
    ProxyInfo.ProxyType proxyType;

    try {
      proxyType = ProxyInfo.ProxyType.valueOf(StringUtils.upperCase(proxyTypeValue));
    } catch (IllegalArgumentException e) {
      logger.error("Could not determine proxy type of: {}, please use one of: http, socks4, socks5. XMPP connection will not use proxy.", proxyTypeValue);
      return null;
    }

    logger.info("Registered XMPP proxy type: {}", proxyType);

    return proxyType;
  }

  private boolean isXmppProxyAvailable(ProxyInfo proxyInfo) {
    // An unrecognized proxy type leaves the type null, which means no proxy
    return !Objects.isNull(proxyInfo) && proxyInfo.getProxyType() != null
        && proxyInfo.getProxyType() != ProxyInfo.ProxyType.NONE && isXmppProxyEnabled;
  }

  /**
   * The proxy host string is split into address and port. A non-numeric port makes
   * Integer.parseInt throw NumberFormatException, which escapes the constructor. A null proxy type
   * from getProxyTypeFromConfig is still stored here.
   */
  private void initializeXmppProxy(CiscoFinesseConfig config) {
    StringExtractUtils stringExtractUtils = new StringExtractUtils();

    String[] addressAndPort = stringExtractUtils.extractAddressAndPortFromHost(config.getXmppProxyHost());
    String proxyAddress = addressAndPort[0];
    int proxyPort = Integer.parseInt(addressAndPort[1]);

    proxyInfo = new ProxyInfo(
        getProxyTypeFromConfig(config.getXmppProxyType()),
        proxyAddress,
        proxyPort,
        config.getXmppProxyUsername(),
        new String(config.getXmppProxyPassword()));
  }

  /**
   * On port 5223 without a usable proxy, SSL is required: verified with the default factory,
   * unverified with the custom factory, or rejected when disabled. On any other port, or through a
   * proxy, only SSL_ENCRYPTION_DISABLED is accepted, so SSL options with a proxy on 5223 also
   * throw.
   */
  private void initializeSecuritySettings(ConnectionConfiguration connectionConfiguration) {
    if (this.port == SECURE_XMPP_PORT && !isXmppProxyAvailable(proxyInfo)) {

      switch (this.securityOption) {
        case SSL_CERTIFICATE_VALIDATION_ENABLED:
          logger.info("Connection will be SSL encrypted. SSL Certificate will be verified.");
          connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
          connectionConfiguration.setSocketFactory(SSLSocketFactory.getDefault());
          break;

        case SSL_ENCRYPTION_ENABLED:
          logger.info("Connection will be SSL encrypted. SSL Certificate will NOT be verified.");
          connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
          connectionConfiguration.setSocketFactory(CustomSSLSocketFactory.makeNewSSlSocketFactory());
          break;

        case SSL_ENCRYPTION_DISABLED:
        default:
          logger.error("You have set connection to secure XMPP port 5223 but have disabled SSL connection in config file. Please either set XMPP port to insecure 5222 or enable SSL connection by setting following property in config: \"ciscofinesse.security.ssl.enabled=true\" " +
              "You can also enable verifying if SSL Certificate is valid by setting following property in config: \"ciscofinesse.security.ssl.verify=true\"");
          throw new IllegalStateException("Wrong SSL connection settings. Please set XMPP port to insecure 5222 or enable SSL connection in config.");
      }
    } else {

      // A null security option throws NullPointerException here; in the 5223 branch, the switch on
      // null throws as well.
      if (Objects.requireNonNull(this.securityOption) != FinesseSecurityOption.SSL_ENCRYPTION_DISABLED) {
        logger.error("You have set connection to insecure XMPP port 5222 but have enabled SSL Connection in config file. Please either set XMPP port to secure 5223 or disable SSL connection by setting following properties in config: \"ciscofinesse.security.ssl.enabled=false\" and \"ciscofinesse.security.ssl.verify=false\"");
        throw new IllegalStateException("Wrong SSL connection settings. Please set XMPP port to secure 5223 or disable SSL connection in config.");
      }

      logger.warn("Connection will NOT be SSL encrypted. SSL Certificate will NOT be verified.");
      connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
      connectionConfiguration.setSocketFactory(SocketFactory.getDefault());
    }
  }

}
