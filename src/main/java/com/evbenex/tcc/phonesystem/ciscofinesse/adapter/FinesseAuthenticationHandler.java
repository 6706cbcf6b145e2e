/*
 * Logs phone-system agents in and out by pairing a REST client with an XMPP client, and keeps
 * per-extension state in the caches held by agentData and in static collections on
 * CiscoFinesseAdapter. Login is a chain of Vert.x futures: XMPP then REST login, then a background
 * poll that runs until the configured wait time is used up or the XMPP listener reports an error,
 * then a login event to the cloud, and finally caching of the client and user plus a status sync.
 * The loginProcessErrorOccurred flag is shared between the listener callback and the polling
 * thread, and it is reset at the start of each login attempt. Logout calls the REST API with the
 * configured admin credentials, disconnects the cached XMPP client and clears the cached entries.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatusesConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmppClientProvider;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Also acts as the error sink for every XmppItemEventListener it creates, so listener errors can
 * cut the login poll short.
 */
public abstract class FinesseAuthenticationHandler implements FinesseErrorListener {

    private static final Logger logger = LoggerFactory.getLogger(FinesseAuthenticationHandler.class);

    protected final FinesseAgentData<?> agentData;
    /**
     * Milliseconds slept between successive login checks in checkIfAgentHasLoggedInSuccessfully.
     */
    protected final int waitTimeInterval;
    /**
     * Upper bound in milliseconds on the login poll. It is compared against the sum of the sleeps,
     * not against wall-clock time.
     */
    protected final int maxWaitTime;
    /**
     * Host passed to every REST client built by this handler, except isAgentInGivenState, which
     * takes its host as a parameter.
     */
    protected final String currentHost;
    protected final ProxyData proxyData;

    protected final RestClientProvider restClientProvider;
    protected final XmppClientProvider xmppClientProvider;
    /**
     * Replaced whenever createXmppClient builds a new client. Each instance holds this handler and
     * the user it was created for.
     */
    protected XmppItemEventListener listener;
    /**
     * Set by errorHasOccurred from the listener side and read by the polling thread.
     * proceedWithLoginProcess clears it before each attempt.
     */
    protected boolean loginProcessErrorOccurred;

    /**
     * Wait times, host and proxy settings are copied from the config once, here. XMPP domain and
     * port, by contrast, are read from agentData's config each time a client is checked.
     */
    public FinesseAuthenticationHandler(FinesseAgentData<?> agentData) {
        this.agentData = agentData;
        CiscoFinesseConfig ciscoFinesseConfig = agentData.getCiscoFinesseConfig();

        this.waitTimeInterval = ciscoFinesseConfig.getAuthHandlerWaitTimeInterval();
        this.maxWaitTime = ciscoFinesseConfig.getAuthHandlerMaxWaitTime();
        this.currentHost = ciscoFinesseConfig.getCurrentHost();
        // One ProxyData instance is built here and reused for every RestClient this handler
        // requests.
        this.proxyData = new ProxyData(
            ciscoFinesseConfig.getProxyHost(),
            ciscoFinesseConfig.getProxyUsername(),
            ciscoFinesseConfig.getProxyPassword(),
            ciscoFinesseConfig.isProxyEnabled()
        );

        this.restClientProvider = new RestClientProvider();
        this.xmppClientProvider = new XmppClientProvider();
    }

