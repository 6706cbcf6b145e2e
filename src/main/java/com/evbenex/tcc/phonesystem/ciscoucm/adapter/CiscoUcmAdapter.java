/*
 * Adapts a Cisco UCM phone system to the generic PhoneSystem contract. It uses a JTAPI client for
 * live call control and device monitoring, AXL SOAP queries for users, extensions and devices, and
 * an optional presence client for agent status. initialize retries _initialize until it succeeds
 * or a time budget runs out; _initialize builds each collaborator in dependency order and stores
 * it in a field that the call-control and status methods read later. Most call-control methods
 * find the JTAPI objects on the caller's thread, then hand the JTAPI action to the shared executor
 * service as a runnable, logging failures rather than rethrowing them. shutdown releases the
 * executor, the JTAPI client, the resource listener and the presence subscriptions.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.adapter;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.config.capability.ConferenceSupportedCapability;
import com.evbenex.tcc.config.capability.ExtensionSupportedCapability;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemProperties;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoAgentStatusMapper;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoDeviceLabelExtractor;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUCMUtils;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmConfig;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmDebugCommandExecutor;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.PresenceClient;
import com.evbenex.tcc.phonesystem.ciscoucm.ResourceChangeListener;
import com.evbenex.tcc.phonesystem.ciscoucm.TerminalConnectionHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoEventInitializer;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlProperties;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlUserRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlVoicemailInfoRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.IndexFinder;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.QueryPaginator;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoUCMEnvironment;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailProperties;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoLoginData;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoLoginMethod;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoUserLogin;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoUsersRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.login.UsernameSuffixer;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapClient;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.phonesystem.utils.RunnableFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.command.reconcile_devices.DeviceReconciliator;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.CallControlTerminalConnection;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The PhoneSystem call-handle type is the JTAPI Call, so every callHandle parameter below is a
 * JTAPI Call object.
 */
