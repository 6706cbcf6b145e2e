/*
 * Logs agents into and out of one extension in Finesse through a REST client and an XMPP client.
 * loginAgent checks the user, logs out whoever the extension cache holds for the extension, and
 * records the Finesse user id against the login username. It then runs a Vert.x future chain: an
 * XMPP and REST login, a polling task on the executor that waits for an error signal or a timeout
 * before checking that the agent is not in the LOGOUT state, and a login event sent to the
 * listener. The handler passes itself to the XMPP item listener it creates, and errorHasOccurred
 * sets the loginProcessErrorOccurred flag that the polling task reads. The two logout methods
 * clear the extension's entries and send a logout event.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatusesConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for handling tasks related to agent authentication in Finesse. Agent can
 * be logged in or out.
 *
 */
@SuppressWarnings("deprecation")
public class FinesseAuthenticationHandler implements FinesseErrorListener {
	private static final Logger logger = LoggerFactory.getLogger(FinesseAuthenticationHandler.class);

	private final FinesseAuthenticationData authData;
	/**
	 * Milliseconds slept between polling passes.
	 */
	private final int waitTimeInterval;
	/**
	 * Upper bound in milliseconds for the polling loop; the comparison against elapsedTime is
	 * inclusive.
	 */
	private final int maxWaitTime;
	private final String primaryHost;
	
	private XmppItemEventListener listener;
	/**
	 * Written by errorHasOccurred and by proceedWithLoginProcess, and read by the polling loop on
	 * an executor thread.
	 */
	private boolean loginProcessErrorOccurred;

	/**
	 * The three config values are read once, so authData.ciscoFinesseConfig must already be set
	 * when the handler is built.
	 */
	public FinesseAuthenticationHandler(FinesseAuthenticationData authData) {
		this.authData = authData;
		waitTimeInterval = authData.ciscoFinesseConfig.getAuthHandlerWaitTimeInterval();
		maxWaitTime = authData.ciscoFinesseConfig.getAuthHandlermaxWaitTime();
		primaryHost = authData.ciscoFinesseConfig.getPrimaryHost();
	}
	