    /**
     * Blocks the calling thread until the whole login chain settles. Any exception raised inside
     * is rethrown as a TccException.
     */
    protected void loginAgent(Ccm.User originalUser, boolean forceLogin) throws TccException {
        try {
            RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
            if (!isValidUser(originalUser)) {
                throw new TccException(
                    String.format("Will not try to login user with invalid information: %s", originalUser.getUsername()),
                    TccException.ErrorCode.AGENT_LOGIN_FAILED
                );
            }

            // Drops any user cached for this extension before the attempt. If the login then
            // fails, the extension is left with no cached user.
            Ccm.User removedOldUser = agentData.getExtensionCache().remove(agentData.getExtensionNr());
            if (removedOldUser != null) {
                logger.warn("Removed old user auth data for {}", originalUser.getUsername());
            }
            // Records the login mapping before the login chain starts. A failure in this step is
            // only logged and does not stop the login.
            addUserLoginData(restClient, originalUser);
            // join waits on the Vert.x future. A failed chain makes join throw, and the catch
            // below converts that exception.
            proceedWithLoginProcess(restClient, originalUser).toCompletionStage().toCompletableFuture().join();
        } catch (Exception e) {
            throw new TccException(
                String.format("Failed to login user: %s", originalUser.getUsername()),
                TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE
            );
        }
    }

    /**
     * Reuses the cached client for the extension, or builds one, and logs the user in over XMPP
     * only. Unlike the full login, there is no REST login and nothing is cached.
     */
    public void monitorAgent(Ccm.User user) throws XMPPException {
        XmppClient xmppClient = createXmppClient(user);
        xmppClient.loginUser(user);
    }

    private void addUserLoginData(RestClient restClient, Ccm.User user) {
        try {
            // Looks up the user through the REST API with admin credentials, in order to learn the
            // id the phone system assigns to that user.
            String finesseUserId = restClient.getUser(user, agentData.getAdminUser()).getId();
            logger.info(
                "Adding entry to login data cache: key: {} as real userId value, value: {} as value used to login to Northwind app.",
                finesseUserId,
                agentData.getUserUsername()
            );
            // The mapping is keyed by the phone-system id; updateCcmUser later looks it up by user
            // id, falling back to username.
            agentData.getUserLoginMapper().addUserLoginData(finesseUserId, agentData.getUserUsername());
        } catch (Exception e) {
            logger.error("Failed to retrieve user object from REST API: ", e);
        }
    }

    /**
     * Each compose step runs only if the one before it succeeded. completeLoginProcess therefore
     * runs only after XMPP and REST login, the poll and the cloud event have all succeeded.
     */
    protected Future<Void> proceedWithLoginProcess(RestClient restClient, Ccm.User user) {
        logger.info(
            "Proceeding with login process for agent with userId: {}, username: {} and extension: {}",
            user.getId(),
            user.getUsername(),
            agentData.getExtensionNr()
        );
        final XmppClient xmppClient = createXmppClient(user);
        // Clears any error left over from an earlier attempt, so the new poll is not ended before
        // it starts.
        this.loginProcessErrorOccurred = false;
        return loginUserIntoFinesse(user, xmppClient, restClient)
            .compose(promise -> createRunnableForCheckingLoginProcess(user))
            .compose(promise -> sendLoginEventToCloud(user))
            .onSuccess(promise -> completeLoginProcess(user, xmppClient, restClient))
            .recover(
                promise -> {
                    // Disconnects the client only when it is not the one already stored for this
                    // extension, so a session that is still registered keeps its connection.
                    if (xmppClient != null && xmppClient != agentData.getXmppClientMap().get(agentData.getExtensionNr())) {
                        xmppClient.disconnect(user.getUsername());
                    }
                    return Future.failedFuture(new RuntimeException(
                        String.format("Could not login user: %s with exception: %s", user.getUsername(), promise.getMessage())
                    ));
                }
            );
    }

    /**
     * Builds a new client, with a fresh listener bound to this handler and user, only when
     * shouldCreateNewXmppClient asks for one. Errors are logged, not thrown, and the variable is
     * returned as it stands; that is null when nothing was cached and the provider call failed.
     */
    protected XmppClient createXmppClient(Ccm.User user) {
        XmppClient xmppClient = agentData.getXmppClientMap().get(agentData.getExtensionNr());
        try {
            if (shouldCreateNewXmppClient(xmppClient)) {
                logger.info(
                    "Creating new XMPP client for agent with userId: {}, username: {} and extension: {}",
                    user.getId(),
                    user.getUsername(),
                    agentData.getExtensionNr()
                );
                listener = new XmppItemEventListener(this, user);
                xmppClient = xmppClientProvider.getXmppClient(agentData.getCiscoFinesseConfig(), listener);
                xmppClient.initialize();
                logger.info(
                    "Created XMPP client for agent with userId: {}, username: {} and extension: {}",
                    user.getId(),
                    user.getUsername(),
                    agentData.getExtensionNr()
                );
            }
        } catch (MalformedURLException e) {
            logger.error("Malformed primary host address has been provided: {}.", user.getUsername(), e);
        } catch (XMPPException e) {
            logger.error("Failed to initialize XMPP client for user: {}.", user.getUsername(), e);
        }

        return xmppClient;
    }

