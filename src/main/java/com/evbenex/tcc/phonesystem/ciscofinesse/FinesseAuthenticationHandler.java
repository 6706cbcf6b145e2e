/*
 * Logs agents in to and out of Finesse for the single extension held in its
 * FinesseAuthenticationData, using a REST client built from the configuration together with one
 * XMPP client per extension. Login logs out any user still cached on the extension, looks up the
 * Finesse user id and records it in the login mapper. It then signs the user in over XMPP and then
 * REST, fires an agentlogin event, and only after that records the client and the user under the
 * extension. Logout uses the admin credentials from the configuration, disconnects the XMPP client
 * and clears the extension's entries. The handler keeps no state of its own; everything lives in
 * the shared data object.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseAuthenticationHandler {
    private static final Logger logger = LoggerFactory.getLogger(FinesseAuthenticationHandler.class);
    private final FinesseAuthenticationData authData;

    public FinesseAuthenticationHandler(FinesseAuthenticationData finesseAuthenticationData) {
        this.authData = finesseAuthenticationData;
    }

    /**
     * Every failure is logged and rethrown as a TccException with AGENT_LOGIN_AUTHENTICATION_FAILURE:
     * no login event is sent and neither map gets an entry.
     */
    protected void loginAgent(Ccm.User originalUser, boolean forceLogin) throws TccException {
        try {

            // A REST client is obtained on each call from the current configuration.
            RestClient restClient = FinesseUtils.getRestClient(authData.ciscoFinesseConfig);

            // Only a null user or an empty password is rejected here; the username is not checked.
            if (!isValidUser(originalUser)) {
                logger.error("loginAgent(): invalid user: {}",originalUser.getUsername());
                throw new TccException(String.format("loginUser(): will not try to login user with invalid information: %s", originalUser.getUsername()), TccException.ErrorCode.AGENT_LOGIN_FAILED);
            }

            Ccm.Extension extension = Ccm.Extension.newBuilder()
                    .setNumber(authData.extensionNr)
                    .build();

            // A user still cached on this extension is logged out first. That logout also removes
            // the extension's xmppClientMap entry, so a new XMPP client is created below.
            if (FinesseUtils.getUserFromCache(extension, authData.extensionCache) != null) {
                logger.warn("loginAgent(): user already logged in to extension: {}. Will try to logout first.", authData.extensionNr);
                logoutAgent(FinesseUtils.getUserFromCache(extension, authData.extensionCache));
            }

            // The Finesse id is looked up with the admin account and then mapped to the username
            // this session was built with.
            String finesseUserId = restClient.getUser(originalUser,FinesseUtils.getAdminUser(authData.getCiscoFinesseConfig())).getId();
            logger.info("loginUser(): adding entry to loginData: key: {} as real userId value, value: {} as value used to login to Tenfold app.",
                    finesseUserId, authData.originalUserUsername);
            authData.userLoginMapper.addUserLoginData(finesseUserId, authData.originalUserUsername);

            logger.info("loginAgent(): starting login process for agent with userId: {}, username: {} and extension: {}", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);
            // An existing client for the extension is reused. A new client gets a listener that
            // calls back into this handler for originalUser.
            XmppClient xmppClient = authData.xmppClientMap.get(authData.extensionNr);
            if (xmppClient == null) {
                logger.info("loginAgent(): creating new XMPP client for agent with userId: {}, username: {} and extension: {}", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);

                XmppItemEventListener listener = new XmppItemEventListener(this, originalUser);
                xmppClient = new XmppClient(authData.ciscoFinesseConfig, listener);
                xmppClient.initialize();
                logger.info("loginAgent(): created XMPP client for agent with userId: {}, username: {} and extension: {}", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);
            }

            // XMPP login comes before REST login; if either fails, the exception is rethrown to
            // the outer catches.
            try {
                xmppClient.loginUser(originalUser);
                restClient.loginUser(originalUser);
            } catch (Exception e) {
                // Only a client that is not the one stored for the extension, meaning one created
                // just above, is disconnected. A reused client is left connected because the map
                // still holds it.
                if (authData.xmppClientMap.get(authData.extensionNr) != xmppClient) {
                    xmppClient.disconnect(originalUser.getUsername());
                }
                throw e;
            }
            logger.info("loginAgent(): sending login event for agent with userId: {}, username: {} and extension: {}", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);
            // The event fires before the maps are updated, and the two puts below run only when
            // both logins have succeeded.
            authData.psEventListener.handleEvent(new AgentActionEvent(originalUser,
                    "agentlogin", "success"));
            logger.debug("loginAgent(): agent with userId: {}, username: {} and extension: {} has been saved in xmppClientMap", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);
            authData.xmppClientMap.put(authData.extensionNr, xmppClient);
            logger.debug("loginAgent(): agent with userId: {}, username: {} and extension: {} has been saved in extensionCache", originalUser.getId(), originalUser.getUsername(), authData.extensionNr);
            authData.extensionCache.put(authData.extensionNr, originalUser);
        } catch (IOException e) {
            logger.error("loginAgent(): failed to retrieve user object ({}) from REST API.", originalUser.getUsername(), e);
            throw new TccException(String.format("loginUser(): failed to login user: %s: %s", originalUser.getUsername(), e.getMessage()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        } catch (XMPPException e) {
            logger.error("loginAgent(): failed to initialize XMPP client for user: {}.", originalUser.getUsername(), e);
            throw new TccException(String.format("loginUser(): failed to login user: %s: %s", originalUser.getUsername(), e.getMessage()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        } catch (Exception e) {
            logger.error("loginAgent(): failed to login user: {}", originalUser.getUsername(), e);
            throw new TccException(String.format("loginUser(): failed to login user: %s: %s", originalUser.getUsername(), e.getMessage()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        }
    }

    /**
     * Logs out from this session's own extension.
     */
    protected void logoutAgent(Ccm.User user) {
        logoutAgent(user, authData.extensionNr);
    }

    /**
     * Any failure inside the try is logged and not rethrown, so callers such as loginAgent and
     * forceLogoutUser carry on. The agentlogout event is sent after the try, so it fires even when
     * the logout failed.
     */
    private void logoutAgent(Ccm.User user, String extensionNr) {
        try {
            RestClient restClient = FinesseUtils.getRestClient(authData.ciscoFinesseConfig);

            logger.info("logoutAgent(): starting logout process for agent: {}", user.getUsername());
            Ccm.Extension extension = Ccm.Extension.newBuilder()
                    .setNumber(extensionNr)
                    .build();

            Ccm.User cacheUser = FinesseUtils.getUserFromCache(extension, authData.extensionCache);

            // Admin credentials come from the configuration; the stored password is turned into a
            // String for the request.
            Ccm.User adminUser = Ccm.User.newBuilder()
                    .setUsername(authData.ciscoFinesseConfig.getUsername())
                    .setPassword(new String(authData.ciscoFinesseConfig.getPassword()))
                    .build();

            // Prefers the user cached on the extension, who may not be the one passed in.
            if (cacheUser == null) {
                restClient.logoutUser(user, adminUser);
            } else {
                restClient.logoutUser(cacheUser, adminUser);
            }

            XmppClient xmppClient = authData.xmppClientMap.get(extensionNr);
            if (xmppClient != null) {
                // Disconnects by the passed user's username, even when the REST logout above used
                // the cached user.
                xmppClient.disconnect(user.getUsername());
            }

            logger.debug("logoutAgent(): agent: {} with extension: {} has been removed from xmppClientMap, extensionCache and userLoginData", user.getUsername(), extensionNr);
            // If any earlier step threw, these removals are skipped and the entries stay in place.
            authData.xmppClientMap.remove(extensionNr);
            authData.extensionCache.remove(extensionNr);
            authData.userLoginMapper.removeUserLoginData(user.getUsername());
        } catch (Exception e) {
            logger.error("logoutAgent(): failed to logout user: {} ", user.getUsername(), e);
        }
        logger.info("logoutAgent(): sending logout event for agent: {} with extension: {}", user.getUsername(), extensionNr);
        authData.psEventListener.handleEvent(new AgentActionEvent(user,
                "agentlogout", "success"));
    }

    /**
     * Unlike logoutAgent, this does not call disconnect on the XMPP client before dropping it from
     * xmppClientMap, and it leaves userLoginMapper untouched. It sends the agentlogout event only
     * when no step threw; a failure is logged and not rethrown.
     */
    public void logoutInvalidUser(Ccm.User user) {
        try {
            logger.info("logoutInvalidUser(): starting logout invalid user process for agent: {}", user.getUsername());
            Ccm.Extension extension = Ccm.Extension.newBuilder()
                    .setNumber(authData.extensionNr)
                    .build();

            Ccm.User cacheUser = FinesseUtils.getUserFromCache(extension, authData.extensionCache);
            Ccm.User adminUser = Ccm.User.newBuilder()
                    .setUsername(authData.ciscoFinesseConfig.getUsername())
                    .setPassword(new String(authData.ciscoFinesseConfig.getPassword()))
                    .build();

            RestClient restClient = FinesseUtils.getRestClient(authData.ciscoFinesseConfig);
            if (cacheUser == null) {
                restClient.logoutUser(user, adminUser);
            } else {
                restClient.logoutUser(cacheUser, adminUser);
            }
            authData.xmppClientMap.remove(authData.extensionNr);
            authData.extensionCache.remove(authData.extensionNr);
            logger.info("logoutInvalidUser(): sending logout event for agent: {} with extension: {}", user.getUsername(), authData.extensionNr);
            authData.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));

        } catch (Exception e) {
            logger.error("logoutInvalidUser(): failed to logout user: {} ", user.getUsername(), e);
        }

    }

    /**
     * Logs out whoever is cached on extensionNumber. The entry for extensionNumber is removed here
     * as well.
     */
    protected void forceLogoutUser(Ccm.User user, String extensionNumber) {
        String username = user.getUsername();
        logger.info("forceLogoutUser(): user {} has requested force login. Checking to see if anyone is using extension {}. ", username, extensionNumber);
        Ccm.User otherUser = null;

        if (authData.extensionCache.containsKey(extensionNumber)) {
            otherUser = authData.extensionCache.get(extensionNumber);
            logoutAgent(otherUser, extensionNumber);
            // Repeats the removal so the cache is cleared even when logoutAgent failed before its
            // own removal, since that method does not rethrow.
            authData.extensionCache.remove(extensionNumber);
            logger.info("forceLogoutUser(): force logging out user: {}. Reason: user: {} requested force login.", otherUser.getUsername(), user.getUsername());
        } else {
            logger.info("forceLogoutUser(): forceLogin was set to true, but is not required. Extension {} is not in use.", extensionNumber);
        }
    }

    /**
     * True for a non-null user whose password is neither null nor empty; the username and id are
     * not checked.
     */
    public boolean isValidUser(Ccm.User user) {
        boolean isValidUser = user != null && StringUtils.isNotEmpty(user.getPassword());
        // log only the username so the password is not written to the log
        logger.debug("isValidUser(): isValidUser({}) returning {}.", user == null ? null : user.getUsername(), isValidUser);

        return isValidUser;
    }

    /**
     * Returns the same data object the handler works on, not a copy.
     */
    public FinesseAuthenticationData getAuthData() {
        return authData;
    }
}
