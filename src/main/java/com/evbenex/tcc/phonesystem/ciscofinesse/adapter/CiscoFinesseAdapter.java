/*
 * Connects the platform's phone-system layer to Cisco Finesse. It reads configuration, builds an
 * admin user, fetches system info over REST and sets up the Cisco UCM module, then serves agent
 * login, status, call control, consult, conference and transfer requests by resolving the acting
 * agent from extensionCache and issuing REST calls. Consult and conference flows share state in
 * consultCallData and conferenceData, which record, per initiating extension, the parent-call
 * participants taken from the Dialog API or the call handle; entries are written when a consult
 * starts and removed on hangup, transfer, merge or a new call with no dialogs. Failover callbacks
 * switch Finesse or UCM hosts, rebuild clients through initializeWithRetry and monitor cached
 * agents again, while snapshot methods save and restore the caches.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.areAllParticipantsInternal;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsFromAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantAsToAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantOtherThanFromAndToAddress;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.findParticipantWithAddressOtherThanGiven;
import static com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils.isInternal;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.TccException.ErrorCode;
import com.evbenex.tcc.api.SnapshotDeserializer;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.config.capability.ConferenceSupportedCapability;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.PSAgentDirectoryUtils;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfigValidator;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.FinesseStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.ReasonCode;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses.TccStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoUcmData;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoUcmInitializer;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoUcmInitializerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceStage;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseDialogProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentIdentifier;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinessePsPolicyChecker;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.ValidationResults;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.CiscoFinesseEventTransformer;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverManager;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseFailoverType;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.FinesseHealthCheck;
import com.evbenex.tcc.phonesystem.ciscofinesse.failover.factory.HealthCheckFactory;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseContact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.ParticipantBuilder;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinessePhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseSystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseAdminUser;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.RestClientProvider;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmppClientProvider;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.phonesystem.utils.RunnableFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;
import com.evbenex.tcc.tfcloud.Ccm.CcmResponse;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Endpoint;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserQueue;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Cisco contact center implementation
 */