	/**
	 * Blocks until the whole login chain ends. Any exception, including the TccException thrown
	 * for an invalid user, is caught below and rethrown as AGENT_LOGIN_AUTHENTICATION_FAILURE.
	 */
	protected void loginAgent(Ccm.User originalUser, boolean forceLogin) throws TccException {		
		try {
			
			RestClient restClient = FinesseUtils.getRestClient(primaryHost);
			
			if (!isValidUser(originalUser)) {
				logger.error("loginAgent(): invalid user: {}", originalUser.getUsername());	
				throw new TccException(String.format("loginAgent(): will not try to login user with invalid information: %s",
					originalUser.getUsername()), TccException.ErrorCode.AGENT_LOGIN_FAILED);
			}
			
			// Built only to look up the cached occupant of this handler's extension.
			Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(authData.extensionNr).build();

			// logoutAgent is given the cached occupant, so the REST logout and the logout event
			// are for the occupant.
			if (FinesseUtils.getUserFromCache(extension, authData.extensionCache) != null) {
				logger.warn("loginAgent(): user already logged in to extension: {}. Will try to logout first.",
						authData.extensionNr);
				logoutAgent(FinesseUtils.getUserFromCache(extension, authData.extensionCache));
			}		

			// Failures here are only logged, so login continues even when no mapping is recorded.
			addUserLoginData(restClient, originalUser);

			// Waits for the whole chain, so a failure in any step reaches the caller of loginAgent.
			proceedWithLoginProcess(restClient, originalUser).toCompletionStage().toCompletableFuture().join();
			
		} catch (Exception e) {
			logger.error("loginAgent(): failed to login user: {}", originalUser.getUsername(), e);

			throw new TccException(String.format("loginUser(): failed to login user: %s", originalUser.getUsername()),
					TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
		}		
	}

	/**
	 * The mapping key is the Finesse id of the given user, and the value is
	 * authData.originalUserUsername, not that user's own name.
	 */
	private void addUserLoginData(RestClient resClient, Ccm.User user) {
		try {
			String finesseUserId = resClient.getUser(user, authData.adminUser).getId();
			
			logger.info("addUserLoginData(): adding entry to loginData: key: {} as real userId value, value: {} as value used to login to Northwind app.",
					finesseUserId, authData.originalUserUsername);
			
			authData.userLoginMapper.addUserLoginData(finesseUserId, authData.originalUserUsername);
			
		} catch (Exception e) {
			logger.error("addUserLoginData(): failed to retrieve user object ({}) from REST API.", user.getUsername(), e);
		}
	}

	private Future<Void> proceedWithLoginProcess(RestClient resClient, Ccm.User user) {
		logger.info("proceedWithLoginProcess(): proceeding with login process for agent with userId: {}, username: {} and extension: {}",
				user.getId(), user.getUsername(), authData.extensionNr);
		
		// May throw IllegalStateException before any future exists; loginAgent's catch handles it.
		XmppClient xmppClient = createXmppClient(user);
		// Cleared before the chain starts, so an error signalled during an earlier attempt cannot
		// end this one's polling early.
		loginProcessErrorOccurred = false;
		
		// onComplete runs on success and on failure. The client and user are stored for the
		// extension, and status is synchronized, only when every step succeeded; else a new client
		// is disconnected.
		return loginUserIntoFinesse(user, xmppClient, resClient)
				.compose(result -> createRunnableForCheckingLoginProcess(authData.ciscoFinesseConfig, user))		
				.compose(handler -> sendLoginEventToCloud(user))
				.onComplete(promise -> {
					if (promise.succeeded()) {
						completeLoginProcess(user, xmppClient, resClient);
					} else if (xmppClient != authData.xmppClientMap.get(authData.extensionNr)) {
						xmppClient.disconnect(user.getUsername());
					}
				});
	}
	
	/**
	 * An existing client for the extension is reused, and the listener is replaced only when a new
	 * client is made. If the constructor or initialize throws, an IllegalStateException is
	 * thrown.
	 */
	private XmppClient createXmppClient(Ccm.User user){
		XmppClient xmppClient = authData.xmppClientMap.get(authData.extensionNr);
		
		try {
			if (xmppClient == null) {
				logger.info("createXmppClient(): creating new XMPP client for agent with userId: {}, username: {} and extension: {}",
						user.getId(), user.getUsername(), authData.extensionNr);
				
				listener = new XmppItemEventListener(this, user);
				
				xmppClient = new XmppClient(authData.ciscoFinesseConfig, listener);
				xmppClient.initialize();
				
				logger.info("createXmppClient(): created XMPP client for agent with userId: {}, username: {} and extension: {}",
						user.getId(), user.getUsername(), authData.extensionNr);
			}
		} catch(MalformedURLException e) {
			logger.error("createXmppClient(): malformed primary host address has been provided: {}.", user.getUsername(), e);
			throw new IllegalStateException("createXmppClient(): failed to create XMPP client.", e);
		} catch (XMPPException e) {
			logger.error("createXmppClient(): failed to initialize XMPP client for user: {}.", user.getUsername(), e);
			throw new IllegalStateException("createXmppClient(): failed to initialize XMPP client.", e);
		}
		
		return xmppClient;
	}
	
	/**
	 * Logs in over XMPP first, and over REST only if XMPP login returned. Only an XMPPException
	 * fails the promise here.
	 */
	private Future<Void> loginUserIntoFinesse(Ccm.User originalUser, XmppClient xmppClient, RestClient resClient) {
		return Future.future(promise -> {
			try {
				xmppClient.loginUser(originalUser);
				resClient.loginUser(originalUser);

				promise.complete();
			} catch(XMPPException e) {
				logger.error("loginUserIntoFinesse(): failed to login user into XMPP Client:", e);
				promise.fail("");
			}
		});
	}
	
	/**
	 * The future completes only when the submitted task completes or fails the promise; submitting
	 * does not wait for it.
	 */
	private Future<Void> createRunnableForCheckingLoginProcess(CiscoFinesseConfig ciscoFinesseConfig, Ccm.User user) {
		return Future.future(promise -> {
			Runnable waitForLoginProcessToCompleteRunnable = () -> 
					checkIfAgentHasLoggedInSuccessfully(ciscoFinesseConfig, user, promise);
			authData.executorService.submitRunnable(waitForLoginProcessToCompleteRunnable);
		});
	}
	
	/**
	 * Succeeds only when no error was signalled and the REST check shows the agent is not in
	 * LOGOUT. Every other path, including interruption or a failed REST check, ends in
	 * promise.fail.
	 */
	protected void checkIfAgentHasLoggedInSuccessfully(CiscoFinesseConfig ciscoFinesseConfig, Ccm.User user, Promise<Void> promise) {		
		int elapsedTime = 0;
		long startTimestamp = System.currentTimeMillis();
		
		try {
			// With a 500 ms interval and a 2000 ms maximum, the loop sleeps at elapsed 0, 500,
			// 1000, 1500 and 2000, which is 2500 ms in all unless an error is signalled first.
			while (elapsedTime <= maxWaitTime && !loginProcessErrorOccurred) {
				logger.info("createRunnableForCheckingLoginProcess(): checking if login process for user: {} has been completed successfully. [{}/{} ms]",
					user.getUsername(), elapsedTime, maxWaitTime);
			
				TimeUnit.MILLISECONDS.sleep(waitTimeInterval);
				elapsedTime += waitTimeInterval;
			}
			
			// Runs even after an error was signalled; an exception from this call goes to the
			// generic catch and fails the promise.
			boolean isAgentLoggedIn = !(FinesseHandlerUtils.isAgentInGivenState(primaryHost,	user, 
					CiscoFinesseStatuses.FinesseStatus.LOGOUT, authData.adminUser));
			
			if (isAgentLoggedIn && !loginProcessErrorOccurred) {
				logger.info("createRunnableForCheckingLoginProcess(): there were no errors in login process for agent: {}",
						user.getUsername());
				promise.complete();
				return;
			} else if (loginProcessErrorOccurred) {
				logger.warn("createRunnableForCheckingLoginProcess(): there was an error in login process for user: {} after {} ms.",
						user.getUsername(), (System.currentTimeMillis() - startTimestamp));
			} else {
					logger.warn("createRunnableForCheckingLoginProcess(): agent: {} has not been logged into Finesse.",
							user.getUsername());
			}
		} catch (InterruptedException e) {
			logger.error("createRunnableForCheckingLoginProcess(): thread has been interrupted: ",
					e);
		} catch (Exception e){
			logger.error("createRunnableForCheckingLoginProcess(): failed to get user object ({}) from Finesse: ",
				user.getUsername(), e);
		}

		promise.fail("");
	}
	
	private Future<Void> sendLoginEventToCloud(Ccm.User user) {
		return Future.future(promise -> {
			logger.info("sendLoginEventToCloud(): sending login event for agent with userId: {}, username: {} and extension: {}",
					user.getId(), user.getUsername(), authData.extensionNr);
			
			// Sent before completeLoginProcess stores the client and user, since onComplete runs
			// only after this future completes.
			authData.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
			
			promise.complete();
		});
	}
	
	/**
	 * Once the user is stored here, a later loginAgent for this extension sees an occupant and
	 * logs that occupant out first.
	 */
	private void completeLoginProcess(Ccm.User user,
			final XmppClient xmppClient, final RestClient resClient) {
		logger.debug("completeLoginProcess(): agent with userId: {}, username: {} and extension: {} has been saved in xmppClientMap",
				user.getId(), user.getUsername(), authData.extensionNr);
		authData.xmppClientMap.put(authData.extensionNr, xmppClient);
		
		logger.debug("completeLoginProcess(): agent with userId: {}, username: {} and extension: {} has been saved in extensionCache",
				user.getId(), user.getUsername(), authData.extensionNr);
		
		authData.extensionCache.put(authData.extensionNr, user);
		
		synchronizeAgentStatusAfterLogin(resClient, user);
	}
	
	private void synchronizeAgentStatusAfterLogin(RestClient resClient, Ccm.User user) {
		logger.info("synchronizeAgentStatusAfterLogin(): proceeding with synchronizing agent status after login process.");
		
		String finesseStatus = "";
		String reasonCodeLabel = "";
		Map<String, String> userStatusWithReasonCode = new HashMap<>();
		
	    try {
			// On failure the map stays empty and no status event is published.
			userStatusWithReasonCode = resClient.getUserStatusWithReasonCode(user, authData.adminUser);
		} catch (Exception e) {
			logger.error("synchronizeAgentStatusAfterLogin(): failed to retrieve user status for user: {}:",
					user.getUsername(), e);
		}
	    
	    if (!userStatusWithReasonCode.isEmpty()) {
	    		
	    		// Keeps the last entry visited, so a map with more than one entry yields whichever
	    		// status iteration reaches last.
	    		for (String status : userStatusWithReasonCode.keySet()) {
	    			finesseStatus = status;
	    			reasonCodeLabel = userStatusWithReasonCode.get(status);
	    		}
	    
				if (StringUtils.isNotEmpty(finesseStatus)) {
					setAgentStatusAfterLogin(user, finesseStatus, reasonCodeLabel);
				} else {
					logger.error("synchronizeAgentStatusAfterLogin(): Finesse status of user: {} has not been found.",
							user.getUsername());
				}
	    }
	}
	
	private void setAgentStatusAfterLogin(Ccm.User user, String finesseStatus, String reasonCodeLabel) {
		CiscoFinesseStatusesConverter ciscoFinesseStatusesConverter = new CiscoFinesseStatusesConverter();
		// Maps the Finesse state name to this system's status string.
		String tccStatus = ciscoFinesseStatusesConverter.convertFinesseStatusToTccStatus(finesseStatus);
		Ccm.User updatedUser = updateCcmUser(user);
		
		// The user must carry at least one extension, because getExtensions(0) reads the first
		// one.
		AgentStatusEvent afterLogonAgentStatus = new AgentStatusEvent(updatedUser, tccStatus, user.getExtensions(0));
		if (StringUtils.isNotEmpty(reasonCodeLabel)) {
			afterLogonAgentStatus.setReason(reasonCodeLabel);
			logger.info("setAgentStatusAfterLogin(): creating agent status event with status: {} and reason code: {} for user: {}",
					tccStatus, reasonCodeLabel, user.getUsername());
		} else {
			logger.info("setAgentStatusAfterLogin(): creating agent status event with status: {} without reason code for user: {}",
					tccStatus, user.getUsername());
		}
		
		authData.getPsEventListener().handleEvent(afterLogonAgentStatus);
	}
	
	/**
	 * Returns a new user holding only the id, username and status, with the id replaced by the
	 * stored login data. For example, if the lookup by id gives an empty value and the lookup by
	 * username gives agent7, the returned id is agent7.
	 */
	protected Ccm.User updateCcmUser(Ccm.User user) {
		String userLoginData = authData.userLoginMapper.getUserLoginData(user.getId());
		
		if (StringUtils.isEmpty(userLoginData)) {
			userLoginData = authData.userLoginMapper.getUserLoginData(user.getUsername());
		}
		
		user = Ccm.User.newBuilder()
				.setId(userLoginData)
				.setUsername(user.getUsername())
				.setStatus(user.getStatus())
				.build();
		
		return user;
	}

	/**
	 * Method logs out agent.
	 * 
	 * @param user - user to logout
	 */
	protected void logoutAgent(Ccm.User user) {

		try {
			
			RestClient resClient = FinesseUtils.getRestClient(primaryHost);

			logger.info("logoutAgent(): starting logout process for agent: {}", user.getUsername());

			Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(authData.extensionNr).build();
			// When an occupant is cached, the REST logout uses it rather than the given user.
			Ccm.User cacheUser = FinesseUtils.getUserFromCache(extension, authData.extensionCache);
			// Built from the configured username and password rather than from authData.adminUser.
			Ccm.User adminUser = Ccm.User.newBuilder()
					.setUsername(authData.ciscoFinesseConfig.getUsername())
					.setPassword(new String(authData.ciscoFinesseConfig.getPassword())).build();

			if (cacheUser == null) {
				resClient.logoutUser(user, adminUser);
			} else {
				resClient.logoutUser(cacheUser, adminUser);
			}

			XmppClient xmppClient = authData.xmppClientMap.get(authData.extensionNr);
			if (xmppClient != null) {
				// The client is disconnected under the given user's name, even when the REST
				// logout used the cached occupant.
				xmppClient.disconnect(user.getUsername());
			}
		
			logger.debug("logoutAgent(): agent: {} with extension: {} has been removed from xmppClientMap, extensionCache and userLoginData",
					user.getUsername(), authData.extensionNr);
			authData.xmppClientMap.remove(authData.extensionNr);	
			authData.extensionCache.remove(authData.extensionNr);
			// Removes the login-data entry keyed by the given user's username.
			authData.userLoginMapper.removeUserLoginData(user.getUsername());
			
		} catch (Exception e) {
			// A failure is only logged; the logout event below is still sent.
			logger.error("logoutAgent(): failed to logout user: {} ", user.getUsername(), e);
		}

		logger.info("logoutAgent(): sending logout event for agent: {} with extension: {}",
				user.getUsername(), authData.extensionNr);

		authData.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
	}
	
	/**
	 * Differs from logoutAgent in three ways: there is no XMPP disconnect and no login-data
	 * removal, and the logout event is sent only when no step threw.
	 */
	public void logoutInvalidUser(Ccm.User user) {
		try {
			logger.info("logoutInvalidUser(): starting logout invalid user process for agent: {}", user.getUsername());

			Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(authData.extensionNr).build();
			Ccm.User cacheUser = FinesseUtils.getUserFromCache(extension, authData.extensionCache);
			Ccm.User adminUser = Ccm.User.newBuilder().setUsername(authData.ciscoFinesseConfig.getUsername())
					.setPassword(new String(authData.ciscoFinesseConfig.getPassword())).build();
			
			RestClient resClient = FinesseUtils.getRestClient(primaryHost);

			if (cacheUser == null) {
				resClient.logoutUser(user, adminUser);
			} else {
				resClient.logoutUser(cacheUser, adminUser);
			}
			
	        authData.xmppClientMap.remove(authData.extensionNr);	
			authData.extensionCache.remove(authData.extensionNr);

			logger.info("logoutInvalidUser(): sending logout event for agent: {} with extension: {}",
					user.getUsername(), authData.extensionNr);

			authData.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
		} catch (Exception e) {
			logger.error("logoutInvalidUser(): failed to logout user: {} ", user.getUsername(), e);
		}
	}

	/**
	 * Checks if anyone is using the specified extension by attempting to get the
	 * user from the extensionCache. If someone is using the extension, they are
	 * forcefully logged out so the extension is free for the agent that is
	 * attempting to force login.
	 * 
	 * @param user - user trying to force login
	 * @param extensionNumber - desired extension number
	 */
	protected void forceLogoutUser(Ccm.User user, String extensionNumber) {
		String username = user.getUsername();
		
		logger.info("forceLogoutUser(): user {} has requested force login. Checking to see if anyone is using extension {}. ",
				username, extensionNumber);
		
		Ccm.User otherUser = null;
		if (authData.extensionCache.containsKey(extensionNumber)) {
			// logoutAgent acts on this handler's extension, authData.extensionNr, whatever
			// extensionNumber is.
			otherUser = authData.extensionCache.get(extensionNumber);
			logoutAgent(otherUser);
			authData.extensionCache.remove(extensionNumber);

			logger.info("forceLogoutUser(): force logging out user: {}. Reason: user: {} requested force login.", 
					otherUser.getUsername(), user.getUsername());
		} else {
			logger.info("forceLogoutUser(): forceLogin was set to true, but is not required. Extension {} is not in use.", 
					extensionNumber);
		}
	}

	/**
	 * isValidUser checks if the user is not null and its password is not empty.
	 * @param user - the user to be verified
	 */
	public boolean isValidUser(Ccm.User user) {
		boolean isValidUser = (user != null) && (StringUtils.isNotEmpty(user.getPassword()));

		logger.debug("isValidUser(): isValidUser({}) returning {}.", user != null ? user.getUsername() : null, isValidUser);

		return isValidUser;
	}
	
	public FinesseAuthenticationData getAuthData() {
		return authData;
	}
	
	@Override
	public void errorHasOccurred() {
		// Only sets the flag. The polling loop sees it on its next pass, so a failure is noticed
		// within about one waitTimeInterval, and the flag stays set until the next login attempt
		// clears it.
		logger.warn("errorHasOccurred(): error has occurred for user: {} trying to login with extension number: {}",
				authData.originalUserUsername, authData.extensionNr);		
		loginProcessErrorOccurred = true;
	}
}
