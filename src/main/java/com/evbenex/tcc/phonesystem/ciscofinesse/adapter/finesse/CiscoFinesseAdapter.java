/*
 * Connects the platform's phone-system contract to Cisco Finesse. Call control, agent status and
 * directory requests become REST calls to the configured primary host, made as the cached user who
 * owns the caller's extension. initialize must succeed first: it reads the config, resolves the
 * admin user and loads system info (XMPP domain, deployment type, version). postInitialize can
 * then log in the agents listed in the properties. Login and logout build
 * FinesseAuthenticationData holding this adapter's caches, maps and counters for a
 * FinesseAuthenticationHandler, and call-control methods later read the extension-to-user cache.
 * Conference state is kept in conferenceData and the static parentParticipants map, and many
 * operations log failures instead of rethrowing them.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.mapper.callmapper.CiscoFinesseCallMapper;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.PSAgentDirectoryUtils;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentIdentifier;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.Contact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.PhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseAdminUser;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.phonesystem.utils.RunnableFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The type argument CiscoFinesseCall is the call handle that every call-control override receives
 * and passes on to the REST client.
 */
public class CiscoFinesseAdapter extends PhoneSystem<CiscoFinesseCall> {

    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseAdapter.class);

    /**
     * A plain HashMap of calls keyed by String. This class neither reads nor writes it: it only
     * hands this instance to every authentication handler through buildCaches, so all handlers
     * built here are given the same map.
     */
    private final Map<String, CiscoFinesseCall> callsCache = new HashMap<>();
    /**
     * Notification entries expire 10,000 ms (10 seconds) after they are written. Like callsCache,
     * this class only passes the cache to the authentication handlers and never touches it.
     */
    private final Cache<String, String> notificationsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10000L, TimeUnit.MILLISECONDS).build();
    /**
     * One mapper instance is given to every handler built by loginUser and logoutUser, and
     * getUserLoginMapper exposes it to other callers.
     */
    private final UserLoginMapper userLoginMapper = new UserLoginMapper();
    /**
     * XMPP clients keyed by String. The adapter only hands this map to the authentication handlers
     * and never puts or reads entries itself.
     */
    private final Map<String, XmppClient> xmppClientMap = new HashMap<>();

    /**
     * Maps an extension number to a Ccm.User and is read by getUserFromCache, which call control
     * and setUserStatus use to act as the agent. The adapter never puts entries itself; it only
     * passes the map to handlers, so an extension resolves only after handler code has stored a
     * user for it.
     */
    private final Map<String, Ccm.User> extensionCache;
    /**
     * Starts empty and is replaced as a whole by autoLoginUsers with the users built from the
     * properties; getAutoUsers returns it.
     */
    private Collection<Ccm.User> autoUsers = new ArrayList<>();
    private CiscoFinesseConfig ciscoFinesseConfig;
    private Properties propertiesConfig;
    /**
     * Created in initialize. The adapter does not use this factory directly in the code here.
     */
    protected ICreateRunnable runnableFactory;
    /**
     * Created in initialize, passed to the handlers built by loginUser (logoutUser does not pass
     * it), and shut down in shutdown.
     */
    protected PhoneSystemExecutorService executorService;
    /**
     * Set from the config in initialize before getSystemInfo runs. Every REST client obtained
     * through FinesseUtils targets this host.
     */
    protected String primaryHost;
    /**
     * Resolved in initialize from the configured username and password. Admin-level requests use
     * it: system info, users, extensions, reason codes, phonebooks and contacts. It is also handed
     * to the handlers and to setUserStatus.
     */
    protected Ccm.User adminUser;
    /**
     * Cleared in conferenceCall; the same map instance is shared with the authentication handlers.
     */
    public Map<String, Integer> consultHeldCounter = new ConcurrentHashMap<>();
    /**
     * Keyed by the extension of the agent controlling a conference. The value is the three-number
     * list built by addConferenceDataEntry. This instance is also passed to the authentication
     * handlers.
     */
    public Map<String, List<String>> conferenceData = new ConcurrentHashMap<>();
    /**
     * Empty until completeConferenceCall runs; each run sets it to the configured primary host.
     */
    public String configHost = "";
    /**
     * Copy of the autologin setting taken in initialize. postInitialize checks only whether it is
     * empty.
     */
    public String autologinProperty;
    /**
     * Static, so every instance reads the value loaded by the most recent successful
     * getSystemInfo; it stays empty until then.
     */
    public static String environmentVersion = "";
    /**
     * Static and null until getSystemInfo succeeds, and returned as is by getPhoneSystemDetails.
     */
    public static String deploymentType;
    /**
     * Static two-level map written by conferenceCall. The outer key is the extension that started
     * the conference, the inner key is the conference target's endpoint name, and the value holds
     * one or two parent participants. Inner maps are LinkedHashMaps, so targets keep insertion
     * order.
     */
    public static Map<String, Map<String, Collection<Participant>>> parentParticipants = new ConcurrentHashMap<>();

    public CiscoFinesseAdapter() {
        // Registers the adapter as the Cisco Finesse phone system and supplies the mapper that
        // turns CiscoFinesseCall handles into platform calls.
        super(PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE, new CiscoFinesseCallMapper());
        extensionCache = new HashMap<>();
    }

    @Override
    protected boolean initialize(Properties propertiesConfig) {
        try {
            logger.info("initialize(): initializing connection to Cisco Finesse ...");

            // Use IPv4 stack globally.
            System.setProperty("java.net.preferIPv4Stack", "true");
            this.propertiesConfig = propertiesConfig;
            // All Finesse settings read later (credentials, hosts, autologin, regexes, the hangup
            // workaround flag) come from this wrapper around the given properties.
            ciscoFinesseConfig = new CiscoFinesseConfig(propertiesConfig);

            // The admin user is built from the configured credentials. It must exist before
            // getSystemInfo, which authenticates with it.
            FinesseAdminUser finesseAdminUser = new FinesseAdminUser(ciscoFinesseConfig.getUsername(), ciscoFinesseConfig.getPassword());
            adminUser = finesseAdminUser.getAdminUser();

            runnableFactory = new RunnableFactory();
            executorService = new PhoneSystemExecutorService();
            autologinProperty = ciscoFinesseConfig.getAutologin();
            primaryHost = ciscoFinesseConfig.getPrimaryHost();
            // getSystemInfo needs primaryHost and adminUser, so it must run after both are
            // assigned. Initialization fails when system info could not be read.
            if (!getSystemInfo())
                throw new IllegalStateException("Failed to retrieve system info from Finesse API.");
        } catch (Exception e) {
            // Every exception lands here, including the IllegalStateException thrown when system
            // info is missing, and becomes a false return. Fields assigned before the failure keep
            // their values.
            logger.error("initialize(): failed to initialize Cisco Finesse Adapter.", e);
            return false;
        }

        return true;
    }

    /**
     * Builds a new client for the configured primary host on each call. The other methods here
     * obtain their clients through FinesseUtils.getRestClient(primaryHost) instead.
     */
    protected RestClient getRestClient() {
        return new RestClient(ciscoFinesseConfig.getPrimaryHost());
    }

    /**
     * Called only from getSystemInfo. It asks FinesseEnvironmentIdentifier to detect the Finesse
     * version from the system info and admin REST calls, and returns that version's name.
     */
    protected String getEnvironmentVersion(SystemInfo systemInfo) {
        FinesseEnvironmentIdentifier finesseEnvironmentIdentifier =
                new FinesseEnvironmentIdentifier(systemInfo, FinesseUtils.getRestClient(primaryHost), adminUser);
        return finesseEnvironmentIdentifier.getEnvironmentVersion().getName();
    }

    @Override
    protected void postInitialize() {
        // Auto-login runs only when initialize captured a non-empty autologin value. A
        // TccException from any single login leaves the loop in autoLoginUsers, so users after the
        // failing one are not attempted; it is only logged here.
        if (StringUtils.isNotEmpty(autologinProperty)) {
            try {
                autoLoginUsers(propertiesConfig);
            } catch (TccException e) {
                logger.error("sendOutInitialEvents(): exception: ", e);
            }
        }
    }

    @Override
    protected boolean reinitialize(Properties config) {
        // Reinitialization is not supported by this adapter: calling it throws
        // NotImplementedException instead of returning false.
        throw new NotImplementedException();
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * Reads the autologin value from the config again and replaces autoUsers with the users built
     * from the saved properties. It then logs each one in without forcing.
     */
    private void autoLoginUsers(Properties propsConfigSaved) throws TccException {
        String autologinProperty = ciscoFinesseConfig.getAutologin();
        logger.info("autoLoginUsers(): autologin property:" + autologinProperty);
        autoUsers = getAutologinUsersFromProps(autologinProperty, propsConfigSaved);
        Iterator<Ccm.User> iterator = autoUsers.iterator();
        while (iterator.hasNext()) {
            Ccm.User currentUser = iterator.next();
            // Users built by getAutologinUsersFromProps carry exactly one extension, so
            // getAnyExtension returns that extension here.
            logger.info("autoLoginUsers(): autologin with:" + getAnyExtension(currentUser).getNumber());
            // loginUser throws TccException on failure, and nothing in this loop catches it, so
            // the first failure stops the remaining logins.
            loginUser(currentUser, false);
        }
    }

    @Override
    protected Collection<Ccm.User> getUsers() {
        try {
            // Returns the users visible to the admin user. Any failure gives an empty list, so
            // callers cannot tell an error apart from an empty system.
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            return restClient.getUsers(adminUser);
        } catch (Exception e) {
            logger.error("getUsers(): failed to get users: ", e);
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        try {
            // Same pattern as getUsers: admin-scoped extensions, or an empty list on any failure.
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            return restClient.getExtensions(adminUser);
        } catch (Exception e) {
            logger.error("getExtensions(): failed to get extensions: ", e);
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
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

    @Override
    protected byte[] getSnapshot() {
        // Sync snapshots are not produced. An empty array is returned and an error is logged on
        // every call.
        logger.error("getSnapshot(): need to be implemented - not ready for sync.");
        return new byte[0];
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        logger.error("setSnapshot(): need to be implemented - not ready for sync.");
    }

    public UserLoginMapper getUserLoginMapper() {
        return userLoginMapper;
    }

    /**
     * Logs a user in by handing a freshly built FinesseAuthenticationHandler the shared adapter
     * state and calling loginAgent. All failures surface as TccException.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        try {
            // The username is taken before getUpdateUser because that hook may return a different
            // user. The auth data uses this original username together with the extension of the
            // updated user.
            String userOriginalUsername = user.getUsername();
            user = getUpdateUser(user);
            Collection<Ccm.Extension> extensionsList = user.getExtensionsList();

            // A user with no extensions is only logged and the method returns normally, so callers
            // get no exception in that case.
            if (!extensionsList.isEmpty()) {
                String extensionNr = getAnyExtension(user).getNumber();
                // The builder receives the adapter's own cache, map, counter and listener
                // instances plus the executor service and admin user. This is how the handler and
                // the adapter's call-control methods come to use the same state.
                FinesseAuthenticationData finesseAuthData = new FinesseAuthenticationData.FinesseAuthenticationDataBuilder(extensionNr, userOriginalUsername)
                        .buildCaches(callsCache, extensionCache, notificationsCache)
                        .buildConferenceData(conferenceData)
                        .buildFinesseConfig(ciscoFinesseConfig)
                        .buildConsultHeldCounter(consultHeldCounter)
                        .buildEventListener(psEventListener)
                        .buildUserLoginMapper(userLoginMapper)
                        .buildXmppClientMap(xmppClientMap)
                        .buildExecutorService(executorService)
                        .buildAdminUser(adminUser)
                        .build();

                FinesseAuthenticationHandler finesseAuthHandler = new FinesseAuthenticationHandler(finesseAuthData);
                // A new handler is created for each login. forceLogin is passed through unchanged;
                // autoLoginUsers passes false.
                finesseAuthHandler.loginAgent(user, forceLogin);
            } else {
                logger.error("loginUser(): failed to login user. Reason: primary extension is missing for user: {}", user.getUsername());
            }
        } catch (Exception e) {
            // Any exception, including ones thrown inside the handler, is logged and rethrown as
            // TccException with AGENT_LOGIN_AUTHENTICATION_FAILURE.
            logger.error("loginUser(): failed to login user: {}", user.getUsername(), e);
            throw new TccException(String.format("loginUser(): failed to login user: {}", e.getMessage(), user.getUsername()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        }
    }

    /**
     * Extension point used by loginUser. Here it returns the given user unchanged, so the login
     * uses the caller's extensions.
     */
    protected Ccm.User getUpdateUser(Ccm.User user) {
        return user;
    }

    @Override
    protected void logoutUser(Ccm.User user) {
        try {
            String userUsername = user.getUsername();
            String extensionNr = getAnyExtension(user).getNumber();

            FinesseAuthenticationData finesseAuthData = new FinesseAuthenticationData.FinesseAuthenticationDataBuilder(extensionNr, userUsername)
                    .buildCaches(callsCache, extensionCache, notificationsCache)
                    .buildConferenceData(conferenceData)
                    .buildFinesseConfig(ciscoFinesseConfig)
                    .buildConsultHeldCounter(consultHeldCounter)
                    .buildEventListener(psEventListener)
                    .buildUserLoginMapper(userLoginMapper)
                    .buildXmppClientMap(xmppClientMap)
                    .buildAdminUser(adminUser)
                    .build();

            FinesseAuthenticationHandler finesseAuthHandler = new FinesseAuthenticationHandler(finesseAuthData);
            finesseAuthHandler.logoutAgent(user);
        } catch (Exception e) {
            logger.error("logoutUser(): failed to logout user: {}", user.getUsername(), e);
        }
    }

    @Override
    protected void originateCall(Ccm.Extension diallerExt, String dialledNum) {
        logger.info("originateCall(): diallerExt: {}, dialledNum: {}", diallerExt, dialledNum);

        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            // Builds a throwaway user holding only the dialler extension, because
            // getUserFromCache(User) looks only at the extension. If that extension is not cached,
            // the lookup yields null and the call fails inside the try, where it is only logged.
            Ccm.User cacheUser = getUserFromCache(Ccm.User.newBuilder()
                    .addExtensions(diallerExt)
                    .build());
            logger.debug("originateCall(): user retrieved from cache for originateCall is {} for extension {}",
                    cacheUser.getUsername(), diallerExt.getNumber());
            restClient.originateCall(cacheUser, dialledNum);
        } catch (Exception e) {
            logger.error("originateCall(): failed to get extensions: ", e);
        }
    }

    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        // The device argument is only logged. The call is placed exactly as in the two-argument
        // overload.
        logger.warn("originateCall(): making call using Cisco Finesse from {} to {} using device {}. Device is ignored.", extension.getNumber(), phoneToCall, device);
        originateCall(extension, phoneToCall);
    }

    @Override
    protected void answerCall(CiscoFinesseCall callHandle, Ccm.User user) {
        // The handle is serialised to JSON only for this log line. The user's extension is
        // resolved to the cached user before the answer request.
        logger.info("answerCall(): callHandle: {}, user {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());

        // A null user is logged as an error and nothing is sent. REST failures are logged and not
        // rethrown.
        if (user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient restClient = FinesseUtils.getRestClient(primaryHost);
                restClient.answerCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("answerCall(): failed to answer call: ", e);
            }
        } else {
            logger.error("answerCall(): failed to answer call. Reason: empty user information received from Acme app.");
        }
    }

    @Override
    protected void holdCall(CiscoFinesseCall callHandle, Ccm.User user, Ccm.Endpoint holdTarget) {
        logger.info("holdCall(): callHandle: {}, user {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());

        // A null user returns after the info log, with no error logged, unlike answerCall and
        // retrieveCall.
        if (user != null) {
            try {
                CiscoFinesseCall callHandleToProcess = getChildCallForHoldOrRetrieve(callHandle);
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient restClient = FinesseUtils.getRestClient(primaryHost);
                logger.debug("holding call: {}", callHandle);
                restClient.holdCall(cacheUser, callHandleToProcess);
            } catch (Exception e) {
                logger.error("holdCall(): failed to hold call: ", e);
            }
        }
    }

    @Override
    protected void retrieveCall(CiscoFinesseCall callHandle, Ccm.User user, Ccm.Endpoint retrieveTarget) {
        logger.info("retrieveCall(): callHandle: {}, user {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());

        if (user != null) {
            try {
                CiscoFinesseCall callHandleToProcess = getChildCallForHoldOrRetrieve(callHandle);
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient restClient = FinesseUtils.getRestClient(primaryHost);
                logger.debug("retrieving call: {}", callHandle);
                restClient.retrieveCall(cacheUser, callHandleToProcess);
            } catch (Exception e) {
                logger.error("retrieveCall(): failed to retrieve call: ", e);
            }
        } else {
            logger.error("retrieveCall(): failed to retrieve call. Reason: empty user information received from Acme app.");
        }
    }

    /**
     * Picks the handle that hold and retrieve should act on. Parent calls are returned unchanged.
     * For a non-parent call, the cached calls of the second participant's extension are searched
     * for a parent call. Example: participants [1001, 1002] leads to a search of the cached calls
     * for 1002, and the first one flagged as parent is returned. With no match the original handle
     * is returned.
     */
    protected CiscoFinesseCall getChildCallForHoldOrRetrieve(CiscoFinesseCall callHandle) {
        CiscoFinesseCall callHandleToProcess = callHandle;

        if (!callHandle.isParentCall()) {
            // The participants collection is cast to List so that index 1 can be read. This relies
            // on the handle storing its participants in a List.
            List<Participant> participants = (List<Participant>) callHandle.getParticipants();
            // With fewer than two participants there is no second extension to search, so the
            // original handle is used.
            if (participants.size() < 2) {
                return callHandleToProcess;
            }

            //if there are multiple entries - take second one as any of those
            List<CiscoFinesseCall> finesseCalls = FinesseUtils.findCachedCallsByExtension(participants.get(1).getMediaAddress());
            // The first parent call found wins and the loop stops. Otherwise callHandleToProcess
            // keeps the original handle.
            for (CiscoFinesseCall finesseCall : finesseCalls) {
                if (finesseCall.isParentCall()) {
                    callHandleToProcess = finesseCall;
                    logger.debug("Hold/retrieve conference child call");
                    break;
                }
            }
        }
        return callHandleToProcess;
    }

    @Override
    protected void hangupCall(CiscoFinesseCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) throws TccException {
        logger.info("hangupCall(): callHandle: {}, user {}", new Gson().toJson(callHandle), user == null ? null : user.getUsername());
        if (user != null) {
            // The cache lookup is outside the try, so a TccException for a missing extension
            // reaches the caller, while REST hangup failures below are only logged.
            Ccm.User cacheUser = getUserFromCache(user);
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);

            // Only an inbound call in Ringing status takes this branch. Every other direction or
            // status goes straight to the hangup request.
            if (callHandle.getDirection() == CallEvent.PSCallDirection.Inbound
                    && callHandle.getStatus() == CallEvent.PSCallStatus.Ringing) {
                // With the workaround flag off, a TccException with HANGUP_NOT_AVAILABLE is thrown
                // before any REST request is made.
                if (!ciscoFinesseConfig.getUseHangUpWorkaround()) {
                    throw new TccException("hangupCall(): hangup is not available. Set ciscofinesse.callcontrol.reject.call.force to true to use workaround for the issue.", TccException.ErrorCode.HANGUP_NOT_AVAILABLE);
                } else {
                    logger.info("hangupCall(): using workaround for hangup.");

                    // Hangup workaround for a ringing incoming call:
                    // answer the call first and then hang it up (answerCall + hangup).
                    answerCall(callHandle, user);
                }
            }

            // The hangup follows the answer without waiting. answerCall catches and logs its own
            // errors, so the hangup is sent even if answering failed.
            try {
                restClient.hangupCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("hangupCall(): failed to hangup call: ", e);
            }
        } else {
            logger.error("hangupCall(): failed to hangup call. Reason: empty user information received from Acme app.");
        }
    }

    @Override
    protected void muteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {
    }

    @Override
    protected void unmuteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {
    }

    @Override
    public void sendDTMF(CiscoFinesseCall call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF(): functionality not implemented yet.");
    }

    @Override
    protected void transferCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        Ccm.Extension extensionToTransfer = Ccm.Extension.newBuilder().setNumber(endpointToTransfer.getName()).build();
        logger.info("transferCall(): callHandle: {}, extension: {}, extensionToTransfer: {} ", new Gson().toJson(callHandle), extension, extensionToTransfer);

        // The platform hands over only an extension here, so a user holding just that extension is
        // built to find the cached agent.
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
        if (user != null) {
            try {
                Ccm.User cacheUser = getUserFromCache(user);
                RestClient restClient = FinesseUtils.getRestClient(primaryHost);
                restClient.blindTransfer(cacheUser, callHandle, extensionToTransfer);
            } catch (Exception e) {
                logger.error("transferCall(): failed to transfer call: ", e);
            }
        } else {
            logger.error("transferCall(): failed to Blind Transfer call. Reason: user may not be logged in.");
        }

    }

    /**
     * Requests the agents and their statuses for team teamId, acting as user. Failures are logged
     * and nothing is returned to the caller.
     */
    protected void getAgentsWithStatus(String teamId, Ccm.User user) {
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            restClient.getAgentsWithStatusForTeamId(teamId, user);
        } catch (Exception e) {
            logger.error("getAgentsWithStatus(): failed to get agents list: ", e);
        }
    }

    @Override
    protected void conferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Endpoint endpointToConference) {
        Ccm.Extension extensionToConference = Ccm.Extension.newBuilder().setNumber(endpointToConference.getName()).build();
        logger.info("conferenceCall(): callHandle: {}, extensionFrom {}, extensionToConference {} ", new Gson().toJson(callHandle), extensionFrom, extensionToConference);
        logger.debug("conferenceCall(): resetting held events counter: consultHeldCounter");
        // Empties the counter map on every conference request, so held counts from earlier
        // consults are dropped. The map is cleared in place, not reassigned.
        consultHeldCounter.clear();

        Collection<Participant> parentParticipantsInConferenceCall;
        parentParticipantsInConferenceCall = new ArrayList<>();
        // The first parent is always the requesting agent's own extension, built as a bare
        // participant carrying only its media address.
        Participant firstParent = new Participant();
        firstParent.setMediaAddress(extensionFrom.getNumber());
        parentParticipantsInConferenceCall.add(firstParent);

        // A null second parent is logged, but the list is still stored with the first parent
        // alone.
        Participant secondParent = setSecondParentForParticipantsInConferenceCall(callHandle, firstParent);
        if (secondParent == null) {
            logger.error("conferenceCall(): can't add parent participants with only one parent in conference call.");
        } else {
            parentParticipantsInConferenceCall.add(secondParent);
            logger.info("conferenceCall(): parentParticipantsInConferenceCall: {}, {}", firstParent.getMediaAddress(), secondParent.getMediaAddress());
        }

        // Existing entries for this agent gain, or replace, the inner key for this target;
        // otherwise a new LinkedHashMap is created. Example: 1001 conferencing 1003 and then 1004
        // gives {1001: {1003: [...], 1004: [...]}}.
        if (parentParticipants.containsKey(extensionFrom.getNumber())) {
            parentParticipants.get(extensionFrom.getNumber()).put(endpointToConference.getName(), parentParticipantsInConferenceCall);
            logger.info("conferenceCall(): key: {} already exists, adding conference call participants as child map of parentParticipants map: <{}, [{}]>",
                    extensionFrom.getNumber(), endpointToConference.getName(), parentParticipantsInConferenceCall.stream().map(Participant::getMediaAddress).collect(Collectors.joining(", ")));
        } else {
            Map<String, Collection<Participant>> conferenceCallParticipants = new LinkedHashMap<>();
            conferenceCallParticipants.put(endpointToConference.getName(), parentParticipantsInConferenceCall);
            parentParticipants.put(extensionFrom.getNumber(), conferenceCallParticipants);
            logger.info("conferenceCall(): adding entry to parentParticipants map: " +
                            "<extensionFrom: {}, conferenceCallParticipants: " +
                            "<extensionTo: {}, parentParticipantsInConferenceCall: [{}]>>",
                    extensionFrom.getNumber(), extensionToConference.getNumber(), parentParticipantsInConferenceCall.stream().map(Participant::getMediaAddress).collect(Collectors.joining(", ")));
        }

        // The handle is flagged as parent before the consult. getChildCallForHoldOrRetrieve looks
        // for parent-flagged cached calls to decide where hold and retrieve go.
        callHandle.setParentCall(true);

        try {
            Ccm.User cacheUser = getUserFromCache(extensionFrom);
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            // Only a consult call to the target's number is placed here; the conference is joined
            // by completeConferenceCall.
            restClient.consultCallOnly(cacheUser, callHandle, extensionToConference.getNumber());
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    /**
     * Chooses the other party of the original call. With one participant, the call's toAddress
     * becomes a new participant. With two, it is the one whose address differs from the first
     * parent: [1001, 5551234] with first parent 1001 gives 5551234. With more, the toAddress or
     * fromAddress participant is chosen by shouldChooseToAddressParticipantAsParent. Returns null
     * when no participant matches.
     */
    private Participant setSecondParentForParticipantsInConferenceCall(CiscoFinesseCall callHandle, Participant firstParent) {
        Participant secondParent;
        if (callHandle.getParticipants().size() == 1) {
            secondParent = new Participant();
            secondParent.setMediaAddress(callHandle.getToAddress());
        } else if (callHandle.getParticipants().size() == 2) {
            secondParent = callHandle.getParticipants().stream().filter(p ->
                    !p.getMediaAddress().equals(firstParent.getMediaAddress())).findFirst().orElse(null);
        } else if (shouldChooseToAddressParticipantAsParent(callHandle, ciscoFinesseConfig.getQueueCtiPortsRegex())) {
            secondParent = callHandle.getParticipants().stream().filter(p ->
                    p.getMediaAddress().equals(callHandle.getToAddress())).findFirst().orElse(null);
        } else {
            secondParent = callHandle.getParticipants().stream().filter(p ->
                    p.getMediaAddress().equals(callHandle.getFromAddress())).findFirst().orElse(null);
        }
        return secondParent;
    }

    /**
     * Checks for two agent transfer condition.
     */
    public boolean doesAgentOriginatedCallInTwoAgentTransferWithoutQueue(CiscoFinesseCall ciscoFinesseCall, String queueCtiPortsRegex) {
        // The caller is the participant whose media address equals the call's fromAddress,
        // ignoring case, and who is internal.
        Participant caller = ciscoFinesseCall.getParticipants().stream().filter(p ->
                p.getMediaAddress().equalsIgnoreCase(ciscoFinesseCall.getFromAddress()) && p.isInternal()).
                findFirst().orElse(null);
        // A participant matching the queue CTI port regex means the call went through a queue,
        // which rules this case out.
        Participant ctiPort = FinesseHandlerUtils.findQueueParticipant(ciscoFinesseCall.getParticipants(), queueCtiPortsRegex);
        // True only if an internal caller exists, no queue port is present, and at least one
        // participant is external. Example: from 1001 (internal) with participants 1001 and an
        // external 5551234, and no regex match, gives true; if every participant is internal, the
        // result is false.
        boolean doesAgentOriginatedCallInTwoAgentTransfer = caller != null && ctiPort == null
                && !FinesseHandlerUtils.areAllParticipantsInternal(ciscoFinesseCall);
        logger.debug("doesAgentOriginatedCallInTwoAgentTransfer() returning {}.", doesAgentOriginatedCallInTwoAgentTransfer);
        return doesAgentOriginatedCallInTwoAgentTransfer;
    }

    /**
     * Delegates to the two-agent transfer check with the same regex; the result decides whether
     * toAddress supplies the second conference parent.
     */
    public boolean shouldChooseToAddressParticipantAsParent(CiscoFinesseCall ciscoFinesseCall, String queueCtiPortsRegex) {
        boolean shouldChooseToAddressParticipantAsParent =
                doesAgentOriginatedCallInTwoAgentTransferWithoutQueue(ciscoFinesseCall, queueCtiPortsRegex);
        logger.debug("shouldChooseToAddressParticipantAsParent() returning {}.", shouldChooseToAddressParticipantAsParent);
        return shouldChooseToAddressParticipantAsParent;
    }

    @Override
    protected void completeConferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Extension extensionToConference) {
        logger.info("completeConferenceCall(): callHandle: {}, extensionFrom: {}, extensionToConference: {} ", new Gson().toJson(callHandle), extensionFrom, extensionToConference);
        try {
            addConferenceDataEntry(callHandle, extensionFrom, extensionToConference);
            configHost = ciscoFinesseConfig.getPrimaryHost();
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Ccm.User cacheUser = getUserFromCache(extensionFrom);
            restClient.conferenceCallSetAfterConsult(cacheUser, callHandle, extensionToConference.getNumber());
        } catch (Exception e) {
            logger.error("completeConferenceCall(): failed to conference call: ", e);
        }
    }

    /**
     * Stores [caller, dialled number, consulted agent] under the controlling extension. When
     * toAddress fully matches the queue CTI route point regex and DNIS is non-empty, DNIS replaces
     * toAddress. Example: from 5551234, to 7000 (matches), DNIS 6000, target 1003, controller 1001
     * gives 1001 -> [5551234, 6000, 1003]; with to 1002 (no match) it gives [5551234, 1002, 1003].
     */
    private void addConferenceDataEntry(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Extension extensionToConference) {
        String fromAddressNumber = callHandle.getFromAddress();
        String toAddressNumber = callHandle.getToAddress();
        String dnisNumber = callHandle.getDNIS();
        String otherAgentAddress = extensionToConference.getNumber();

        List<String> conferenceParticipants = new ArrayList<>();
        conferenceParticipants.add(fromAddressNumber);
        logger.debug("addConferenceDataEntry(): added fromAddress number: {} to conferenceParticipants list.", fromAddressNumber);
        // Pattern.matches must match the whole toAddress, not just a part of it. An empty DNIS
        // falls back to toAddress even when the route point matches.
        if (Pattern.matches(ciscoFinesseConfig.getQueueCtiRoutePointRegex(), toAddressNumber) && StringUtils.isNotEmpty(dnisNumber)) {
            conferenceParticipants.add(dnisNumber);
            logger.debug("addConferenceDataEntry(): added DNIS number: {} to conferenceParticipants list.", dnisNumber);
        } else {
            conferenceParticipants.add(toAddressNumber);
            logger.debug("addConferenceDataEntry(): added toAddress number: {} to conferenceParticipants list.", toAddressNumber);
        }
        conferenceParticipants.add(otherAgentAddress);
        logger.debug("addConferenceDataEntry(): added other agent number: {} to conferenceParticipants list.",
                otherAgentAddress);

        // A later conference by the same controller replaces its earlier list.
        conferenceData.put(extensionFrom.getNumber(), conferenceParticipants);

        logger.debug("addConferenceDataEntry(): " +
                        "merging calls into conference controlled by: {} after consult call with: {}; " +
                        "parent call: {} called to {} (DNIS: {})",
                extensionFrom.getNumber(), extensionToConference.getNumber(), fromAddressNumber, toAddressNumber, dnisNumber);
    }

    @Override
    protected void cancelConferenceCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
    }

    @Override
    protected void cancelTransferCall(CiscoFinesseCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
    }

    @Override
    protected void completeTransferCall(CiscoFinesseCall callHandle, Ccm.Extension extensionFrom, Ccm.Extension extensionToTransfer) {
        logger.info("completeTransferCall(): callHandle: {}, extensionFrom: {}, extensionToTransfer: {}", new Gson().toJson(callHandle), extensionFrom, extensionToTransfer);
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extensionFrom).build();
        try {
            Ccm.User cacheUser = getUserFromCache(user);
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            restClient.transferAfterConsultCall(cacheUser, callHandle, extensionToTransfer);
        } catch (Exception e) {
            logger.error("completeTransferCall(): failed to conference call: ", e);
        }
    }

    @Override
    protected TfCallUserData getUserToUserInfo(CiscoFinesseCall callHandle) {
        return null;
    }

    @Override
    protected String getUserStatus(Ccm.User user) throws TccException {
        logger.trace("getUserStatus(): get status for user: {} ", user.getUsername());

        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            return restClient.getUserStatus(user);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("getUserStatus(): failed to get status of user: {}", user.getUsername(), e);
            throw new TccException(String.format("getUserStatus(): failed to get status of user: %s", user.getUsername()), TccException.ErrorCode.STATUS_FAILED);
        }
    }

    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {
        logger.trace("setUserStatus(): set status: {} for user: {}", status, user.getUsername());
        try {
            Ccm.Extension extension = getAnyExtension(user);
            Ccm.User cacheUser = getUserFromCache(Ccm.User.newBuilder()
                    .addExtensions(extension)
                    .build());
            logger.trace("setUserStatus(): getting user (extension: {}) from cache has been completed successfully: {}", extension.getNumber(), cacheUser);

            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            restClient.setUserStatus(cacheUser, status, adminUser);
        } catch (ParserConfigurationException | SAXException | TccException | IOException e) {
            logger.error("setUserStatus(): failed to set status for user: {}", user.getUsername(), e);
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

    /**
     * Returns the static version loaded by getSystemInfo, or the empty string before the first
     * success.
     */
    public String getEnvironmentVersion() throws ParserConfigurationException, SAXException, IOException {
        return environmentVersion;
    }

    /**
     * Loads system info with the admin user. On success it stores the XMPP domain in the config
     * and sets the static deploymentType and environmentVersion. A null result returns false
     * without touching any of them. Both initialize and every connection health check call it, so
     * each check reloads these values.
     */
    protected boolean getSystemInfo() {
        logger.info("getSystemInfo(): trying to retrieve SystemInfo and ConfigInfo from Finesse API.");
        RestClient restClient = FinesseUtils.getRestClient(primaryHost);

        try {
            SystemInfo systemInfo = restClient.getSystemInfo(adminUser);
            if (systemInfo == null) {
                return false;
            }
            ciscoFinesseConfig.setXmppDomain(systemInfo.getXmppDomain());
            deploymentType = systemInfo.getDeploymentType();
            environmentVersion = getEnvironmentVersion(systemInfo);
            logger.info("getSystemInfo(): " +
                    "deploymentType value: {}, " +
                    "environmentVersion value: {} and " +
                    "xmppDomain value: {} " +
                    "have been retrieved from API.", deploymentType, environmentVersion, ciscoFinesseConfig.getXmppDomain());
        } catch (Exception e) {
            logger.error("getSystemInfo(): failed to retrieve system info. Please check configuration.", e);
            return false;
        }

        return true;
    }

    private ConnectionStatus restServiceConnectionStatus() {
        // REST health probe: a full system info load counts as CONNECTED, and any failure or null
        // result as DISCONNECTED.
        return getSystemInfo() ? ConnectionStatus.CONNECTED : ConnectionStatus.DISCONNECTED;
    }

    /**
     * Builds login users from properties named cisco.extension.<ext>.username, .password and
     * .userid. The autologin value is read in one of three forms: "*" for every extension with a
     * userid property, a comma-separated list, or a single extension. Entries whose UserLoginInfo
     * is not valid are logged and skipped.
     */
    public Collection<Ccm.User> getAutologinUsersFromProps(String extensionsList, Properties properties) {
        logger.info("getAutologinUsersFromProps(): extensionsList: {}", extensionsList);
        Collection<Ccm.User> autoLoginUsers = new ArrayList<>();

        try {
            // "*" is matched ignoring case. A null list throws at this point and ends in the catch
            // below with an empty result.
            if (!extensionsList.equalsIgnoreCase("*")) {
                // Any comma selects list mode, so "1001," is a one-item list: split drops the
                // trailing empty entry.
                if (extensionsList.contains(",")) {
                    for (String extensionNr : extensionsList.split(",")) {
                        extensionNr = String.valueOf(extensionNr);

                        String username = getUserProperty(properties, extensionNr, "username");
                        String password = getUserProperty(properties, extensionNr, "password");
                        String userId = getUserProperty(properties, extensionNr, "userid");
                        Ccm.Extension extension = Ccm.Extension.newBuilder()
                                .setNumber(extensionNr)
                                .build();

                        UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
                        if (userLoginInfo.isValid()) {
                            Ccm.User.Builder builder = Ccm.User.newBuilder();
                            builder.setUsername(username);
                            builder.setPassword(password);
                            builder.setId(userId);
                            builder.addExtensions(extension);
                            Ccm.User user = builder.build();
                            autoLoginUsers.add(user);

                            logger.info("getAutologinUsersFromProps(): user object has been build with properties:" +
                                            "username: {}, password: {}, userId: {}, extensionNr: {}",
                                    username, maskPassword(password), userId, extensionNr);
                        } else {
                            logger.error("getAutologinUsersFromProps(): there is a lack of properties to build user object:" +
                                            "username: {}, password: {}, userId: {}, extensionNr: {}",
                                    username, maskPassword(password), userId, extensionNr);
                        }

                    }
                } else {
                    String extensionNr = extensionsList;
                    // In single-item mode everything from the last dot on is dropped, so
                    // "1001.username" becomes extension 1001.
                    if (extensionNr.contains(".")) {
                        extensionNr = extensionNr.substring(0, extensionNr.lastIndexOf("."));
                    }
                    logger.info("getAutologinUsersFromProps(): autologin list has one item: {}", extensionNr);
                    String username = getUserProperty(properties, extensionNr, "username");
                    String password = getUserProperty(properties, extensionNr, "password");
                    String userId = getUserProperty(properties, extensionNr, "userid");
                    Ccm.Extension extension = Ccm.Extension.newBuilder()
                            .setNumber(extensionNr)
                            .build();

                    UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
                    if (userLoginInfo.isValid()) {
                        Ccm.User.Builder builder = Ccm.User.newBuilder();
                        builder.setUsername(username);
                        builder.setPassword(password);
                        builder.setId(userId);
                        builder.addExtensions(extension);
                        Ccm.User user = builder.build();
                        autoLoginUsers.add(user);

                        logger.info("getAutologinUsersFromProps(): user object has been build with properties:" +
                                        "username: {}, password: {}, userId: {}, extensionNr: {}",
                                username, maskPassword(password), userId, extensionNr);
                    } else {
                        logger.error("getAutologinUsersFromProps(): there is a lack of properties to build user object:" +
                                        "username: {}, password: {}, userId: {}, extensionNr: {}",
                                username, maskPassword(password), userId, extensionNr);
                    }
                }
            } else {
                logger.info("getAutologinUsersFromProps(): login all users if '*' is set for autologin.");
                // In "*" mode each property name containing both "cisco.extension" and "userid"
                // yields one extension. Several userid keys for one extension would add that user
                // once per key.
                Set<String> keys = properties.stringPropertyNames();
                for (String key : keys) {
                    if (key.contains("cisco.extension") && key.contains("userid")) {
                        String[] segments = key.split("\\.");
                        // For "cisco.extension.1001.userid" the dot split gives [cisco, extension,
                        // 1001, userid], so index 2 is the extension 1001.
                        String extensionNr = segments[2];

                        String username = getUserProperty(properties, extensionNr, "username");
                        String password = getUserProperty(properties, extensionNr, "password");
                        String userId = getUserProperty(properties, extensionNr, "userid");
                        Ccm.Extension extension = Ccm.Extension.newBuilder()
                                .setNumber(extensionNr)
                                .build();

                        UserLoginInfo userLoginInfo = new UserLoginInfo(username, password, userId, extensionNr);
                        if (userLoginInfo.isValid()) {
                            Ccm.User.Builder builder = Ccm.User.newBuilder();
                            builder.setUsername(username);
                            builder.setPassword(password);
                            builder.setId(userId);
                            builder.addExtensions(extension);
                            Ccm.User user = builder.build();
                            autoLoginUsers.add(user);

                            logger.info("getAutologinUsersFromProps(): user object has been build with properties:" +
                                            "username: {}, password: {}, userId: {}, extensionNr: {}",
                                    username, maskPassword(password), userId, extensionNr);
                        } else {
                            logger.error("getAutologinUsersFromProps(): there is a lack of properties to build user object:" +
                                            "username: {}, password: {}, userId: {}, extensionNr: {}",
                                    username, maskPassword(password), userId, extensionNr);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception stops parsing; the users collected so far are still returned.
            System.out.println("getAutologinUsersFromProps(): error in handling the props file." + ex);
        }

        return autoLoginUsers;
    }

    // Keeps passwords out of the logs while still showing whether one was set.
    private static String maskPassword(String password) {
        return StringUtils.isEmpty(password) ? password : "****";
    }

    /**
     * Builds the property key for one extension and field: ("1001", "password") reads
     * "cisco.extension.1001.password". It returns null when the key is absent.
     */
    private String getUserProperty(Properties properties, String extension, String propertyType) {
        return properties.getProperty("cisco.extension." + extension + "." + propertyType);
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("shutdown(): start shutting down Cisco Finesse.");

        executorService.shutdown();
        logger.info("shutdown(): shutting down Cisco Finesse was successful.");
        return true;
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        logger.warn("executeDebugCommand(): not implemented yet.");
        return null;
    }

    @Override
    protected JsonObject getCapabilities() {
        CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();
        CapabilitiesBuilder callControlBuilder = builder.getBuilder(CallSupportedCapability.CALL_CONTROLS);
        callControlBuilder
                .thenAddSupported(CallSupportedCapability.ANSWER)
                .thenAddSupported(CallSupportedCapability.DIAL)
                .thenAddSupported(CallSupportedCapability.HOLD)
                .thenAddSupported(CallSupportedCapability.BLIND_TRANSFER)
                .thenAddSupported(CallSupportedCapability.WARM_TRANSFER)
                .thenAddSupported(CallSupportedCapability.HANGUP);

        builder.addBuilder(callControlBuilder, true);
        builder.thenAddSupported(AgentSupportedCapability.AGENT_SESSION)
                .thenAddSupported(AgentSupportedCapability.AGENT_DIRECTORY)
                .thenAddSupported(AgentSupportedCapability.AGENT_STATUS);

        return builder.toJson();
    }

    /**
     * Standalone check of the autologin parsing: it loads config.properties from the classpath,
     * builds users in "*" mode, and logs them together with the configured XMPP port. A missing
     * resource fails inside the try and its stack trace is printed.
     */
    public static void main(String[] args) {
        try {
            CiscoFinesseAdapter ciscoFinesseAdapter = new CiscoFinesseAdapter();
            ClassLoader classLoader = CiscoFinesseAdapter.class.getClassLoader();
            URL appURL = classLoader.getResource("config.properties");

            Properties config = new Properties();
            config.load(appURL.openStream());
            String listA = "*";
            logger.info("List of users: " + ciscoFinesseAdapter.getAutologinUsersFromProps(listA, config));
            logger.info("Port: " + config.getProperty("ciscofinesse.server.xmppPort"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public CiscoFinesseConfig getCiscoFinesseConfig() {
        return ciscoFinesseConfig;
    }

    public void setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
        this.ciscoFinesseConfig = ciscoFinesseConfig;
    }

    public Collection<Ccm.User> getAutoUsers() {
        return autoUsers;
    }

    /**
     * Only one extension of the user is used for the lookup, so users with several extensions
     * resolve through whichever getAnyExtension returns.
     */
    protected Ccm.User getUserFromCache(Ccm.User user) throws TccException {
        return getUserFromCache(getAnyExtension(user));
    }

    /**
     * A null extension throws TccException with AGENT_DOES_NOT_EXIST. An extension number missing
     * from the HashMap returns null instead, and callers then fail or log later.
     */
    protected Ccm.User getUserFromCache(Ccm.Extension extension) throws TccException {
        logger.debug("getUserFromCache(): retrieve user from cache for extension: {}", extension);
        if (extension != null) {
            return extensionCache.get(extension.getNumber());
        } else {
            throw new TccException("getUserFromCache(): failed to retrieve user from cache.", TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
        }
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        Collection<Ccm.UserStatus> agentReadyStatus = new ArrayList<>();
        addStatusWithoutReasonCode(agentReadyStatus, false, CiscoFinesseStatuses.TccStatus.AVAILABLE.getName());
        return agentReadyStatus;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Collection<Ccm.UserStatus> notReadyUserStatuses = restClient
                    .getUserStatusesForGivenStatus(adminUser, CiscoFinesseStatuses.FinesseStatus.NOT_READY.getName());
            // Plain BUSY is appended unconditionally. The three reason-code entries below go
            // through the duplicate check.
            addStatusWithoutReasonCode(notReadyUserStatuses, false, CiscoFinesseStatuses.TccStatus.BUSY.getName());

            if (!isPresentReasonCodeForStatus(notReadyUserStatuses, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.RESERVED.getName())) {
                addStatusWithReasonCode(notReadyUserStatuses, false, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.RESERVED.getName());
            }
            if (!isPresentReasonCodeForStatus(notReadyUserStatuses, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.TALKING.getName())) {
                addStatusWithReasonCode(notReadyUserStatuses, false, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.TALKING.getName());
            }
            if (!isPresentReasonCodeForStatus(notReadyUserStatuses, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.HOLD.getName())) {
                addStatusWithReasonCode(notReadyUserStatuses, false, CiscoFinesseStatuses.TccStatus.BUSY.getName(), CiscoFinesseStatuses.ReasonCode.HOLD.getName());
            }
            return notReadyUserStatuses;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("getUserNotReadyStatuses(): failed to retrieve not ready reason codes. Reason: ", e);
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Collection<Ccm.UserStatus> wrapUpUserStatuses = restClient
                    .getUserStatusesForGivenStatus(adminUser, CiscoFinesseStatuses.FinesseStatus.WRAP_UP.getName());
            addStatusWithoutReasonCode(wrapUpUserStatuses, false, CiscoFinesseStatuses.TccStatus.WRAP_UP.getName());
            return wrapUpUserStatuses;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("getUserWrapupStatuses(): failed to retrieve wrap up reason codes. Reason: ", e);
            return Collections.emptyList();
        }
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        try {
            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Collection<Ccm.UserStatus> logoutUserStatuses = restClient
                    .getUserStatusesForGivenStatus(adminUser, CiscoFinesseStatuses.FinesseStatus.LOGOUT.getName());
            addStatusWithoutReasonCode(logoutUserStatuses, false, CiscoFinesseStatuses.TccStatus.OFFLINE.getName());
            return logoutUserStatuses;
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("getUserLogoutStatuses(): failed to retrieve logout statuses. Reason: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * A pair counts as present when both the status and the reason code match, ignoring case.
     */
    private boolean isPresentReasonCodeForStatus(
            Collection<Ccm.UserStatus> reasonCodesList,
            String status, String reasonCode) {
        return reasonCodesList
                .stream()
                .anyMatch(p -> p.getStatus().equalsIgnoreCase(status) && p.getReasonCode().equalsIgnoreCase(reasonCode));
    }

    /**
     * Appends to the given collection in place, so collections returned by the REST client have to
     * accept add.
     */
    private void addStatusWithoutReasonCode(
            Collection<Ccm.UserStatus> statusCollection,
            boolean isCustom, String tccStatus) {
        statusCollection.add(Ccm.UserStatus.newBuilder()
                .setCustom(isCustom)
                .setStatus(tccStatus)
                .build());
    }

    private void addStatusWithReasonCode(
            Collection<Ccm.UserStatus> statusCollection,
            boolean isCustom, String tccStatus, String reasonCode) {
        statusCollection.add(Ccm.UserStatus.newBuilder()
                .setCustom(isCustom)
                .setStatus(tccStatus)
                .setReasonCode(reasonCode)
                .build());
    }

    /**
     * Top level of the agent directory: a single "Phonebook" folder whose children path is
     * "phonebook".
     */
    private Collection<Ccm.AgentDirectoryEntry> getRootDirectories() {
        logger.debug("getRootDirectories(): method has been called.");

        Collection<Ccm.AgentDirectoryEntry> directoryEntries = new ArrayList<>();
        Ccm.AgentDirectoryEntry phonebook = Ccm.AgentDirectoryEntry.newBuilder()
                .setLabel("Phonebook")
                .setChildrenpath("phonebook")
                .setType("directory")
                .build();
        directoryEntries.add(phonebook);

        logger.debug("getRootDirectories(): returns: {}", directoryEntries);
        return directoryEntries;
    }

    /**
     * Second level: one folder entry per phonebook visible to the admin user, with the phonebook
     * name used as both label and children path.
     */
    private Collection<Ccm.AgentDirectoryEntry> getSecondLevelDirectories()
            throws ParserConfigurationException, SAXException, IOException {
        RestClient restClient = FinesseUtils.getRestClient(primaryHost);
        Collection<PhoneBook> phoneBooksList = restClient.getPhonebooksList(adminUser);

        Collection<Ccm.AgentDirectoryEntry> directoryEntries = new ArrayList<>();

        for (PhoneBook phoneBook : phoneBooksList) {
            Ccm.AgentDirectoryEntry contact = Ccm.AgentDirectoryEntry.newBuilder()
                    .setLabel(phoneBook.getPhonebookName())
                    .setChildrenpath(phoneBook.getPhonebookName())
                    .setType("directory")
                    .build();

            directoryEntries.add(contact);
        }

        logger.debug("getSecondLevelDirectories(): returning: {}", new Gson().toJson(directoryEntries));
        return directoryEntries;
    }

    private Collection<Ccm.AgentDirectoryEntry> getThirdLevelDirectories(PhoneBook phonebookSelected)
            throws ParserConfigurationException, SAXException, IOException {
        Map<String, Ccm.User> users = new HashMap<>();
        RestClient restClient = FinesseUtils.getRestClient(primaryHost);

        try {
            users = restClient.getUsersHashMap(adminUser);
        } catch (Exception e) {
            logger.error("getAgentDirectories(): couldn't get the list of users.");
        }

        Collection<Ccm.AgentDirectoryEntry> directoryEntries = new ArrayList<>();
        String uri = phonebookSelected.getPhonebookUri();
        List<Contact> contactsList = restClient.getContactsListForPhonebook(adminUser, uri);

        for (Contact contact : contactsList) {
            String contactExtension = contact.getPhoneNumber();
            Ccm.User user = users.get(contactExtension);

            Ccm.AgentDirectoryEntry agent = Ccm.AgentDirectoryEntry.newBuilder()
                    .setLabel(user.getId())
                    .setChildrenpath(user.getId())
                    .setType("directory")
                    .build();

            directoryEntries.add(agent);
        }

        return directoryEntries;
    }

    private Collection<Ccm.AgentDirectoryEntry> filterAgentsExtension(Collection<Ccm.AgentDirectoryEntry> directoryEntries,
                                                                      Collection<String> querySearchParams) {
        logger.debug("filterAgentsExtension(): started for directoryEntries: {}", new Gson().toJson(directoryEntries));
        List<Ccm.AgentDirectoryEntry> multipleQueryResultsList = new ArrayList<>();

        for (String queryString : querySearchParams) {
            logger.debug("filterAgentsExtension(): queryString is: {}", queryString);

            List<Ccm.AgentDirectoryEntry> labelFiltered = directoryEntries.stream()
                    .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
                    .collect(Collectors.toList());
            logger.debug("filterAgentsExtension(): labelFiltered: {}", new Gson().toJson(labelFiltered));

            List<Ccm.AgentDirectoryEntry> endpointNameFiltered = directoryEntries.stream()
                    .filter(directory -> directory.getEndpointsList().stream()
                            .map(Ccm.Endpoint::getName)
                            .filter(Objects::nonNull)
                            .map(String::toLowerCase)
                            .allMatch(name -> name.contains(queryString.toLowerCase())))
                    .collect(Collectors.toList());
            logger.debug("filterAgentsExtension(): endpointNameFiltered: {}", endpointNameFiltered);

            List<Ccm.AgentDirectoryEntry> mergedLists = Stream.concat(labelFiltered.stream(),
                            endpointNameFiltered.stream())
                    .distinct()
                    .collect(Collectors.toList());
            multipleQueryResultsList.addAll(mergedLists);
        }

        logger.debug("filterAgentsExtension(): returns: {}", new Gson().toJson(multipleQueryResultsList));
        return multipleQueryResultsList;
    }

    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
        try {
            logger.debug("getAgentDirectories(): agentDirectoryParams contains: {}",
                    new Gson().toJson(agentDirectoryParams));

            // An empty query with non-empty query strings returns only the root folder. No REST
            // call is made in this case.
            if (StringUtils.isEmpty(agentDirectoryParams.getQuery()) &&
                    !agentDirectoryParams.getQueryStrings().isEmpty()) {
                logger.debug("getAgentDirectories(): agentDirectoryParams has empty query. Calling getRootDirectories().");
                return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(getRootDirectories());
            }

            RestClient restClient = FinesseUtils.getRestClient(primaryHost);
            Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();
            logger.debug("getAgentDirectories(): queryStrings: {}", new Gson().toJson(queryStrings));
            Collection<Ccm.AgentDirectoryEntry> directoryEntries = new ArrayList<>();
            String directoryType = agentDirectoryParams.getType();

            // A missing type returns an empty response. The phonebook list is returned for
            // "phonebooksList", or for "agent-directory" with an empty query. Any other non-empty
            // type falls through to the contact search below.
            if (StringUtils.isNotEmpty(directoryType)) {
                if (directoryType.equalsIgnoreCase("agent-directory") &&
                        StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
                    logger.debug("getAgentDirectories(): directoryType is 'agent-directory'. Returning second level directories.");
                    directoryEntries = getSecondLevelDirectories();
                    return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
                } else if (directoryType.equalsIgnoreCase("phonebooksList")) {
                    logger.debug("getAgentDirectories(): directoryType is 'phonebooksList'. Returning second level directories.");
                    directoryEntries = getSecondLevelDirectories();
                    return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
                }
            } else {
                return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
            }
            // Every contact of every phonebook is loaded, one REST request per phonebook, and
            // added as an "agent" entry whose endpoint is the contact's phone number.
            Collection<PhoneBook> phonebooksList = restClient.getPhonebooksList(adminUser);
            for (PhoneBook phoneBook : phonebooksList) {
                logger.trace("getAgentDirectories(): checking phonebooksList: {}", phoneBook.toString());

                String uri = phoneBook.getPhonebookUri();
                List<Contact> contactsList = restClient.getContactsListForPhonebook(adminUser, uri);
                logger.trace("contactsList: {}", new Gson().toJson(contactsList));

                for (Contact contact : contactsList) {
                    logger.trace("getAgentDirectories(): checking contact: {}", new Gson().toJson(contact));

                    String contactExtension = contact.getPhoneNumber();
                    logger.trace("getAgentDirectories(): contactExtension {}, directoryType: {}, phoneBookName: {}",
                            contactExtension, directoryType, phoneBook.getPhonebookName());

                    List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
                    phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(contactExtension).build());

                    // Example label: first name Ann, last name Lee, number 1001 gives "Ann Lee
                    // (1001)".
                    String label = String.format("%s %s (%s)", contact.getFirstName(), contact.getLastName(), contactExtension);

                    Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder()
                            .setLabel(label)
                            .addAllEndpoints(phoneNumberList)
                            .setType("agent")
                            .build();

                    directoryEntries.add(entry);
                    logger.trace("getAgentDirectories(): agent directory unfiltered: {}",
                            new Gson().toJson(directoryEntries));
                }

                // Filtering runs after each phonebook over the whole accumulated list, so entries
                // from earlier phonebooks pass through the filter again.
                if (!queryStrings.isEmpty()) {
                    directoryEntries = PSAgentDirectoryUtils.
                            filterDirectories(directoryEntries, queryStrings);
                }

                logger.trace("getAgentDirectories(): list of agents in DirectoryEntry: {}", new Gson().toJson(directoryEntries));
            }

            // For "agentskill", one "skill" entry per queue from getAllQueues is appended after
            // the contacts. These queue entries are not passed through the query filter.
            if (directoryType.equalsIgnoreCase("agentskill")) {
                Collection<Ccm.UserQueue> queues = getAllQueues();
                for (Ccm.UserQueue queue : queues) {
                    List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
                    phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(queue.getName()).setType(Ccm.Endpoint.Type.AgentSkill).build());

                    Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder()
                            .setLabel(queue.getName())
                            .addAllEndpoints(phoneNumberList)
                            .setType("skill")
                            .build();

                    directoryEntries.add(entry);
                }
            }

            return Ccm.CcmResponse.newBuilder().addAllAgentDirectories(directoryEntries);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("getAgentDirectories(): failed to retrieve agent directories. Reason: ", e);
            return Ccm.CcmResponse.newBuilder();
        }
    }

    @Override
    protected void setCallData(CiscoFinesseCall callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {
    }

    @Override
    protected void gatherPhoneSystemDetails() {
        ConnectionStatus restServiceConnected = restServiceConnectionStatus();
        phoneSystemDetails.put("ciscofinesse.rest.connection.status",
                restServiceConnected.name());

        try {
            // A separate XmppClient is built with null as its second argument just to probe the
            // connection. Any failure is recorded as DISCONNECTED.
            XmppClient xmppClient = new XmppClient(ciscoFinesseConfig, null);
            ConnectionStatus xmppStatus = xmppClient.checkConnection();
            phoneSystemDetails.put("ciscofinesse.xmpp.connection.status", xmppStatus.name());
        } catch (Exception e) {
            logger.error("Failed to check xmpp connection", e);
            phoneSystemDetails.put("ciscofinesse.xmpp.connection.status", ConnectionStatus.DISCONNECTED.name());
        }
    }

    @Override
    public PsStatus getPhoneSystemStatus() {

        Collection<ServerStatus> statuses = new ArrayList<>();

        for (Map.Entry<String, String> detail : phoneSystemDetails.entrySet()) {
            statuses.add(new ServerStatus(detail.getKey(), ConnectionStatus.valueOf(detail.getValue())));
        }
        return new PsStatus(statuses);
    }
}