public abstract class CiscoFinesseAdapter extends PhoneSystem<FinesseCall> implements FinesseFailoverListener {
	private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseAdapter.class);
	/**
	 * Static, so every adapter instance shares it. getSystemInfo or setSnapshot fills it, and
	 * getFinesseAuthenticationHandler reads it to choose the UCCE or UCCX handler by prefix.
	 */
	public static String environmentVersion = "";
	/**
	 * Deployment type reported in Finesse system info; getPhoneSystemDetails returns it as is, so
	 * it stays null until getSystemInfo or setSnapshot runs.
	 */
	public static String deploymentType;
	// data for performing consultCall originated in pairs triple: agent-agent-agent
	public static Map<String, Map<String, Collection<FinesseParticipant>>> consultCallData = new ConcurrentHashMap<>();
	/**
	 * shouldUseEndpointTargetAsHangupTarget uses an endpoint name as the hangup target only when
	 * the name is in this list; snapshots save it and restore it with addAll.
	 */
	public static List<String> agentExtensions = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Conference details keyed by the conference controller's extension; addConferenceDataEntry
	 * adds them with stage NOT_CREATED, and snapshots carry them.
	 */
	public Map<String, FinesseConferenceDetails> conferenceData = new ConcurrentHashMap<>();
	/**
	 * Copied from the config's current host each time completeConferenceCall runs.
	 */
	public String configHost = "";
	protected ProxyData proxyData;
	public String autologinProperty;
	protected RestClientProvider restClientProvider;
	/**
	 * Calls keyed by string; getSnapshotContainer and setSnapshot save and restore them.
	 */
	protected Map<String, FinesseCall> callsCache = new HashMap<>();
	/**
	 * Entries expire ten seconds after they are written, whether or not they are read.
	 */
	protected Cache<String, String> notificationsCache = CacheBuilder.newBuilder()
			.expireAfterWrite(10000L, TimeUnit.MILLISECONDS).build();
	protected UserLoginMapper userLoginMapper = new UserLoginMapper();
	protected Map<String, XmppClient> xmppClientMap = new HashMap<>(); // agent-specific xmpp clients
	/**
	 * Maps an extension number to its logged-in User. Every getUserFromCache lookup reads this
	 * map, so an extension that is missing here makes those lookups return null.
	 */
	protected Map<String, User> extensionCache;
	/**
	 * Skill IDs that FinessePsPolicyChecker refreshes on every checkPsPolicy call; the map the
	 * checker returns replaces this one.
	 */
	protected Map<String, String> skillIdCache;
	protected CiscoFinesseConfig config;
	protected ICreateRunnable runnableFactory;
	protected PhoneSystemExecutorService executorService;
	/**
	 * Finesse host that every REST client in this class targets; _initialize sets it from config
	 * and setSnapshot restores it, so failover changes config before running _initialize again.
	 */
	protected String currentHost;
	/**
	 * Admin credentials from config or a snapshot, used for lookups tied to no agent, such as
	 * system info, users, reason codes and phonebooks.
	 */
	protected User adminUser;
	protected Collection<User> autoUsers = new ArrayList<>();
	protected Properties propertiesConfig;
	protected CiscoFinesseConfigValidator validator;
	protected JtapiClient tapiClient;
	/**
	 * Both helpers stay null when the UCM initializer returns no data; hangupCall uses
	 * rejectHelper to reject ringing inbound calls.
	 */
	protected CiscoUcmRejectHelper rejectHelper;
	protected CallHangupHelper callHangupHelper;
	/**
	 * Created in initialize. It gets a listener only for a host list with more than one entry.
	 */
	protected FinesseFailoverManager finesseFailoverManager;

	/**
	 * Registers the Finesse event transformer on the inherited listener and marks the state
	 * CREATED; configuration waits until initialize.
	 */
	public CiscoFinesseAdapter() {
		super(PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE);
		extensionCache = new HashMap<>();
		skillIdCache = new HashMap<>();
		StateTracker.setTreatExtensionsAsUsers(true); // since Cisco Finesse has no userId-s, we use extensions as login identifiers
		psEventListener.addEventTransformer(new CiscoFinesseEventTransformer());
		phoneSystemState = PhoneSystemState.CREATED;
	}

	/*
	 * *****************************************************************************
	 * PUBLIC PROTECTED METHODS
	 *******************************************************************************
	 */

	@Override
	protected boolean initialize(Properties propertiesConfig) {
		// Any exception is logged and reported as false, including the IllegalStateException that
		// _initialize throws when system info cannot be read.
		try {
			logger.info("Initializing connection to Cisco Finesse ...");
			// Sets a JVM-wide property that makes Java networking prefer IPv4 addresses; it
			// affects every socket created in the process afterwards.
			System.setProperty("java.net.preferIPv4Stack", "true");
			this.propertiesConfig = propertiesConfig;
			this.validator = new CiscoFinesseConfigValidator();
			this.config = new CiscoFinesseConfig(propertiesConfig, validator);
			// Proxy data stays null when the proxy is disabled, and REST and UCM setup receive
			// that null.
			if (config.isProxyEnabled()) {
				this.proxyData = new ProxyData(config.getProxyHost(), config.getProxyUsername(), config.getProxyPassword(),
						config.isProxyEnabled());
			}

			finesseFailoverManager = new FinesseFailoverManager();
			// Failover needs a second host to switch to, so a listener is registered only when a
			// host list has at least two entries.
			if (config.getHosts() != null && config.getHosts().size() > 1)
				finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.FINESSE_FAILOVER);
			if (config.getUcmHosts() != null && config.getUcmHosts().size() > 1)
				finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.UCM_FAILOVER);
			// Listeners are registered before this call, so they stay registered even when
			// initialization fails and this method returns false.
			_initialize();
			return true;
		} catch (Exception e) {
			logger.error("Failed to initialize Cisco Finesse Adapter: ", e);
			return false;
		}
	}

	protected void _initialize() {
		// Order matters here. getSystemInfo needs adminUser, restClientProvider and currentHost
		// already set, and the UCM module receives executorService and runnableFactory, so these
		// are built first. Failover runs this whole method again, replacing the providers and the
		// executor each time.
		FinesseAdminUser finesseAdminUser = new FinesseAdminUser(config.getUsername(), config.getPassword());
		adminUser = finesseAdminUser.getAdminUser();
		this.restClientProvider = new RestClientProvider();
		this.runnableFactory = new RunnableFactory();
		this.executorService = new PhoneSystemExecutorService();
		this.autologinProperty = config.getAutologin();
		this.currentHost = config.getCurrentHost();
		if (!getSystemInfo())
			throw new IllegalStateException("Failed to retrieve system info from Finesse API.");
		initializeCiscoUCMModule();
	}

	/**
	 * Builds the UCM JTAPI client, reject helper and hangup helper from config. When the
	 * initializer returns null, the fields keep their earlier values.
	 */
	protected void initializeCiscoUCMModule() {
		CiscoUcmInitializerData ciscoUcmInitializerData = new CiscoUcmInitializerData(config, validator, executorService,
				runnableFactory, proxyData);
		CiscoUcmInitializer ciscoUCMInitializer = new CiscoUcmInitializer(ciscoUcmInitializerData);
		CiscoUcmData ciscoUCMData = ciscoUCMInitializer.initializeCiscoUCMModule();
		if (ciscoUCMData != null) {
			this.tapiClient = ciscoUCMData.tapiClient();
			this.rejectHelper = ciscoUCMData.rejectHelper();
			this.callHangupHelper = ciscoUCMData.callHangupHelper();
		}
	}

	/**
	 * Asks FinesseEnvironmentIdentifier to classify the environment, using a REST client for the
	 * current host and the admin user, and returns the name of the resulting version.
	 */
	protected String getEnvironmentVersion(FinesseSystemInfo systemInfo) {
		FinesseEnvironmentIdentifier finesseEnvironmentIdentifier = new FinesseEnvironmentIdentifier(systemInfo,
				restClientProvider.getRestClient(currentHost, proxyData), adminUser);
		return finesseEnvironmentIdentifier.getEnvironmentVersion().getName();
	}

	@Override
	protected void postInitialize() {
		// Auto-login runs only when a non-empty autologin property was configured; a failure is
		// logged, so start-up goes on.
		if (StringUtils.isNotEmpty(autologinProperty)) {
			try {
				autoLoginUsers(propertiesConfig);
			} catch (TccException e) {
				logger.error("Autologin process failed: ", e);
			}
		}
	}

	@Override
	protected boolean reinitialize(Properties config) {
		throw new NotImplementedException("");
	}

	@Override
	protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
		return null;
	}

	/**
	 * Builds users from the autologin property and logs each one in without forcing. A
	 * TccException from loginUser leaves the loop, so users after the failing one are not tried.
	 */
	private void autoLoginUsers(Properties propsConfigSaved) throws TccException {

		// retrieve user extensions and match them to users. If no match - skip login.
		String autologinProperty = config.getAutologin();
		logger.info("Configured autologin property: " + autologinProperty);
		autoUsers = getAutologinUsersFromProps(autologinProperty, propsConfigSaved);
		for (User currentUser : autoUsers) {
			logger.info("Proceeding with logging in user with extension: " + getAnyExtension(currentUser).getNumber());
			loginUser(currentUser, false);
		}
	}

	@Override
	protected Collection<User> getUsers() {
		try {
			// A failure is logged and gives an empty list instead of an exception.
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			return restClient.getUsers(adminUser);
		} catch (Exception e) {
			logger.error("Failed to get user list: ", e);
		}
		return Collections.emptyList();
	}

	@Override
	protected Collection<Extension> getExtensions() {
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			return restClient.getExtensions(adminUser);
		} catch (Exception e) {
			logger.error("Failed to get extension list: ", e);
		}
		return Collections.emptyList();
	}

	@Override
	protected Collection<Device> getDevices() {
		return null;
	}

	@Override
	protected Collection<String> getGroups() {
		return null;
	}

	@Override
	protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
		return null;
	}

	@Override
	protected HashMap<Object, Object> getIvrData() {
		return null;
	}

	public UserLoginMapper getUserLoginMapper() {
		return userLoginMapper;
	}

	@Override
	protected void loginUser(User user, boolean forceLogin) throws TccException {
		try {
			// The username is taken before getUpdateUser, which subclasses can override to return
			// a different User, so the auth handler gets the name the caller logged in with.
			String userOriginalUsername = user.getUsername();
			user = getUpdateUser(user);
			Collection<Extension> extensionsList = user.getExtensionsList();
			// A user with no extensions is only logged; no exception reaches the caller.
			if (!extensionsList.isEmpty()) {
				String extensionNr = getAnyExtension(user).getNumber();

				FinesseAgentData<?> finesseAgentData = prepareAgentDataForAuthHandler(extensionNr, userOriginalUsername);
				FinesseAuthenticationHandler finesseAuthHandler = getFinesseAuthenticationHandler(finesseAgentData);
				finesseAuthHandler.loginAgent(user, forceLogin);
			} else
				logger.error("Failed to login user - primary extension is missing for user: {}", user.getUsername());
		} catch (Exception e) {
			// Every failure becomes AGENT_LOGIN_AUTHENTICATION_FAILURE, including one from the
			// handler; the original exception is not attached.
			throw new TccException(String.format("Failed to login user: %s", user.getUsername()),
					ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
		}
	}

	protected User getUpdateUser(User user) {
		return user;
	}

	@Override
	protected void logoutUser(User user) throws TccException {

		try {
			// check if agent is in NOT READY state
			if (!isAgentInGivenState(this.currentHost, user, CiscoFinesseStatuses.FinesseStatus.NOT_READY, adminUser)) {
				throw new TccException(String.format("User: %s, agent is in status other than NOT READY", user.getUsername()),
						ErrorCode.INVALID_AGENT_STATUS_DURING_LOGOUT);
			}
		} catch (ParserConfigurationException | IOException | SAXException e) {
			throw new TccException(ErrorCode.AGENT_LOGIN_FAILED);

		}

		String userUsername = user.getUsername();
		String extensionNr = getAnyExtension(user).getNumber();

		FinesseAgentData<?> finesseAgentData = prepareAgentDataForAuthHandler(extensionNr, userUsername);
		FinesseAuthenticationHandler finesseAuthHandler = getFinesseAuthenticationHandler(finesseAgentData);
		finesseAuthHandler.logoutAgent(user);
	}

	@Override
	protected void originateCall(Extension diallerExt, String dialledNum) throws TccException {
		logger.info("[ORIGINATE_CALL] Initiator: {}, target: {}", diallerExt, dialledNum);
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			// Wraps the dialling extension in a temporary User so the cache lookup finds the
			// logged-in agent; an unknown extension gives null, and the failure that follows is
			// logged below.
			User cacheUser = getUserFromCache(User.newBuilder().addExtensions(diallerExt).build());
			logger.debug("[ORIGINATE_CALL] User retrieved from cache for call origination is: {} with extension: {}.",
					cacheUser.getUsername(), diallerExt.getNumber());
			// if user has no active calls - reset consultCallData in case it was not reset properly due to for example
			// fail during consult call creation scenario
			if (restClient.getDialogCount(cacheUser) == 0) {
				logger.debug("[ORIGINATE_CALL] Removing consult call data entry for agent: {}", cacheUser.getUsername());
				consultCallData.remove(cacheUser.getExtensions(0).getNumber());
			}
			restClient.originateCall(cacheUser, dialledNum);
		} catch (Exception e) {
			logger.error("Failed to originate call: ", e);
		}

	}

	// NOTE: Device is not used. This is needed to override method in PhoneSystem class and make it possible
	// to originate call.
	@Override
	protected void originateCall(Extension extension, Device device, String phoneToCall) throws TccException {
		logger.warn("[ORIGINATE_CALL] Origination call from {} to {} using device {}. Device is ignored.", extension.getNumber(),
				phoneToCall, device);
		originateCall(extension, phoneToCall);
	}

	@Override
	protected void answerCall(FinesseCall callHandle, User user) {
		logger.info("[ANSWER_CALL] callHandle: {}, user: {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
		if (user != null) {
			try {
				User cacheUser = getUserFromCache(user);
				RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
				// delete consult call data from cache if agent(A) makes consult call to agent2(B) and
				// then agent(B) consults back to agent(A). Then instead of getting screen with conference setup
				// user is directed to answer call screen. In order to proceed with making conference
				// consult call data needs to be removed from consultCallData cache.
				if (shouldDeleteConsultCallDataForAnswerCall(cacheUser)) {
					logger.debug("[ANSWER_CALL] Removing consult call data entry for agent: {}", cacheUser.getUsername());
					consultCallData.remove(cacheUser.getExtensions(0).getNumber());
				}
				restClient.answerCall(cacheUser, callHandle);
			} catch (Exception e) {
				logger.error("Failed to answer call: ", e);
			}
		} else
			logger.error("Failed to answer call - received empty user information from Tenfold app.");

	}

	/**
	 * Returns true only when the agent has exactly one dialog in which another party is INITIATED
	 * and the agent itself is ALERTING. Example: agent 1001 consults 1002, then 1002 consults
	 * back; when 1001 answers, 1002 is INITIATED and 1001 is ALERTING, so the entry for 1001 is
	 * removed. Any failed step leaves the data in place.
	 */
	private boolean shouldDeleteConsultCallDataForAnswerCall(User cacheUser) {
		boolean shouldDeleteConsultCallDataForAnswerCall = false;
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			if (restClient.getDialogCount(cacheUser) != 1) {
				logger.debug("Agent is not participating in exactly one dialog, cached consult call data will not be cleared.");
				return false;
			}
			String dialogId = restClient.getLatestDialogId(cacheUser);
			if (StringUtils.isEmpty(dialogId)) {
				logger.error("Cannot retrieve dialog ID from Finesse API, cached consult call data will not be cleared.");
				return false;
			}
			FinesseCall dialog = restClient.getDialog(cacheUser, dialogId);
			if (dialog == null) {
				logger.error("Retrieved dialog object from Finesse API is null, cached consult call data will not be cleared.");
				return false;
			}
			Collection<FinesseParticipant> participants = dialog.getParticipants();
			if (CollectionUtils.isEmpty(participants)) {
				logger.error("There is no dialog participants object, cached consult call data will not be cleared.");
				return false;
			}
			// The first extension is the consultCallData key, the same one that originateCall and
			// hangupCall use for removal.
			String agentExtensionNr = cacheUser.getExtensions(0).getNumber();
			if (StringUtils.isEmpty(agentExtensionNr)) {
				logger.error("Cannot proceed without agent's extension number, cached consult call data will not be cleared.");
				return false;
			}
			// Media addresses are compared exactly. A participant with a null state or address
			// throws here, and the catch turns that into false.
			boolean isCallerPresent = participants.stream()
					.anyMatch(p -> p.getState().equals(State.INITIATED) && !p.getMediaAddress().equals(agentExtensionNr));
			logger.debug("[CACHED_CONSULT_CALL_DATA_CLEAR] Checking if caller is present: {}", isCallerPresent);
			boolean isCalledAgentPresent = participants.stream()
					.anyMatch(p -> p.getState().equals(State.ALERTING) && p.getMediaAddress().equals(agentExtensionNr));
			logger.debug("[CACHED_CONSULT_CALL_DATA_CLEAR] Checking if called agent is present: {}", isCalledAgentPresent);
			shouldDeleteConsultCallDataForAnswerCall = isCallerPresent && isCalledAgentPresent;
			logger.debug("[CACHED_CONSULT_CALL_DATA_CLEAR] Checking if cached consult call data will be cleared: {}",
					shouldDeleteConsultCallDataForAnswerCall);
		} catch (Exception e) {
			logger.error("Failed to retrieve data from Finesse API: ", e);
		}
		return shouldDeleteConsultCallDataForAnswerCall;
	}

	@Override
	protected void holdCall(FinesseCall callHandle, User user, Endpoint holdTarget) {
		logger.info("[HOLD_CALL] callHandle: {}, user: {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
		if (user != null) {
			try {
				User cacheUser = getUserFromCache(user);
				// Hold and retrieve use the provider overload that also takes the admin user,
				// unlike answerCall.
				RestClient restClient = this.restClientProvider.getRestClient(currentHost, adminUser, proxyData);
				restClient.holdCall(cacheUser, callHandle);
			} catch (Exception e) {
				logger.error("Failed to hold call: ", e);
			}
		} else
			logger.error("Failed to hold call - received empty user information from Tenfold app.");
	}

	@Override
	protected void retrieveCall(FinesseCall callHandle, User user, Endpoint retrieveTarget) {
		logger.info("[RETRIEVE_CALL] callHandle: {}, user: {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
		if (user != null) {
			try {
				User cacheUser = getUserFromCache(user);
				RestClient restClient = this.restClientProvider.getRestClient(currentHost, adminUser, proxyData);
				restClient.retrieveCall(cacheUser, callHandle);
			} catch (Exception e) {
				logger.error("Failed to retrieve call: ", e);
			}
		} else
			logger.error("Failed to retrieve call - received empty user information from Tenfold app.");
	}

	@Override
	protected void hangupCall(FinesseCall callHandle, User user, Endpoint endpointTarget) throws TccException {
		logger.info("[HANGUP CALL] callHandle: {}, user: {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
		if (user != null) {
			User cacheUser;
			// The endpointTarget is checked instead of the user because in some cases, users attempt
			// to click the connect button in a queue widget (set in the content script)
			// rather than the hang up button in a call widget (set in the background script).
			// Although both widgets have the hang up button, this distinction ensures that
			// if the user is in a queue and attempts to connect, they are informed
			// that their state has changed and they are no longer in the queue. However, if a user is offered a call but does not
			// answer, they remain in the queue.
			if (shouldUseEndpointTargetAsHangupTarget(endpointTarget, callHandle.getStatus())) {
				logger.debug("Using endpoint target: {} as hangup target.", endpointTarget);
				cacheUser = getUserFromCache(endpointTarget.getName());
			} else {
				cacheUser = getUserFromCache(user);
			}
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, adminUser, proxyData);
			// A ringing inbound call is rejected through UCM instead of being hung up over REST.
			// The reject needs valid reject properties, and consult data stays untouched on this
			// path.
			if (isRingingInboundCall(callHandle)) {
				ValidationResults validationResults = validator.getValidationResults();
				if (validationResults.ciscoUcmRejectFieldsValid)
					rejectHelper.rejectCiscoUCMCall(cacheUser, callHandle);
				else
					throw new TccException("User tried to reject the call when Cisco Finesse config didn't contain valid reject properties.",
							ErrorCode.INVALID_REJECT_PROPERTIES);
			} else {
				try {
					restClient.hangupCall(cacheUser, callHandle);
					logger.debug("[HANGUP_CALL] Removing consult call data entry for agent: {}", cacheUser.getUsername());
					// Once the REST hangup succeeds, removing the entry under the first extension
					// ends any pending consult for this agent; a failed hangup skips the removal.
					consultCallData.remove(cacheUser.getExtensions(0).getNumber());
				} catch (Exception e) {
					logger.error("Failed to hangup call: ", e);
				}
			}
		} else
			logger.error("Failed to hangup call - received empty user information from Tenfold app.");
	}

	/**
	 * All four conditions must hold: a non-empty name, no full match against the queue CTI port
	 * regex, a listing in agentExtensions, and a status other than Ringing. Example: name 1002,
	 * listed, on a Connected call uses 1002's cached user; the same name on a Ringing call falls
	 * back to the requesting user.
	 */
	private boolean shouldUseEndpointTargetAsHangupTarget(Endpoint endpointTarget, PSCallStatus callStatus) {
		return StringUtils.isNotEmpty(endpointTarget.getName())
				// Agent status event also contains extension as hang-up target and we need to ensure that in such case
				// event from Finesse User belonging to this extension will be processed to avoid NPE.
				&& !Pattern.matches(this.config.getQueueCtiPortsRegex(), endpointTarget.getName())
				// This excludes a call from ringing state to
				// a missed call scenario since the endpoint target is not set during the '-3' termination call event for the Connector
				&& agentExtensions.contains(endpointTarget.getName()) && !(callStatus == PSCallStatus.Ringing);
	}

	/**
	 * Only inbound calls that are still Ringing count; any other call goes through the REST
	 * hangup.
	 */
	private boolean isRingingInboundCall(FinesseCall callHandle) {
		return callHandle.getDirection() == PSCallDirection.Inbound && callHandle.getStatus() == PSCallStatus.Ringing;
	}

	@Override
	protected void muteCall(FinesseCall callHandle, Extension extension) {
		// muting calls is not possible in Cisco Contact Center
	}

	@Override
	protected void unmuteCall(FinesseCall callHandle, Extension extension) {
		// muting calls is not possible in Cisco Contact Center
	}

	@Override
	public void sendDTMF(FinesseCall call, User user, String dtmfKey) {
		try {
			// Errors are logged, not thrown, including the null user that comes from an extension
			// missing in the cache.
			User cachedUser = getUserFromCache(user);
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, adminUser, proxyData);
			restClient.sendDtmf(call, cachedUser, dtmfKey);
			logger.info("[SEND DTMF] callHandle: {}, user: {}, dtmf: {}", call, cachedUser.getUsername(), dtmfKey);
		} catch (Exception e) {
			logger.error("Failed to send DTMF: ", e);
		}
	}

	@Override
	protected void conferenceCall(FinesseCall callHandle, Extension extensionFrom, Endpoint endpointToConference) {
		// The endpoint name becomes the target extension number, which is also the inner key in
		// consultCallData.
		Extension extensionToConference = Extension.newBuilder().setNumber(endpointToConference.getName()).build();
		logger.info("[CONSULT_CALL] callHandle: {}, initiator: {}, target: {}", new Gson().toJson(callHandle), extensionFrom,
				extensionToConference);
		// Starts the consult leg of a conference. The latest dialog ID is preferred, and a null or
		// empty ID falls back to the call handle's ID. Parents come from the Dialog API only when
		// it returns exactly two participants including the initiator; otherwise they are rebuilt
		// from the call handle.
		String callIdForDialogApi = getCallIdForDialogApi(extensionFrom);
		// if we won't receive valid callId for dialog API then proceed with callId from callHandle (as previously).
		if (StringUtils.isEmpty(callIdForDialogApi))
			callIdForDialogApi = callHandle.getId();
		Collection<FinesseParticipant> parentsBasedOnDialogApi = getParentsBasedOnDialogApi(extensionFrom, callIdForDialogApi);
		Collection<FinesseParticipant> parentParticipantsInConferenceCall;

		// Make sure that subscribed user should be transfer source as it can happen that he is remaining participant in parent call.
		// Subscribed user is transfer source in consult call creation
		if ((parentsBasedOnDialogApi.size() == 2) && isTransferSourceParentInConfCall(parentsBasedOnDialogApi, extensionFrom)) {
			logger.debug("[CONSULT_CALL] Found two participants based on Dialog API, proceeding with Dialog API data.");
			parentParticipantsInConferenceCall = setParentsForConfCallBasedOnDialogApi(parentsBasedOnDialogApi, extensionFrom);
		} else {
			logger.debug(
					"[CONSULT_CALL] Number of participants found based on Dialog API: {}, proceeding with data from call handle.",
					parentsBasedOnDialogApi.size());
			// if more or less than 2 participants found - retry retrieving data in old-fashion way (using data from call handle)
			parentParticipantsInConferenceCall = setParentsForConfCallBasedOnCallHandle(callHandle, extensionFrom);
		}
		// The entry is written before the REST consult, so it is recorded even when that request
		// fails.
		addConsultCallDataEntry(extensionFrom, extensionToConference, parentParticipantsInConferenceCall);
		try {
			User cacheUser = getUserFromCache(extensionFrom);
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, adminUser, proxyData);
			restClient.consultCallOnly(cacheUser, callHandle, extensionToConference.getNumber());
		} catch (Exception e) {
			logger.error("Failed to create conference call: ", e);
		}
	}

	/**
	 * Replaces any earlier entry for the same initiator; the LinkedHashMap holds only the one
	 * target key.
	 */
	private void addConsultCallDataEntry(Extension extensionFrom, Extension extensionToConference,
			Collection<FinesseParticipant> parentParticipantsInConferenceCall) {
		/**
		 * <Initiator,Consult call target, parent participants data>
		 */
		Map<String, Collection<FinesseParticipant>> conferenceCallParticipants = new LinkedHashMap<>();
		conferenceCallParticipants.put(extensionToConference.getNumber(), parentParticipantsInConferenceCall);
		consultCallData.put(extensionFrom.getNumber(), conferenceCallParticipants);
		logger.debug(
				"Adding entry to consult call data cache: <initiator: {}, conference call participants: <target: {}, parent participants: [{}]>>",
				extensionFrom.getNumber(), extensionToConference.getNumber(),
				parentParticipantsInConferenceCall.stream().map(FinesseParticipant::getMediaAddress)
						.collect(Collectors.joining(", ")));
	}

	private Collection<FinesseParticipant> setParentsForConfCallBasedOnCallHandle(FinesseCall callHandle,
			Extension extensionFrom) {
		// The initiator is always the first parent, built from its extension alone. When no second
		// parent can be chosen, the returned list holds only that participant.
		Collection<FinesseParticipant> parentParticipantsInConferenceCall = new ArrayList<>();
		FinesseParticipant firstParent = new ParticipantBuilder(extensionFrom.getNumber()).build();
		parentParticipantsInConferenceCall.add(firstParent);
		// We need to check if call has at least two participants due to fact that in specific scenario
		// when call has only one participant its media address is null. This may be the calling party
		// or receiving party, depending on which party hangs up first or it may be a call to a customer.
		FinesseParticipant secondParent = setSecondParentForParticipantsInConferenceCall(callHandle, firstParent);
		if (secondParent == null)
			logger.error("Cannot set parent participants with only one parent in conference call.");
		else {
			parentParticipantsInConferenceCall.add(secondParent);
			logger.info("Parents: {}, {} have been set for conference call.", firstParent.getMediaAddress(),
					secondParent.getMediaAddress());
		}
		return parentParticipantsInConferenceCall;
	}

	private Collection<FinesseParticipant> setParentsForConfCallBasedOnDialogApi(
			Collection<FinesseParticipant> parentsBasedOnDialogApi, Extension extensionFrom) {
		// Orders the two Dialog API participants as initiator first, then the other party;
		// findFirst yields null for a side with no match.
		FinesseParticipant transferSource = findTransferSourceInParentsListBasedOnDialogApi(parentsBasedOnDialogApi, extensionFrom);
		FinesseParticipant remainingParticipant = findRemainingPartInParentsListBasedOnDialogApi(parentsBasedOnDialogApi,
				extensionFrom);
		Collection<FinesseParticipant> parentParticipantsInConferenceCall = new ArrayList<>();
		parentParticipantsInConferenceCall.add(transferSource);
		parentParticipantsInConferenceCall.add(remainingParticipant);
		return parentParticipantsInConferenceCall;
	}

	/**
	 * Returns an empty list when the cache lookup or the REST call fails, which sends
	 * conferenceCall down the call-handle path.
	 */
	protected Collection<FinesseParticipant> getParentsBasedOnDialogApi(Extension extensionFrom, String callId) {
		Collection<FinesseParticipant> parentsBasedOnDialogApi = new ArrayList<>();

		try {
			User cacheUser = getUserFromCache(extensionFrom);
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			parentsBasedOnDialogApi = restClient.getParticipantsBasedOnDialogApi(cacheUser, callId);
		} catch (Exception e) {
			logger.error("Failed to retrieve parent media addresses: ", e);
		}
		return parentsBasedOnDialogApi;
	}

	protected String getCallIdForDialogApi(Extension extensionFrom) {
		// Return empty String if we won't get valid callId for Dialog API
		// populated in case of specific scenario when callAnsweredTime value is the same for at least two
		// Dialogs in active dialogs response and that's why we can't choose
		// dialog needed to set for fields highly responsible for performing warm transfer.
		String callIdForDialogApi = "";
		try {
			User cacheUser = getUserFromCache(extensionFrom);
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			callIdForDialogApi = restClient.getLatestDialogId(cacheUser);
		} catch (Exception e) {
			logger.error("Failed to retrieve call ID: ", e);
		}
		logger.debug("Returning latest call ID: {} for user: {} as agent is trying to create consult call.", callIdForDialogApi,
				extensionFrom.getNumber());
		return callIdForDialogApi;
	}

	private FinesseParticipant setSecondParentForParticipantsInConferenceCall(FinesseCall callHandle,
			FinesseParticipant firstParent) {
		FinesseParticipant secondParent;
		// As we need to ensure that at least one of chosen
		// parents is non-CTI port we need to search appropriate parent in specific order.
		if (callHandle.getParticipants().size() == 1) {
			// With only one participant the 'callHandle.getToAddress()' media address is used as second parent.
			secondParent = new ParticipantBuilder(callHandle.getToAddress()).build();
		} else if (callHandle.getParticipants().size() == 2) {
			// Example: participants 1001 and 2001 with initiator 1001 give 2001 as second parent.
			secondParent = findParticipantWithAddressOtherThanGiven(callHandle, firstParent.getMediaAddress());
		} else if (shouldChooseToAddressParticipantAsParent(callHandle, config.getQueueCtiPortsRegex())) {
			secondParent = findParticipantAsToAddress(callHandle);
		} else if (callHandle.getFromAddress().equals(firstParent.getMediaAddress())) {
			secondParent = findParticipantOtherThanFromAndToAddress(callHandle);
		} else {
			secondParent = findParticipantAsFromAddress(callHandle);
		}
		return secondParent;
	}

	/**
	 * Checks whether the call was originated by an internal participant, has no queue CTI port participant
	 * and not all of its participants are internal.
	 */
	public boolean doesAgentOriginatedCallInTwoAgentTransferWithoutQueue(FinesseCall finesseCall, String queueCtiPortsRegex) {
		// The fromAddress match ignores case, unlike the exact comparisons used elsewhere in this
		// class.
		FinesseParticipant caller = finesseCall.getParticipants().stream()
				.filter(p -> p.getMediaAddress().equalsIgnoreCase(finesseCall.getFromAddress()) && FinesseParticipantUtils.isInternal(p)).findFirst()
				.orElse(null);

		FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(finesseCall.getParticipants(), queueCtiPortsRegex);

		return caller != null && ctiPort == null && !areAllParticipantsInternal(finesseCall);
	}

	/**
	 * Check if "toAddress" property value should be used as remaining participants during consultCall
	 */
	public boolean shouldChooseToAddressParticipantAsParent(FinesseCall finesseCall, String queueCtiPortsRegex) {
		boolean shouldChooseToAddressParticipantAsParent = doesAgentOriginatedCallInTwoAgentTransferWithoutQueue(finesseCall,
				queueCtiPortsRegex);
		logger.debug("Checking if toAddress property should be chosen as parent participant: {}.",
				shouldChooseToAddressParticipantAsParent);
		return shouldChooseToAddressParticipantAsParent;
	}

	@Override
	protected void completeConferenceCall(FinesseCall callHandle, Extension extensionFrom, Extension extensionToConference) {
		logger.info(
				"[MERGE_CALLS] callHandle: {}, initiator (conference controller): {}, target (consult call target): {} ",
				new Gson().toJson(callHandle), extensionFrom, extensionToConference);
		try {
			// This call and the endpoint-name lookup both read the consult's parent and child
			// dialogs, so they run before the merge request; the target name then selects the
			// initiator's consult entry to remove.
			addConferenceDataEntry(extensionFrom, extensionToConference);
			String consultCallTargetEndpointName = getConsultCallTargetEndpointName(extensionFrom, extensionToConference);
			configHost = config.getCurrentHost();
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			User cacheUser = getUserFromCache(extensionFrom);
			restClient.conferenceCallSetAfterConsult(cacheUser, callHandle, extensionToConference.getNumber());
			removeConsultCallData(extensionFrom, consultCallTargetEndpointName);
		} catch (Exception e) {
			logger.error("Failed to merge calls: ", e);
		}
	}

	private void addConferenceDataEntry(Extension extensionFrom, Extension extensionToConference) {
		// The controller comes straight from extensionCache and is null for an extension that is
		// not cached. The helper returns either an empty list or exactly three addresses in the
		// order caller, called, consult target.
		User conferenceController = extensionCache.get(extensionFrom.getNumber());
		// note: consult call target address is retrieved directly from the agent's click, feature does NOT check
		// whether agent holding consult call actually has such number for blind transfer
		String consultCallTargetAddress = extensionToConference.getNumber();
		List<String> confCallPartsAddresses = getConfCallPartsAddressesForConfData(conferenceController, consultCallTargetAddress);
		if (CollectionUtils.isEmpty(confCallPartsAddresses) || (confCallPartsAddresses.size() != 3)) {
			logger.debug("Cannot proceed with adding conference data entry without conference call participants addresses.");
			return;
		}

		String originateCallerNumber = confCallPartsAddresses.get(0);
		String originateCalledNumber = confCallPartsAddresses.get(1);
		String consultCallTargetNumber = confCallPartsAddresses.get(2);
		if (!StringUtils.isEmpty(originateCallerNumber) && !StringUtils.isEmpty(originateCalledNumber)
				&& !StringUtils.isEmpty(consultCallTargetNumber)) {
			FinesseConferenceDetails conferenceDetails = new FinesseConferenceDetails.FinesseConferenceDetailsBuilder()
					.buildOriginateCallerNumber(originateCallerNumber).buildOriginateCalledNumber(originateCalledNumber)
					.buildConsultCallTargetNumber(consultCallTargetNumber).buildConferenceStage(FinesseConferenceStage.NOT_CREATED)
					.build();
			logger.debug(
					"Created conference details object using following data: originate caller number: {}, originate called number: {}, consult call target number: {}, conference stage: {}.",
					originateCallerNumber, originateCalledNumber, consultCallTargetNumber, FinesseConferenceStage.NOT_CREATED.getName());
			conferenceData.put(extensionFrom.getNumber(), conferenceDetails);
			logger.debug(
					"Merging calls into conference controlled by: {} after consult call with: {}; parent call: {} called to {}.",
					extensionFrom.getNumber(), consultCallTargetAddress, originateCallerNumber, originateCalledNumber);
		} else
			logger.debug(
					"At least one of values needed to create conference details entry is empty. Cannot proceed with adding conference data entry.");
	}

	/**
	 * Follows the controller's parent dialog, then its child (consult) dialog, to find three
	 * addresses. Each REST failure is logged and leads to an empty result, and every early exit
	 * returns an empty list, not null.
	 */
	private List<String> getConfCallPartsAddressesForConfData(User conferenceController, String consultCallTargetAddress) {
		RestClient restClient = null;
		FinesseDialogProperties parentCallProperties = null;
		Collection<FinesseParticipant> parentCallParticipants = new ArrayList<>();

		// Get conference controller party Dialog properties as we need parent Dialog ID
		try {
			restClient = this.restClientProvider.getRestClient(currentHost, conferenceController, proxyData);
			String parentDialogId = restClient.getParentCallDialogIdBasedOnDialogProps(conferenceController,
					consultCallTargetAddress);
			parentCallProperties = restClient.getDialogProperties(conferenceController, parentDialogId);
			parentCallParticipants = restClient.getParticipantsBasedOnDialogApi(conferenceController, parentDialogId);
		} catch (Exception e) {
			logger.error("Failed to retrieve parent dialog properties: ", e);
		}
		// Getting past this check means the first try assigned restClient, so the child-dialog
		// calls below can use it.
		if (parentCallProperties == null) {
			logger.debug("Parent call properties object is null. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}

		if (CollectionUtils.isEmpty(parentCallParticipants)) {
			logger.debug("Parent call participants list is empty. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}

		// Get conference controller party child call properties as we need child call Dialog ID in order to get
		// child Dialog participants
		String childCallDialogId = "";
		try {
			childCallDialogId = restClient.getChildCallDialogIdBasedOnParentCallDialogId(conferenceController,
					parentCallProperties.getDialogId());
		} catch (Exception e) {
			logger.error("Failed to get child call dialog ID: ", e);
		}
		// When the lookup by parent dialog ID gives nothing, the child dialog is looked for
		// through conference-controller data instead.
		if (StringUtils.isEmpty(childCallDialogId)) {
			logger.debug("Child call dialog ID value is empty. Trying to retrieve this value alternative way.");
			try {
				childCallDialogId = restClient.getChildCallDialogIdBasedOnConfCtrlData(conferenceController);
			} catch (Exception e) {
				logger.error("Failed to get child call dialog ID: ", e);
			}
		}
		if (StringUtils.isEmpty(childCallDialogId)) {
			logger.debug("Child call dialog ID value is empty. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}

		FinesseDialogProperties childCallProperties = null;
		Collection<FinesseParticipant> childCallParticipants = new ArrayList<>();

		// Get conference controller party child call Dialog participants as we need participants media addresses
		try {
			childCallProperties = restClient.getDialogProperties(conferenceController, childCallDialogId);
			childCallParticipants = restClient.getParticipantsBasedOnDialogApi(conferenceController, childCallDialogId);
		} catch (Exception e) {
			logger.error("Failed to retrieve child dialog properties: ", e);
		}
		if (childCallProperties == null) {
			logger.debug("Child call properties object is null. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}
		if (CollectionUtils.isEmpty(childCallParticipants)) {
			logger.debug("Child call participants list is empty. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}

		// In the child dialog the controller is the fromAddress participant and the consult target
		// is the other one; the third party is the parent participant that is neither. A null
		// third party is caught by the final emptiness check.
		String fromAddressInChildCall = childCallProperties.getFromAddressNumber();
		String confControllerNumber = childCallParticipants.stream().map(FinesseParticipant::getMediaAddress)
				.filter(mediaAddress -> mediaAddress.equals(fromAddressInChildCall)).findFirst().orElse(null);
		String consultCallTargetNumber = childCallParticipants.stream().map(FinesseParticipant::getMediaAddress)
				.filter(mediaAddress -> !mediaAddress.equals(fromAddressInChildCall)).findFirst().orElse(null);
		String thirdPartyNumber = parentCallParticipants.stream().map(FinesseParticipant::getMediaAddress)
				.filter(a -> !a.equals(confControllerNumber) && !a.equals(consultCallTargetNumber)).findFirst().orElse(null);
		logger.debug(
				"It has been established that conference controller address is: {}, consult call target address is: {} and third party address is: {}.",
				confControllerNumber, consultCallTargetNumber, thirdPartyNumber);

		if (StringUtils.isEmpty(confControllerNumber) || StringUtils.isEmpty(consultCallTargetNumber)) {
			logger.debug(
					"Conference controller address, consult call target address and/or third party address value is/are empty. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}

		// Set data needed to create conference details object.
		// In order to set conference call values mentioned in comments in correct way we need
		// to refer to parent call properties as they represent initial status - before call is put on
		// hold and consult call is created.
		String originateCallerNumber;
		String originateCalledNumber;
		// In this case conference controller calls to third party (party who doesn't create consult call)
		if (confControllerNumber.equals(parentCallProperties.getFromAddressNumber())) {
			originateCallerNumber = confControllerNumber;
			originateCalledNumber = thirdPartyNumber;
		} else {
			originateCallerNumber = thirdPartyNumber;
			originateCalledNumber = confControllerNumber;
		}
		logger.debug(
				"It has been established that the values of the variables needed for creating conference details object are: originate caller number: {}, originate called number: {}, consult call target number: {}.",
				originateCallerNumber, originateCalledNumber, consultCallTargetNumber);
		if (StringUtils.isEmpty(originateCallerNumber) || StringUtils.isEmpty(originateCalledNumber)
				|| StringUtils.isEmpty(consultCallTargetNumber)) {
			logger.debug(
					"At least one of values needed to create conference details entry is empty. Cannot proceed with retrieving conference call participants.");
			return Collections.emptyList();
		}
		// addConferenceDataEntry reads index 0 as caller, 1 as called and 2 as consult target, so
		// this order must stay.
		List<String> conferenceCallPartsAddresses = new ArrayList<>();
		conferenceCallPartsAddresses.add(originateCallerNumber);
		conferenceCallPartsAddresses.add(originateCalledNumber);
		conferenceCallPartsAddresses.add(consultCallTargetNumber);
		return conferenceCallPartsAddresses;
	}

	@Override
	protected void cancelConferenceCall(FinesseCall callHandle, Extension extension, Extension extensionToTransfer) {
		// cancel blind consult calls is not yet implemented
	}

	@Override
	protected void cancelTransferCall(FinesseCall callHandle, Extension extension, Extension extensionToTransfer) {
		// in cisco contact center call transfers are performed immediately after agent has chosen destination number
		// any attempts to reverse it will be ignored (as in non-logged in agent mode)
	}

	@Override
	protected void completeTransferCall(FinesseCall callHandle, Extension extensionFrom, Extension extensionToTransfer) {
		logger.info("[WARM_TRANSFER] callHandle: {}, initiator: {}, target: {}", new Gson().toJson(callHandle), extensionFrom,
				extensionToTransfer);
		// Only the extension is set; getUserFromCache turns it into the cached agent.
		User user = User.newBuilder().addExtensions(extensionFrom).build();
		try {
			// In REST API there is a possibility to get all active dialogs for specific user.
			// In case specific scenario when ConsultCall has been established, it is necessary to get and pass
			// some dialog-related details (ie. dialogId, fromAddress, toAddress) from the correct dialog (in case there is more than one dialog).
			// if dialog data is not passed, then transfer may not be successful (ie. in scenario: agent picks the call from the queue and attempts to make ConsultCall,
			// at this moment Warm Transfer button is not visible and display not available agents, and if other agent returns then Warm Transfer is performing to this agent).
			// Example of dialog data used for calls, where ConsultCall has been attempted to be established:
			// agent → agent: dialogId, FromAddress(caller extension - client address), ToAddress(called extension - transfer
			// target).
			// agent → queue: dialogId, FromAddress(calling party - consult call initiator),
			// toAddress(called queue).
			// agent → customer: dialogId, FromAddress(call initiator - client address), ToAddress(called phone
			// number - transfer target).
			String consultCallTargetEndpointName = getConsultCallTargetEndpointName(extensionFrom, extensionToTransfer);
			User cacheUser = getUserFromCache(user);
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			restClient.transferAfterConsultCall(cacheUser, callHandle, extensionToTransfer);
			// The consult entry is removed only after a successful transfer; an exception skips
			// this step.
			removeConsultCallData(extensionFrom, consultCallTargetEndpointName);
		} catch (Exception e) {
			logger.error("Failed to create warm transfer: ", e);
		}
	}

	/**
	 * Removes the initiator's whole entry, but only when parents are stored under the given target
	 * name. An empty name, which is what the endpoint lookup returns on failure, misses the lookup
	 * and leaves the entry for originateCall or hangupCall to remove.
	 */
	private void removeConsultCallData(Extension extensionFrom, String consultCallTargetEndpointName) {
		String consultCallInitiatorAddress = extensionFrom.getNumber();
		Map<String, Collection<FinesseParticipant>> initiatorConsultCallData = consultCallData.get(consultCallInitiatorAddress);
		Collection<FinesseParticipant> parentParticipants = initiatorConsultCallData != null
				? initiatorConsultCallData.get(consultCallTargetEndpointName)
				: null;
		if (CollectionUtils.isNotEmpty(parentParticipants)) {
			logger.debug(
					"Removing parent participants data: {} due to call transfer/merge using following keys: {} as consult call initiator address and {} as consult call target endpoint name.",
					parentParticipants.stream().map(FinesseParticipant::getMediaAddress).collect(Collectors.joining(", ")),
					consultCallInitiatorAddress, consultCallTargetEndpointName);
			consultCallData.remove(consultCallInitiatorAddress);
		} else
			logger.warn(
					"Parent participants data have not been removed as it has not been found using following keys: {} as consult call initiator address and {} as consult call target endpoint name.",
					consultCallInitiatorAddress, consultCallTargetEndpointName);
	}

	/**
	 * Finds the consult target's address as the toAddress of the initiator's child dialog, using
	 * the same parent-then-child lookup as getConfCallPartsAddressesForConfData, and returns an
	 * empty string at the first step that fails.
	 */
	private String getConsultCallTargetEndpointName(Extension extensionFrom, Extension extensionTo) {
		String consultCallTargetEndpointName = "";
		String consultCallInitiatorAddress = extensionFrom.getNumber();
		User consultCallInitiator = extensionCache.get(consultCallInitiatorAddress);
		String consultCallTargetAddress = extensionTo.getNumber();

		RestClient restClient = null;
		FinesseDialogProperties parentCallProperties = null;
		Collection<FinesseParticipant> parentCallParticipants = new ArrayList<>();

		// Get consult call initiator dialog properties as we need parent dialog ID
		try {
			restClient = this.restClientProvider.getRestClient(currentHost, consultCallInitiator, proxyData);
			String parentDialogId = restClient.getParentCallDialogIdBasedOnDialogProps(consultCallInitiator,
					consultCallTargetAddress);
			parentCallProperties = restClient.getDialogProperties(consultCallInitiator, parentDialogId);
			parentCallParticipants = restClient.getParticipantsBasedOnDialogApi(consultCallInitiator, parentDialogId);
		} catch (Exception e) {
			logger.error("Failed to retrieve parent dialog properties: ", e);
		}
		if (parentCallProperties == null) {
			logger.debug("Parent call properties object is null. Cannot proceed with retrieving consult call target endpoint name.");
			return consultCallTargetEndpointName;
		}

		// The parent participants serve only to confirm that the parent dialog has any; they play
		// no further part here.
		if (CollectionUtils.isEmpty(parentCallParticipants)) {
			logger.debug("Parent call participants list is empty. Cannot proceed with retrieving consult call target endpoint name.");
			return consultCallTargetEndpointName;
		}

		// Get consult call target properties as we need its media address
		String childCallDialogId = "";
		try {
			childCallDialogId = restClient.getChildCallDialogIdBasedOnParentCallDialogId(consultCallInitiator,
					parentCallProperties.getDialogId());
		} catch (Exception e) {
			logger.error("Failed to get child call dialog ID: ", e);
		}
		if (StringUtils.isEmpty(childCallDialogId)) {
			logger.debug("Child call dialog ID value is empty. Trying to retrieve this value alternative way.");
			try {
				childCallDialogId = restClient.getChildCallDialogIdBasedOnConfCtrlData(consultCallInitiator);
			} catch (Exception e) {
				logger.error("Failed to get child call dialog ID: ", e);
			}
		}
		if (StringUtils.isEmpty(childCallDialogId)) {
			logger.debug("Child call dialog ID value is empty. Cannot proceed with retrieving consult call target endpoint name.");
			return consultCallTargetEndpointName;
		}

		FinesseDialogProperties childCallProperties = null;
		try {
			childCallProperties = restClient.getDialogProperties(consultCallInitiator, childCallDialogId);
		} catch (Exception e) {
			logger.error("Failed to retrieve child dialog properties: ", e);
		}
		if (childCallProperties == null) {
			logger.debug("Child call properties object is empty. Cannot proceed with retrieving consult call target endpoint name.");
			return consultCallTargetEndpointName;
		}
		consultCallTargetEndpointName = childCallProperties.getToAddressNumber();
		return consultCallTargetEndpointName;
	}

	@Override
	protected TfCallUserData getUserToUserInfo(FinesseCall callHandle) {
		// Cisco Finesse does not support UUI
		// in case misrouting is necessary it is impossible to attach parent ID to this call
		return null;
	}

	@Override
	protected String getUserStatus(User user) throws TccException {
		logger.info("Get status for user: {} ", user.getUsername());
		// Only XML parsing and I/O failures are mapped to STATUS_FAILED; other runtime exceptions
		// pass to the caller.
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			return restClient.getUserStatus(user);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new TccException(String.format("Failed to get status of user: %s", user.getUsername()),
					TccException.ErrorCode.STATUS_FAILED);
		}
	}

	@Override
	protected void setUserStatus(User user, UserStatus status) {
		logger.info("Set status: {} for user: {}", status, user.getUsername());
		try {
			// The user is looked up again through its extension, so the REST call gets the cached
			// agent and not the caller's copy; all listed failures are only logged.
			Extension extension = getAnyExtension(user);
			User cacheUser = getUserFromCache(User.newBuilder().addExtensions(extension).build());
			logger.info("Getting user (extension: {}) from cache has been completed successfully: {}", extension.getNumber(),
					cacheUser.getUsername());
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			restClient.setUserStatus(cacheUser, status, adminUser);
		} catch (ParserConfigurationException | SAXException | TccException | IOException e) {
			logger.error("Failed to set status for user: {}", user.getUsername(), e);
		}
	}

	@Override
	protected boolean validateConfigProperty(Properties config, String value) {
		return false;
	}

	@Override
	protected String getPhoneSystemDetails() {
		return deploymentType;
	}

	public String getEnvironmentVersion() throws ParserConfigurationException, SAXException, IOException {
		return environmentVersion;
	}

	/**
	 * Besides reporting success, this sets the XMPP domain on config and the static deployment
	 * type and environment version each time it runs, also when it serves as a connection check.
	 */
	protected boolean getSystemInfo() {
		logger.info("Trying to retrieve SystemInfo and ConfigInfo from Finesse API.");
		RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
		try {
			FinesseSystemInfo systemInfo = restClient.getSystemInfo(adminUser);
			if (systemInfo == null)
				return false;

			this.config.setXmppDomain(systemInfo.xmppDomain());
			deploymentType = systemInfo.deploymentType();
			// The setter below doesn't require @null check because in order to initialize the connector properly
			// there needs to be at least one field configured indicating whether environment is UCCX or UCCE.
			environmentVersion = getEnvironmentVersion(systemInfo);
			logger.info(
					"Deployment type value: {}, environment version value: {} and XMPP domain value: {} have been retrieved from API.",
					deploymentType, environmentVersion, config.getXmppDomain());
			return true;
		} catch (Exception e) {
			logger.error("Failed to retrieve system info. Please check configuration.", e);
			return false;
		}
	}

	/**
	 * The connection check fetches system info again, so each status gathering also refreshes
	 * those static values.
	 */
	private ConnectionStatus restServiceConnectionStatus() {
		return getSystemInfo() ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
	}

	/**
	 * Accepts three forms: "*" scans every property key, a comma-separated list names extensions,
	 * and any other value names one extension. Credentials come from keys shaped
	 * cisco.extension.<ext>.<username|password|userid>, and a user is added only when
	 * UserLoginInfo accepts the values. Any exception stops processing and returns the users
	 * gathered so far.
	 */
	public Collection<User> getAutologinUsersFromProps(String extensionsList, Properties properties) {
		Collection<User> autoLoginUsers = new ArrayList<>();

		try {
			if (!extensionsList.equalsIgnoreCase("*"))

				if (extensionsList.contains(",")) {
					// Entries are used exactly as split, so spaces around a comma stay part of the
					// extension and change which property keys are looked up.
					for (String extensionNr : extensionsList.split(",")) {
						extensionNr = String.valueOf(extensionNr);
						String username = getUserProperty(properties, extensionNr, "username");
						String password = getUserProperty(properties, extensionNr, "password");
						String userId = getUserProperty(properties, extensionNr, "userid");
						Extension extension = Extension.newBuilder().setNumber(extensionNr).build();

						UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
						if (userLoginInfo.isValid()) {
							User.Builder builder = User.newBuilder();
							builder.setUsername(username);
							builder.setPassword(password);
							builder.setId(userId);
							builder.addExtensions(extension);
							User user = builder.build();
							autoLoginUsers.add(user);
							logger.info(
									"Following user will be auto logged in: username: {}, userId: {}, extensionNr: {}",
									username, userId, extensionNr);
						} else {
							logger.error(
									"Cannot auto log in user as there is a lack of properties: username: {}, userId: {}, extensionNr: {}",
									username, userId, extensionNr);
						}
					}
				} else {
					String extensionNr = extensionsList;
					// We need to remove decimal places in case regex pattern will have value: 100.1.Finesse etc.
					if (extensionNr.contains(".")) {
						extensionNr = extensionNr.substring(0, extensionNr.lastIndexOf("."));
					}
					String username = getUserProperty(properties, extensionNr, "username");
					String password = getUserProperty(properties, extensionNr, "password");
					String userId = getUserProperty(properties, extensionNr, "userid");
					Extension extension = Extension.newBuilder().setNumber(extensionNr).build();
					UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
					if (userLoginInfo.isValid()) {
						User.Builder builder = User.newBuilder();
						builder.setUsername(username);
						builder.setPassword(password);
						builder.setId(userId);
						builder.addExtensions(extension);
						User user = builder.build();
						autoLoginUsers.add(user);
						logger.info("Following user will be auto logged in: username: {}, userId: {}, extensionNr: {}", username,
								userId, extensionNr);
					} else {
						logger.error(
								"Cannot auto log in user as there is a lack of properties: username: {}, userId: {}, extensionNr: {}",
								username, userId, extensionNr);
					}
				}
			else {
				Set<String> keys = properties.stringPropertyNames();

				for (String key : keys) {
					// Only keys containing both "cisco.extension" and "userid" count, and the
					// third dot-separated segment is the extension, so
					// "cisco.extension.1001.userid" gives "1001". A matching key with fewer than
					// three segments throws, and the outer catch ends the scan.
					if (key.contains("cisco.extension") && key.contains("userid")) {
						String[] segments = key.split("\\.");
						String extensionNr = segments[2];
						String username = getUserProperty(properties, extensionNr, "username");
						String password = getUserProperty(properties, extensionNr, "password");
						String userId = getUserProperty(properties, extensionNr, "userid");
						Extension extension = Extension.newBuilder().setNumber(extensionNr).build();
						UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
						if (userLoginInfo.isValid()) {
							User.Builder builder = User.newBuilder();
							builder.setUsername(username);
							builder.setPassword(password);
							builder.setId(userId);
							builder.addExtensions(extension);
							User user = builder.build();
							autoLoginUsers.add(user);
							logger.info("Following user will be auto logged in: username: {}, userId: {}, extensionNr: {}", username,
									userId, extensionNr);
						} else {
							logger.error(
									"Cannot auto log in user as there is a lack of properties: username: {}, userId: {}, extensionNr: {}",
									username, userId, extensionNr);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error has occured while handling autologin property: ", e);
		}
		return autoLoginUsers;
	}

	private String getUserProperty(Properties properties, String extension, String propertyType) {
		return properties.getProperty("cisco.extension." + extension + "." + propertyType);
	}

	@Override
	protected boolean shutdown(boolean beforeRefresh) {
		logger.info("Shutting down Cisco Finesse.");
		// Only the executor is stopped; extensionCache and the other caches stay, and failover
		// uses them to monitor agents again after it initializes anew.
		this.executorService.shutdown();
		logger.info("Cisco Finesse shutting down process has ended successfully.");
		return true;
	}

	@Override
	public void onFinesseFailover() {
		// Blocks until a configured host passes its health check, scanning the list in order and
		// starting over from the beginning with no limit; each failed check sleeps five seconds.
		finesseFailoverManager.removeListener(config.getCurrentHost());
		String newFinesseHost = null;
		while (newFinesseHost == null) {
			for (String host : config.getHosts()) {
				if (isHostAvailable(host, FinesseFailoverType.FINESSE_FAILOVER)) {
					newFinesseHost = host;
					break;
				}
			}
		}
		// The new host goes into config before shutdown and initialization, because _initialize
		// reads the current host from config.
		config.setCurrentHost(newFinesseHost);
		shutdown(false);
		initializeWithRetry(FinesseFailoverType.FINESSE_FAILOVER);
		// A failback listener is added only when the chosen host is not the primary and failback
		// is enabled; the failover listener is always added again.
		if (shouldAddFailbackListener(FinesseFailoverType.FINESSE_FAILBACK))
			finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.FINESSE_FAILBACK);
		finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.FINESSE_FAILOVER);
	}

	@Override
	public void onFinesseUCMFailover() {
		// Same host search as Finesse failover, but over UCM hosts; the executor is not shut down,
		// so only the UCM module is rebuilt, on the existing executor.
		finesseFailoverManager.removeListener(config.getCurrentUcmHost());
		String newUcmHost = null;
		while (newUcmHost == null) {
			for (String host : config.getUcmHosts()) {
				if (isHostAvailable(host, FinesseFailoverType.UCM_FAILOVER)) {
					newUcmHost = host;
					break;
				}
			}
		}
		config.setCurrentUcmHost(newUcmHost);
		initializeWithRetry(FinesseFailoverType.UCM_FAILOVER);
		if (shouldAddFailbackListener(FinesseFailoverType.UCM_FAILBACK))
			finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.UCM_FAILBACK);
		finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.UCM_FAILOVER);
	}

	@Override
	public void onFinesseFailback() {
		// Listeners for both the current and the primary host are removed before switching back to
		// the primary; only a failover listener is added afterwards.
		finesseFailoverManager.removeListener(config.getCurrentHost());
		finesseFailoverManager.removeListener(config.getPrimaryHost());
		config.setCurrentHost(config.getPrimaryHost());
		shutdown(false);
		initializeWithRetry(FinesseFailoverType.FINESSE_FAILBACK);
		finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.FINESSE_FAILOVER);
	}

	@Override
	public void onFinesseUCMFailback() {
		finesseFailoverManager.removeListener(config.getCurrentUcmHost());
		finesseFailoverManager.removeListener(config.getPrimaryUcmHost());
		config.setCurrentUcmHost(config.getPrimaryUcmHost());
		shutdown(false);
		// UCM re-initialization does not go through _initialize, so a fresh executor is created
		// here after shutdown, before initializeCiscoUCMModule receives it.
		this.executorService = new PhoneSystemExecutorService();
		initializeWithRetry(FinesseFailoverType.UCM_FAILBACK);
		finesseFailoverManager.addFinesseFailoverListener(this, config, FinesseFailoverType.UCM_FAILOVER);
	}

	private void initializeWithRetry(FinesseFailoverType failoverType) {
		// Config values are in seconds. Attempts go on until the elapsed time reaches the timeout,
		// with a sleep of the pause after each failure, so a timeout of 60 and a pause of 5 allow
		// about twelve attempts. A zero timeout makes no attempt and goes straight to the error
		// log.
		int timeout = config.getInitializationTimeout() * 1000;
		int pause = config.getInitializationPause() * 1000;

		long startTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - startTime) < timeout) {
			try {
				// retry initialization of Finesse or UCM depending on failover type
				if (failoverType == FinesseFailoverType.FINESSE_FAILOVER || failoverType == FinesseFailoverType.FINESSE_FAILBACK) {
					_initialize();
					// after finesse host is switched we need to monitor all agents to allow receiving
					// events from them.
					for (User loggedInUser : extensionCache.values()) {
						monitorAgent(loggedInUser);
					}
				} else
					initializeCiscoUCMModule();
				logger.info("[INITIALIZE_WITH_RETRY]]: {} initialized properly.",
						failoverType.getInitializationModuleName());
				return;
			} catch (Exception e) {
				logger.warn("initializeWithRetry(): Could not initialize {}. Retrying in: {} s. ",
						failoverType.getInitializationModuleName(), pause / 1000, e);
				SleepUtil.sleep(pause);
			}
		}
		logger.error("Could not initialize {} after {}. This is potentially fatal.",
				failoverType.getInitializationModuleName(), failoverType);
	}

	private boolean isHostAvailable(String host, FinesseFailoverType failoverType) {
		FinesseHealthCheck finesseHealthCheck = new HealthCheckFactory().getHealthCheck(config, failoverType, host);
		if (finesseHealthCheck.healthCheck()) {
			logger.info("Host: {} is working, initiating failover procedure.", host);
			return true;
		} else {
			logger.info("Host: {} is not working, trying another one.", host);
			// The five-second sleep on failure paces the failover loops, which otherwise repeat
			// their host scans with no pause.
			SleepUtil.sleep(5000L);
			return false;
		}
	}

	@Override
	protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
		logger.warn("[EXECUTE_DEBUG_COMMAND] Not implemented yet.");
		return null;
	}

	@Override
	protected JsonObject getCapabilities() {

		// Starts from the default capability set, adds call controls with conference hand-over
		// sub-capabilities, and agent capabilities including the rule that logout needs NOT_READY,
		// the rule that logoutUser enforces.
		CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();
		CapabilitiesBuilder callControlBuilder = builder.getBuilder(CallSupportedCapability.CALL_CONTROLS);
		CapabilitiesBuilder conferenceBuilder = new CapabilitiesBuilder();

		// we treat specific conferenceCall capability as extra feature supported by Cisco Finesse
		conferenceBuilder.addSupported(ConferenceSupportedCapability.HandOverCall);
		conferenceBuilder.addSupported(ConferenceSupportedCapability.HandOverAfterHold);

		callControlBuilder.thenAddSupported(CallSupportedCapability.ANSWER).thenAddSupported(CallSupportedCapability.DIAL)
				.thenAddSupported(CallSupportedCapability.HOLD).thenAddSupported(CallSupportedCapability.BLIND_TRANSFER)
				.thenAddSupported(CallSupportedCapability.WARM_TRANSFER).thenAddSupported(CallSupportedCapability.HANGUP)
				.thenAddSupported(CallSupportedCapability.CONFERENCE, conferenceBuilder.getCapabilities())
				.thenAddSupported(CallSupportedCapability.SEND_DTMF)
				.thenAddSupported(CallSupportedCapability.CANNOT_CREATE_CONSULT_CALL_WHILE_IN_HELD_STATUS);

		builder.addBuilder(callControlBuilder, true);

		builder.thenAddSupported(AgentSupportedCapability.AGENT_SESSION).thenAddSupported(AgentSupportedCapability.AGENT_DIRECTORY)
				.thenAddSupported(AgentSupportedCapability.AGENT_STATUS)
				.thenAddSupported(AgentSupportedCapability.AGENT_CAN_ONLY_LOGOUT_IF_AGENT_STATUS_NOT_READY);

		return builder.toJson();
	}

	public CiscoFinesseConfig getCiscoFinesseConfig() {
		return this.config;
	}

	public void setConfig(CiscoFinesseConfig config) {
		this.config = config;
	}

	protected User getUserFromCache(User user) throws TccException {
		// Lookup goes from the user to any extension, then its number, then extensionCache. An
		// empty or null number throws AGENT_DOES_NOT_EXIST, while an unknown number returns null,
		// which callers must handle.
		return this.getUserFromCache(getAnyExtension(user));
	}

	protected User getUserFromCache(Extension extension) throws TccException {
		return this.getUserFromCache(extension.getNumber());
	}

	protected User getUserFromCache(String extensionNumber) throws TccException {
		logger.debug("Retrieving user object from cache for extension: {}", extensionNumber);
		if (StringUtils.isNotEmpty(extensionNumber))
			return extensionCache.get(extensionNumber);
		else
			throw new TccException("Failed to retrieve user object from cache.", ErrorCode.AGENT_DOES_NOT_EXIST);
	}

	/*
	 * *****************************************************************************
	 * GET USER STATUS/REASON CODES
	 *******************************************************************************
	 */

	@Override
	protected Collection<UserStatus> getUserReadyStatuses() {
		// Ready maps to a single AVAILABLE status with no reason code.
		Collection<UserStatus> agentReadyStatus = new ArrayList<>();
		addStatusWithoutReasonCode(agentReadyStatus, false, TccStatus.AVAILABLE.getName());
		return agentReadyStatus;
	}

	@Override
	protected Collection<UserStatus> getUserNotReadyStatuses() {
		try {
			// Fetches the NOT_READY reason codes from Finesse and adds a plain BUSY entry. It then
			// adds BUSY with RESERVED, TALKING and HOLD only when the server did not already
			// return them, comparing without case. Parsing or I/O failures give an empty list.
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			Collection<UserStatus> notReadyUserStatuses = restClient.getUserStatusesForGivenStatus(adminUser,
					FinesseStatus.NOT_READY.getName());
			addStatusWithoutReasonCode(notReadyUserStatuses, false, TccStatus.BUSY.getName());
			// add Reserved, Talking and Hold reason codes if they are missing
			if (!isPresentReasonCodeForStatus(notReadyUserStatuses, TccStatus.BUSY.getName(), ReasonCode.RESERVED.getName()))
				addStatusWithReasonCode(notReadyUserStatuses, false, TccStatus.BUSY.getName(), ReasonCode.RESERVED.getName());
			if (!isPresentReasonCodeForStatus(notReadyUserStatuses, TccStatus.BUSY.getName(), ReasonCode.TALKING.getName()))
				addStatusWithReasonCode(notReadyUserStatuses, false, TccStatus.BUSY.getName(), ReasonCode.TALKING.getName());
			if (!isPresentReasonCodeForStatus(notReadyUserStatuses, TccStatus.BUSY.getName(), ReasonCode.HOLD.getName()))
				addStatusWithReasonCode(notReadyUserStatuses, false, TccStatus.BUSY.getName(), ReasonCode.HOLD.getName());
			return notReadyUserStatuses;
		} catch (IOException | SAXException | ParserConfigurationException e) {
			logger.error("Failed to retrieve not ready reason codes: ", e);
		}
		return Collections.emptyList();
	}

	@Override
	protected Collection<UserStatus> getUserWrapupStatuses() {
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			// Wrap-up and logout follow the same pattern: the server's reason codes plus one plain
			// WRAP_UP or OFFLINE entry.
			Collection<UserStatus> wrapUpUserStatuses = restClient.getUserStatusesForGivenStatus(adminUser,
					FinesseStatus.WRAP_UP.getName());
			addStatusWithoutReasonCode(wrapUpUserStatuses, false, TccStatus.WRAP_UP.getName());
			return wrapUpUserStatuses;
		} catch (IOException | SAXException | ParserConfigurationException e) {
			logger.error("Failed to retrieve wrap up reason codes: ", e);
		}
		return Collections.emptyList();
	}

	@Override
	protected Collection<UserStatus> getUserLogoutStatuses() {
		try {
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			Collection<UserStatus> logoutUserStatuses = restClient.getUserStatusesForGivenStatus(adminUser,
					FinesseStatus.LOGOUT.getName());
			addStatusWithoutReasonCode(logoutUserStatuses, false, TccStatus.OFFLINE.getName());
			return logoutUserStatuses;
		} catch (IOException | SAXException | ParserConfigurationException e) {
			logger.error("Failed to retrieve logout reason codes: ", e);
		}
		return Collections.emptyList();
	}

	private boolean isPresentReasonCodeForStatus(Collection<UserStatus> reasonCodesList, String status, String reasonCode) {
		return reasonCodesList.stream().anyMatch(
				p -> p.getStatus().equalsIgnoreCase(status) && p.getReasonCode().equalsIgnoreCase(reasonCode));
	}

	private void addStatusWithoutReasonCode(Collection<UserStatus> statusCollection, boolean isCustom, String tccStatus) {
		statusCollection.add(UserStatus.newBuilder().setCustom(isCustom).setStatus(tccStatus).build());
	}

	private void addStatusWithReasonCode(Collection<UserStatus> statusCollection, boolean isCustom, String tccStatus,
			String reasonCode) {
		statusCollection
				.add(UserStatus.newBuilder().setCustom(isCustom).setStatus(tccStatus).setReasonCode(reasonCode).build());
	}

	/*
	 * *****************************************************************************
	 * GET AGENT DIRECTORIES
	 *******************************************************************************
	 */

	private Collection<AgentDirectoryEntry> getRootDirectories() {
		Collection<AgentDirectoryEntry> directoryEntries = new ArrayList<>();
		// A single fixed Phonebook root whose children path is "phonebook".
		AgentDirectoryEntry phonebook = AgentDirectoryEntry.newBuilder().setLabel("Phonebook").setChildrenpath("phonebook")
				.setType("directory").build();
		directoryEntries.add(phonebook);
		logger.debug("Returning following root directories: {}", directoryEntries);
		return directoryEntries;
	}

	private Collection<AgentDirectoryEntry> getSecondLevelDirectories()
			throws ParserConfigurationException, SAXException, IOException {
		RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
		Collection<FinessePhoneBook> phoneBooksList = restClient.getPhonebooksList(adminUser);
		Collection<AgentDirectoryEntry> directoryEntries = new ArrayList<>();
		// Each phonebook becomes a directory entry whose label and children path are both its
		// name.
		for (FinessePhoneBook phoneBook : phoneBooksList) {
			AgentDirectoryEntry contact = AgentDirectoryEntry.newBuilder().setLabel(phoneBook.name())
					.setChildrenpath(phoneBook.name()).setType("directory").build();
			directoryEntries.add(contact);
		}
		logger.debug("Returning following second level directories: {}", new Gson().toJson(directoryEntries));
		return directoryEntries;
	}

	@Override
	protected CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
		try {
			// SOLUTION FOR LAZY LOADING in TFCN
			logger.debug("[GET_AGENT_DIRECTORIES] Get agent directories with following params: {}",
					new Gson().toJson(agentDirectoryParams));
			// Chooses by parameters: an empty query with query strings gives the root; type
			// agent-directory with an empty query, or phonebooksList, gives phonebook names; any
			// other type lists every contact in every phonebook, plus queues as skills for
			// agentskill; an empty type gives an empty response. Parsing or I/O errors give an
			// empty builder.
			if (StringUtils.isEmpty(agentDirectoryParams.getQuery()) && !agentDirectoryParams.getQueryStrings().isEmpty()) {
				// build list of root directories
				logger.debug("[GET_AGENT_DIRECTORIES] Params object has empty query - trying to get root directories.");
				return CcmResponse.newBuilder().addAllAgentDirectories(getRootDirectories());
			}
			RestClient restClient = this.restClientProvider.getRestClient(currentHost, proxyData);
			Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();
			logger.debug("[GET_AGENT_DIRECTORIES] Params query strings: {}", new Gson().toJson(queryStrings));
			Collection<AgentDirectoryEntry> directoryEntries = new ArrayList<>();
			String directoryType = agentDirectoryParams.getType();
			if (StringUtils.isNotEmpty(directoryType)) {
				if (directoryType.equalsIgnoreCase("agent-directory") && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
					// SOLUTION FOR LAZY LOADING in TenfoldApp
					logger.debug(
							"[GET_AGENT_DIRECTORIES] DirectoryType is 'agent-directory' - returning second level directories.");
					directoryEntries = getSecondLevelDirectories();
					return CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
				}
				if (directoryType.equalsIgnoreCase("phonebooksList")) {
					// SOLUTION FOR LAZY LOADING in TFCN
					logger.debug(
							"[GET_AGENT_DIRECTORIES] DirectoryType is 'phonebooksList' - returning second level directories.");
					directoryEntries = getSecondLevelDirectories();
					return CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
				} else {
					Collection<FinessePhoneBook> phonebooksList = restClient.getPhonebooksList(adminUser);
					for (FinessePhoneBook phoneBook : phonebooksList) {
						logger.trace("[GET_AGENT_DIRECTORIES] Checking phonebook: {}", phoneBook.toString());
						String uri = phoneBook.uri();
						List<FinesseContact> contactsList = restClient.getContactsListForPhonebook(adminUser, uri);
						logger.trace("[GET_AGENT_DIRECTORIES] List of contacts: {}", new Gson().toJson(contactsList));
						for (FinesseContact contact : contactsList) {
							logger.trace("[GET_AGENT_DIRECTORIES] Checking contact: {}", new Gson().toJson(contact));
							String contactExtension = contact.phoneNumber();
							logger.trace(
									"[GET_AGENT_DIRECTORIES] contactExtension {}, directoryType: {}, phoneBookName: {}",
									contactExtension, directoryType, phoneBook.name());
							List<Endpoint> phoneNumberList = new ArrayList<>();
							phoneNumberList.add(Endpoint.newBuilder().setName(contactExtension).build());
							// The label holds the first name, the last name, then the number in
							// parentheses, for example "... (2001)" for number 2001.
							String label = String.format("%s %s (%s)", contact.firstName(), contact.lastName(),
									contactExtension);
							AgentDirectoryEntry entry = AgentDirectoryEntry.newBuilder().setLabel(label)
									.addAllEndpoints(phoneNumberList).setType("agent").build();
							directoryEntries.add(entry);
							logger.trace(
									"[GET_AGENT_DIRECTORIES] Unfiltered list of agents in directory entry: {}",
									new Gson().toJson(directoryEntries));
						}
						// Filtering runs after each phonebook over the list built so far, so
						// earlier entries pass through the filter again on every later pass.
						if (!queryStrings.isEmpty()) {
							directoryEntries = PSAgentDirectoryUtils.filterDirectories(directoryEntries, queryStrings);
						}
						logger.trace("[GET_AGENT_DIRECTORIES] Filtered list of agents in directory entry: {}",
								new Gson().toJson(directoryEntries));
					}
					// Queue entries are added after filtering, so the query strings do not narrow
					// them.
					if (directoryType.equalsIgnoreCase("agentskill")) {
						Collection<UserQueue> queues = getAllQueues();
						for (UserQueue queue : queues) {
							List<Endpoint> phoneNumberList = new ArrayList<>();
							phoneNumberList.add(
									Endpoint.newBuilder().setName(queue.getName()).setType(Endpoint.Type.AgentSkill).build());
							AgentDirectoryEntry entry = AgentDirectoryEntry.newBuilder().setLabel(queue.getName())
									.addAllEndpoints(phoneNumberList).setType("skill").build();
							directoryEntries.add(entry);
						}
					}
					return CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
				}
			} else {
				return CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
			}
		} catch (IOException | SAXException | ParserConfigurationException e) {
			logger.error("Failed to retrieve agent directories: ", e);
		}
		return CcmResponse.newBuilder();
	}

	@Override
	protected void setCallData(FinesseCall callHandle, User user, List<QueryParam> queryParamsList) {
		// no extra data is needed - all params are mandatory in callId
		// in cisco there are no undefined callIds (call hashes are used)
	}

	@Override
	protected void gatherPhoneSystemDetails() {
		// Stores REST and XMPP status as ConnectionStatus names; a new XMPP client with no user
		// checks the connection, and any failure records DISCONNECTED.
		ConnectionStatus restServiceConnected = restServiceConnectionStatus();
		this.phoneSystemDetails.put("ciscofinesse.rest.connection.status", restServiceConnected.name());

		// Check XMPP connection status.
		try {
			XmppClientProvider xmppClientProvider = new XmppClientProvider();
			XmppClient xmppClient = xmppClientProvider.getXmppClient(config, null);
			ConnectionStatus xmppStatus = xmppClient.checkConnection();
			this.phoneSystemDetails.put("ciscofinesse.xmpp.connection.status", xmppStatus.name());
		} catch (Exception e) {
			logger.error("Failed to check XMPP connection: ", e);
			this.phoneSystemDetails.put("ciscofinesse.xmpp.connection.status", ConnectionStatus.DISCONNECTED.name());
		}
	}

	@Override
	public PsStatus getPhoneSystemStatus() {
		Collection<ServerStatus> statuses = new ArrayList<>();
		// Each stored detail value is parsed back with ConnectionStatus.valueOf, so every entry in
		// phoneSystemDetails must hold a constant name, or this throws IllegalArgumentException.
		for (Map.Entry<String, String> detail : this.phoneSystemDetails.entrySet())
			statuses.add(new ServerStatus(detail.getKey(), ConnectionStatus.valueOf(detail.getValue())));

		return new PsStatus(statuses);
	}

	/**
	 * Returns data we need to retrieve in getSnapshot method to save phone system's state.
	 */
	protected Map<String, Object> getSnapshotContainer() {
		// Simple values are stored first. If serializing a cache inside the try fails, later
		// entries are missing and the partial container is still returned.
		Map<String, Object> container = new HashMap<>();
		container.put(SnapshotData.ADMIN_USER.toString(), adminUser.getUsername());
		container.put(SnapshotData.ADMIN_USER_PASS.toString(), adminUser.getPassword());
		container.put(SnapshotData.CURRENT_HOST.toString(), currentHost);
		container.put(SnapshotData.ENVIRONMENT_VERSION.toString(), environmentVersion);
		container.put(SnapshotData.DEPLOYMENT_TYPE.toString(), deploymentType);
		container.put(SnapshotData.USER_LOGIN_MAPPER.toString(), SnapshotDeserializer.extractData(userLoginMapper.getSnapshot()));
		try {
			container.put(SnapshotData.CONFERENCE_DATA.toString(), conferenceData);
			container.put(SnapshotData.AGENT_EXTENSIONS.toString(), agentExtensions);
			Map<String, List<Object>> userNameExtensionMap = new HashMap<>();
			// Each cached user is stored as a list of id, first extension, username and password;
			// setSnapshot reads them at indexes 0 to 3, so this order must stay the same.
			for (Map.Entry<String, User> entry : extensionCache.entrySet()) {
				List<Object> listNameExtension = new ArrayList<>();
				listNameExtension.add(entry.getValue().getId());
				listNameExtension.add(entry.getValue().getExtensions(0));
				listNameExtension.add(entry.getValue().getUsername());
				listNameExtension.add(entry.getValue().getPassword());
				userNameExtensionMap.put(entry.getKey(), listNameExtension);
			}
			container.put(SnapshotData.EXTENSION_CACHE.toString(), userNameExtensionMap);
			container.put(SnapshotData.CALLS_CACHE.toString(), SnapshotUtils.toSerializable(callsCache));
			container.put(SnapshotData.CONSULT_CALL_DATA.toString(), SnapshotUtils.toSerializable(consultCallData));
		} catch (Exception e) {
			logger.error("[SNAPSHOT_SERIALIZATION] Failed to retrieve CiscoFinesseAdapter snapshot: ", e);
		}

		return container;
	}

	@Override
	public byte[] getSnapshot() {
		return toByte(getSnapshotContainer());
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setSnapshot(Map<String, Object> data) throws ClassCastException {
		// Restores fields from the keys written by getSnapshotContainer. Admin credentials are
		// trimmed, missing entries throw on cast or dereference, and the static maps and list are
		// merged with putAll or addAll instead of being replaced.
		String adminUsername = (String) data.get(SnapshotData.ADMIN_USER.toString());
		String adminPassword = (String) data.get(SnapshotData.ADMIN_USER_PASS.toString());
		this.adminUser = User.newBuilder().setUsername(adminUsername.toString().trim())
				.setPassword(adminPassword.toString().trim()).build();
		this.currentHost = (String) data.get(SnapshotData.CURRENT_HOST.toString());
		environmentVersion = (String) data.get(SnapshotData.ENVIRONMENT_VERSION.toString());
		deploymentType = (String) data.get(SnapshotData.DEPLOYMENT_TYPE.toString());
		Map<String, Object> loginMapper = (Map<String, Object>) data.get(SnapshotData.USER_LOGIN_MAPPER.toString());
		this.userLoginMapper.setSnapshot(loginMapper);
		this.conferenceData.putAll((Map<String, FinesseConferenceDetails>) data.get(SnapshotData.CONFERENCE_DATA.toString()));
		Map<String, List<Object>> extensionCacheMap = (Map<String, List<Object>>) data
				.get(SnapshotData.EXTENSION_CACHE.toString());
		for (Map.Entry<String, List<Object>> entry : extensionCacheMap.entrySet()) {
			Extension extension = (Extension) entry.getValue().get(1);
			User user = User.newBuilder().setId((String) entry.getValue().get(0)).addExtensions(extension)
					.setUsername((String) entry.getValue().get(2)).setPassword((String) entry.getValue().get(3)).build();
			extensionCache.put(entry.getKey(), user);
			// Each restored agent is monitored again in the same pass that fills extensionCache.
			monitorAgent(user);
		}
		callsCache.putAll((Map<String, FinesseCall>) data.get(SnapshotData.CALLS_CACHE.toString()));
		consultCallData.putAll((Map<String, Map<String, Collection<FinesseParticipant>>>) data
				.get(SnapshotData.CONSULT_CALL_DATA.toString()));
		agentExtensions.addAll((List<String>) data.get(SnapshotData.AGENT_EXTENSIONS.toString()));
	}

	@Override
	public PolicyCheckResult checkPsPolicy(CommandHolder commandHolder) {
		// Runs the base check, refreshes skill IDs for the command's user, then runs the
		// Finesse-specific check; a null result from it falls through to the inherited
		// checkPolicy.
		FinessePsPolicyChecker psPolicyChecker = new FinessePsPolicyChecker(config, adminUser);
		PolicyCheckResult basePolicyResult = super.checkPsPolicy(commandHolder);
		skillIdCache = psPolicyChecker.refreshSkillIdCache(skillIdCache, commandHolder.getUser());

		PolicyCheckResult policyResult = psPolicyChecker.checkPsPolicy(commandHolder, basePolicyResult, skillIdCache);
		if (!Objects.isNull(policyResult)) {
			return policyResult;
		}
		return checkPolicy(commandHolder);
	}

	protected void monitorAgent(User user) {
		// Builds agent data from the first extension and the username for the environment's auth
		// handler; a failure is logged per agent, so callers looping over agents go on.
		try {
			logger.info("Preparing monitor for: {}", user.getUsername());
			FinesseAgentData<?> finesseAgentData = prepareAgentDataForAuthHandler(user.getExtensions(0).getNumber(),
					user.getUsername());
			FinesseAuthenticationHandler finesseAuthHandler = getFinesseAuthenticationHandler(finesseAgentData);
			finesseAuthHandler.monitorAgent(user);
			logger.info("Finished monitor for: {}", user.getUsername());
		} catch (Exception exception) {
			logger.error("Monitoring agent: {} failed.", user.getUsername(), exception);
		}
	}

	public FinesseAuthenticationHandler getFinesseAuthenticationHandler(FinesseAgentData<?> finesseAgentData) {
		// An environment version that starts with the UCCE name gets the UCCE handler; every other
		// version gets the UCCX handler.
		if (environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName()))
			return new UcceAuthenticationHandler(finesseAgentData);
		else
			return new UccxAuthenticationHandler(finesseAgentData);
	}

	private boolean shouldAddFailbackListener(FinesseFailoverType failoverType) {
		// Only the two failback types can return true, and only when failback is enabled and the
		// current host differs from the primary one.
		boolean addFailbackListener;
		switch (failoverType) {
		case FINESSE_FAILBACK:
			addFailbackListener = !config.getPrimaryHost().equals(config.getCurrentHost()) && config.isFailbackEnabled();
			break;
		case UCM_FAILBACK:
			addFailbackListener = !config.getPrimaryUcmHost().equals(config.getCurrentUcmHost()) && config.isFailbackEnabled();
			break;
		default:
			addFailbackListener = false;
			break;
		}
		return addFailbackListener;
	}

	/**
	 * Subclasses build the per-agent data that the authentication handler uses for login, logout
	 * and monitoring.
	 */
	protected abstract FinesseAgentData<?> prepareAgentDataForAuthHandler(String extensionNr, String userOriginalUsername);

	protected boolean isTransferSourceParentInConfCall(Collection<FinesseParticipant> parentsBasedOnDialogApi,
			Extension extensionFrom) {
		// Matches a media address exactly against the initiator's number; conferenceCall requires
		// this before it uses parents from the Dialog API.
		return parentsBasedOnDialogApi.stream().map(FinesseParticipant::getMediaAddress)
				.anyMatch(a -> a.equals(extensionFrom.getNumber()));
	}

	protected FinesseParticipant findTransferSourceInParentsListBasedOnDialogApi(
			Collection<FinesseParticipant> parentsBasedOnDialogApi, Extension extensionFrom) {
		return parentsBasedOnDialogApi.stream().filter(p -> p.getMediaAddress().equals(extensionFrom.getNumber())).findFirst()
				.orElse(null);
	}

	protected FinesseParticipant findRemainingPartInParentsListBasedOnDialogApi(
			Collection<FinesseParticipant> parentsBasedOnDialogApi, Extension extensionFrom) {
		return parentsBasedOnDialogApi.stream().filter(p -> !p.getMediaAddress().equals(extensionFrom.getNumber())).findFirst()
				.orElse(null);
	}

	protected boolean userTriesToBlindTransferCallToOneself(Extension extension, Endpoint endpointToTransfer) {
		String userExtensionNr = extension.getNumber();
		String targetNr = endpointToTransfer.getName();
		// Compares the extension number with the endpoint name exactly, with no normalisation.
		return userExtensionNr.equals(targetNr);
	}

	/**
	 * Builds its own client with the adapter's proxy data, separately from the adapter's provider. The status
	 * name must match exactly, including case.
	 */
	public boolean isAgentInGivenState(String currentHost, User cacheUser, FinesseStatus status, User adminUser)
			throws ParserConfigurationException, IOException, SAXException {
		RestClientProvider restClientProvider = new RestClientProvider();
		RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
		User userToCheck = restClient.getUser(cacheUser, adminUser);
		boolean isAgentInGivenState = userToCheck.getStatus().getStatus().equals(status.getName());
		logger.info("Checking if agent: {} is in status: {} - {}", cacheUser.getUsername(), status, isAgentInGivenState);
		return isAgentInGivenState;
	}

	/**
	 * Defines keys used in getSnapshotContainer, ADAPTER VARIABLE NAME SHOULD BE SAME AS BELOW KEY NAME.
	 * 
	 */
	private static enum SnapshotData {
		ADMIN_USER("adminUser"), ADMIN_USER_PASS("adminUserPass"), CURRENT_HOST("currentHost"),
		ENVIRONMENT_VERSION("environmentVersion"), DEPLOYMENT_TYPE("deploymentType"),
		USER_LOGIN_MAPPER("userLoginMapper"), CONFERENCE_DATA("conferenceData"),
		UCCX_BLIND_TRANSFER_DATA("uccxBlindTransferData"), EXTENSION_CACHE("extensionCache"),
		CALLS_CACHE("callsCache"), CONSULT_CALL_DATA("consultCallData"), AGENT_EXTENSIONS("agentExtensions");

		private final String name;

		private SnapshotData(String name) {
			this.name = name;
		}

		/**
		 * Keys use these camelCase names, not the constant names: CURRENT_HOST is stored as
		 * "currentHost".
		 */
		public String toString() {
			return name;
		}
	}

}