    private Future<Void> loginUserIntoFinesse(Ccm.User originalUser, XmppClient xmppClient, RestClient restClient) {
        return Future.future(
            promise -> {
                try {
                    // The XMPP login runs before the REST login. Only an XMPPException is caught
                    // here and turned into a failed promise.
                    xmppClient.loginUser(originalUser);
                    restClient.loginUser(originalUser);
                    promise.complete();
                } catch (XMPPException e) {
                    logger.error("Failed to login user into XMPP Client:", e);
                    promise.fail(e);
                }
            }
        );
    }

    /**
     * Hands the blocking poll to agentData's executor, so the sleeps never run on the thread
     * driving the future chain. The promise is settled later from that executor thread.
     */
    private Future<Void> createRunnableForCheckingLoginProcess(Ccm.User user) {
        return Future.future(
            promise -> {
                Runnable waitForLoginProcessToCompleteRunnable = () -> checkIfAgentHasLoggedInSuccessfully(user, promise);
                agentData.getExecutorService().submitRunnable(waitForLoginProcessToCompleteRunnable);
            }
        );
    }

    /**
     * Example trace with an interval of 500 and a maximum of 2000: the loop sleeps at elapsed 0,
     * 500, 1000, 1500 and 2000, then stops at 2500, so about 2.5 s pass before the REST check.
     * With an interval of 0, the loop ends only when the error flag is set.
     */
    protected void checkIfAgentHasLoggedInSuccessfully(Ccm.User user, Promise<Void> promise) {
        try {
            int elapsedTime = 0;
            long startTimestamp = System.currentTimeMillis();
            // Poll until the wait time runs out or an error is reported by the XMPP listener
            while (elapsedTime <= maxWaitTime && !loginProcessErrorOccurred) {
                logger.info(
                    "Checking if login process for user: {} has been completed successfully [{}/{} ms]",
                    user.getUsername(),
                    elapsedTime,
                    maxWaitTime
                );
                TimeUnit.MILLISECONDS.sleep(waitTimeInterval);
                elapsedTime += waitTimeInterval;
            }

            // Any state other than LOGOUT counts as logged in. The check is a fresh REST lookup
            // made with admin credentials.
            boolean isAgentLoggedIn = !isAgentInGivenState(currentHost, user, CiscoFinesseStatuses.FinesseStatus.LOGOUT, agentData.getAdminUser());
            // The flag is read again here because the listener may have set it while the REST
            // lookup was running.
            if (isAgentLoggedIn && !loginProcessErrorOccurred) {
                logger.info("There were no errors in login process for agent: {}", user.getUsername());
                promise.complete();
                return;
            } else if (loginProcessErrorOccurred) {
                logger.warn(
                    "There was an error in login process for user: {} after {} ms.",
                    user.getUsername(),
                    System.currentTimeMillis() - startTimestamp
                );
            } else {
                logger.warn("Agent: {} has not been logged into Finesse.", user.getUsername());
            }
        } catch (InterruptedException e) {
            logger.error("Thread has been interrupted: ", e);
        } catch (Exception e) {
            logger.error("Failed to get user object ({}) from Finesse: ", user.getUsername(), e);
        }
        // Every path that does not return above fails the promise. That covers a listener error, a
        // LOGOUT state, an interrupt and a REST failure.
        promise.fail("");
    }

