/*
 * Logs users in by attaching JTAPI call observers to each of their extensions. With the full UCM
 * method it also logs them into presence and subscribes to their status. loginUser takes
 * extensions from the user or from AXL, registers the observers, then for full login calls
 * loginAgent. loginAgent suffixes the username, logs it into presence, emits an "agentlogin"
 * success event and subscribes presence through a web server handler on the configured port. All
 * collaborators come from the shared CiscoLoginData.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.login;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.BasicCiscoCallObserver;
import com.evbenex.tcc.phonesystem.ciscoucm.AgentStatusHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmConfig;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.PresenceClient;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoCallObserver;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoEventInitializer;
import com.evbenex.tcc.phonesystem.ciscoucm.Utilities;
import com.evbenex.tcc.rest.TfWebServer;
import com.evbenex.tcc.rest.TfWebServerFactory;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.telephony.CallObserver;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.ResourceUnavailableException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUserLogin {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUserLogin.class);

    private final CiscoLoginData ciscoLoginData;
    private final UsernameSuffixer usernameSuffixer;

    public CiscoUserLogin(CiscoLoginData ciscoLoginData) {
        this.ciscoLoginData = ciscoLoginData;
        this.usernameSuffixer = new UsernameSuffixer();
    }

    /**
     * An exception from the retriever propagates to the caller. Per-user failures do not, because
     * loginUser catches them, so one failing user does not stop the rest.
     */
    public void autoLoginUsers(String autologin, CiscoLoginMethod ciscoLoginMethod) throws Exception {
        Collection<Ccm.User> users = ciscoLoginData.ciscoUsersRetriever.getUsersToLogin(autologin);
        logger.info("Retrieved {} users from CUCM", users.size());
        for (Ccm.User user : users) {
            loginUser(user, false, ciscoLoginMethod);
        }
    }
    
    /**
     * forceLogin only reaches the presence login, and only for CISCO_UCM_FULL_LOGIN.
     */
    public void loginUser(Ccm.User user, boolean forceLogin, CiscoLoginMethod ciscoLoginMethod)  {
        try {
            logger.info("Logging user: {}", user.getUsername());
            List<Ccm.Extension> extensionsList = user.getExtensionsList();
            // Extensions already on the user record win, and AXL is queried only when that list is
            // empty.
            if (extensionsList.isEmpty()) {
                Collection<Ccm.Extension> extensions = ciscoLoginData.axlClient.getExtensions(user);
                extensionsList = new ArrayList<>(extensions);
            }

            if (extensionsList.isEmpty()) {
                logger.warn("Failed to find any extensions for user: {}", user.getUsername());
                logger.error("Failed login user. Reason: The user's extension list is empty");
                // The TccException is caught by the generic handler below, so it is logged rather
                // than thrown to the caller.
                throw new TccException("The user's extension list is empty", TccException.ErrorCode.AGENT_LOGIN_FAILED);
            }

            logger.info("Found {} extensions for user {}", extensionsList.size(), user.getUsername());
            // Observers are registered before the agent login, so a failed presence login still
            // leaves them attached.
            registerUserCallObserver(user, extensionsList, ciscoLoginMethod);
            if (ciscoLoginMethod == CiscoLoginMethod.CISCO_UCM_FULL_LOGIN) {
                loginAgent(user, forceLogin);
            }
        } catch (MethodNotSupportedException e) {
            logger.error("Failed to login user. Reason: Method not supported. {}", user.getUsername(), e);
        } catch (ResourceUnavailableException e) {
            logger.error("Failed to login user. Reason: Reason Unavailable. {}", user.getUsername(), e);
        } catch (Exception e) {
            // Also catches a TccException from loginAgent and failures from observer registration,
            // all logged with the same extension-retrieval message.
            logger.error("Failed to login user. Reason: Unable to retrieve extensions for user: {}", user.getUsername(), e);
        }

    }

    private void registerUserCallObserver(Ccm.User user,
                                          Collection<Ccm.Extension> extensions,
                                          CiscoLoginMethod ciscoLoginMethod)
            throws MethodNotSupportedException, ResourceUnavailableException
    {
        CiscoUcmConfig config = ciscoLoginData.ciscoUcmConfig;
        TfCiscoEventInitializer initializer = ciscoLoginData.ciscoEventInitializer;
        JtapiClient jtapiClient = ciscoLoginData.jtapiClient;
        HashMap<Ccm.User, CallObserver> callObserverMap = ciscoLoginData.callObserverMap;

        // Without a config, a string of two backslash characters is used as the characters to
        // strip.
        String extensionBlackChars = config == null ? "\\\\" : config.getExtensionBlackChars();
        for (Ccm.Extension extension : extensions) {
            String extNumber = extension.getNumber();
            // Empty or null numbers skip cleaning and keep the original extension object.
            if (StringUtils.isNotEmpty(extNumber)) {
                String number = Utilities.cleanExtension(extNumber, extensionBlackChars);
                logger.info("Clear extension from {} to {}", extNumber, number);
                // The rebuilt copy carries the cleaned number, and that copy is what the observer
                // and the JTAPI listener receive.
                extension = extension.toBuilder()
                        .setNumber(number)
                        .build();
            }
            logger.info("Adding listener for extension: {}, ID: {}", extension.getNumber(), extension.getId());
            CallObserver observer;
            // Only full login gets an observer wired to the event listener and AXL data. Every
            // other method gets a BasicCiscoCallObserver.
            if (ciscoLoginMethod == CiscoLoginMethod.CISCO_UCM_FULL_LOGIN) {
                observer = new TfCiscoCallObserver(extension, ciscoLoginData.psEventListener, ciscoLoginData.axlData);
            } else {
                observer = new BasicCiscoCallObserver();
            }
            jtapiClient.onCallListener(user, extension, observer);
            if (ciscoLoginMethod == CiscoLoginMethod.CISCO_UCM_FULL_LOGIN) {
                // The map is keyed by user, so a user with three extensions ends up with only the
                // third extension's observer stored. The map is touched only on full login, which
                // matters because the basic builder leaves it null.
                callObserverMap.put(user, observer);
            }
        }
    }

    /**
     * Requires a presence client. Without one, and when the presence login returns false, it
     * throws a TccException for loginUser to catch.
     */
    private void loginAgent(Ccm.User user, boolean forceLogin) throws TccException {
        CiscoUcmConfig config = ciscoLoginData.ciscoUcmConfig;
        PSEventListener psEventListener = ciscoLoginData.psEventListener;
        PresenceClient presenceClient = ciscoLoginData.presenceClient;
        if (presenceClient != null) {
            logger.debug("Login agent: username before suffix: {}", user.getUsername());
            String username = usernameSuffixer.suffixUsernameIfNeeded(user, config.getCustomPresenceDomain());
            logger.debug("Login agent: username after suffix: {}", username);
            boolean isLogged = presenceClient.loginEndUser(username, forceLogin);
            if (isLogged) {
                psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
                // A failed subscription is only logged. The login still counts as successful, and
                // its success event has already been sent.
                boolean isSubscribed = subscribePresenceStatus(user);
                if (isSubscribed) {
                    logger.info("Agent status for user {} will available.", user.getUsername());
                } else {
                    logger.error("Agent status for user {} will be not available. Failed to subscribe agent status", user.getUsername());
                }
            } else {
                throw new TccException("Failed to login user - API error", TccException.ErrorCode.AGENT_LOGIN_FAILED);
            }
        } else {
            logger.warn("Failed to login agent {}. Reason: Presence client is null. Presence client is not configured", user.getUsername());
            throw new TccException("Presence client is not configured", TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }

    /**
     * Returns false when no port is configured or when starting the server is interrupted or
     * fails. Other exceptions propagate to loginUser's handler.
     */
    private boolean subscribePresenceStatus(Ccm.User user) {
        CiscoUcmConfig config = ciscoLoginData.ciscoUcmConfig;
        PSEventListener psEventListener = ciscoLoginData.psEventListener;
        PresenceClient presenceClient = ciscoLoginData.presenceClient;
        try {
            logger.info("Create agent (presence) status subscription for user {}", user.getUsername());
            Integer presenceServerPort = config.getPresenceServerPort();
            if (presenceServerPort == null) {
                logger.warn("subscribePresenceStatus(): presenceServerPort value is null - returning false. Users presence won't be subscribed.");
                return false;
            }
            TfWebServer tfWebServer = TfWebServerFactory.INSTANCE.createServer(presenceServerPort);
            boolean tfWebServerRunning = tfWebServer.isRunning();
            // run is called only if the server does not already report itself running.
            if (!tfWebServerRunning) {
                // Blocks until the start future completes, and uses its result as the running
                // state.
                tfWebServerRunning = tfWebServer.run().get();
            }
            // If the server is still not running, no handler is registered, but the endpoint is
            // still registered and the subscription still attempted.
            if (tfWebServerRunning) {
                tfWebServer.registerHandler(config.getPresenceServerPath(), new AgentStatusHandler(presenceClient, psEventListener));
            }
            Integer endpointId = presenceClient.registerEndpoint(config.getPresenceEndpoint());
            return presenceClient.subscribeUserPresence(user.getUsername(), endpointId);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Failed to start webserver for agent status", e);
            return false;
        }
    }

}