public class CiscoUcmAdapter extends PhoneSystem<Call> {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmAdapter.class);

    /**
     * Public and static, and overwritten from the config on every initialization attempt, so all
     * instances see the value from the last attempt; getProperties compares it against UCM.
     */
    public static CiscoUCMEnvironment ciscoUCMEnvironment = CiscoUCMEnvironment.UCM;
    /**
     * Property keys read by both reinitialize and hasConfigChanged; both methods fall back to the
     * executor's own defaults when a key is absent.
     */
    private final String EXECUTOR_SERVICE_TIMEOUT_NAME = "phonesystem.executorservice.timeout";
    private final String EXECUTORSERVICE_THREADPOOLSIZE_NAME = "phonesystem.executorservice.threadpoolsize";

    private AxlUserRetriever axlUserRetriever;
    private AxlClient axlClient;
    private TerminalConnectionHelper terminalConnectionHelper;
    private UsernameSuffixer usernameSuffixer;
    private JtapiClient tapiClient;
    private CiscoUserLogin ciscoUserLogin;
    private PresenceClient presenceClient;

    /**
     * Holds one observer per user; logoutUser removes the user's entry, and this same map object
     * is handed to the login data builder in _initialize.
     */
    private final HashMap<Ccm.User, CallObserver> callObserverMap;
    private CiscoUcmConfig config;
    private ResourceChangeListener resourceChangeListener;
    private final TfCiscoEventInitializer ciscoEventInitializer;
    private CallHangupHelper callHangupHelper;
    private ICreateRunnable runnableFactory;
    private PhoneSystemExecutorService executorService;
    /**
     * Starts as an empty instance so the field is never null; _initialize replaces it with the
     * data fetched from AXL, which autoLoginUsers then passes to each monitor call.
     */
    private AxlData axlData = new AxlData();
    /**
     * Extension set captured from JTAPI once per _initialize and reused by the resource listener,
     * device reconciliation and getAllExtensions without being refreshed; null until _initialize
     * reaches that step.
     */
    private Set<String> availableExtensionsFromJtapi;

    /**
     * The event initializer is wired to the inherited psEventListener once, here, so the same
     * listener keeps receiving events across initialization retries; the initializer's own
     * initialize() runs later, in _initialize.
     */
    public CiscoUcmAdapter() {
        super(PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        this.callObserverMap = new HashMap<Ccm.User, CallObserver>();
        this.ciscoEventInitializer = new TfCiscoEventInitializer();
        this.ciscoEventInitializer.setListener(psEventListener);
        this.phoneSystemState = PhoneSystemState.CREATED;
    }

    /**
     * Retries building the adapter until _initialize completes or the timeout elapses, and returns
     * whether any attempt succeeded. Both limits are in milliseconds from the app config. With the
     * defaults of 36,000,000 ms and 60,000 ms, a failing setup is retried about once a minute for
     * ten hours. Elapsed time is checked only before each attempt, so an attempt started just
     * before the deadline still runs to the end. A timeout of zero or less makes no attempt and
     * returns false.
     */
    @Override
    protected boolean initialize(Properties config) {
        boolean success = false;

        long startTime = System.currentTimeMillis();
        int initTimeout = MainVerticle.appConfig.getInt("ciscoucm.initialization.timeout", (int) TimeUnit.HOURS.toMillis(10));
        int initPause = MainVerticle.appConfig.getInt("ciscoucm.initialization.pause", (int) TimeUnit.MINUTES.toMillis(1));

        while (System.currentTimeMillis() - startTime < initTimeout) {
            try {
                logger.info("Initializing Connection to Cisco UCM ....");
                // The config is rebuilt from the Properties on each attempt, and the static
                // environment is updated before _initialize, so setup code that reads it sees this
                // attempt's value.
                this.config = new CiscoUcmConfig(config);
                ciscoUCMEnvironment = this.config.getCiscoUcmEnvironment();
                _initialize();
                success = true;
                logger.info("Finished initializing Cisco UCM adapter.");
                break;
            } catch (Exception e) {
                logger.error("Failed to initialize Cisco UCM adapter.", e);

                try {
                    // A failed attempt may leave a partly built JTAPI client, listener or presence
                    // subscription behind. shutdown(false) tears down whatever was created before
                    // the next attempt builds new ones. A failure in shutdown itself is only
                    // logged, so the retries continue.
                    this.shutdown(false);
                } catch (Exception exception) {
                    logger.error("Error while cleaning up Cisco UCM adapter.", exception);
                }
            }

            // sleep for a pause until next attempt
            SleepUtil.sleep(initPause);
        }

        // The break skips the pause, so success returns at once; false means every attempt made
        // within the timeout failed.
        return success;
    }

    /**
     * Applies new executor settings and reloads resource data without rebuilding the JTAPI or AXL
     * clients. Each setting falls back to the executor's default when the property is missing or
     * not all digits. StringUtils.isNumeric rejects "", "-5" and "1.5", so any of those yields the
     * default. For example, a timeout of "45000" with no pool property gives reInitialize(45000,
     * default pool size). Returns true only if the listener's reload finishes without throwing.
     */
    @Override
    protected boolean reinitialize(Properties config) {
        logger.info("Start reload data in Cisco UCM");

        // The old values are read only for the log line below.
        int oldThreadPoolSize =  executorService.getThreadPoolSize();
        long oldServiceTimeout = executorService.getServiceTimeout();

        long newServiceTimeout = executorService.getDefaultTimeout();
        String executorServiceTimeoutString = config.getProperty(EXECUTOR_SERVICE_TIMEOUT_NAME,
                executorService.getDefaultTimeout().toString());
        if (StringUtils.isNumeric(executorServiceTimeoutString)) {
            newServiceTimeout = Long.parseLong(executorServiceTimeoutString);
        }

        int newThreadPoolSize = executorService.getDefaultThreadPoolSize();
        String executorThreadPoolSizeString = config.getProperty(EXECUTORSERVICE_THREADPOOLSIZE_NAME,
                executorService.getDefaultThreadPoolSize().toString());
        if (StringUtils.isNumeric(executorThreadPoolSizeString)) {
            newThreadPoolSize = Integer.parseInt(executorThreadPoolSizeString);
        }

        logger.info("Reinitializing ExecutorService with new values.... old threadPoolSize: {}, old serviceTimeout: {}, new threadPoolSize: {}, new serviceTimeout: {}",
                oldThreadPoolSize,
                oldServiceTimeout,
                newThreadPoolSize,
                newServiceTimeout);

        // The executor is reconfigured before the reload, and a failed reload returning false does
        // not undo this change.
        executorService.reInitialize(newServiceTimeout, newThreadPoolSize);

        try {
            // Runs the listener's reload on this thread, whether or not its periodic sync was
            // started in _initialize.
            resourceChangeListener.run();
            return true;
        } catch (Exception e) {
            logger.error("Failed reload data in Cisco UCM", e);
        }

        return false;
    }

    /**
     * Compares the configured values as text against the executor's current values rendered with
     * toString, so equal numbers written differently count as a change: a timeout property of
     * "030" against a current timeout of 30 reports a change. A missing property counts as the
     * default, so if the executor now runs with a non-default value, removing the property also
     * reports a change.
     */
    @Override
    protected boolean hasConfigChanged(Properties config) {
        logger.info("hasConfigChanged for Cisco UCM ran.");
        Long defaultServiceTimeout = executorService.getDefaultTimeout();
        String newExecutorServiceTimeout = config.getProperty(EXECUTOR_SERVICE_TIMEOUT_NAME, defaultServiceTimeout.toString());
        Integer defaultThreadPoolSize = executorService.getDefaultThreadPoolSize();
        String newExecutorThreadPoolSize = config.getProperty(EXECUTORSERVICE_THREADPOOLSIZE_NAME, defaultThreadPoolSize.toString());

        boolean timeoutChanged = !newExecutorServiceTimeout.equals(executorService.getServiceTimeout().toString());
        boolean threadPoolSizeChanged = !newExecutorThreadPoolSize.equals(executorService.getThreadPoolSize().toString());

        logger.info("hasConfigChanged(): timeoutChanged ? {}, threadPoolSizeChanged ? {}", timeoutChanged, threadPoolSizeChanged);

        return timeoutChanged || threadPoolSizeChanged;
    }

    /**
     * Returns null rather than an empty collection.
     */
    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * Builds each collaborator in dependency order. Any exception aborts the attempt and
     * propagates to initialize, which shuts down and retries. The executor must exist before the
     * JTAPI client and hangup helper that receive it. The JTAPI client is initialized before the
     * extension set is read and before the terminal connection helper wraps it. The presence
     * client exists before the login data captures it. Each field set here replaces the one from
     * any earlier attempt.
     */
    private void _initialize() throws Exception {

        // Tracker data from a previous attempt is cleared first so its state does not carry into a
        // retry.
        StateTracker.clearTrackerData();

        ciscoEventInitializer.initialize();

        usernameSuffixer = new UsernameSuffixer();
        runnableFactory = new RunnableFactory();
        executorService = new PhoneSystemExecutorService();

        // Only constructed here; the client is put to use only once initialize(primaryDeviceMap)
        // runs below.
        tapiClient = new JtapiClient(
                config.getHosts(),
                config.getUsername(),
                config.getPassword(),
                executorService,
                runnableFactory
        );

        CiscoDeviceLabelExtractor ciscoDeviceLabeling = new CiscoDeviceLabelExtractor(
                config.getJabberMobileLabel(),
                config.getJabberDesktopLabel(),
                config.getRemotePhoneLabel(),
                config.getDeskPhoneLabel(),
                config.getRemoteDeviceIpPattern()
        );

        // AXL uses the same host list, username and password as JTAPI, with the password converted
        // to a String for AxlProperties.
        String password = new String(config.getPassword());
        int axlRowsPerPage = config.getAxlRowsPerPage();
        SoapNodePrinter soapNodePrinter = new SoapNodePrinter();
        SoapClient soapClient = new SoapClient(config.isSslEnabled());
        AxlProperties axlProperties = new AxlProperties(config.getAxlVersion(), config.getHosts(), config.getUsername(), password);
        SOAPMessageSender soapMessageSender = new SOAPMessageSender(axlProperties, soapClient);
        // One paginator and one index finder are shared by AxlClient and AxlUserRetriever, and the
        // voicemail retriever uses the same paginator, so all AXL paging uses the configured
        // rows-per-page value.
        QueryPaginator queryPaginator = new QueryPaginator(axlRowsPerPage, soapMessageSender, soapNodePrinter);
        IndexFinder indexFinder = new IndexFinder();
        axlClient = new AxlClient(indexFinder, queryPaginator);

        axlUserRetriever = new AxlUserRetriever(
                config.getUsername(),
                indexFinder,
                queryPaginator,
                config.getExcludeDeviceNames(),
                config.getExcludeDeviceTypes());
        CiscoUsersRetriever ciscoUsersRetriever = new CiscoUsersRetriever(axlUserRetriever);

        AxlVoicemailInfoRetriever axlVoicemailInfoRetriever = new AxlVoicemailInfoRetriever(soapMessageSender, queryPaginator);

        VoicemailProperties voicemailProperties = new VoicemailProperties(config.getVoicemailServerConnectionTimeOut(), config.getVoicemailServerPort()
        );
        VoicemailHandler voicemailHandler = new VoicemailHandler(axlVoicemailInfoRetriever, voicemailProperties);

        callHangupHelper = new CallHangupHelper(
                tapiClient,
                voicemailHandler,
                executorService,
                runnableFactory
        );

        String internalPhoneIdentifier = config.getInternalPhoneIdentifier();

        // The identifier is only test-compiled and the Pattern is discarded; an invalid expression
        // is logged at debug level and initialization continues.
        try {
            Pattern.compile(internalPhoneIdentifier);
        } catch (Exception e) {
            logger.debug("Invalid Regex. Not a Regex: {}. Ignore", internalPhoneIdentifier);
        }


        boolean isCreatePrimaryDeviceMap = config.isCreatePrimaryDeviceMap();

        // Stays an empty map when the feature is disabled, so tapiClient.initialize receives a
        // non-null map either way.
        Map<String, Ccm.Device> primaryDeviceMap = new HashMap<>();
        if (isCreatePrimaryDeviceMap) {
            logger.info("Create primary device map is enabled - start creating primary device map");
            primaryDeviceMap = axlClient.getPrimaryDeviceMap(config.getPrimaryDevicePrefix());
            logger.info("End creating primary device map");
        } else {
            logger.info("Create primary device map is disabled");
        }

        tapiClient.initialize(primaryDeviceMap);
        // Read once after the client is initialized; autoLoginUsers queries tapiClient again
        // instead of reading this field.
        availableExtensionsFromJtapi = tapiClient.getAvailableExtensions();
        logger.info("Initialized Tapi Client: {}", tapiClient);

        terminalConnectionHelper = new TerminalConnectionHelper(tapiClient);

        _initializeCiscoPresenceClient();

        // The listener is created every time because isInternal, reinitialize and reconcileDevices
        // depend on it, but its background sync is started only when device syncing is enabled.
        resourceChangeListener = new ResourceChangeListener(
                axlClient,
                axlUserRetriever,
                psEventListener,
                ciscoDeviceLabeling,
                config,
                availableExtensionsFromJtapi
        );
        if (config.isSyncDeviceEnable()) {
            resourceChangeListener.start();
        }

        if (config.isLogAddressesFromJTapi()) {
            tapiClient.logAllAddresses();
        }

        // Fetched after the listener is set up, replacing the default empty instance.
        axlData = axlClient.getAxlData();

        // Gathers the collaborators built above, including presenceClient, which is still null
        // when no presence host is configured.
        CiscoLoginData ciscoLoginData = CiscoLoginData.ciscoUCMBuilder()
                .buildCiscoUsersRetriever(ciscoUsersRetriever)
                .buildAxlClient(axlClient)
                .buildCiscoUCMConfig(config)
                .buildCiscoEventInitializer(ciscoEventInitializer)
                .buildJTapiClient(tapiClient)
                .buildPresenceClient(presenceClient)
                .buildPsListener(psEventListener)
                .buildCallObserverMap(callObserverMap)
                .buildAxlData(axlData)
                .build();

        // Assigned last, so loginUser has a login helper only after _initialize has got through
        // every earlier step.
        this.ciscoUserLogin = new CiscoUserLogin(ciscoLoginData);
    }

    /**
     * Runs after initialization. Auto-login errors are logged, and loginUsersComplete is signalled
     * whether auto-login was disabled, succeeded or threw.
     */
    @Override
    public void postInitializePs() {
        boolean isAutoLoginUsers = config.isAutoLoginUsers();
        if (isAutoLoginUsers) {
            logger.info("Auto login users is enabled - starting login users");
            try {
                this.autoLoginUsers();
            } catch (Exception e) {
                logger.error("autologinUsers(): exception: ", e);
            }
        } else {
            logger.info("Auto login users is disabled");
        }

        ciscoEventInitializer.loginUsersComplete();
    }

    /**
     * Starts JTAPI monitoring for each extension JTAPI reports right now. Each extension is tried
     * separately, so a failure is logged and the loop goes on to the rest. An empty set logs 0 and
     * monitors nothing.
     */
    private void autoLoginUsers() {

        Set<String> extensions = tapiClient.getAvailableExtensions();

        logger.info("Retrieved {} extensions from CUCM", extensions.size());

        for (String extension : extensions) {
            try {
                tapiClient.monitorExtension(extension, psEventListener, axlData);
            } catch (Exception e) {
                logger.error("Failed to add monitor for {}", extension, e);
            }
        }
    }

    /**
     * Presence support is optional: the client is created only when a presence host is configured.
     * If init then fails, the client stays assigned, so later status and logout calls still go to
     * it.
     */
    private void _initializeCiscoPresenceClient() {
        if (!StringUtils.isEmpty(config.getPresenceHost())) {
            logger.info("Initialized Presence Client");
            presenceClient = new PresenceClient(config);
        } else {
            logger.info("Presence Client not initialized. Reason: missing required config");
        }

        if (presenceClient != null) {
            try {
                presenceClient.init();
            } catch (Exception e) {
                logger.error("Failed init presence client", e);
            }
        }
    }

    /**
     * Users with extensions come from AXL. Any failure becomes an empty list, so callers can tell
     * "no users" from a failed query only through the log.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        try {
            return this.axlUserRetriever.getUsersWithExtensions();
        } catch (Exception e) {
            logger.error("Failed to get extensions from Cisco UCM: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Checks for an exact string in the listener's current extension set: "1001" counts as
     * internal only if that literal string is in the set, so "+1001" or " 1001" would not match.
     */
    @Override
    public boolean isInternal(String phoneToCall) {
        Set<String> extensionsNumbersSet = this.resourceChangeListener.getAllExtensionsSet();
        return extensionsNumbersSet.contains(phoneToCall);
    }

    /**
     * Any AXL failure becomes an empty list, as in getUsers.
     */
    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        try {
            return axlClient.getExtensions();
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same empty-list fallback on failure as getExtensions.
     */
    @Override
    protected Collection<Ccm.Device> getDevices() {
        try {
            return axlClient.getDevices();
        } catch (Exception e) {
            logger.error("Failed to get devices: ", e);
            return Collections.emptyList();
        }
    }

    /**
     * Groups, queues and IVR data are all reported as null, not as empty collections.
     */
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

    /**
     * Serializes an empty map through the inherited toByte, and setSnapshot only logs, so
     * snapshots neither save nor restore any adapter state.
     */
    @Override
    protected byte[] getSnapshot() {
        Map<String, Object> map = new HashMap<>();
        return toByte(map);
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        logger.info("Received snapshot data");
    }

    /**
     * Delegates to the login helper with the full UCM login method, passing forceLogin through
     * unchanged.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) {
        ciscoUserLogin.loginUser(user, forceLogin, CiscoLoginMethod.CISCO_UCM_FULL_LOGIN);
    }

    /**
     * Removes the user's call observer. When a presence client exists, it then logs the user out
     * of presence under a username that may carry the configured custom presence domain. The
     * agentlogout success event is sent even when presence logout returns false or no presence
     * client exists.
     */
    @Override
    protected void logoutUser(Ccm.User user) {
        logger.info("Logout user: {}", user.getUsername());
        this.callObserverMap.remove(user);

        if (this.presenceClient != null) {
            logger.info("Presence client is not null - try logout user");
            String username = this.usernameSuffixer.suffixUsernameIfNeeded(
                    user,
                    this.config.getCustomPresenceDomain()
            );

            boolean isLogout = this.presenceClient.logoutEndUser(username);
            if (isLogout) {
                logger.info("Successful logout user {}", user.getUsername());
            } else {
                logger.warn("Failed to logout user {}", user.getUsername());
            }
        }

        this.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    /**
     * Unlike answer, hold and transfer, dialing runs on the calling thread rather than the
     * executor; failures are logged and not rethrown.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) {
        // Dial to the target directly
        logger.info("Making a call using Cisco UCM PBX from {} to {}", extension.getNumber(), phoneToCall);
        try {
            this.tapiClient.originateCall(extension, phoneToCall);
        } catch (Exception e) {
            logger.error("Failed to initiate call from {} to {}.", extension.getNumber(), phoneToCall, e);
        }
    }

    /**
     * Same as the overload above, but the call is placed from the given device.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        // Dial to the target directly using given device
        logger.info("Making a call using Cisco UCM PBX from {} to {}, using device {}", extension.getNumber(), phoneToCall, device);
        try {
            tapiClient.originateCall(extension, device, phoneToCall);
        } catch (Exception e) {
            logger.error("Failed to initiate call from {} to {} using device {}.", extension.getNumber(), phoneToCall, device, e);
        }
    }

    /**
     * The terminal connection is looked up on the caller's thread, keeping only one whose state
     * code is 65; the runnable sent to the executor only calls answer. A failed lookup is reported
     * from inside the runnable, so it reaches the log after this method has returned.
     */
    @Override
    protected void answerCall(Call callHandle, Ccm.User user) {
        logger.info("Answering call for Cisco UCM for call: {}. Call Answered by: {}", callHandle, user.getUsername());

        // JTAPI terminal connection state code
        TerminalConnection terminalConnection = terminalConnectionHelper.getTerminalConnectionFromCall(
                callHandle,
                user,
                state -> state == 65);

        Runnable answerRunnable = runnableFactory.createRunnable(() -> {
            try {
                if (terminalConnection != null) {
                    terminalConnection.answer();
                    logger.info("Success: Answer Call Request: {}, For User: {}", callHandle, user.getUsername());
                } else {
                    logger.error("Failed to Answer Call Request: {}. Reason: Terminal Connection not found for device and Ringing state", callHandle);
                }
            } catch (Exception e) {
                logger.error("Failed to answer call: {}, For user: {}", callHandle, user.getUsername(), e);
            }
        });
        executorService.submitRunnable(answerRunnable);
    }

    /**
     * Looks up the user's terminal connection with state code 67 before queueing. Hold needs the
     * CallControlTerminalConnection interface, so any other kind of TerminalConnection is logged
     * and skipped.
     */
    @Override
    protected void holdCall(Call callHandle, Ccm.User user, Ccm.Endpoint holdTarget) {
        logger.info("Holding call for Cisco UCM for call: {}. Call Held by: {}", callHandle, user.getUsername());

        // JTAPI terminal connection state code
        TerminalConnection terminalConnection = terminalConnectionHelper.getTerminalConnectionFromCall(
                callHandle,
                user,
                state -> state == 67);

        Runnable holdRunnable = runnableFactory.createRunnable(() -> {
            try {
                if (terminalConnection != null) {
                    if (terminalConnection instanceof CallControlTerminalConnection) {
                        CallControlTerminalConnection callControlTerminalConnection = (CallControlTerminalConnection) terminalConnection;
                        callControlTerminalConnection.hold();
                        logger.info("Success: Hold Call Request: {}, For User: {}", callHandle, user.getUsername());
                    } else {
                        logger.error("Failed to Hold Call Request: {}, For user: {}. Reason: TerminalConnection not an instance of CallControlTerminalConnection", callHandle, user.getUsername());
                    }
                } else {
                    logger.error("Failed to Hold Call Request: {}, For User: {}. Reason: No Device found for the call", callHandle, user.getUsername());
                }
            } catch (Exception e) {
                logger.error("Failed to Hold call: {}, For User: {}", callHandle, user.getUsername(), e);
            }
        });
        executorService.submitRunnable(holdRunnable);
    }

    /**
     * Uses the same state-code-67 filter as holdCall and calls unhold on the
     * CallControlTerminalConnection. The lookup and the JTAPI action are split between threads as
     * in answerCall.
     */
    @Override
    protected void retrieveCall(Call callHandle, Ccm.User user, Ccm.Endpoint retrieveTarget) {
        logger.info("Retrieving call for Cisco UCM for call: {}. Call Answered by: {}", callHandle, user.getUsername());

        // JTAPI terminal connection state code
        TerminalConnection terminalConnection = terminalConnectionHelper.getTerminalConnectionFromCall(
                callHandle,
                user,
                state -> state == 67);

        Runnable retrieveRunnable = runnableFactory.createRunnable(() -> {
            try {
                if (terminalConnection != null) {
                    if (terminalConnection instanceof CallControlTerminalConnection) {
                        CallControlTerminalConnection callControlTerminalConnection = (CallControlTerminalConnection) terminalConnection;
                        callControlTerminalConnection.unhold();
                        logger.info("Success: Retrieve Call Request: {}, For User: {}", callHandle, user.getUsername());
                    } else {
                        logger.error("Failed to Retrieve Call Request: {}, For User: {}. Reason: TerminalConnection not an instance of CallControlTerminalConnection", callHandle, user.getUsername());
                    }
                } else {
                    logger.error("Failed to Retrieve Call Request: {}, For User: {}. Reason: No Device found for the call", callHandle, user.getUsername());
                }
            } catch (Exception e) {
                logger.error("Failed to Retrieve call: {}, For user: {}", callHandle, user.getUsername(), e);
            }
        });
        executorService.submitRunnable(retrieveRunnable);
    }

    /**
     * Delegates fully to CallHangupHelper, which was built with the same JTAPI client, executor
     * and runnable factory, plus the voicemail handler.
     */
    @Override
    protected void hangupCall(Call callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
        callHangupHelper.hangup(callHandle, user, endpointTarget);
    }

    /**
     * Mute, unmute and DTMF only log a warning, and none of them is advertised in getCapabilities.
     */
    @Override
    protected void muteCall(Call callHandle, Ccm.Extension extension) {
        logger.warn("mute call not implemented yet");
    }

    @Override
    protected void unmuteCall(Call callHandle, Ccm.Extension extension) {
        logger.warn("unmute call not implemented yet");
    }

    @Override
    public void sendDTMF(Call call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    /**
     * Blind transfer. The terminal connection is found through the initiating extension's JTAPI
     * address, not through callHandle.
     */
    @Override
    protected void transferCall(Call callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        logger.info("Transferring call for Cisco UCM for call: {}. Call Transfer initiated by: {}", callHandle, extension.getNumber());

        Address address = null;
        try {
            address = tapiClient.getAddressByExtension(extension.getNumber());
        } catch (InvalidArgumentException e) {
            logger.error("transferCall - InvalidArgumentException occurred when trying to getAddressByExtension.", e);
        }

        // Scans every connection's terminal connections and takes the first
        // CallControlTerminalConnection whose call-control state equals 98. If the address lookup
        // threw, address is null, the stream is empty and the not-found branch below returns.
        CallControlTerminalConnection terminalConnection = Optional.ofNullable(address)
                .map(Address::getConnections)
                .map(Arrays::asList)
                .orElse(Collections.emptyList())
                .stream()
                .filter(Objects::nonNull)
                .map(Connection::getTerminalConnections)
                .filter(Objects::nonNull)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .filter(tc -> tc instanceof CallControlTerminalConnection)
                .map(tc -> (CallControlTerminalConnection) tc)
                .filter(tc -> tc.getCallControlState() == 98)
                .findFirst()
                .orElse(null);

        if (terminalConnection == null) {
            logger.error("Failed to Transfer Call: {}, For Extension: {}. Reason: Unable to find terminal connection in correct state", callHandle, extension.getNumber());
            return;
        }

        // The call to transfer is taken from that terminal connection and must be a
        // CallControlCall; otherwise the transfer is dropped with an error log.
        Optional<CallControlCall> callOptional = Optional.ofNullable(terminalConnection.getConnection())
                .map(Connection::getCall)
                .filter(call1 -> call1 instanceof CallControlCall)
                .map(call1 -> (CallControlCall) call1);

        if (callOptional.isPresent()) {

            CallControlCall call = callOptional.get();

            try {
                // Set synchronously before queueing; if this throws, the error is logged and the
                // transfer is still submitted.
                call.setTransferController(terminalConnection);
            } catch (Exception e) {
                logger.error("transferCall - exception occurred when trying to setTransferController", e);
            }

            Runnable transferRunnable = runnableFactory.createRunnable(() -> {
                try {
                    // The endpoint's name is passed as the destination address string.
                    call.transfer(endpointToTransfer.getName());
                } catch (Exception e) {
                    logger.error("transferCall - exception occurred when trying to transfer CallControlCall", e);
                }
            });

            executorService.submitRunnable(transferRunnable);
        } else {
            logger.error("Failed to Transfer Call: {}, For Extension: {}. Reason: Unable to find terminal call", callHandle, extension.getNumber());
        }
    }

    /**
     * Starts the consult leg of a conference. Only an Extension endpoint yields a target, its
     * name. Every other type only logs a warning and leaves target null, so the empty check below
     * ends the method. Creating the consult call runs on the executor.
     */
    @Override
    protected void conferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToAdd) {
        logger.info("Create consult call for Cisco UCM for call: {} and extension {} to {}", callHandle, extension, endpointToAdd);

        String target = null;
        switch (endpointToAdd.getType()) {
            case Extension:
                logger.info("Create consult call for Cisco UCM - EndpointToAdd.Type.Extension detected");
                target = endpointToAdd.getName();
                break;
            case AgentName:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentName type not supported");
                break;
            case AgentGroup:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentGroup type not supported");
                break;
            case AgentQueue:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentQueue type not supported");
                break;
            case AgentSkill:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentSkill type not supported");
                break;
            case UNRECOGNIZED:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.UNRECOGNIZED type not supported");
                break;
            default:
                logger.warn("Create consult call for Cisco UCM - unknown type in EndpointToAdd");
                break;
        }

        if (StringUtils.isEmpty(target)) {
            logger.error("Failed to create consult call for extension {} and target: {} with callHandle: {}. Reason: target is null or empty", extension, target, callHandle);
            return;
        }

        // Copied into an effectively final variable so the lambda can capture it.
        String finalTarget = target;
        Runnable consultRunnable = runnableFactory.createRunnable(() -> {
            try {
                this.tapiClient.createConsultCall(callHandle, extension, finalTarget);
            } catch (Exception e) {
                logger.error("Failed to create consult call for extension {} and target: {} with callHandle: {}", extension, finalTarget, callHandle, e);
            }
        });
        executorService.submitRunnable(consultRunnable);
    }

    /**
     * Joins the consult call found for the two extensions into its parent call. When only the
     * parent is missing, callHandle is cast to CallControlCall and used in its place.
     */
    @Override
    protected void completeConferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        logger.info("Complete Conference call for Cisco UCM for call: {}. Call Conference initiated by: {} to: {}", callHandle, extension, extensionToTransfer);

        if (extension == null) {
            logger.error("Failed to complete Conference call. Reason: extension is null");
            return;
        }
        if (extensionToTransfer == null) {
            logger.error("Failed to complete Conference call: {}. Reason: extensionToTransfer is null", callHandle);
            return;
        }

        Pair<CiscoConsultCall, CallControlCall> calls = null;
        try {
            calls = CiscoUCMUtils.findCallsToComplete(tapiClient, extension, extensionToTransfer);
        } catch (InvalidArgumentException e) {
            logger.error("CompleteConferenceCall error - InvalidArgumentException.");
        }

        CiscoConsultCall ciscoConsultCall = null;
        CallControlCall callControlCall = null;

        // If findCallsToComplete threw, calls is still null, so reading it throws here. That is
        // caught, both calls stay null, and the consult check below returns.
        try {
            ciscoConsultCall = calls.getLeft();
            callControlCall = calls.getRight();
        } catch (Exception e) {
            logger.error("CompleteConferenceCall error - Exception.");
        }

        if (ciscoConsultCall == null) {
            logger.error("Failed to complete conference call: {}. Call Transfer initiated by: {} to: {}.Reason: Not found consult call", callHandle, extension.getNumber(), extensionToTransfer.getNumber());
            return;
        }

        if (callControlCall == null) {
            logger.info("Parent call for {} - {} not found, using call handle", extension.getNumber(), extensionToTransfer.getNumber());
            callControlCall = ((CallControlCall) callHandle);
        }

        // Logs the addresses of both legs before queueing, to show which calls are about to be
        // joined.
        logger.info("Trying to make a conference call. CallControlCall - calling: {}, called: {},ciscoConsultCall  current calling: {}, current called: {}",
                callControlCall.getCallingAddress(),
                callControlCall.getCalledAddress(),
                ciscoConsultCall.getCurrentCallingAddress(),
                ciscoConsultCall.getCurrentCalledAddress()
        );

        CallControlCall finalCallControlCall = callControlCall;
        CiscoConsultCall finalCiscoConsultCall = ciscoConsultCall;
        Runnable completeConferenceRunnable = runnableFactory.createRunnable(() -> {
            try {
                finalCallControlCall.conference(finalCiscoConsultCall);
            } catch (Exception e) {
                logger.error("Failed to complete Conference call: {}. Call Conference initiated by: {} to: {}", callHandle, extension, extensionToTransfer, e);
            }
        });
        executorService.submitRunnable(completeConferenceRunnable);

        // Logged once the conference task is queued, before conference actually runs on the
        // executor.
        logger.info("Making a conference call successful.");
    }

    @Override
    protected void cancelConferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        throw new NotImplementedException("");
    }

    @Override
    protected void cancelTransferCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        throw new NotImplementedException("");
    }

    /**
     * Uses the same lookup as completeConferenceCall, but returns at once if findCallsToComplete
     * throws, and finishes by transferring the parent call onto the consult call instead of
     * conferencing.
     */
    @Override
    protected void completeTransferCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        logger.info("Complete Transfer call for Cisco UCM for call: {}. Call Transfer initiated by: {} to: {}", callHandle, extension, extensionToTransfer);

        if (extension == null) {
            logger.error("Failed to complete transfer call. Reason: extension is null");
            return;
        }
        if (extensionToTransfer == null) {
            logger.error("Failed to complete transfer call: {}. Reason: extensionToTransfer is null", callHandle);
            return;
        }

        Pair<CiscoConsultCall, CallControlCall> calls = null;
        try {
            calls = CiscoUCMUtils.findCallsToComplete(tapiClient, extension, extensionToTransfer);
        } catch (InvalidArgumentException e) {
            logger.error("completeTransferCall - exception occurred", e);
            return;
        }

        // Read without a null check on calls, unlike completeConferenceCall, because the catch
        // above has already returned.
        CiscoConsultCall ciscoConsultCall = calls.getLeft();
        CallControlCall callControlCall = calls.getRight();

        if (ciscoConsultCall == null) {
            logger.error("Failed to complete transfer call: {}. Call Transfer initiated by: {} to: {}. Reason: Not found consult call", callHandle, extension.getNumber(), extensionToTransfer.getNumber());
            return;
        }


        if (callControlCall == null) {
            logger.info("Parent call for {} - {} not found, using call handle", extension.getNumber(), extensionToTransfer.getNumber());
            callControlCall = ((CallControlCall) callHandle);
        }

        // ciscoConsultCall is never reassigned, so the lambda captures it directly;
        // callControlCall needs this final copy because it may have been replaced by callHandle.
        CallControlCall finalCallControlCall = callControlCall;
        Runnable completeTransferRunnable = runnableFactory.createRunnable(() -> {
            try {
                finalCallControlCall.transfer(ciscoConsultCall);
            } catch (Exception e) {
                logger.error("Failed to complete transfer call: {}. Call Transfer initiated by: {} to: {}", callHandle, extension, extensionToTransfer, e);
            }
        });
        executorService.submitRunnable(completeTransferRunnable);
    }

    @Override
    protected TfCallUserData getUserToUserInfo(Call callHandle) {
        return null;
    }

    /**
     * Polls the presence server with the plain username, without the domain suffix that logoutUser
     * applies. Any exception, including when no presence client was created, is logged and yields
     * null.
     */
    @Override
    protected String getUserStatus(Ccm.User user) {
        logger.info("Start get status for user {}", user);

        try {
            return presenceClient.pollPresenceStatus(user.getUsername());
        } catch (Exception e) {
            logger.error("Failed get status for user {}", user, e);
        }

        return null;
    }

    /**
     * Maps the generic status to a Cisco presence status, upper-cases its value string and sends
     * it for the user; failures, including a missing presence client, are only logged.
     */
    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {
        logger.debug("CISCO UCM set user {}  status={}", user, status);

        try {
            this.presenceClient.setUserStatus(
                    user.getUsername(),
                    CiscoAgentStatusMapper.toCisco(status).value().toUpperCase()
            );
        } catch (Exception e) {
            logger.error("Failed set user {} status {}", user, status, e);
        }
    }

    /**
     * Not-ready means BUSY or DND. Each Cisco status is converted back through the mapper, and
     * each call builds a new list.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();

        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.BUSY));
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.DND));

        return userStatuses;
    }

    /**
     * Ready means only AVAILABLE.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();

        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AVAILABLE));

        return userStatuses;
    }

    /**
     * Logout covers UNAVAILABLE and VACATION.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();

        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.UNAVAILABLE));
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.VACATION));

        return userStatuses;
    }

    /**
     * Wrap-up means only AWAY.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();

        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AWAY));

        return userStatuses;
    }

    /**
     * Returns an empty response builder, so no directory entries are provided.
     */
    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
        return Ccm.CcmResponse.newBuilder();
    }

    /**
     * Rejects every value, whatever the config holds.
     */
    @Override
    protected boolean validateConfigProperty(Properties config, String value) {
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        throw new NotImplementedException("");
    }

    /**
     * The executor is shut down before the clients it serves. The JTAPI client is then shut down
     * and cleared, and the resource listener is stopped only inside that branch. Presence
     * subscriptions are cancelled before the endpoint is unregistered. An exception in the try
     * block skips its remaining steps and is logged, and the method still returns true.
     */
    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Start shutting down Cisco UCM");

        executorService.shutdown();

        try {
            if (tapiClient != null) {
                tapiClient.shutdown();
                // Clearing the field makes a repeated shutdown skip the JTAPI and listener steps.
                tapiClient = null;
                resourceChangeListener.stop();
            }
            if (presenceClient != null) {
                presenceClient.unsubscribeAllSubscriptions();
                presenceClient.unregisterEndpoint();
            }
        } catch (Exception e) {
            logger.error("Something went wrong during shutdown {}", PhoneSystem.PHONE_SYSTEM.CISCO_UCM, e);
        }
        logger.info("Shutting down Cisco UCM was successful.");
        return true;
    }

    /**
     * Builds a new executor per command, bound to the AXL and JTAPI clients the fields hold at
     * that moment.
     */
    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        CiscoUcmDebugCommandExecutor commandExecutor = new CiscoUcmDebugCommandExecutor(axlClient, tapiClient);
        return commandExecutor.executeDebugCommand(debugCommand);
    }

    /**
     * Extends the default capability set. Call controls gain answer, dial, hold, blind and warm
     * transfer, hangup, and a conference entry whose nested capabilities are the two hand-over
     * options. Agent status is added, and device synchronization goes under extension management.
     * addBuilder(..., true) puts each modified sub-builder back into the root before toJson.
     */
    @Override
    protected JsonObject getCapabilities() {
        CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();
        CapabilitiesBuilder callControlBuilder = builder.getBuilder(CallSupportedCapability.CALL_CONTROLS);

        CapabilitiesBuilder conferenceBuilder = new CapabilitiesBuilder();
        conferenceBuilder.addSupported(ConferenceSupportedCapability.HandOverCall);
        conferenceBuilder.addSupported(ConferenceSupportedCapability.HandOverAfterHold);

        callControlBuilder.thenAddSupported(CallSupportedCapability.ANSWER)
                .thenAddSupported(CallSupportedCapability.DIAL)
                .thenAddSupported(CallSupportedCapability.HOLD)
                .thenAddSupported(CallSupportedCapability.BLIND_TRANSFER)
                .thenAddSupported(CallSupportedCapability.WARM_TRANSFER)
                .thenAddSupported(CallSupportedCapability.CONFERENCE, conferenceBuilder.getCapabilities())
                .thenAddSupported(CallSupportedCapability.HANGUP);

        builder.addBuilder(callControlBuilder, true);

        builder.thenAddSupported(AgentSupportedCapability.AGENT_STATUS);

        CapabilitiesBuilder extensionManagementBuilder = builder.getBuilder(ExtensionSupportedCapability.EXTENSION_MANAGEMENT);
        extensionManagementBuilder.thenAddSupported(ExtensionSupportedCapability.SYNCHRONIZE_DEVICES);

        builder.addBuilder(extensionManagementBuilder, true);

        return builder.toJson();
    }

    /**
     * Reports SUCCESS once the reconciliator's start returns without throwing; any exception
     * during construction or start becomes FAIL with the exception's message. It works from the
     * extension set captured at initialization.
     */
    @Override
    protected CommandResult reconcileDevices(Ccm.Command command) {
        try {
            DeviceReconciliator deviceReconciliator = new DeviceReconciliator(resourceChangeListener, command, availableExtensionsFromJtapi);
            deviceReconciliator.start();
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Exception e) {
            logger.error("Unable to reconcile devices", e);
            return new CommandResult(CommandResult.Status.FAIL, e.getMessage());
        }
    }

    @Override
    protected void setCallData(Call callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {

    }

    /**
     * Stores each status as its enum name, the form that getPhoneSystemStatus parses back.
     */
    @Override
    protected void gatherPhoneSystemDetails() {
        phoneSystemDetails.put("ciscoucm.jtapi.connection.status", tapiClient.getStatus().name());
        phoneSystemDetails.put("ciscoucm.axl.connection.status", axlClient.checkAXLConnection().name());
    }

    /**
     * ConnectionStatus.valueOf throws IllegalArgumentException for any value that is not exactly a
     * constant name, so each entry in phoneSystemDetails must hold such a name; one ServerStatus
     * is built per entry.
     */
    @Override
    public PsStatus getPhoneSystemStatus() {
        Collection<ServerStatus> statuses = new ArrayList<>();

        for (Map.Entry<String, String> detail : phoneSystemDetails.entrySet()) {
            statuses.add(new ServerStatus(detail.getKey(), ConnectionStatus.valueOf(detail.getValue())));
        }

        return new PsStatus(statuses);
    }

    /**
     * Connection IDs are usable in any environment other than UCM; the value comes from the static
     * field set by the last initialization attempt.
     */
    @Override
    public PhoneSystemProperties getProperties() {
        return PhoneSystemProperties.newInstance()
                .setCanUseConnectionId(ciscoUCMEnvironment != CiscoUCMEnvironment.UCM);
    }

    /**
     * Returns the field itself as captured at initialization, or null if _initialize never got
     * that far.
     */
    @Override
    public Collection<String> getAllExtensions() {
        return availableExtensionsFromJtapi;
    }
}