    /**
     * The event is handed to the listener synchronously, and the promise is completed right after
     * it.
     */
    protected Future<Void> sendLoginEventToCloud(Ccm.User user) {
        return Future.future(
            promise -> {
                logger.info(
                    "Sending login event for agent with userId: {}, username: {} and extension: {}",
                    user.getId(),
                    user.getUsername(),
                    agentData.getExtensionNr()
                );
                agentData.getPsEventListener().handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
                promise.complete();
            }
        );
    }

    /**
     * Stores the client and user under the extension; logoutAgent, createXmppClient and
     * getUserFromCache read these same entries later.
     */
    protected void completeLoginProcess(Ccm.User user, XmppClient xmppClient, RestClient restClient) {
        agentData.getXmppClientMap().put(agentData.getExtensionNr(), xmppClient);
        agentData.getExtensionCache().put(agentData.getExtensionNr(), user);
        logger.debug(
            "Agent with userId: {}, username: {} and extension: {} has been saved in extension cache and XMPP client map.",
            user.getId(),
            user.getUsername(),
            agentData.getExtensionNr()
        );

        // The contains check keeps the shared static list free of duplicates when the same
        // extension logs in again.
        if (!CiscoFinesseAdapter.agentExtensions.contains(agentData.getExtensionNr())) {
            logger.debug("Extension: {} has been added to agent extensions list", agentData.getExtensionNr());
            CiscoFinesseAdapter.agentExtensions.add(agentData.getExtensionNr());
        }
        synchronizeAgentStatusAfterLogin(restClient, user);
    }

    /**
     * If the REST call fails, the map stays empty and no status event is sent.
     */
    private void synchronizeAgentStatusAfterLogin(RestClient restClient, Ccm.User user) {
        logger.info("Proceeding with synchronizing agent status after login process.");
        Map<String, String> userStatusWithReasonCode = new HashMap<>();
        try {
            userStatusWithReasonCode = restClient.getUserStatusWithReasonCode(user, agentData.getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to retrieve user status for user: {}:", user.getUsername(), e);
        }
        if (!userStatusWithReasonCode.isEmpty()) {
            String finesseStatus = "";
            String reasonCodeLabel = "";
            // Keeps the last entry the map yields. For a single-entry map such as {"S" -> "R"},
            // the status is "S" and the reason is "R".
            for (String status : userStatusWithReasonCode.keySet()) {
                finesseStatus = status;
                reasonCodeLabel = userStatusWithReasonCode.get(status);
            }
            if (StringUtils.isNotEmpty(finesseStatus)) {
                setAgentStatusAfterLogin(user, finesseStatus, reasonCodeLabel);
            } else {
                logger.error("Finesse status of user: {} has not been found.", user.getUsername());
            }
        }
    }

    /**
     * Takes the user's first extension, so the user must carry at least one extension. The reason
     * is attached only when it is non-empty.
     */
    private void setAgentStatusAfterLogin(Ccm.User user, String finesseStatus, String reasonCodeLabel) {
        CiscoFinesseStatusesConverter ciscoFinesseStatusesConverter = new CiscoFinesseStatusesConverter();
        String tccStatus = ciscoFinesseStatusesConverter.convertFinesseStatusToTccStatus(finesseStatus);
        Ccm.User updatedUser = updateCcmUser(user);

        AgentStatusEvent afterLogonAgentStatus = new AgentStatusEvent(updatedUser, tccStatus, user.getExtensions(0));
        if (StringUtils.isNotEmpty(reasonCodeLabel)) {
            afterLogonAgentStatus.setReason(reasonCodeLabel);
            logger.info(
                "Creating agent status event with status: {} and reason code: {} for user: {}",
                tccStatus,
                reasonCodeLabel,
                user.getUsername()
            );
        } else {
            logger.info("Creating agent status event with status: {} without reason code for user: {}", tccStatus, user.getUsername());
        }
        agentData.getPsEventListener().handleEvent(afterLogonAgentStatus);
    }

    /**
     * Builds a fresh user that carries only the mapped id, the username and the status. The
     * mapping is looked up by id first and by username as a fallback.
     */
    protected Ccm.User updateCcmUser(Ccm.User user) {
        String userLoginData = agentData.getUserLoginMapper().getUserLoginData(user.getId());
        if (StringUtils.isEmpty(userLoginData)) {
            userLoginData = agentData.getUserLoginMapper().getUserLoginData(user.getUsername());
        }
        return Ccm.User
            .newBuilder()
            .setId(userLoginData)
            .setUsername(user.getUsername())
            .setStatus(user.getStatus())
            .build();
    }

    /**
     * The logout event is sent after the try block, so it goes out even when the REST logout or
     * the disconnect fails.
     */
    protected void logoutAgent(Ccm.User user) {
        try {
            RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
            logger.info("Starting logout process for agent: {}", user.getUsername());
            // Wraps the extension number so it can be passed to getUserFromCache, which throws
            // only for a null extension.
            Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(agentData.getExtensionNr()).build();
            Ccm.User cacheUser = getUserFromCache(extension, agentData.getExtensionCache());

            // The REST logout is made with the configured admin credentials, not with the agent's
            // own password.
            Ccm.User adminUser = Ccm.User
                .newBuilder()
                .setUsername(agentData.getCiscoFinesseConfig().getUsername())
                .setPassword(new String(agentData.getCiscoFinesseConfig().getPassword()))
                .build();

            // Prefers the user cached for this extension and falls back to the argument when the
            // extension has no entry.
            restClient.logoutUser(Objects.requireNonNullElse(cacheUser, user), adminUser);

            XmppClient xmppClient = agentData.getXmppClientMap().get(agentData.getExtensionNr());
            if (xmppClient != null) {
                xmppClient.disconnect(user.getUsername());
            }
            logger.debug("Attempting to remove cached data of agent: {} with extension: {}", user.getUsername(), agentData.getExtensionNr());
            removeCachedAgentData(user);
        } catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }
        logger.info("Sending logout event for agent: {} with extension: {}", user.getUsername(), agentData.getExtensionNr());
        agentData.getPsEventListener().handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    /**
     * Clears every per-extension entry: the client, the user, the adapter's extension list and its
     * consult-call data. The login mapping is removed by username.
     */
    protected void removeCachedAgentData(Ccm.User user) {
        logger.debug("Cached data of agent: {} with extension: {} has been removed.", user.getUsername(), agentData.getExtensionNr());
        agentData.getXmppClientMap().remove(agentData.getExtensionNr());
        agentData.getExtensionCache().remove(agentData.getExtensionNr());
        agentData.getUserLoginMapper().removeUserLoginData(user.getUsername());
        CiscoFinesseAdapter.agentExtensions.remove(agentData.getExtensionNr());
        CiscoFinesseAdapter.consultCallData.remove(agentData.getExtensionNr());
    }

    /**
     * Unlike logoutAgent, this removes the XMPP client from the map without disconnecting it, and
     * it leaves the login mapping and adapter lists in place. The event is sent only if the REST
     * logout succeeded.
     */
    public void logoutInvalidUser(Ccm.User user) {
        try {
            logger.info("Starting logout invalid user process for agent: {}", user.getUsername());
            Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(agentData.getExtensionNr()).build();

            Ccm.User cacheUser = getUserFromCache(extension, agentData.getExtensionCache());
            Ccm.User adminUser = Ccm.User
                .newBuilder()
                .setUsername(agentData.getCiscoFinesseConfig().getUsername())
                .setPassword(new String(agentData.getCiscoFinesseConfig().getPassword()))
                .build();

            RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
            restClient.logoutUser(Objects.requireNonNullElse(cacheUser, user), adminUser);

            agentData.getXmppClientMap().remove(agentData.getExtensionNr());
            agentData.getExtensionCache().remove(agentData.getExtensionNr());
            logger.info("Sending logout event for agent: {} with extension: {}", user.getUsername(), agentData.getExtensionNr());
            agentData.getPsEventListener().handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
        } catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }
    }

    protected void forceLogoutUser(Ccm.User user, String extensionNumber) {
        String username = user.getUsername();

        logger.info("User {} has requested force login. Checking to see if anyone is using extension {}. ", username, extensionNumber);
        // Looks up the extension passed in, which may differ from agentData's own extension.
        if (agentData.getExtensionCache().containsKey(extensionNumber)) {
            Ccm.User otherUser = agentData.getExtensionCache().get(extensionNumber);
            // logoutAgent clears the cache entry for agentData's extension; the remove below
            // clears the entry for the extension passed in.
            logoutAgent(otherUser);
            agentData.getExtensionCache().remove(extensionNumber);
            logger.info("Force logging out user: {}. Reason: user: {} requested force login.", otherUser.getUsername(), user.getUsername());
        } else {
            logger.info("ForceLogin was set to true, but is not required. Extension {} is not in use.", extensionNumber);
        }
    }

    /**
     * Checks only that the user is non-null and has a non-empty password; an empty username still
     * passes.
     */
    public boolean isValidUser(Ccm.User user) {
        boolean isValidUser = user != null && StringUtils.isNotEmpty(user.getPassword());
        String userUsername = "";
        if (user != null) {
            userUsername = user.getUsername();
        }
        logger.debug("[USER_VALIDATION] Checking if user: {} is valid: {}.", userUsername, isValidUser);

        return isValidUser;
    }

    /**
     * Called by the XMPP listener. Setting the flag ends the login poll at its next check, and the
     * flag stays set until the next login attempt clears it.
     */
    @Override
    public void errorHasOccurred() {
        logger.warn(
            "Error has occurred for user: {} while trying to login with extension number: {}",
            agentData.getUserUsername(),
            agentData.getExtensionNr()
        );
        this.loginProcessErrorOccurred = true;
    }

    /**
     * Returns true when nothing is cached or when the cached client's domain or port differ from
     * the config. The config values must be non-null, since equals is called on them.
     */
    private boolean shouldCreateNewXmppClient(XmppClient xmppClient) {
        String xmppDomainFromConfig = agentData.getCiscoFinesseConfig().getXmppDomain();
        Integer xmppPortFromConfig = agentData.getCiscoFinesseConfig().getXmppPort();

        return (
            Objects.isNull(xmppClient) ||
            !xmppDomainFromConfig.equals(xmppClient.getXmppDomain()) ||
            !xmppPortFromConfig.equals(xmppClient.getXmppPort())
        );
    }

    public FinesseAgentData<?> getAgentData() {
        return agentData;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }

    /**
     * Returns null when the extension has no cached user. It throws only when the extension itself
     * is null.
     */
    public Ccm.User getUserFromCache(Ccm.Extension extension, Map<String, Ccm.User> extensionCache) throws TccException {
        logger.debug("Retrieving user object from cache for extension: {}", extension);
        if (extension != null) {
            return extensionCache.get(extension.getNumber());
        } else {
            throw new TccException("Failed to retrieve user object from cache.", TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
        }
    }

    /**
     * Builds its own provider and client for the host passed in, while reusing this handler's
     * proxy settings. Compares the status name string from the REST user against the name of the
     * given status.
     */
    public boolean isAgentInGivenState(String currentHost, Ccm.User cacheUser, CiscoFinesseStatuses.FinesseStatus status, Ccm.User adminUser) throws ParserConfigurationException, IOException, SAXException {
        RestClientProvider restClientProvider = new RestClientProvider();
        RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
        Ccm.User userToCheck = restClient.getUser(cacheUser, adminUser);
        boolean isAgentInGivenState = (userToCheck.getStatus().getStatus().equals(status.getName()));
        logger.info("Checking if agent: {} is in status: {} - {}", cacheUser.getUsername(), status, isAgentInGivenState);
        return isAgentInGivenState;
    }
}
