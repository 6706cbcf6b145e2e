/*
 * Connects the application to a telephony server through the CSTA services of an ECMA CSTA/Avaya
 * client library, turning application commands (login, status, dial, hold, transfer, conference,
 * hangup, DTMF) into CSTA requests on per-extension stations. Setup runs in two steps: the
 * constructor builds the local state database and its HA sync parts, then initialize reads config,
 * connects the provider, fetches the service interfaces and asynchronously restores agents before
 * monitoring every configured skill. Several maps are shared across these paths: stations and
 * listeners by extension, skill to extension lists, and extension to agent. They feed directory
 * queries, queue listings and the snapshot used to hand state to another node. Agent status is
 * confirmed by an optional poll algorithm, and platform events are passed on through
 * psEventListener.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.AgentStateEntry;
import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.CSTACommonArguments;
import ch.ecma.csta.binding.CSTAErrorCode;
import ch.ecma.csta.binding.ClearCall;
import ch.ecma.csta.binding.ClearConnection;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.Endpoint;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.GenerateDigits;
import ch.ecma.csta.binding.GenerateDigitsResponse;
import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.HoldCall;
import ch.ecma.csta.binding.HoldCallResponse;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.RetrieveCall;
import ch.ecma.csta.binding.RetrieveCallResponse;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotCallResponseInfo;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceDataList;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.binding.SnapshotDeviceResponseInfo;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.OperationErrors;
import ch.ecma.csta.binding.types.PendingAgentState;
import ch.ecma.csta.binding.types.ReqAgentState;
import ch.ecma.csta.callcontrol.CallControlServices;
import ch.ecma.csta.errors.CallingDeviceOutOfServiceException;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidAgentStateException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.InvalidObjectStateException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.errors.ResourceBusyException;
import ch.ecma.csta.errors.SubscribedResourceAvailabilityException;
import ch.ecma.csta.logical.LogicalDeviceFeatureServices;
import ch.ecma.csta.monitor.MonitoringServices;
import ch.ecma.csta.snapshot.SnapshotServices;

import com.avaya.cmapi.ServiceProvider;
import com.avaya.cmapi.callinformation.CallInformationServices;
import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;
import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.SelectiveListening;
import com.avaya.csta.binding.SelectiveListeningHold;
import com.avaya.csta.binding.SelectiveListeningRetrieve;
import com.avaya.csta.binding.SetAgentStatePrivateData;
import com.avaya.csta.binding.types.DeviceType;
import com.avaya.csta.binding.types.RegistrationState;
import com.avaya.csta.binding.types.WorkMode;
import com.avaya.csta.device.DeviceServices;
import com.google.common.cache.Cache;
import com.google.gson.Gson;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.api.SnapshotDeserializer;
import com.evbenex.tcc.api.SnapshotUtils;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.config.capability.ConferenceSupportedCapability;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.ProviderNotConnectedException;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.SkillAgentExtensionMappingEvent;
import com.evbenex.tcc.manager.psevents.SyncCallsEvent;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.RecoveryStrategy;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollManager;
import com.evbenex.tcc.phonesystem.avaya.dataRetrieval.AvayaAgentsRetriever;
import com.evbenex.tcc.phonesystem.avaya.dataRetrieval.AvayaRetrievalData;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.BreezeContextStoreConnector;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataExchange;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataSimple;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.MSSQLConnector;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.CustomIVRDataExchange;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.IbmIvrCache;
import com.evbenex.tcc.phonesystem.avaya.reconnection.ReconnectionHandler;
import com.evbenex.tcc.phonesystem.avaya.reconnection.SkillReconnectionHandler;
import com.evbenex.tcc.phonesystem.avaya.smsxml.AgentManager;
import com.evbenex.tcc.phonesystem.avaya.smsxml.SmsXmlClient;
import com.evbenex.tcc.phonesystem.avaya.smsxml.SmsXmlDataValidator;
import com.evbenex.tcc.phonesystem.avaya.smsxml.model.AgentType;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaTenfoldEventController;
import com.evbenex.tcc.phonesystem.cache.UsernameExtensionCacheEvent;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.stateDb.AgentDbHelper;
import com.evbenex.tcc.phonesystem.stateDb.AgentDbRetriever;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.DbDataCompareTool;
import com.evbenex.tcc.phonesystem.stateDb.ExtensionDbRetriever;
import com.evbenex.tcc.phonesystem.stateDb.HADbCommandProcessor;
import com.evbenex.tcc.phonesystem.stateDb.HADbCommandSender;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;
import com.evbenex.tcc.phonesystem.stateDb.json.StateDbExporter;
import com.evbenex.tcc.phonesystem.stateDb.json.StateDbImporter;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.phonesystem.transformers.AgentActionEventTransformer;
import com.evbenex.tcc.phonesystem.transformers.SkillAgentExtensionMappingTransformer;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.command.swap.DefaultCallSwapHandler;
import com.evbenex.tcc.tfcloud.ccm.command.swap.RingingCallSwapHandler;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;
import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kong.unirest.UnirestInstance;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *
 * Phone system adapter for Avaya AES. All the services it uses are in the same package.
 */

public class AvayaAdapter extends PhoneSystem<AvayaCall> {

    /**
     * Several fields below are filled only by initialize and stay null or at their defaults until
     * it has run.
     */
    private static final Logger logger = LoggerFactory.getLogger(AvayaAdapter.class);
    /**
     * Call server name as configured and then passed through the name resolver; it forms the third
     * part of the device IDs that getDeviceID builds.
     */
    private String callServer;
    private String switchname;
    /**
     * Compared as text: only the exact value "false" (any case) makes getDeviceID add an address
     * to device IDs that come back without one.
     */
    private String ignoreExternalAddress;

    /**
     * Chooses the IVR data connector by case-insensitive name; initialize overwrites this default,
     * so a missing property gives "" and the simple connector.
     */
    protected String IVRDataSource = "Database";
    /**
     * Shared connector used by every call unless the source is "Custom", which gets a new
     * connector per user in getIvrClient.
     */
    protected IVRDataExchange globalIVRDataExchange;

    /**
     * Static so the static getter can serve code that has no adapter reference; initialize
     * replaces it from config, keeping the same fallback.
     */
    private static String calledPartyKey = "skill_vdn";

    //property file
    private Properties config;

    //Number/Access Code for agent to login using feature
    private String agentFeatureAccessAgentCode = "";
    //Access Code for agent to logout using feature
    private String agentFeatureLogoutAccessAgentCode = "";
    //List of reasons for which Agent is not Available
    private static List<String> agentNotReadyStateReason;
    //List of ReasonCode of Feature where Agent is not Available
    private static List<String> agentNotReadyStatesRC;

    //connection timeout of the IVR http client
    private int ivrConnectionTimeout;

    //UUI parser
    private AvayaUUIParser avayaUUIParser = null;

    //Http Client Unirest
    private static UnirestInstance unirestInstance;

    /**
     * Built from config in buildAvayaServers; the primary must be valid or initialize fails, while
     * an invalid secondary is only logged.
     */
    private AvayaAESServer primaryAvayaAESServer;
    private AvayaAESServer secondaryAvayaAESServer;

    // SMS XML client
    private SmsXmlClient smsXmlClient;

    //Agent manager
    private AgentManager agentManager;

    /**
     * Passed to each skill's LogicalDeviceFeatureServicesListener when skills are monitored.
     */
    private SkillReconnectionHandler skillReconnectionHandler;

    //provider manager
    private final ProviderManager providerManager;

    /**
     * Created in initialize or updateOtherServices and set back to null by closePollAlgorithm on
     * shutdown.
     */
    private PollAlgorithm pollAlgorithm = null;

    /**
     * Created only when state persistence is on, inside initialize.
     */
    private AvayaAgentsRetriever avayaAgentsRetriever;
    private SmsXmlDataValidator smsXmlDataValidator;

    /**
     * Writes agent changes into the state database and, on an active HA node, forwards them
     * through haDbCommandSender.
     */
    private DatabaseUpdater databaseUpdater;
    private ExtensionDbRetriever extensionDbRetriever;

    /**
     * Exists only on an HA ACTIVE node; it sends database changes to the standby node.
     */
    private HADbCommandSender haDbCommandSender;
    /**
     * Exists only on an HA HOT_STANDBY node; it applies database changes that arrive from the
     * active node.
     */
    private HADbCommandProcessor haDbCommandProcessor;

    /**
     * Holds a status name; getPhoneSystemStatus reports a connection only when this equals the
     * ACTIVE name, which initialize sets on success and setAesStatus can change.
     */
    private String aesStatus = TccStatus.Status.INITIALIZE.getName();

    /**
     * Four threads run IVR lookups off the event thread; extra tasks wait in the executor's queue.
     */
    private final ExecutorService ivrThreadPool = Executors.newFixedThreadPool(4);

    //Constants for avaya property
    public static final String PROP_FILE_CALL_SERVER = "avayaaes.callserver";
    /**
     * Property keys read from the application config; several are also read directly by their
     * literal strings elsewhere in this class.
     */
    public static final String PROP_FILE_CALL_SERVER_USERNAME = "avayaaes.callserver.username";
    public static final String PROP_FILE_CALL_SERVER_PASSWORD = "avayaaes.callserver.password";
    public static final String PROP_FILE_IGNORE_EXTERNAL_ADDRESS = "avayaaes.ignoreexternaladdress";
    public static final String PROP_FILE_SWITCH_NAME = "avayaaes.switchname";
    public static final String PROP_FILE_IVR_DATASOURCE = "avayaaes.ivrdatasource";

    /**
     * Key under which called-party data is looked up, with "skill_vdn" as fallback.
     */
    public static final String PROP_FILE_IVRDATA_CALLED_PARTY_KEY = "avayaaes.calldata.calledparty.key";

    /**
     * Comma-separated lists paired by position in setupReasonCodes: the Nth code gets the Nth
     * reason.
     */
    public static final String PROP_FILE_AGENT_STATUS_NOT_READY_REASON = "avayaaes.agentstatus.notready.reason";
    public static final String PROP_FILE_AGENT_STATUS_NOT_READY_RC = "avayaaes.agentstatus.notready.reasoncode";
    public static final String PROP_FILE_AGENT_STATUS_NOT_READY_ON_CALL_NAME
        = "avayaaes.agentstatus.notready.oncall.displayname";

    /**
     * When these feature codes are set, login and logout dial them instead of sending
     * SetAgentState requests.
     */
    public static final String PROP_FILE_AGENT_FEATURE_ACCESS_CODE = "avayaaes.login.agent.feature.access.code";
    public static final String PROP_FILE_AGENT_FEATURE_LOGOUT_ACCESS_CODE = "avayaaes.logout.agent.feature.access.code";
    public static final String PROP_FILE_SKILL_EXTENSIONS = "avayaaes.skill.extension";
    public static final String PROP_FILE_AGENT_SKILL_VERIFICATION = "avayaaes.agent.skill.verification";
    /**
     * Read through MainVerticle.appConfig with their literal values in shouldLoadDbFromJson and
     * shouldSaveStateDbToJson.
     */
    public static final String PROP_LOAD_DB_FROM_JSON = "avayaaes.statedb.json.loadonstartup";
    public static final String PROP_SAVE_DB_TO_JSON = "avayaaes.statedb.json.saveonexit";

    // Interface to all public service methods
    private CallControlServices callControlSvcs;
    /**
     * All service fields stay null until createAllServices runs on a connected provider.
     */
    private SnapshotServices snapshotSvcs;
    private LogicalDeviceFeatureServices logicalDeviceFeatureServices;
    private CallInformationServices callInfoSvcs;
    private DeviceServices deviceServices;
    private MonitoringServices montSvcs;

    // Monitored stations by extension
    private HashMap<String, AvayaStation> stations;
    //Listener lists
    private HashMap<String, AvayaCallControlListener> extCallControlListenerMap;

    //Data map of skill and its extension
    private Map<String, List<String>> listofextension = new ConcurrentHashMap<>(); // key=skill extension , {value=List<String> of extensions)

    // extensionAgentMap contains all agents for all skills
    private Map<String, AvayaAgent> extensionAgentMap = new ConcurrentHashMap<>();

    /**
     * Every extension that has been monitored through createNewStation, without duplicates;
     * syncCalls, monitorExtension and the reconnect debug command read it.
     */
    private final ArrayList<String> listOfTenfoldExtension = new ArrayList<>();

    /**
     * Switched to TCC_DB when state persistence is on; while it stays AVAYA_AES_SERVER, restored
     * agents get login events and unlisted agents get logout events.
     */
    private DataRetrievalType dataRetrievalType = DataRetrievalType.AVAYA_AES_SERVER;
    /**
     * Flag kept for callers outside this class; nothing here sets it apart from its setter.
     */
    private boolean allSkillsLoginEventsProcessed = false;
    /**
     * Extension to agent map rebuilt on restart, from the database or from the server, and
     * filtered per skill in processAgentsWithExtensions.
     */
    private Map<String, AvayaAgent> extensionAgentMapAfterRestart = new ConcurrentHashMap<>();
    /**
     * Skill extensions still waiting for their logged-in agents to be processed; callers remove
     * each skill as it finishes.
     */
    private List<String> agentSkillsToProcess;
    /**
     * Agent IDs found logged in with any configured skill; sendLogoutEventsForAgents logs out
     * every known agent not in this list.
     */
    private List<String> agentsLoggedInWithSkill;
    /**
     * Every agent known to the server, filled by retrieveAndUpdateAvayaAgentsInfo and used as the
     * base set for logout events.
     */
    private List<AgentEntity> allAvayaAgents;
    private SkillConfigManager skillConfigManager;

    /**
     * Constructor order matters: config and provider manager exist first, and the state database
     * is built before initialize, which reads stateDb when persistence is on.
     */
    public AvayaAdapter() {
        super(PhoneSystem.PHONE_SYSTEM.AVAYA_AES);
        config = MainVerticle.appConfig.toProperties();
        providerManager = new ProviderManager(this);
        try {
            // A failure here is only logged, so the adapter is still created and reaches the
            // CREATED state.
            initializeStateDbData();
        } catch (TccException e) {
            logger.error("Error occurred while initializing StateDb. Reason: ", e);
        }
        phoneSystemState = PhoneSystemState.CREATED;
    }

    /**
     * Builds the state database only when app.state.persist is true (default true); otherwise
     * stateDb is left unset.
     */
    public void initializeStateDbData() throws TccException {
        logger.info("Initializing state db data...");
        boolean shouldCreateStateDb = isStateDbNeeded();

        if (!shouldCreateStateDb) {
            logger.info("State db will not be created because autologin config is not empty "
                + "or app.state.persist config is set to false.");
        } else {
            initializeStateDb();
            logger.info("All state db data successfully initialized.");
        }
    }

    private boolean isStateDbNeeded() {
        return MainVerticle.appConfig.getBoolean("app.state.persist", true);
    }

    /**
     * Sets up the database, then chooses the HA role from app.ha.state: ACTIVE sends changes to
     * the standby, HOT_STANDBY applies incoming ones, and any other value runs without HA sync.
     */
    private void initializeStateDb() throws TccException {
        stateDb = new StateDb();
        // Returns false when the database was not newly created and initialized, which leads to
        // the JSON rebuild branch below.
        boolean hasDbBeenCreatedAndInitialized = stateDb.proceedWithInitialization();

        String state = MainVerticle.appConfig.getString("app.ha.state");
        HAState haState = HAState.fromString(state);
        if (haState == HAState.ACTIVE) {
            logger.info("HA State is ACTIVE. "
                + "Will create HA db command sender to send all db commands to secondary.");
            haDbCommandSender = new HADbCommandSender(stateDb);
            haDbCommandSender.start();
            logger.info("Launched state db command sender.");
            // The updater is given the running sender so every saved change is also queued for the
            // standby node.
            createDbUpdater(haDbCommandSender);
        } else if (haState == HAState.HOT_STANDBY) {
            // haDbCommandSender is still null on a standby node, so this updater writes locally
            // only; the processor is built after it because it needs the updater.
            createDbUpdater(haDbCommandSender);
            logger.info("HA State is HOT_STANDBY. "
                + "Will create HA db command processor to process all incoming db commands from secondary.");
            haDbCommandProcessor = new HADbCommandProcessor(databaseUpdater);
            haDbCommandProcessor.start();
            logger.info("Launched state db command processor.");
        } else {
            logger.info("haState is null or has incorrect value - no high availability actions will be possible");
            // haDbCommandSender is null here as well, so changes stay local.
            createDbUpdater(haDbCommandSender);
        }

        if (hasDbBeenCreatedAndInitialized) {
            logger.info("State Db has been created and initialized.");
        } else {

            // Rebuild from JSON only when avayaaes.statedb.json.loadonstartup is true; the
            // importer backs up the old file, creates a fresh database, then loads the saved data,
            // in that order.
            if (shouldLoadDbFromJson()) {
                StateDbImporter stateDbImporter = new StateDbImporter(databaseUpdater);
                stateDbImporter.createStateDbFileBackup();
                stateDbImporter.createAndInitializeNewDb();
                stateDbImporter.loadStateDbFromJson();
            } else {
                logger.warn("State Db has not been created and initialized.");
            }
        }
        // Taken after a rebuild from JSON too, which starts the database's server mode only then.
        extensionDbRetriever = stateDb.getExtensionDbRetriever();
    }

    private boolean shouldLoadDbFromJson() {
        return MainVerticle.appConfig.getBoolean("avayaaes.statedb.json.loadonstartup", false);
    }

    /**
     * The third constructor argument is always null from this method; the sender argument decides
     * whether changes are forwarded to the standby node.
     */
    private void createDbUpdater(HADbCommandSender haDbCommandSender) {
        DbDataCompareTool dbDataCompareTool = new DbDataCompareTool();
        databaseUpdater = new DatabaseUpdater(dbDataCompareTool, stateDb, null, haDbCommandSender);
        logger.info("Created and initialized new DatabaseUpdater.");
    }

    @Override
    protected boolean initialize(Properties config) {

        try {
            this.config = config;

            // After a failover this node no longer takes part in active/standby sync, so both HA
            // workers are stopped before setup continues.
            if (phoneSystemState == PhoneSystemState.RUNNING_AFTER_FAILOVER) {
                if (haDbCommandSender != null) {
                    logger.info("Shutting down HA db command sender because failover already happened.");
                    haDbCommandSender.shutdown();
                }

                if (haDbCommandProcessor != null) {
                    logger.info("Shutting down HA db command processor because failover already happened.");
                    haDbCommandProcessor.shutdown();
                }
            }

            callServer = config.getProperty(PROP_FILE_CALL_SERVER, "").trim();
            callServer = AvayaNameResolver.resolveIP(
                callServer,
                callServer
            );
            ignoreExternalAddress = config.getProperty(PROP_FILE_IGNORE_EXTERNAL_ADDRESS, "false").trim();
            IVRDataSource = config.getProperty(PROP_FILE_IVR_DATASOURCE, "").trim();
            // No default is given, so the switch name property is required for initialize to
            // succeed.
            switchname = config.getProperty(PROP_FILE_SWITCH_NAME).trim();

            // Throws TccException when the primary server is not valid, which ends initialize with
            // false.
            buildAvayaServers(config);

            // Example: "3000" gives a 3000 timeout for the IVR HTTP client; "abc" keeps the 5000
            // set just before parsing.
            String connToStr = config.getProperty("avayaaes.ivr.custom.client.connection.timeout", "5000");
            //initialize IvrConnectionTimeout to Default Value
            try {
                ivrConnectionTimeout = 5000;
                //parse timeout value from String to int
                ivrConnectionTimeout = Integer.parseInt(connToStr);
            } catch (NumberFormatException nfe) {
                logger.warn("Failed to parse Connection timeout in config. "
                    + "Using Default Timeout : {}", 5000);
            }

            //getting properties for custom agent status
            //Read notready states for AES RC
            agentNotReadyStateReason = Arrays
                .asList(config.getProperty(PROP_FILE_AGENT_STATUS_NOT_READY_REASON, "")
                .trim()
                .split(","));
            // An empty property splits into a list holding one empty string, so setupReasonCodes
            // then registers one empty code.
            agentNotReadyStatesRC = Arrays
                .asList(config.getProperty(PROP_FILE_AGENT_STATUS_NOT_READY_RC, "")
                .trim()
                .split(","));

            agentFeatureAccessAgentCode = config.getProperty(PROP_FILE_AGENT_FEATURE_ACCESS_CODE, "");
            agentFeatureLogoutAccessAgentCode = config.getProperty(PROP_FILE_AGENT_FEATURE_LOGOUT_ACCESS_CODE, "");
            // The same timeout is passed as both values to the shared static HTTP client, which
            // replaces any client built by an earlier initialize.
            unirestInstance = TfHttpClientBuilder.buildHttpClient(
                ivrConnectionTimeout, ivrConnectionTimeout);
            calledPartyKey = config.getProperty(PROP_FILE_IVRDATA_CALLED_PARTY_KEY, "skill_vdn");

            // Services are fetched only when the provider connects; without a connection the
            // service fields stay null while setup continues.
            boolean connectedToAvayaAES = providerManager.init();

            if (connectedToAvayaAES) {
                createAllServices(providerManager.getProvider());
            }

            // Fresh maps mean any stations from an earlier initialize are no longer reachable
            // through this adapter.
            stations = new HashMap<>();
            extCallControlListenerMap = new HashMap<>();

            avayaUUIParser = new AvayaUUIParser(config);
            //monitor all auto login extensions
            String autologinConfig = config.getProperty("app.users.autologin", "");
            // Auto-login extensions are monitored right away, before skills and polling are set
            // up.
            if (StringUtils.isNotEmpty(autologinConfig)) {
                autologinExtensions(autologinConfig);
                logger.info("AvayaAdapter was initialized in autologin extensions mode. ");
            }

            createGlobalIVRDataExchange(config);

            skillConfigManager = new SkillConfigManager(config);

            // Skill extensions drive the SMS XML validation, the list of skills still to process
            // and the monitoring done at the end of initialize.
            List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

            config.getProperty(PROP_FILE_AGENT_FEATURE_ACCESS_CODE, "");
            agentsLoggedInWithSkill = new LinkedList<>();
            agentSkillsToProcess = skillExtensions.stream()
                .map(AvayaSkillInfo::getExtension)
                .collect(Collectors.toList());
            logger.debug(getString("skillExtensions\t", skillExtensions));

            smsXmlDataValidator = new SmsXmlDataValidator(config, skillExtensions);
            initSmsXmlClient();

            // Reason codes must be in the mapping holder before polling starts, because statuses
            // are shown with their reason text.
            setupReasonCodes();

            boolean shouldPersistState = MainVerticle.appConfig.getBoolean("app.state.persist", true);

            // May return null. Every later use of pollAlgorithm in this class checks for null,
            // except the debug refresh and reconnect paths.
            pollAlgorithm = PollManager.getPollAlgorithm(config, mappingHolder, this);
            if (pollAlgorithm != null) {
                pollAlgorithm.initialize();
                logger.info("PollAlgorithm initialized");
            }

            skillReconnectionHandler = new SkillReconnectionHandler(this);

            CompletableFuture<Void> asyncTask;

            // Uses the same app.state.persist flag as isStateDbNeeded, so stateDb exists whenever
            // this branch runs.
            if (shouldPersistState) {
                AgentDbRetriever agentDbRetriever = stateDb.getAgentDbRetriever();
                logger.info("Querying State database to see if there are some agents and extensions.");
                List<AgentEntity> allDbAgentEntities = agentDbRetriever.getAllAgentsWithExtensions();

                AvayaRetrievalData avayaRetrievalData = new AvayaRetrievalData();
                avayaRetrievalData.smsXmlClient = smsXmlClient;
                avayaRetrievalData.agentSkillExtensions = skillExtensions;

                avayaAgentsRetriever = new AvayaAgentsRetriever(avayaRetrievalData);

                // Agent action events are transformed into database updates, and mapping events
                // into skill/agent/extension rows.
                AgentActionEventTransformer agentActionEventTransformer =
                    new AgentActionEventTransformer(stateDb, databaseUpdater, mappingHolder, extensionAgentMap);
                psEventListener.addEventTransformer(agentActionEventTransformer);
                SkillAgentExtensionMappingTransformer skillAgentExtensionMappingTransformer =
                    new SkillAgentExtensionMappingTransformer(databaseUpdater);
                psEventListener.addEventTransformer(skillAgentExtensionMappingTransformer);

                // Replays mappings from the stored agents before the listener is attached to the
                // updater.
                fillSkillMapping(allDbAgentEntities);

                databaseUpdater.setPsEventListener(psEventListener);

                dataRetrievalType = DataRetrievalType.TCC_DB;

                // The database read runs on the common fork-join pool so initialize can return
                // before it finishes.
                Runnable retrieveDbInfoRunnable = () -> retrieveDbAgentsInfo(allDbAgentEntities);

                asyncTask = CompletableFuture.runAsync(retrieveDbInfoRunnable);
            } else {
                // An already completed future makes thenRun below run at once on the calling
                // thread.
                asyncTask = CompletableFuture.completedFuture(null);
            }

            // Runs only after the agent restore, so the first HA snapshot already holds the
            // restored agents and skill monitoring starts from that state.
            asyncTask.thenRun(() -> {
                if (shouldPersistState) {
                    if (haDbCommandSender != null) {
                        SaveAgentsChangesCommand dbSnapshot = stateDb.createDbSnapshot();
                        logger.info("Created initial db snapshot.");
                        haDbCommandSender.addDbChangeToQueue(dbSnapshot);
                        logger.info("Added initial state db snapshot to sending queue.");
                    }
                }

                for (AvayaSkillInfo skillInfo : skillExtensions) {
                    // true asks the server which agents are logged in to each skill as soon as its
                    // listener is added.
                    monitorAndGetLoggedInAgentsForSkill(skillInfo.getExtension(), true);
                }
            });

            // Set before the async work finishes, so the status can show ACTIVE while skills are
            // still being monitored.
            aesStatus = TccStatus.Status.ACTIVE.getName();
            return true;
        } catch (Exception e) {
            logger.error("Failed to Initialize Avaya AES Adapter. Reason: ", e);
            return false;
        }
    }

    /**
     * For each stored agent that has a skill, sends one agent-only mapping event and then one
     * event per extension; agents without a skill are skipped.
     */
    private void fillSkillMapping(Collection<AgentEntity> allDbAgentEntities) {
        for (AgentEntity agent : allDbAgentEntities) {
            String agentId = agent.getLoginId();
            String skill = agent.getSkill();

            if (StringUtils.isEmpty(skill)) {
                logger.info("Ignoring agent {} as skill is not set yet", agentId);
                continue;
            }

            SkillAgentExtensionMappingEvent agentOnlyEvent = new SkillAgentExtensionMappingEvent(skill, agentId);
            psEventListener.handleEvent(agentOnlyEvent);

            for (ExtensionEntity extensionEntity : agent.getExtensions()) {
                String extension = extensionEntity.getId();
                SkillAgentExtensionMappingEvent skillAgentExtensionMappingEvent =
                    new SkillAgentExtensionMappingEvent(skill, extension, agentId);
                psEventListener.handleEvent(skillAgentExtensionMappingEvent);
            }
        }
    }

    /**
     * Only the primary server is required; a missing secondary means no second server is
     * available.
     */
    private void buildAvayaServers(Properties config) throws TccException {
        primaryAvayaAESServer = AvayaAESServer.buildPrimaryServer(config);
        if (!primaryAvayaAESServer.isValid()) {
            throw new TccException("Primary AES server is not configured", TccException.ErrorCode.INITIALIZATION_FAILED);
        }

        secondaryAvayaAESServer = AvayaAESServer.buildSecondaryServer(config);
        if (!secondaryAvayaAESServer.isValid()) {
            logger.info("No secondary server found");
        }
    }

    /**
     * Example: "4001,4002" monitors 4001 and then 4002; entries are not trimmed.
     */
    private void autologinExtensions(String autologinConfig) {
        String[] autologinExtensions = autologinConfig.split(",");

        for (String ext : autologinExtensions) {
            logger.debug("autologin with:" + ext);
            monitorExtension(ext);
            logger.debug("autologin done");
        }
    }

    /**
     * Loads every agent from the server through the SMS XML client, keeps them as entities in
     * allAvayaAgents and rebuilds the restart map from the logged-in agents; any failure is only
     * logged.
     */
    public void retrieveAndUpdateAvayaAgentsInfo() {
        if (smsXmlClient == null) {
            logger.info("Not using SMS XML client");
            return;
        }
        try {
            logger.info("Start getting all agents with extensions from Avaya AES...");
            long startTime = System.currentTimeMillis();

            List<AgentType> allAgentsTypes = avayaAgentsRetriever.getAllAgentTypes();
            allAvayaAgents = allAgentsTypes.stream()
                .map(AgentDbHelper::convertToAgent)
                .collect(Collectors.toList());

            List<AgentType> loggedInAgents = avayaAgentsRetriever.getLoggedInAgents(allAgentsTypes);
            // Replaced rather than cleared, so a reader holding the old map is not changed under
            // it.
            extensionAgentMapAfterRestart = new HashMap<>();

            loggedInAgents.forEach(this::updateAgentAndExtensionCollections);

            long endTime = System.currentTimeMillis();
            long timeDiff = (endTime - startTime) / 1000;
            logger.info("Finished getting all agents from Avaya AES... it took: {} seconds.", timeDiff);
        } catch (Exception ex) {
            logger.error("Exception occurred in retrieveAndUpdateAvayaAgentsInfo", ex);
        }
    }

    /**
     * Skips agents without an extension; when two agents report the same extension, the first one
     * stays in the map.
     */
    private void updateAgentAndExtensionCollections(AgentType agentType) {
        String extensionId = agentType.getExtension();

        if (StringUtils.isEmpty(extensionId)) {
            return;
        }

        AvayaAgent avayaAgent = extensionAgentMapAfterRestart.get(extensionId);
        if (avayaAgent == null) {
            avayaAgent = new AvayaAgent(extensionId, "", agentType.getLoginID());
            extensionAgentMapAfterRestart.put(extensionId, avayaAgent);
        }
    }

    /**
     * Rebuilds the restart map from stored agents using only the first extension of each agent;
     * entries missing a login ID or extension are left out, and the first agent per extension
     * wins.
     */
    private void retrieveDbAgentsInfo(List<AgentEntity> agentEntities) {
        logger.info("Start getting all agents with extensions from database...");
        long startTime = System.currentTimeMillis();
        stateDb.setAllDbAgents(agentEntities);
        extensionAgentMapAfterRestart = new HashMap<>();
        agentEntities.forEach(agentDb -> {
            String loginId = Optional.of(agentDb).map(AgentEntity::getLoginId).map(Object::toString).orElse(null);
            String extension = agentDb.getExtensions()
                .stream()
                .findFirst()
                .map(ExtensionEntity::getId)
                .map(Object::toString)
                .orElse(null);

            if (StringUtils.isNotEmpty(loginId) && StringUtils.isNotEmpty(extension)) {
                AvayaAgent avayaAgent = extensionAgentMapAfterRestart.get(extension);
                if (avayaAgent == null) {
                    avayaAgent = new AvayaAgent(extension, "", loginId);
                    extensionAgentMapAfterRestart.put(extension, avayaAgent);
                }
            }
            // Re-read for each entity, so after the loop the stored extension list is complete;
            // with no entities it is not set.
            stateDb.setAllDbExtensions(extensionDbRetriever.getAllExtensions());
        });

        long endTime = System.currentTimeMillis();
        long timeDiff = (endTime - startTime) / 1000;
        logger.info("Finished getting all agents from database... it took: {} seconds.", timeDiff);
    }

    /**
     * Synchronized with addExtensions and the other skill-list mutators so one skill's restore
     * does not interleave with another's.
     */
    public synchronized void processAgentsWithExtensions(LinkedList<String> extensionsWithSkill, String skill) {
        logger.info("Start processing agents that were logged in with skill: {}", skill);
        long processStartTime = System.currentTimeMillis();
        HashSet<String> extensionsWithSkillSet = new HashSet<>(extensionsWithSkill);
        // Keeps only restarted agents whose extension is in this skill's list; this local map
        // hides the field of the same name.
        Map<String, AvayaAgent> extensionAgentMap = extensionAgentMapAfterRestart
            .entrySet()
            .stream()
            .filter(extensionAgentEntry -> extensionsWithSkillSet.contains(extensionAgentEntry.getKey()))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        logger.info("Setting mappings between logged in users and their extensions...");

        // The username-to-extension cache is filled before events are emitted, so handlers can
        // already resolve the agent.
        extensionAgentMap.entrySet().forEach(this::updateAgentExtensionMapping);

        Map<String, String> extensionAgentLoginIdMap = new HashMap<>();
        extensionAgentMap.forEach((extension, agent) -> {
            extensionAgentLoginIdMap.put(extension, agent.getAgentID());

            psEventListener.handleEvent(new SkillAgentExtensionMappingEvent(skill, extension, agent.getAgentID()));
        });

        List<String> agentsLoggedInWithSkills = new LinkedList<>(extensionAgentLoginIdMap.values());

        if (pollAlgorithm != null) {
            logger.info("Adding to polling agents with ids: {}", agentsLoggedInWithSkills);
            // Agents logged in with a skill are polled with high priority so their status is known
            // quickly.
            pollAlgorithm.addAgentsToHighPriorityPolling(agentsLoggedInWithSkills);
            logger.info("Agents successfully added to high priority polling.");
        }

        logger.info("Start monitoring extensions from Avaya AES with skill: {}...", skill);
        long monitoringStartTime = System.currentTimeMillis();
        List<String> extensionsToMonitor = new LinkedList<>(extensionAgentMap.keySet());
        // Monitors the extensions and adds them to this skill's list.
        addExtensions(skill, extensionsToMonitor);
        long monitoringEndTime = System.currentTimeMillis();
        long timeDiff = (monitoringEndTime - monitoringStartTime) / 1000;
        logger.info("Finished monitoring extensions from Avaya AES with skill: {}... it took: {} seconds.",
            skill, timeDiff);

        // With the database as source these agents are already stored as logged in, so login
        // events are sent only when data came from the server.
        if (dataRetrievalType == DataRetrievalType.AVAYA_AES_SERVER) {
            logger.info("Adding log in events for logged in agents to the event queue...");

            for (Map.Entry<String, AvayaAgent> agentWithExtension : extensionAgentMap.entrySet()) {
                String extension = agentWithExtension.getKey();
                String agentId = agentWithExtension.getValue().getAgentID();
                logger.info("Adding login event to handle. agentId: {}, extension: {}", agentId, extension);

                psEventListener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(agentId, extension));
            }

            logger.info("Finished adding log in events to the event queue.");
        }

        long processEndTime = System.currentTimeMillis();
        timeDiff = (processEndTime - processStartTime) / 1000;

        logger.info("Finished processing agents that were logged in with skill: {}... it took: {} seconds.",
            skill, timeDiff);

        // Appended across skills; an agent in several skills is listed once per skill.
        agentsLoggedInWithSkill.addAll(agentsLoggedInWithSkills);
    }

    /**
     * Logs out every agent from allAvayaAgents whose login ID was not seen in any processed skill;
     * needs retrieveAndUpdateAvayaAgentsInfo and the skill processing to have run first.
     */
    public void sendLogoutEventsForAgents() {
        // avayaaes.sendlogoutevents defaults to true; with the database as source no logout events
        // are sent whatever this flag is.
        boolean sendLogoutEvents = MainVerticle.appConfig.getBoolean("avayaaes.sendlogoutevents", true);

        if ((dataRetrievalType == DataRetrievalType.AVAYA_AES_SERVER) && sendLogoutEvents) {
            logger.info("Adding logout events to psEventListener for agents who are not logged in "
                + "or are logged in but do not have at least one skill specified in the config.properties.");

            Set<String> agentsLoggedInWithSkillsSet = new HashSet<>(agentsLoggedInWithSkill);
            Set<String> agentsToLogout = allAvayaAgents.stream()
                .map(AgentEntity::getLoginId)
                .map(Object::toString)
                .filter(loginId -> !agentsLoggedInWithSkillsSet.contains(loginId))
                .collect(Collectors.toSet());

            for (String loginId : agentsToLogout) {
                psEventListener.handleEvent(AgentActionEvent.buildLogoutSuccessEvent(loginId));
            }

            logger.info("Adding logout events to psEventListener finished.");
        } else {
            logger.info("Sending logout events for agents who are not logged in "
                + "or are logged in but do not have at least one skill specified in the config.properties"
                + " will not be ran because DataRetrievalType is not AVAYA_AES_SERVER.");
        }
    }

    /**
     * Only a hot-standby node has a command processor, so this is meant for commands that reach
     * the standby.
     */
    @Override
    public void addDbChangeCommandToProcess(DbChangeCommand<?> command) {
        logger.info("Adding db change command with id : {} to process", command.getId());
        haDbCommandProcessor.addCommandToProcessInStateDb(command);
    }

    /**
     * Refreshes the cached user (with IVR data) and then maps its username to the given extension.
     */
    private void updateAgentExtensionMapping(String extension, Ccm.User user) {
        mappingHolder.updateUserCacheWithIvrData(user);
        mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(), extension));
    }

    /**
     * Builds a minimal user (username plus one extension) from a restored agent so the same cache
     * updates as a real login can be applied.
     */
    private void updateAgentExtensionMapping(Map.Entry<String, AvayaAgent> extensionAgentEntry) {
        String extension = extensionAgentEntry.getKey();
        String agentId = extensionAgentEntry.getValue().getAgentID();

        Ccm.Extension ccmExtension = Ccm.Extension
            .newBuilder()
            .setNumber(extension)
            .build();

        Ccm.User user = Ccm.User
            .newBuilder()
            .setUsername(agentId)
            .addExtensions(ccmExtension)
            .build();

        mappingHolder.updateUserCacheWithIvrData(user);
        mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(), extension));
    }

    /**
     * Case-insensitive choice: "Database", "ContextStore" and "Custom" get their own connectors;
     * any other value, including "", uses the simple connector.
     */
    private void createGlobalIVRDataExchange(Properties config)
        throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (IVRDataSource.equalsIgnoreCase("Database")) {
            globalIVRDataExchange = new MSSQLConnector(config);
        } else if (IVRDataSource.equalsIgnoreCase("ContextStore")) {
            globalIVRDataExchange = new BreezeContextStoreConnector(config);
        } else if (IVRDataSource.equalsIgnoreCase("Custom")) {
            globalIVRDataExchange = new CustomIVRDataExchange(config);
        } else {
            logger.debug("IVR Data Source: Simple");
            globalIVRDataExchange = new IVRDataSimple(config);
        }
    }

    /**
     * The client exists only when the SMS XML config validates; with no skills the client gets a
     * null skill.
     */
    private void initSmsXmlClient() {
        List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

        if (smsXmlDataValidator.validateSmlXmlData()) {
            AvayaSkillInfo anySkill = skillExtensions.stream().findAny().orElse(null);

            smsXmlClient = new SmsXmlClient(config, anySkill);
            agentManager = new AgentManager(smsXmlClient, skillExtensions);
        } else {
            logger.info("Not creating SmsXmlClient");
        }
    }

    /**
     * Looks up each service interface by its class name on the connected provider; callers must
     * call this again with a new provider after a reconnect, because the fields hold the old
     * provider's services.
     */
    public void createAllServices(ServiceProvider provider) throws Exception {
        logger.info("provider:, {}", provider);
        logger.info("final version: {}", provider.getNegotiatedAPIVersion());

        montSvcs = (MonitoringServices) provider
            .getService(MonitoringServices.class.getName());

        callControlSvcs = (CallControlServices) provider
            .getService(CallControlServices.class.getName());

        snapshotSvcs = (SnapshotServices) provider
            .getService(SnapshotServices.class.getName());

        callInfoSvcs = (CallInformationServices) provider
            .getService(CallInformationServices.class.getName());

        logicalDeviceFeatureServices = (LogicalDeviceFeatureServices) provider
            .getService(LogicalDeviceFeatureServices.class.getName());

        deviceServices = (DeviceServices) provider
            .getService(DeviceServices.class.getName());
    }

    /**
     * Pairs codes and reasons by position; codes beyond the reason list map to themselves.
     * Example: codes "1,2,3" and reasons "Lunch,Break" give 1 to Lunch, 2 to Break and 3 to 3.
     */
    private void setupReasonCodes() {
        logger.info("Setting up reason codes from config.");
        for (int i = 0; i < agentNotReadyStatesRC.size(); i++) {
            if (i < agentNotReadyStateReason.size()) {
                mappingHolder.addReasonCode(agentNotReadyStatesRC.get(i), agentNotReadyStateReason.get(i));
            } else {
                mappingHolder.addReasonCode(agentNotReadyStatesRC.get(i), agentNotReadyStatesRC.get(i));
            }
        }
    }

    @Override
    protected CommandResult swapCall(Ccm.Command command) {
        Map<String, String> commandArgumentMap = command.getCommandArgumentMap();

        String call1 = commandArgumentMap.get("call1");
        String call2 = commandArgumentMap.get("call2");

        try {
            // The ringing-call handler resolves both call IDs to calls and their common user
            // before any action is taken.
            DefaultCallSwapHandler handler = new RingingCallSwapHandler(call1, call2);

            logger.info("Hold call for Connection ID: {}", call1);
            holdPsCall(handler.getTenfoldCall1(), handler.getCommonUser(), null);

            logger.info("Retrieve call for Connection ID: {}", call2);
            retrievePsCall(handler.getTenfoldCall2(), handler.getCommonUser(), null);

            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (IllegalStateException e) {
            return new CommandResult(CommandResult.Status.FAIL, e.getMessage());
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

    /////////////User Services////////////////////
    @Override
    protected Collection getUsers() {
        // Builds one user per entry in extensionAgentMap, with the agent ID as both username and
        // ID and the agent's extension; any failure returns the users built so far.
        Collection<Ccm.User> users = new ArrayList<>();

        try {
            if (extensionAgentMap != null) {
                for (AvayaAgent agent : extensionAgentMap.values()) {
                    Ccm.Extension extension = Ccm.Extension.newBuilder()
                        .setNumber(agent.getExtension())
                        .build();

                    Ccm.User user = Ccm.User.newBuilder()
                        .setUsername(agent.getAgentID())
                        .setFirstName(agent.getName())
                        .setId(agent.getAgentID())
                        .addExtensions(extension)
                        .build();

                    users.add(user);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve Users: ", e);
        }

        logger.debug("getUsers returning {} users", users.size());
        return users;
    }

    @Override
    protected Collection getExtensions() {
        return null;
    }

    /////////////Devices Services////////////////////

    @Override
    protected Collection getDevices() {
        return null;
    }

    /**
     * The station is stored even when connectStation reports a missing extension, so later lookups
     * find it; an exception from init stops before storing.
     */
    private TccException.ErrorCode createNewStation(String extension, ServiceProvider provider) throws Exception {
        AvayaStation station = new AvayaStation(this);
        logger.info("Creating new station.");
        TccException.ErrorCode errorCode = connectStation(station, extension, provider);
        stations.put(extension, station);
        logger.info("Station created: {}", station);

        return errorCode;
    }

    /**
     * Initializes the station on the given provider and subscribes its listener; returns
     * EXTENSION_DOES_NOT_EXIST for an invalid device, null on success.
     */
    private TccException.ErrorCode connectStation(AvayaStation station, String extension,
                                                  ServiceProvider provider) throws Exception {
        station.init(callServer, extension, provider);
        logger.debug("Startup using switch = {}, ext = {}", callServer, extension);

        try {
            addListeners(station, Ccm.Extension.newBuilder().setNumber(extension).build());
        } catch (InvalidDeviceIDException invalidDeviceIDException) {
            logger.warn("The extension {} does not exist, ignoring it", extension, invalidDeviceIDException);

            return TccException.ErrorCode.EXTENSION_DOES_NOT_EXIST;
        }

        return null;
    }

    /**
     * Reuses an existing station when the extension is known and re-monitoring works; otherwise
     * creates a new station that replaces any old entry. Exceptions are logged and the method then
     * returns null.
     */
    private TccException.ErrorCode monitorExtension(String extension) {
        TccException.ErrorCode errorCode = null;
        try {
            AvayaStation station = stations.get(extension);

            // Both the list and a stored station are needed; a failed re-monitor falls through to
            // creating a fresh station.
            if (listOfTenfoldExtension.contains(extension) && station != null
                && tryToRemonitorExtension(extension, stations.get(extension))) {
                return null;
            }
            errorCode = createNewStation(extension, providerManager.getProvider());
            // Reached only when createNewStation returns, so the extension is listed even when the
            // error code shows it does not exist.
            addToListofTenfoldExtension(extension);
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to monitor extension user: {}, Reason: ", extension, e);
        }

        return errorCode;
    }

    /**
     * Returns true whatever registration state comes back; only an invalid device ID makes it
     * re-monitor and return that result.
     */
    public boolean isDeviceRegistered(String extension) throws Exception {
        AvayaStation station = stations.get(extension);

        try {
            logger.info("Device validation for extension: {}", extension);
            RegistrationState registrationState = station.isRegistered();

            logger.info("Device registration state: {}", registrationState);

            return true;
        } catch (InvalidDeviceIDException e) {
            logger.error("Device id is invalid. Trying to re-assign device id.", e);
            return tryToRemonitorExtension(extension, station);
        }
    }

    public boolean tryToRemonitorExtension(String extension) throws Exception {
        AvayaStation station = stations.get(extension);

        return tryToRemonitorExtension(extension, station);
    }

    /**
     * Order matters: the old listener is unsubscribed before the station gets a new device, and
     * the new listener must be on that new device before registration is checked.
     */
    private boolean tryToRemonitorExtension(String extension, AvayaStation station) throws Exception {
        try {
            removeListeners(station);
            station.reInitialize();
            addListeners(station, Ccm.Extension.newBuilder().setNumber(extension).build());
            RegistrationState registrationState = station.isRegistered();
            logger.info("Device registration state: {}", registrationState);

            return true;
        } catch (InvalidDeviceIDException e) {
            logger.error("Device id is invalid", e);

            return false;
        }
    }

    /**
     * Both the first extension and the username must be all digits; commons-lang3 treats "" as not
     * numeric, so empty values are rejected too. Example: extension "40A1" fails.
     */
    private void verifyUser(Ccm.User user) throws TccException {
        if (!StringUtils.isNumeric(user.getExtensions(0).getNumber())) {
            throw new TccException("Extension is not a number", TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
        if (!StringUtils.isNumeric(user.getUsername())) {
            throw new TccException("Agent id is not a number", TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }

    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        verifyUser(user);
        // The PIN may be empty or all digits; "12a" is rejected with WRONG_CREDENTIALS.
        if (!StringUtils.isNumeric(user.getPassword()) && StringUtils.isNotEmpty(user.getPassword())) {
            throw new TccException("Agent PIN is not a number or is not empty",
                TccException.ErrorCode.WRONG_CREDENTIALS);
        }

        String username = user.getUsername();
        String extension = user.getExtensions(0).getNumber();
        logger.info("Logging in user: {} with extension: {}", username, extension);

        // The station must exist before the related-device checks below, which read it.
        TccException.ErrorCode errorCode = monitorExtension(extension);
        if (errorCode != null) {
            throw new TccException(errorCode);
        }
        checkIfOtherAgentUsesExtension(user);
        String loggedInExtension = findLoggedInExtensionForAgent(user);

        try {
            // Skips the login request when the agent is already on this extension, but still polls
            // and emits the events.
            if (!extension.equals(loggedInExtension)) {
                logger.info("Attempting to log user: {}", username);

                if (StringUtils.isNotEmpty(agentFeatureAccessAgentCode)) {
                    loginAgentByAccessAgentCode(user);
                } else {
                    agentLogin(user, user.getPassword());
                }
            } else {
                logger.info("Agent: {} was already logged in to a correct extension: {}", username, extension);
            }

            // A single poll requests a fresh status for this agent so waitForStatusUpdate can see
            // the login.
            doSinglePoll(username);

            Map<String, String> userDetailMap = user.getUserDetailMapMap();

            String ivrUserName = userDetailMap.get("username");
            String ivrLanguage = userDetailMap.get("language");

            IvrData ivrData = new IvrData(ivrLanguage, ivrUserName);
            logger.info("ivrUserName: {}, ivrLanguage: {}", ivrUserName, ivrLanguage);

            updateAgentExtensionMapping(extension, user);

            // Stores the IVR language and username on a clone of the agent's entity so the cached
            // entity is not changed before the save.
            if (stateDb != null) {
                AgentEntity agentEntityToUpdate = stateDb.getAllDbAgents().stream()
                    .filter(agentDb -> agentDb.getLoginId().equals(user.getUsername()))
                    .findFirst()
                    .orElse(null);

                if (agentEntityToUpdate != null) {
                    AgentEntity newAgent = (AgentEntity) agentEntityToUpdate.clone();
                    newAgent.setIvrData(ivrData);
                    databaseUpdater.saveAgentChanges(newAgent, true, false);
                }
            }

            StatusReasonCodePair agentStatus = mappingHolder.getStatusByAgent(username);
            // Waits about one second at most; a null or OFFLINE status afterwards is treated as
            // wrong credentials.
            waitForStatusUpdate(agentStatus, user);
            StatusReasonCodePair afterLoginStatus = mappingHolder.getStatusByAgent(user.getUsername());
            logger.info("afterLoginStatus: {}", (afterLoginStatus == null) ? "null" : afterLoginStatus.getStatus());
            if (afterLoginStatus == null || afterLoginStatus.getStatus().equals(AgentStatusType.OFFLINE.getName())) {
                logger.debug("afterLoginStatus is null or OFFLINE. This probably means "
                    + "that agent polling is currently not working correctly or the entered login "
                    + "credentials are invalid.");
                throw new TccException("Wrong credentials for {}", TccException.ErrorCode.WRONG_CREDENTIALS);
            }

            String status = afterLoginStatus.getStatus();
            // Puts the extension in the first configured skill so it shows in directories and
            // queues.
            addExtensionToDefaultSkill(user);

            psEventListener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(username, extension));
            psEventListener.handleEvent(new AgentStatusEvent(username, status, afterLoginStatus.getReasonCode()));

            logger.info("Sending new events to log in Agent {} with status {}", username, status);
        } catch (Exception e) {
            logger.error("Failed to Login user: {}, Reason: ", username, e);
            // Polls again after a failure so the cached status reflects what actually happened on
            // the server.
            doSinglePoll(username);
            AvayaErrorHandler.handleException(e);
            if (e instanceof TccException) {
                throw (TccException) e;
            }
            throw new TccException("Login failed", TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }

    /**
     * Fails with EXTENSION_IN_USE when another agent is logged in on this extension, and maps a
     * missing device to EXTENSION_DOES_NOT_EXIST; if the extension already has an agent entry, its
     * name is refreshed from the user.
     */
    private void checkIfOtherAgentUsesExtension(Ccm.User user) throws TccException {
        String extension = user.getExtensions(0).getNumber();
        String username = user.getUsername();
        AvayaStation station = getStation(extension);

        try {
            String loggedInAgent = station.getRelatedDevice(station.getDeviceID(), DeviceType.LOGICALAGENT);
            if (StringUtils.isNotEmpty(loggedInAgent) && !loggedInAgent.equals(username)) {
                logger.info("There is already agent {} logged in to {} extension", loggedInAgent, extension);

                throw new TccException("Extension in use: " + extension,
                    TccException.ErrorCode.EXTENSION_IN_USE);
            }
        } catch (TccException tccException) {
            if (tccException.getCode() == TccException.ErrorCode.DEVICE_DOES_NOT_EXIST) {
                throw new TccException(TccException.ErrorCode.EXTENSION_DOES_NOT_EXIST);
            }

            throw tccException;
        }

        AvayaAgent agent = extensionAgentMap.get(extension);

        if (agent != null) {
            agent.setName(user.getFirstName());

            addToExtensionAgentMap(extension, agent);
        }
    }

    /**
     * Polls the cached status with doubling sleeps of 4, 8, 16 … 512; elapsed time reaches 1020
     * after the eighth sleep, which passes 1000 and ends the wait.
     */
    private void waitForStatusUpdate(StatusReasonCodePair status, Ccm.User user) {
        long elapsedTimeMs = 0;
        long delayMs = 4;
        while (status == null || status.getStatus().equals(AgentStatusType.OFFLINE.getName())) {
            SleepUtil.sleep(delayMs);
            status = mappingHolder.getStatusByAgent(user.getUsername());
            elapsedTimeMs += delayMs;
            delayMs *= 2;
            logger.debug("Thread waiting for async status change");

            if (elapsedTimeMs > 1000) {
                logger.debug("Timed out waiting for async status change");
                break;
            }
        }
    }

    /**
     * Synchronized and checked before adding so the plain ArrayList holds each extension once.
     */
    public synchronized void addToListofTenfoldExtension(String extension) {
        if (!listOfTenfoldExtension.contains(extension)) {
            listOfTenfoldExtension.add(extension);
        }
    }

    /**
     * Reads the first agent state entry; when the agent is logged on, returns the first info
     * item's state, otherwise AGENTNULL.
     */
    private AgentState getAgentStatus(String agentId) throws Exception {
        DeviceID deviceID = getDeviceID(agentId);

        GetAgentState getAgentState = new GetAgentState();
        getAgentState.setDevice(deviceID);

        GetAgentStateResponse agentStateResponse = logicalDeviceFeatureServices.getAgentState(getAgentState);

        AgentStateEntry agentStateEntry = agentStateResponse.getAgentStateList().getAgentStateEntry(0);
        if (agentStateEntry.getLoggedOnState()) {
            return agentStateEntry.getAgentStateEntryAgentInfo().getAgentInfoItem(0).getAgentState();
        }

        return AgentState.AGENTNULL;
    }

    @Override
    protected void logoutUser(Ccm.User user) throws TccException {
        verifyUser(user);
        try {
            // The station must be monitored because agentLogout reads its device ID.
            monitorExtension(user.getExtensions(0).getNumber());
            mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(),
                user.getExtensions(0).getNumber()));
            if (StringUtils.isEmpty(agentFeatureLogoutAccessAgentCode)) {
                agentLogout(user);
            } else {
                logoutAgentByAccessAgentCode(user);
            }
            doSinglePoll(user.getUsername());
        } catch (Exception e) {
            // Errors here are logged and not thrown, so the state check below decides the result.
            logger.error("Failed to Logout user: {}, extension: {}, Reason: ",
                user.getUsername(), user.getExtensions(0).getNumber(), e);
            doSinglePoll(user.getUsername());
            AvayaErrorHandler.handleException(e);
        }

        try {
            if (getAgentStatus(user.getUsername()) == AgentState.AGENTNULL) {
                AgentActionEvent logoutEvent = AgentActionEvent.buildLogoutSuccessEvent(
                    user.getUsername(), user.getExtensions(0).getNumber());

                psEventListener.handleEvent(logoutEvent);

                return;
            }
        } catch (Exception e) {
            logger.error("Checking for agent status for agent: {} failed", user.getUsername(), e);
        }

        throw new TccException("Agent logout failed", TccException.ErrorCode.AGENT_LOGOUT_FAILED);
    }

    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) throws Exception {
        try {
            MakeCall callRequest = new MakeCall();
            logger.debug("originateCall enter with: " + extension.getNumber() + " phoneToCall:" + phoneToCall + getString("\nextension", extension));
            AvayaStation station = getStation(extension);
            if (station == null) {
                throw new TccException("Avaya station doesn't exist for this extension",
                    TccException.ErrorCode.AGENT_LOGIN_FAILED);
            }
            callRequest.setCallingDevice(station.getDeviceID());

            // The dialed number goes through the same device ID lookup as an extension.
            callRequest.setCalledDirectoryNumber(getDeviceID(phoneToCall));

            MakeCallResponse callResponse = callControlSvcs.makeCall(callRequest);
            logger.debug("make call response " + callResponse);
            if (!(StringUtils.isEmpty(agentFeatureLogoutAccessAgentCode))
                ||
                !(StringUtils.isEmpty(agentFeatureAccessAgentCode))) {
                AvayaStation avayaStation = getStation(extension);
                String callId = callResponse.getCallingDevice().getCallID();
                // A null call means the station is not tracking this call, which is how a
                // feature-code call shows up here.
                AvayaCall avayaCall = avayaStation.getCall(callId);
                if (avayaCall == null) {
                    // Cleared only when the dialed number contains a feature code and the calling
                    // device belongs to this extension; failure to clear does not fail the dial.
                    if (((StringUtils.isNotEmpty(agentFeatureAccessAgentCode) && phoneToCall.contains(agentFeatureAccessAgentCode))
                        || (StringUtils.isNotEmpty(agentFeatureLogoutAccessAgentCode) && phoneToCall.contains(agentFeatureLogoutAccessAgentCode)))
                        && (callResponse.getCallingDevice().getDeviceID().getContent().contains(extension.getNumber()))) {
                        try {
                            hangupUnknownCall(callResponse.getCallingDevice(), "hangupCall from agent access code feature");
                        } catch (Exception e) {
                            logger.debug("Hangup of FAC call failed, continuing login process - {}", e.getClass().getSimpleName());
                        }
                    }
                }
            }
        } catch (ResourceBusyException e) {
            logger.error("Extension has ongoing call, failed to make call from from: {} to {}", extension.getNumber(), phoneToCall, e);
            AvayaErrorHandler.handleException(e);
            throw new TccException(TccException.ErrorCode.CALL_IN_PROGRESS);
        } catch (CallingDeviceOutOfServiceException e) {
            logger.error("Extension {} has no active stations", extension.getNumber(), e);
            AvayaErrorHandler.handleException(e);
            throw new TccException(TccException.ErrorCode.NO_ACTIVE_STATIONS);
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to make call from: {} to {}", extension.getNumber(), phoneToCall, e);
            throw e;
        }
    }

    @Override
    protected void answerCall(AvayaCall callHandle, Ccm.User user) {
        Ccm.Extension extension = super.getAnyExtension(user);
        if (extension != null) {
            try {
                logger.debug("Answering Call enter with " + extension);
                AnswerCall request = new AnswerCall();
                logger.debug("getCurrentRinging(): {}", getStation(extension).getCurrentRinging());
                request.setCallToBeAnswered(getStation(extension).getCurrentRinging().getConnection());

                AnswerCallResponse answerCallResponse = callControlSvcs.answerCall(request);
                logger.debug("answer call response " + answerCallResponse);
            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);
                logger.error("Failed to Answer call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
            }
        } else {
            logger.error("Failed to Answer call Avaya Call: {}. Reason: Not found extension", callHandle);
        }
    }

    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) throws Exception {
        logger.warn("Making call using Avaya from {} to {} using device {}. Device is ignored.",
            extension.getNumber(), phoneToCall, device);
        originateCall(extension, phoneToCall);
    }

    @Override
    protected void holdCall(AvayaCall callHandle, Ccm.User user, Ccm.Endpoint holdTarget) {

        Ccm.Extension extension = super.getAnyExtension(user);
        if (extension != null) {
            logger.debug(getString("holdCall", extension));
            String extensionNumber = extension.getNumber();
            try {
                logger.debug("Hold Call ");
                HoldCall request = new HoldCall();
                String callID = callHandle.getCallID();
                // Null when the station or its established call is missing, which sends the call
                // to the inbound branch.
                String extensionNumberFromEstablishedEvent = Optional
                    .ofNullable(getStation(extension))
                    .map(s -> s.getEstablishedCall(callID))
                    .map(EstablishedEvent::getCallingDevice)
                    .map(ExtendedDeviceID::getDeviceIdentifier)
                    .map(DeviceID::getExtension)
                    .orElse(null);
                ConnectionID id;
                if (callHandle.isIfInConference()) {
                    logger.debug("Call to be held is in conference");
                    id = callHandle.getConnConference();
                } else if (extensionNumber.equalsIgnoreCase(extensionNumberFromEstablishedEvent)) {
                    logger.debug("outbound");
                    id = new ConnectionID();
                    id.setCallID(getStation(extension).getEstablishedCall(callID).getEstablishedConnection().getCallID());
                    LocalDeviceID localID = new LocalDeviceID();
                    localID.setContent(getStation(extension).getEstablishedCall(callID).getCallingDevice().getDeviceIdentifier().getContent());
                    id.setDeviceID(localID);
                } else {
                    logger.debug("inbound");
                    // A connection saved on the call wins; a call still ringing uses the initiated
                    // connection, and a connected call uses the established one.
                    if (callHandle.getConnectionID() != null) {
                        logger.info("Taking connection id for hold from previously saved one");
                        id = callHandle.getConnectionID();
                    } else if (!callHandle.isCallConnected()) {
                        id = callHandle.getInitiatedConnection();
                        logger.debug("ConnectionId for hold call: {} with Ringing status, extension: {}", callID, extensionNumber);
                    } else {
                        id = getStation(extension).getEstablishedCall(callID).getEstablishedConnection();
                    }
                }

                // A valid hold target means holding every conference party instead of one
                // connection.
                if (!super.isValidEndpoint(holdTarget)) {
                    logger.debug("connection for hold call :\n" + getString("\tid", id));
                    request.setCallToBeHeld(id);

                    HoldCallResponse holdCallResponse = callControlSvcs.holdCall(request);
                    logger.debug("holdCall response " + holdCallResponse);
                } else {
                    logger.debug("Holding call for all conference parties, endpointTarget = {}", holdTarget);
                    holdAllParties(extension, callHandle);
                }

            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);
                logger.error("Failed to Hold call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
            }
        } else {
            logger.error("Failed to Answer call: {}. Reason: Not found extension", callHandle);
        }
    }

    /**
     * When this station's copy of the call has no connection list, uses the other party's station.
     * Example: on 4001 with caller 4002, the list is read from 4002's station.
     */
    private void holdAllParties(Ccm.Extension extension, AvayaCall callHandle) {
        if (getStation(extension).getCall(callHandle.getCallID()).getConnections() == null) {
            String parentExtension;
            if (!extension.getNumber().equals(getStation(extension).getCall(callHandle.getCallID()).getCallingParty())) {
                parentExtension = getStation(extension).getCall(callHandle.getCallID()).getCallingParty();
            } else {
                parentExtension = getStation(extension).getCall(callHandle.getCallID()).getCalledParty();
            }
            extension = Ccm.Extension.newBuilder().setNumber(parentExtension).build();
        }
        ConnectionListItem[] connectionListItems = getStation(extension)
            .getCall(callHandle.getCallID())
            .getConnections()
            .getConnectionListItem();
        holdConferenceParties(connectionListItems);
    }

    /**
     * One request object is reused for all items; a failure on one item is logged and the rest are
     * still held.
     */
    private void holdConferenceParties(ConnectionListItem[] connectionListItems) {
        logger.debug("Hold conference call ");
        HoldCall request = new HoldCall();
        ConnectionID id = new ConnectionID();
        for (ConnectionListItem connectionListItem : connectionListItems) {
            id = connectionListItem.getNewConnection();
            logger.debug("Connection for hold call:\n{}", getString("\tid", id));
            request.setCallToBeHeld(id);
            try {
                HoldCallResponse holdCallResponse = callControlSvcs.holdCall(request);
                logger.debug("holdCall response " + holdCallResponse);
            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);

                logger.error("Failed to hold call remaining party in conference", e);
            }
        }
    }

    @Override
    protected void retrieveCall(AvayaCall callHandle, Ccm.User user, Ccm.Endpoint retrieveTarget) {
        Ccm.Extension extension = super.getAnyExtension(user);
        if (extension != null) {
            String extensionNumber = extension.getNumber();
            try {
                logger.debug("Retrieve Call ");
                RetrieveCall request = new RetrieveCall();
                String callID = callHandle.getCallID();
                AvayaStation station = getStation(extension);
                String extensionNumberFromEstablishedEvent = Optional
                    .ofNullable(station)
                    .map(s -> s.getEstablishedCall(callID))
                    .map(EstablishedEvent::getCallingDevice)
                    .map(ExtendedDeviceID::getDeviceIdentifier)
                    .map(DeviceID::getExtension)
                    .orElse(null);
                ConnectionID id;
                if (callHandle.isIfInConference()) {
                    logger.debug("Call to be retrieved is in conference");
                    id = callHandle.getConnConference();
                } else if (extensionNumber.equalsIgnoreCase(extensionNumberFromEstablishedEvent)) {
                    logger.debug("outbound");
                    id = new ConnectionID();
                    id.setCallID(getStation(extension).getEstablishedCall(callID).getEstablishedConnection().getCallID());
                    LocalDeviceID localID = new LocalDeviceID();
                    localID.setContent(getStation(extension).getEstablishedCall(callID).getCallingDevice().getDeviceIdentifier().getContent());
                    id.setDeviceID(localID);
                } else {
                    logger.debug("inbound");
                    if (callHandle.getConnectionID() != null) {
                        logger.info("Taking connection id for retrieve from previously saved one");
                        id = callHandle.getConnectionID();
                    } else if (!callHandle.isCallConnected()) {
                        id = callHandle.getInitiatedConnection();
                        logger.debug("ConnectionId for retrieve call: {} with Ringing status, extension: {}", callID, extensionNumber);
                    } else {
                        id = getStation(extension).getEstablishedCall(callID).getEstablishedConnection();
                    }
                }

                if (!super.isValidEndpoint(retrieveTarget)) {
                    request.setCallToBeRetrieved(id);
                    callControlSvcs.retrieveCall(request);
                } else {
                    logger.debug("Holding call for all conference parties, endpointTarget = {}", retrieveTarget);
                    retrieveAllParties(extension, callHandle);
                }
            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);
                logger.error("Failed to retrieve call Extension: {}, Avaya Call: {}", extensionNumber, callHandle, e);
            }
        } else {
            logger.error("Failed to retrieve call: {}. Reason: Not found extension", callHandle);
        }
    }

    /**
     * Uses the same parent-station fallback as holdAllParties before reading the connection list.
     */
    private void retrieveAllParties(Ccm.Extension extension, AvayaCall callHandle) {
        if (getStation(extension).getCall(callHandle.getCallID()).getConnections() == null) {
            String parentExtension;
            if (!extension.getNumber().equals(getStation(extension).getCall(callHandle.getCallID()).getCallingParty())) {
                parentExtension = getStation(extension).getCall(callHandle.getCallID()).getCallingParty();
            } else {
                parentExtension = getStation(extension).getCall(callHandle.getCallID()).getCalledParty();
            }
            extension = Ccm.Extension.newBuilder().setNumber(parentExtension).build();
        }
        ConnectionListItem[] connectionListItems = getStation(extension)
            .getCall(callHandle.getCallID())
            .getConnections()
            .getConnectionListItem();
        retrieveConferenceParties(connectionListItems);
    }

    /**
     * Retrieves each party in turn; one failure is logged and does not stop the rest.
     */
    protected void retrieveConferenceParties(ConnectionListItem[] connectionListItems) {
        logger.debug("Retrieve conference call");
        RetrieveCall request = new RetrieveCall();
        ConnectionID id = new ConnectionID();
        for (ConnectionListItem connectionListItem : connectionListItems) {
            id = connectionListItem.getNewConnection();
            logger.debug("Connection for retrieve call:\n{}", getString("\tid", id));
            request.setCallToBeRetrieved(id);
            try {
                RetrieveCallResponse retrieveCallResponse = callControlSvcs.retrieveCall(request);
                logger.debug("Retrieve call response {}", retrieveCallResponse);
            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);

                logger.error("Failed to retrieve call remaining party in conference", e);
            }
        }
    }

    @Override
    protected void hangupCall(AvayaCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {

        Ccm.Extension extension = super.getAnyExtension(user);
        // The snapshot only writes debug logs, so it runs only with trace logging on.
        if (extension != null && logger.isTraceEnabled()) {
            snapshotDeviceAndCalls(extension.getNumber());
        }
        if (extension != null) {
            logger.debug("Hangup call {}, extension {}", callHandle, extension);
            // From here callHandle is the station's copy of the call, which holds the latest
            // connection data.
            callHandle = getStation(extension).getCall(callHandle.getCallID());

            try {
                if (super.isValidEndpoint(endpointTarget) && callHandle.getConnections() != null) {
                    logger.debug("conference hangup for target: {}", endpointTarget.getName());

                    getConnectionToHangupFromTarget(callHandle, endpointTarget);
                    ClearConnection clearConnection = getConnectionToHangupFromTarget(callHandle, endpointTarget);
                    callControlSvcs.clearConnection(clearConnection);
                } else if (callHandle.isIfInConference()) {

                    ClearConnection clearConnection = new ClearConnection();
                    logger.debug("conference hangup");
                    clearConnection.setConnectionToBeCleared(callHandle.getConnConference());
                    logger.debug(getString("hangupCall by hand over button, {}", clearConnection));
                    callControlSvcs.clearConnection(clearConnection);
                } else {
                    ClearConnection clearConnectionRequest = new ClearConnection();
                    // A call marked for removal after handover has its middle leg cleared: before
                    // the merge there is no connection list yet, after it there is.
                    AvayaCall parentCallToBeRemovedAfterHandover = callHandle.getParentCallToBeRemovedAfterHandover();
                    if (parentCallToBeRemovedAfterHandover != null) {
                        if (callHandle.getConnections() == null) {
                            clearMiddleConnectionBeforeMerge(callHandle, extension.getNumber());
                        } else {
                            clearMiddleConnectionAfterMerge(callHandle);
                        }
                    } else if (callHandle.getConnConference() != null) {
                        logger.debug("hangup conference call request {}", clearConnectionRequest);
                        clearConnectionRequest.setConnectionToBeCleared(callHandle.getConnConference());
                        callControlSvcs.clearConnection(clearConnectionRequest);
                    } else if (callHandle.getDeliveredEvent() != null
                        && callHandle.getDeliveredEvent().getCause() != null
                        && (callHandle.getDeliveredEvent().getCause() == EventCause.DESTNOTOBTAINABLE
                        || callHandle.getDeliveredEvent().getCause() == EventCause.REORDERTONE)) {
                        AvayaStation avayaStation = getStation(extension);
                        String callId = callHandle.getCallID();
                        AvayaCall avayaCall = avayaStation.getCall(callId);
                        hangupUnknownCall(avayaCall.getConnection(),
                            "hangupCall from visible unknown calls feature");
                    } else {
                        logger.debug("normal hangup");
                        clearConnectionRequest.setConnectionToBeCleared(callHandle.getConnection());
                        callControlSvcs.clearConnection(clearConnectionRequest);
                    }
                }
            } catch (Exception e) {
                AvayaErrorHandler.handleException(e);
                logger.error("Failed to Hangup call Extension: {}, Avaya Call: {} will try to use ClearCall",
                    extension.getNumber(), callHandle, e);

                tryToHandleHangupException(extension, callHandle);
            }
        } else {
            logger.error("Failed to hangup call: {}. Reason: Not found extension", callHandle);
        }
    }

    /**
     * Returns a request for the first connection whose endpoint extension equals the target name.
     */
    private ClearConnection getConnectionToHangupFromTarget(AvayaCall callHandle, Ccm.Endpoint endpointTarget) {
        String extensionTarget = endpointTarget.getName();
        ClearConnection clearConnection = new ClearConnection();

        Enumeration<ConnectionListItem> connectionItems = callHandle.getConnections()
            .enumerateConnectionListItem();

        while (connectionItems.hasMoreElements()) {
            ConnectionListItem item = connectionItems.nextElement();
            String targetString = item.getEndpoint().getDeviceID().getExtension();
            if (targetString.equals(extensionTarget)) {
                clearConnection.setConnectionToBeCleared(item.getNewConnection());
                logger.debug("Target extension for hangup from conference {}", targetString);
                break;
            }
        }
        return clearConnection;
    }

    /**
     * Returns the extensions of the other parties on every call at this extension, skipping the
     * extension itself; a party on two calls appears twice, and a failed call snapshot only skips
     * that call.
     */
    private Collection<String> snapshotDeviceAndCalls(String extension) {
        Collection<String> connectedPhoneNumbers = new ArrayList<>();
        try {
            SnapshotDevice snapshotDevice = new SnapshotDevice();
            snapshotDevice.setSnapshotObject(getStation(extension).getDeviceID());

            SnapshotDeviceResponse snapshotDeviceResponse = snapshotSvcs.snapshotDevice(snapshotDevice);
            logger.debug("Snapshot device returning: {}", AvayaUtil.logObjStr(snapshotDeviceResponse));

            Optional<SnapshotDeviceResponseInfo[]> connectionsList = Optional
                .ofNullable(snapshotDeviceResponse.getCrossRefIDorSnapshotDeviceData())
                .map(CrossRefIDorSnapshotDeviceData::getSnapshotData)
                .map(SnapshotDeviceDataList::getSnapshotDeviceResponseInfo);

            // A device with no snapshot data has no calls, so an empty list is returned.
            if (!connectionsList.isPresent()) {
                return connectedPhoneNumbers;
            }

            for (SnapshotDeviceResponseInfo connection : connectionsList.get()) {
                SnapshotCall snapshotCall = new SnapshotCall();
                snapshotCall.setSnapshotObject(connection.getConnectionIdentifier());

                try {
                    SnapshotCallResponse snapshotCallResponse = snapshotSvcs.snapshotCall(snapshotCall);
                    logger.debug("Snapshot call returning: {}", AvayaUtil.logObjStr(snapshotCallResponse));

                    SnapshotCallResponseInfo[] callParties = snapshotCallResponse.getCrossRefIDorSnapshotCallData()
                        .getSnapshotData()
                        .getSnapshotCallResponseInfo();

                    for (SnapshotCallResponseInfo callParty : callParties) {
                        String extractedExtension = AvayaUtil.getExtension(callParty.getDeviceOnCall());

                        if (StringUtils.isNotEmpty(extractedExtension) && !extractedExtension.equals(extension)) {
                            connectedPhoneNumbers.add(extractedExtension);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Snapshot call failed for {}", extension, e);
                }
            }
        } catch (Exception e) {
            logger.error("Snapshot device failed for {}", extension, e);
        }

        return connectedPhoneNumbers;
    }

    /**
     * Clears the established connection when known, else the call's own one; if that fails,
     * retries from a call snapshot and throws HANGUP_FAILING when that also fails.
     */
    private void clearMiddleConnectionBeforeMerge(AvayaCall callHandle, String extension) throws TccException {
        logger.debug("Hangup middle call before merge");
        EstablishedEvent establishedEvent = getStation(extension).getEstablishedCall(callHandle.getCallID());
        boolean clearConnectionResult;
        if (establishedEvent == null) {
            // no established event yet: clear the call's own connection
            clearConnectionResult = clearConnection(callHandle.getConnection());
        } else {
            clearConnectionResult = clearConnection(establishedEvent.getEstablishedConnection());
        }
        if (!clearConnectionResult) {
            logger.debug("Hangup using saved connection failed will try to use connection from snapshot call");
            if (!clearMiddleConnectionUsingConnectionFromSnapshot(callHandle.getConnection(),
                callHandle.getCalledParty())) {
                throw new TccException("Hangup from snapshot failed", TccException.ErrorCode.HANGUP_FAILING);
            }
        }
    }

    /**
     * Clears the connection whose endpoint is the called party, else the second item in the list;
     * if neither clears, it falls back to the call snapshot, whose result is not checked.
     */
    private void clearMiddleConnectionAfterMerge(AvayaCall callHandle) {
        logger.debug("Hangup middle call after merge");
        logger.debug("Called party to remove: {}", callHandle.getCalledParty());

        Optional<Enumeration<ConnectionListItem>> connectionListOptional = Optional.ofNullable(
            callHandle.getConnections()).map(ConnectionList::enumerateConnectionListItem);
        if (connectionListOptional.isPresent()) {
            Enumeration<ConnectionListItem> connectionList = connectionListOptional.get();
            while (connectionList.hasMoreElements()) {
                ConnectionListItem connection = connectionList.nextElement();
                Endpoint endpoint = connection.getEndpoint();
                if (endpoint == null || endpoint.getDeviceID() == null
                    || endpoint.getDeviceID().getExtension() == null) {
                    // Items without an endpoint extension cannot match the called party and are
                    // skipped.
                    continue;
                }
                String extension = endpoint.getDeviceID().getExtension();
                logger.debug("Connection found with {}", extension);

                if (extension.equals(callHandle.getCalledParty())) {
                    logger.debug("Selected connection with {}", extension);

                    if (clearConnection(connection.getNewConnection())) {
                        return;
                    }
                }
            }
            logger.debug("No connection with called party found will select the second connection from the list");

            // Index 1 is the second party in the list; lists with fewer than two items skip this
            // step.
            if (callHandle.getConnections().getConnectionListItemCount() >= 2) {
                if (clearConnection(callHandle.getConnections().getConnectionListItem(1).getNewConnection())) {
                    return;
                }
            }
        }

        clearMiddleConnectionUsingConnectionFromSnapshot(callHandle.getConnection(), callHandle.getCalledParty());
    }

    /**
     * Same choice as clearMiddleConnectionAfterMerge but on fresh snapshot data: called party
     * first, then the second entry; false when the snapshot failed or nothing could be cleared.
     */
    private boolean clearMiddleConnectionUsingConnectionFromSnapshot(ConnectionID connectionId,
                                                                     String calledParty) {
        SnapshotCallResponseInfo[] snapshotCallInfos = snapshotCall(connectionId);
        if (snapshotCallInfos == null) {
            // snapshot call failed
            return false;
        }
        for (SnapshotCallResponseInfo snapshotCallInfo : snapshotCallInfos) {
            Optional<String> optionalExtension = Optional.ofNullable(snapshotCallInfo.getDeviceOnCall())
                .map(ExtendedDeviceID::getDeviceIdentifier)
                .map(DeviceID::getExtension);

            if (optionalExtension.isPresent()) {
                String extension = optionalExtension.get();
                logger.debug("Connection found with {}", extension);

                if (extension.equals(calledParty)) {
                    logger.debug("Selected connection with {}", extension);

                    if (clearConnection(snapshotCallInfo.getCallIdentifier())) {
                        return true;
                    }
                }
            }
        }
        logger.debug("No connection with called party found in snapshot will select the second connection");
        if (snapshotCallInfos.length >= 2) {
            return clearConnection(snapshotCallInfos[1].getCallIdentifier());
        }
        return false;
    }

    /**
     * Returns the parties on the call, or null when the CSTA request fails.
     */
    private SnapshotCallResponseInfo[] snapshotCall(ConnectionID connectionID) {
        try {
            SnapshotCall snapshotCall = new SnapshotCall();
            snapshotCall.setSnapshotObject(connectionID);

            SnapshotCallResponse snapshotCallResponse = snapshotSvcs.snapshotCall(snapshotCall);
            logger.debug("Snapshot call returning: {}", AvayaUtil.logObjStr(snapshotCallResponse));

            return snapshotCallResponse.getCrossRefIDorSnapshotCallData()
                .getSnapshotData()
                .getSnapshotCallResponseInfo();
        } catch (CstaException e) {
            logger.error("Snapshot call failed", e);
            return null;
        }
    }

    /**
     * Returns true when the clear request was accepted, false on a CSTA error.
     */
    private boolean clearConnection(ConnectionID connectionToBeCleared) {
        ClearConnection clearConnection = new ClearConnection();
        clearConnection.setConnectionToBeCleared(connectionToBeCleared);

        try {
            callControlSvcs.clearConnection(clearConnection);
            return true;
        } catch (CstaException e) {
            logger.error("Clearing connection failed", e);
            return false;
        }
    }

    /**
     * Two fallbacks in order: ClearCall on the station's copy of the call's connection, then
     * ClearCall on the call's initiated connection; both failures are only logged.
     */
    private void tryToHandleHangupException(Ccm.Extension extension, AvayaCall callHandle) {
        AvayaStation avayaStation = getStation(extension);
        String callId = callHandle.getCallID();
        AvayaCall avayaCall = avayaStation.getCall(callId);
        try {
            logger.warn("Trying to force hangup");
            hangupUnknownCall(avayaCall.getConnection(), "hangupCall from exception");
        } catch (Exception exception) {
            logger.error("Failed to Hangup call using ClearCall Extension: {}, Avaya Call: {}",
                extension.getNumber(), callHandle, exception);
            AvayaErrorHandler.handleException(exception);

            try {
                logger.warn("Second try to hangup");

                ConnectionID connectionID = callHandle.getInitiatedConnection();
                logger.debug("Trying to use connection: {}", connectionID.toString());
                hangupUnknownCall(connectionID, "hangupCall using initiated connection");

            } catch (Exception exception1) {
                logger.error("Failed to Hangup call using initiated connection Extension: {}, Avaya Call: {}",
                    extension.getNumber(), callHandle, exception1);

                AvayaErrorHandler.handleException(exception1);
            }
        }
    }

    /**
     * ClearCall ends the call for all parties, unlike ClearConnection, which drops one leg.
     */
    private void hangupUnknownCall(ConnectionID connection, String loggerInfo) throws CstaException {
        logger.debug("hangup Unknown call ");
        ClearCall request = new ClearCall();
        request.setCallToBeCleared(connection);

        logger.info(loggerInfo, request);

        callControlSvcs.clearCall(request);
    }

    @Override
    protected void muteCall(AvayaCall callHandle, Ccm.Extension extension) throws Exception {
        try {
            SelectiveListeningHold request = new SelectiveListeningHold();
            ConnectionID connection;
            AvayaStation currentStation = getStation(extension);
            EstablishedEvent establishedEvent = currentStation.getEstablishedCall(callHandle.getCallID());
            connection = new ConnectionID();
            // When this extension is the calling device, the established connection is used
            // directly; otherwise the connection is built from the call ID and the calling device.
            if (extension.getNumber()
                .equalsIgnoreCase(getStation(extension).getEstablishedCall(callHandle.getCallID()).getCallingDevice().getDeviceIdentifier().getExtension())) {
                connection = establishedEvent.getEstablishedConnection();
                logger.debug("outbound");
            } else {
                connection = new ConnectionID();
                connection.setCallID(establishedEvent.getEstablishedConnection().getCallID());
                LocalDeviceID localID = new LocalDeviceID();
                localID.setContent(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent());
                connection.setDeviceID(localID);
                logger.debug("inbound");
            }
            logger.debug(getString("connection before mute", connection));
            boolean allParties = true;
            SelectiveListening selectListen = new SelectiveListening();
            selectListen.setAllParties(allParties);
            selectListen.setSubjectConnection(connection);
            request.setSelectiveListening(selectListen);

            callControlSvcs.selectiveListeningHold(request);
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Mute call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
            throw e;
        }
    }

    @Override
    protected void unmuteCall(AvayaCall callHandle, Ccm.Extension extension) throws Exception {
        try {
            SelectiveListeningRetrieve request = new SelectiveListeningRetrieve();
            ConnectionID connection;
            AvayaStation currentStation = getStation(extension);
            EstablishedEvent establishedEvent = currentStation.getEstablishedCall(callHandle.getCallID());
            // When the answering and calling devices match, the established connection is used;
            // otherwise the connection is built, naming the called device for outbound calls and
            // the calling device for the rest.
            if (establishedEvent.getAnsweringDevice().getDeviceIdentifier().getContent().equalsIgnoreCase(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent())) {
                connection = establishedEvent.getEstablishedConnection();
            } else {
                connection = new ConnectionID();
                connection.setCallID(establishedEvent.getEstablishedConnection().getCallID());
                LocalDeviceID localID = new LocalDeviceID();
                localID.setContent(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent());
                if (callHandle.getDirection().equals(AvayaCall.Direction.Outbound)) {
                    localID.setContent(establishedEvent.getCalledDevice().getDeviceIdentifier().getContent());
                }
                connection.setDeviceID(localID);
            }

            logger.debug(getString("connection before mute", connection));
            boolean allParties = true;
            SelectiveListening selectListen = new SelectiveListening();
            selectListen.setAllParties(allParties);
            selectListen.setSubjectConnection(connection);
            request.setSelectiveListening(selectListen);

            callControlSvcs.selectiveListeningRetrieve(request);
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Unmute call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
            throw e;
        }
    }

    @Override
    protected void transferCall(AvayaCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {

        try {
            DeviceID transferToDevice = getDeviceID(endpointToTransfer.getName());
            logger.debug("transferToDevice: " + transferToDevice);
            SingleStepTransferCall requestSST = new SingleStepTransferCall();
            ConnectionID id = new ConnectionID();
            // When this extension placed the call, the connection is built from the call ID and
            // the calling device; otherwise the established connection is used.
            if (extension.getNumber()
                .equalsIgnoreCase(getStation(extension).getEstablishedCall(callHandle.getCallID()).getCallingDevice().getDeviceIdentifier().getExtension())) {
                logger.debug("outbound");
                id = new ConnectionID();
                id.setCallID(getStation(extension).getEstablishedCall(callHandle.getCallID()).getEstablishedConnection().getCallID());
                LocalDeviceID localID = new LocalDeviceID();
                localID.setContent(getStation(extension).getEstablishedCall(callHandle.getCallID()).getCallingDevice().getDeviceIdentifier().getContent());
                id.setDeviceID(localID);
            } else {
                logger.debug("inbound");
                id = getStation(extension).getEstablishedCall(callHandle.getCallID()).getEstablishedConnection();
            }
            requestSST.setActiveCall(id);
            requestSST.setTransferredTo(transferToDevice);

            callControlSvcs.singleStepTransferCall(requestSST);
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Transfer call from Extension: {}, to Extension: {}, Avaya Call: {}",
                extension.getNumber(), endpointToTransfer.getName(), callHandle, e);
        }
    }

    @Override
    protected void conferenceCall(AvayaCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToAdd) {
        Ccm.Extension extensionToAdd = Ccm.Extension.newBuilder().setNumber(endpointToAdd.getName()).build();
        consult(callHandle, extension, extensionToAdd);
    }

    /**
     * Records the consult call under the formatted target number first so the new call can be
     * matched to the held one, then holds the current call and dials the target.
     */
    private void consult(AvayaCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToConsult) {

        logger.debug(getString("consult", extension));
        logger.debug(getString("consult", extensionToConsult));
        getStation(extension).addConsultCall(TenfoldCall.formatPhoneNumber(extensionToConsult.getNumber()), callHandle);
        try {
            holdCall(callHandle, Ccm.User.newBuilder().addExtensions(extension).build(), null);
            originateCall(extension, extensionToConsult.getNumber());
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Conference call from Extension: {}, to Extension: {}, Avaya Call: {}",
                extension.getNumber(), extensionToConsult.getNumber(), callHandle, e);
        }
    }

    /**
     * Joins the held call and the consult call: AvayaTransferHandler finds the active and held
     * connections, which become the ConferenceCall request; failures are logged only.
     */
    protected void consultConference(AvayaCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToConsult) {

        logger.debug(getString("consultConference", extension));
        logger.debug(getString("consultConference", extensionToConsult));
        logger.debug(getString("consultConference call is", callHandle));
        try {
            ConferenceCall conferenceCallRequest = new ConferenceCall();
            AvayaTransferHandler connectionsForTransfer = new AvayaTransferHandler(getStation(extension), callHandle, extension,
                extensionToConsult);
            connectionsForTransfer.processTransfer();
            conferenceCallRequest.setActiveCall(connectionsForTransfer.getActiveConnection());
            conferenceCallRequest.setHeldCall(connectionsForTransfer.getHeldConnection());
            logger.debug(getString("consultConference request", conferenceCallRequest));

            ConferenceCallResponse conferenceCallResponse = callControlSvcs.conferenceCall(conferenceCallRequest);

            //Log new connections info
            ConnectionID newConferenceConnID = conferenceCallResponse.getConferenceCall();
            logger.debug(getString("consultConference newConferenceConnID", newConferenceConnID));
            ConnectionList connList = conferenceCallResponse.getConnections();
            for (ConnectionListItem connItem : connList.getConnectionListItem()) {
                LocalDeviceID deviceId = connItem.getNewConnection().getDeviceID();
                logger.debug("Conference callId: " + connItem.getNewConnection().getCallID() + " DeviceId: " + deviceId.getContent());
            }

        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error(
                "Failed to Complete Conference call from Extension: {}, to Extension: {}, Avaya Call: {}",
                extension.getNumber(), extensionToConsult.getNumber(), callHandle, e);
        }
    }


    //////////////////////Transfer//////////////////////////////

    protected void consultTransfer(AvayaCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToConsult) {
        // Same connection lookup as consultConference, but the held and active calls are joined by
        // TransferCall, which leaves this extension out.
        logger.debug("consultTransfer extension {} -> extensionToConsult {}", extension.getNumber(),
            extensionToConsult.getNumber());
        try {
            TransferCall request = new TransferCall();
            AvayaTransferHandler connectionsForTransfer = new AvayaTransferHandler(getStation(extension), callHandle,
                extension, extensionToConsult);
            connectionsForTransfer.processTransfer();

            request.setActiveCall(connectionsForTransfer.getActiveConnection());
            request.setHeldCall(connectionsForTransfer.getHeldConnection());
            logger.debug(getString("consultTransfer request", request));

            TransferCallResponse response = callControlSvcs.transferCall(request);
            //Log new connections info
            ConnectionID newTransferConnID = response.getTransferredCall();
            logger.debug(getString("consultTransfer newTransferConnID", newTransferConnID));
        } catch (Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error(
                "Failed to Complete Transfer call from Extension: {}, to Extension: {}, Avaya Call: {}",
                extension.getNumber(), extensionToConsult.getNumber(), callHandle, e);
        }
    }

    //////////Common Utility Methods//////////////

    public static String getString(String msg, Object o) {

        // A null object gives just "null", without the message.
        if (o == null) {
            return "null";
        } else {
            return msg + "\t: " + AvayaUtil.logObjStr(o);
        }
    }

    /**
     * Looks up the station the agent ID is logged into; throws AGENT_DOES_NOT_EXIST for an unknown
     * agent and AGENT_ID_IN_USE when it is another extension. Other lookup errors are logged and
     * treated as not logged in.
     */
    private String findLoggedInExtensionForAgent(Ccm.User user) throws TccException {
        String username = user.getUsername();
        String extension = user.getExtensions(0).getNumber();
        AvayaStation station = getStation(extension);

        String foundExtension = null;
        try {
            DeviceID deviceID = getDeviceID(username);
            foundExtension = station.getRelatedDevice(deviceID, DeviceType.STATION);
        } catch (TccException tccException) {
            if (tccException.getCode() == TccException.ErrorCode.DEVICE_DOES_NOT_EXIST) {
                throw new TccException(TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
            }

            throw tccException;
        } catch (Exception e) {
            logger.error("Exception while searching for agent other used extensions", e);
        }

        if (StringUtils.isNotEmpty(foundExtension) && !foundExtension.equals(extension)) {
            throw new TccException(String.format("Agent %s already uses different extension: %s",
                username, foundExtension), TccException.ErrorCode.AGENT_ID_IN_USE);
        }

        return foundExtension;
    }

    /**
     * Dials code, agent ID and PIN as one number. Example: code "*11", agent "1234", PIN "99"
     * dials "*11123499".
     */
    private void loginAgentByAccessAgentCode(Ccm.User user) throws Exception {
        String extension = user.getExtensions(0).getNumber();
        String agentID = user.getUsername();
        StringBuilder callCode = new StringBuilder(agentFeatureAccessAgentCode);
        callCode.append(agentID);
        callCode.append(user.getPassword());
        logger.info("Logging user {} due to access agentCode feature, extension {} ",
            user.getUsername(), extension);
        originateCall(Ccm.Extension.newBuilder().setNumber(extension).build(), callCode.toString());
        doSinglePoll(user.getUsername());
    }

    /**
     * Dials the logout code alone from the agent's extension.
     */
    private void logoutAgentByAccessAgentCode(Ccm.User user) throws Exception {
        String extension = user.getExtensions(0).getNumber();
        StringBuilder callCode = new StringBuilder(agentFeatureLogoutAccessAgentCode);
        logger.info("Logging out user {} due to access agentCode feature, extension {} ",
            user, extension);
        originateCall(Ccm.Extension.newBuilder().setNumber(extension).build(), callCode.toString());
        doSinglePoll(user.getUsername());
    }

    //////////Avaya Utility Methods//////////////

    // Return deviceID for already monitored extension or looks it up
    private DeviceID getExistingDeviceIDIfAvaiable(String extension) throws Exception {
        DeviceID deviceID = null;

        if (stations.get(extension) != null) {
            deviceID = getStation(extension).getDeviceID();
        } else {
            deviceID = getDeviceID(extension);
        }
        return deviceID;
    }

    /**
     * Asks the server for the device ID of an extension on the configured switch; when addresses
     * are not ignored and none came back, builds one as extension:switch:callServer:instance, e.g.
     * "4001:S1:cs1:0".
     */
    private DeviceID getDeviceID(String extension) throws Exception {
        GetThirdPartyDeviceId devRequest = new GetThirdPartyDeviceId();
        devRequest.setExtension(extension);
        devRequest.setSwitchName(switchname);

        GetThirdPartyDeviceIdResponse devResponse = deviceServices.getThirdPartyDeviceID(devRequest);
        logger.debug(getString("getDeviceID", devResponse));
        DeviceID deviceID = devResponse.getDevice();

        if (this.ignoreExternalAddress.equalsIgnoreCase("false")
            && (deviceID.getAddress() == null || deviceID.getAddress().isEmpty())) {
            String deviceStr = deviceID.getExtension() + ":" + this.switchname + ":" + this.callServer + ":" + deviceID.getDeviceInstance();
            deviceID = new DeviceID();
            deviceID.setContent(deviceStr);
            logger.debug(getString("empty address, adding address", deviceID));
        }
        return deviceID;
    }

    /**
     * The listener is stored by extension before subscribing, replacing any older one;
     * InvalidDeviceIDException passes to the caller, and a resource-availability error is logged
     * and rethrown.
     */
    protected void addListeners(AvayaStation station, Ccm.Extension ext) throws CstaException {
        DeviceID id = station.getDeviceID();

        logger.debug("Creating AvayaCallControlListener");
        AvayaCallControlListener callControlListener = new AvayaCallControlListener(station, this, ext);
        extCallControlListenerMap.put(ext.getNumber(), callControlListener);
        logger.debug("Adding Call Control Adapter for extension: {} using Avaya Station extension: {}. Total size of Extension Registration Map: {}",
            callControlListener.getExtension(), ext.getNumber(), extCallControlListenerMap.size());

        try {
            logger.debug("Adding AvayaCallControlListener to MonitoringServices");
            montSvcs.addCallControlListener(id, callControlListener);
            StateTracker.addMonitoredExtension(ext.getNumber());
        } catch (SubscribedResourceAvailabilityException e) {
            logger.error("Failed to add call control listener, Reason: {}",
                e.getSubscribedResourceAvailabilityError());
            throw e;
        }
    }

    /**
     * Unsubscribes the stored listener of a station that has a device ID; the map entry stays
     * until addListeners replaces it.
     */
    private void removeListeners(AvayaStation avayaStation) throws CstaException {
        DeviceID id = avayaStation.getDeviceID();
        if (id != null) {

            AvayaCallControlListener callControlListener = extCallControlListenerMap.get(avayaStation.getExtension());

            if (callControlListener != null) {
                logger.debug("Removing Call Control Listener for extension: {} using Avaya Station: {}",
                    callControlListener.getExtension(), avayaStation.getExtension());

                montSvcs.removeCallControlListener(id, callControlListener);
            }
        }
    }

    private void removeListeners() throws CstaException {
        for (AvayaStation st : stations.values()) {
            removeListeners(st);
        }

    }

    /**
     * Unsubscribes all listeners, then unregisters and cleans each station with a device ID; the
     * first station failure returns a failed future and leaves later stations and the SMS XML
     * client untouched.
     */
    private Future<Boolean> cleanup() {

        logger.debug("The application is terminating: clean up.");

        try {
            removeListeners();
        } catch (Exception e) {
            logger.error("Exception during remove listeners", e);
        }

        for (AvayaStation station : stations.values()) {
            if (station.getDeviceID() == null) {
                continue;
            }
            try {
                station.unregister();
                station.cleanup();
            } catch (Exception e) {
                logger.debug("Could not clean up properly");
                logger.error("Exception", e);
                return Future.failedFuture("");
            }
        }

        if (smsXmlClient != null) {
            smsXmlClient.release();
        }

        return Future.succeededFuture();
    }

    protected void answerCall(ConnectionID connId) throws CstaException {
        logger.debug("Answering Call ");
        AnswerCall request = new AnswerCall();
        request.setCallToBeAnswered(connId);

        callControlSvcs.answerCall(request);
    }

    protected void clearCall(ConnectionID connId) throws CstaException {
        logger.debug("Clearing Call ");
        ClearCall request = new ClearCall();
        request.setCallToBeCleared(connId);

        callControlSvcs.clearCall(request);
    }

    /**
     * Restores skill listeners without asking for logged-in agents again, then re-initializes
     * every known station on the new provider.
     */
    public void recoverFromTerminatedSession(ServiceProvider provider) throws Exception {
        List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

        if (skillExtensions != null) {
            logger.info("Restoring skills monitors");
            for (AvayaSkillInfo skillInfo : skillExtensions) {
                monitorAndGetLoggedInAgentsForSkill(skillInfo.getExtension(), false);
            }
            logger.info("Finished restoring monitors for all skills");
        }

        for (AvayaStation station : stations.values()) {
            connectStation(station, station.getExtension(), provider);
        }
        logger.info("Finished restoring monitors for all extensions");

        logger.info("Finished recovering from terminated session");
    }

    /**
     * Points polling and the SMS XML client at the new server, or creates them when they do not
     * exist yet.
     */
    public void updateOtherServices(AvayaAESServer aesServer) {
        if (pollAlgorithm != null) {
            logger.info("Changing AES server in agent status polling");
            pollAlgorithm.changeServer(aesServer);
        } else {
            pollAlgorithm = PollManager.getPollAlgorithm(config, mappingHolder, this, aesServer);
            if (pollAlgorithm != null) {
                pollAlgorithm.initialize();
                logger.info("PollAlgorithm initialized.");
            }
        }

        if (smsXmlClient != null) {
            logger.info("Changing AES server in smsXmlClient");
            smsXmlClient.connectToAes(aesServer.getServerIp());
        } else {
            try {
                initSmsXmlClient();
            } catch (Exception e) {
                logger.error("Unable to connect to smsXmlClient");
            }
        }
    }

    /**
     * Skipped when avayaaes.sync.calls.after.outage is false; otherwise sends one SyncCallsEvent
     * per monitored extension with the numbers it is connected to, and an exception ends the whole
     * loop.
     */
    public void syncCalls() {
        if (!MainVerticle.appConfig.getBoolean("avayaaes.sync.calls.after.outage", true)) {
            logger.info("Not synchronizing calls after outage");
            return;
        }

        logger.info("Starting to sync calls");
        try {
            for (String extension : listOfTenfoldExtension) {
                Collection<String> connectedPhoneNumbers = snapshotDeviceAndCalls(extension);
                SyncCallsEvent syncCallsEvent = new SyncCallsEvent(extension, connectedPhoneNumbers);
                psEventListener.handleEvent(syncCallsEvent);
            }
        } catch (Exception e) {
            logger.error("Calls synchronization failed", e);
        }

        logger.info("Finished syncing calls");
    }

    //////////getters setters//////////////////
    public AvayaStation getStation(Ccm.Extension extension) {
        // Returns null for an extension that has no station, which callers in this class mostly
        // dereference right away.
        String extensionNumber = extension.getNumber();
        AvayaStation station = stations.get(extensionNumber);
        if (station == null) {
            logger.debug("ERROR getting extension, user is not logged in " + extension.getNumber());
        }
        return station;
    }

    public AvayaStation getStation(String extension) {
        AvayaStation station = stations.get(extension);
        if (station == null) {
            logger.debug("ERROR getting extension, user is not logged in");
        }
        return station;
    }

    @Override
    protected void completeConferenceCall(AvayaCall callHandle, Ccm.Extension extension,
                                          Ccm.Extension extensionToTransfer) {
        consultConference(callHandle, extension, extensionToTransfer);
    }

    @Override
    protected void cancelConferenceCall(AvayaCall callHandle, Ccm.Extension extension,
                                        Ccm.Extension extensionToTransfer) {

        logger.debug(getString("cancelConferenceCall", callHandle));
        hangupCall(getStation(extension).getCallBasedOnExtension(extensionToTransfer.getNumber()),
            Ccm.User.newBuilder().addExtensions(extensionToTransfer).build(), null);

    }

    @Override
    protected void cancelTransferCall(AvayaCall callHandle, Ccm.Extension extension,
                                      Ccm.Extension extensionToTransfer) {
    }

    @Override
    protected void completeTransferCall(AvayaCall callHandle, Ccm.Extension extension,
                                        Ccm.Extension extensionToTransfer) {

        consultTransfer(callHandle, extension, extensionToTransfer);

    }

    //////////////////User control Status////////////////////

    ///Get user status////
    @Override
    protected String getUserStatus(Ccm.User user) {

        String agentStateName = null;

        GetAgentState request = new GetAgentState();
        try {
            DeviceID deviceID = getExistingDeviceIDIfAvaiable(user.getExtensions(0).getNumber());

            request.setDevice(deviceID);
            logger.debug(getString("getUserStatus  ", request));

            GetAgentStateResponse response = logicalDeviceFeatureServices.getAgentState(request);

            AgentState agentState = null;
            PendingAgentState pendingState = null;
            boolean agentLoggedOn = false;

            if (response.getAgentStateList().getAgentStateEntry(0).getLoggedOnState()) {
                agentLoggedOn = true;
                agentState = response.getAgentStateList()
                    .getAgentStateEntry(0)
                    .getAgentStateEntryAgentInfo()
                    .getAgentInfoItem(0).getAgentState();

                logger.debug(getString("getUserStatus  ", response));
                agentStateName = agentState.toString();

                pendingState =
                    response.getAgentStateList()
                        .getAgentStateEntry(0)
                        .getAgentStateEntryAgentInfo()
                        .getAgentInfoItem(0)
                        .getPendingAgentState();
            }
        } catch (Exception e) {
            logger.error("getUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
        }
        return agentStateName;
    }

    //Set user status//

    private CSTACommonArguments getPendingStatusArguments() {
        SetAgentStatePrivateData privData = new SetAgentStatePrivateData();
        privData.setEnablePending(true);

        CSTACommonArguments commArgs = new CSTACommonArguments();
        commArgs.setSinglePrivateData(privData);
        return commArgs;
    }

    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) throws TccException {
        logger.debug(getString("setUserStatus ", status));

        verifyUser(user);
        SetAgentState request = new SetAgentState();
        request.setDevice(getStation(user.getExtensions(0).getNumber()).getDeviceID());

        request.setAgentID(user.getUsername());

        AgentStatusType tenfoldStatus;
        try {
            // Example: "busy" matches BUSY; "away" matches no type and returns.
            tenfoldStatus = AgentStatusType.valueOf(status.getStatus().toUpperCase());
        } catch (IllegalArgumentException illegalArgumentException) {
            logger.error("Status {} cannot be mapped to any of TCC statuses", status.getStatus());
            return;
        }

        switch (tenfoldStatus) {
            case AVAILABLE:
                request.setRequestedAgentState(ReqAgentState.READY);
                break;
            case BUSY:
                handleBusyStatus(request, status);
                break;
            case WRAPUP:
                request.setRequestedAgentState(ReqAgentState.WORKINGAFTERCALL);
                request.setExtensions(getPendingStatusArguments());
                break;
            default:
                logger.warn("Unhandled status in setUserStatus: {}.", status.getStatus());
                return;
        }

        logger.debug(getString("setUserStatus request ", request));

        try {
            SetAgentStateResponse response = logicalDeviceFeatureServices.setAgentState(request);
            logger.debug(getString("setUserStatus response ", response));
        } catch (Exception e) {
            logger.error("setUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
        }
    }

    /**
     * Sets NOTREADY and, when a reason is given, sends its numeric code in AUX work mode. Example:
     * a reason mapped to "2" sends code 2; a code that is not a short number throws
     * NumberFormatException to the caller.
     */
    private void handleBusyStatus(SetAgentState request, Ccm.UserStatus status) {
        request.setRequestedAgentState(ReqAgentState.NOTREADY);

        if (!StringUtils.isEmpty(status.getReasonCode())) {
            String reason = status.getReasonCode();
            logger.info("setNotReady Status with reason {}", reason);

            if (!StringUtils.isEmpty(reason)) {
                //Get short Reason code from Reason
                String rcCode = mappingHolder.getReasonCodeByReason(reason);
                //set Reason code
                short applicationDefinedReasonCode = Short.parseShort(rcCode);

                SetAgentStatePrivateData privData = new SetAgentStatePrivateData();
                privData.setEnablePending(true);
                privData.setReasonCode(applicationDefinedReasonCode);
                privData.setWorkMode(WorkMode.AUXWORK);
                CSTACommonArguments commArgs = new CSTACommonArguments();
                commArgs.setSinglePrivateData(privData);
                request.setExtensions(commArgs);
            }
        }
    }

    //Agent login to avaya softphone
    protected void agentLogin(Ccm.User user, String pwd) throws Exception {
        // Requires a monitored station that is in service; the PIN is sent as bytes in the
        // platform default charset.
        AvayaStation station = getStation(user.getExtensions(0).getNumber());

        if (!station.isExtensionInService()) {
            throw new TccException(TccException.ErrorCode.NO_ACTIVE_STATIONS);
        }

        SetAgentState request = new SetAgentState();
        boolean failLoginIfPasswordNotVerified
            = MainVerticle.appConfig.getBoolean("avayaaes.agentlogin.fail.if.password.not.verified", false);
        request.setDevice(station.getDeviceID());
        String agentID = user.getUsername();

        request.setRequestedAgentState(ReqAgentState.LOGGEDON);
        request.setPassword(pwd.getBytes());
        request.setAgentID(agentID);
        logger.debug("Sending setUserStatus request");

        try {
            SetAgentStateResponse response = logicalDeviceFeatureServices.setAgentState(request);
            logger.debug("setUserStatus response {}", response);
        } catch (InvalidObjectStateException e) {
            logger.info("Agent already logged in (InvalidObjectStateException)");

            if (failLoginIfPasswordNotVerified) {
                throw new TccException(TccException.ErrorCode.WRONG_CREDENTIALS);
            }
        } catch (ResourceBusyException e) {
            logger.info("Agent station is busy");
            throw new TccException(TccException.ErrorCode.CALL_IN_PROGRESS);
        } catch (OperationException e) {
            CSTAErrorCode cstaErrorCode = e.getCSTAErrorCode();
            if (cstaErrorCode != null && cstaErrorCode.getOperation().equals(OperationErrors.GENERIC)) {
                logger.info("Agent already logged in (operation:generic)");
                if (failLoginIfPasswordNotVerified) {
                    logger.error("Error logging in user {} OperationException",
                        user.getExtensions(0).getNumber(), e);
                    throw new TccException(TccException.ErrorCode.WRONG_CREDENTIALS);
                }
            }
            logger.error("Error logging in user {} OperationException",
                user.getExtensions(0).getNumber(), e);

            throw e;
        } catch (Exception e) {
            logger.error(" Exception for user {}, while login to avaya softphone",
                user.getExtensions(0).getNumber(), e);
            throw e;
        }
    }

    //logout an agent
    protected void agentLogout(Ccm.User user) throws Exception {
        logger.debug("set agent logout {}", user.getUsername());
        SetAgentState request = new SetAgentState();

        request.setDevice(getStation(user.getExtensions(0).getNumber()).getDeviceID());
        String agentID = user.getUsername();

        request.setRequestedAgentState(ReqAgentState.LOGGEDOFF);
        request.setAgentID(agentID);
        logger.debug("Sending setUserStatus request");

        try {
            SetAgentStateResponse response = logicalDeviceFeatureServices.setAgentState(request);
            logger.debug("setUserStatus response {}", response);
        } catch (InvalidAgentStateException e) {
            logger.info("Agent was already logged off (InvalidAgentStateException)");
        } catch (Exception e) {
            logger.error("setUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
            throw e;
        }
    }

    ///////////////////snapshotCall///////////////////////////////
    protected void getSnapshotCall(Ccm.Extension extension) {

        try {
            logger.debug("getSnapshotCall enter with" + extension.getNumber());
            SnapshotDevice snapReq = new SnapshotDevice();
            DeviceID id = getStation(extension).getDeviceID();

            snapReq.setSnapshotObject(id);

            SnapshotDeviceResponse snapResp = snapshotSvcs.snapshotDevice(snapReq);
            SnapshotDeviceResponseInfo[] info = snapResp.getCrossRefIDorSnapshotDeviceData().getSnapshotData().getSnapshotDeviceResponseInfo();
            logger.debug(getString("SnapshotDeviceResponse respnse", info));
            //get Snapshot of Call on a device
            for (int i = 0; i < info.length; i++) {
                ConnectionID conn = info[i].getConnectionIdentifier();
                logger.debug("Connection is " + conn.getCallID() + ":" + conn.getDeviceID().getContent());

                LocalConnectionState[] connStates = info[i].getLocalCallState().getCompoundCallState().getLocalConnectionState();
                for (int j = 0; j < connStates.length; j++) {
                    logger.debug("Conn state is " + connStates[j]);
                }

                SnapshotCall snapCall = new SnapshotCall();
                snapCall.setSnapshotObject(conn);

                //get snapshot of call on all device
                SnapshotCallResponse snapCResp = snapshotSvcs.snapshotCall(snapCall);
                logger.debug(getString("SnapshotCallResponse respnse", snapCResp));
                SnapshotCallResponseInfo[] cInfo =
                    snapCResp.getCrossRefIDorSnapshotCallData()
                        .getSnapshotData()
                        .getSnapshotCallResponseInfo();

                for (int k = 0; k < cInfo.length; k++) {
                    SubjectDeviceID subj = cInfo[k].getDeviceOnCall();
                    logger.debug("Device is " + subj.getDeviceIdentifier().getContent());
                    cInfo[k].getCallIdentifier();
                    logger.debug("Connection is " + conn.getCallID() + ":" + conn.getDeviceID().getContent());
                    logger.debug("Conn state is " + cInfo[k].getLocalConnectionInfo());
                }
                logger.debug("-------------------------------");
            }
            logger.debug("connection from originate call:" + "\n");
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {

        Collection<Ccm.UserStatus> states = agentNotReadyStatesRC.stream().map(reasonCode -> Ccm.UserStatus
            .newBuilder()
            .setStatus(AgentStatusType.BUSY.getName())
            .setReasonCode(
                (mappingHolder.getReasonByReasonCode(reasonCode) == null)
                    ? reasonCode
                    : mappingHolder.getReasonByReasonCode(reasonCode)
            )
            .setCustom(true)
            .build()
        ).collect(Collectors.toList());

        states.add(Ccm.UserStatus
            .newBuilder()
            .setStatus(AgentStatusType.BUSY.getName())
            .build()
        );

        states.add(Ccm.UserStatus
            .newBuilder()
            .setStatus(AgentStatusType.BUSY.getName())
            .setReasonCode(
                MainVerticle.appConfig.getString(
                    "avayaaes.agentstatus.notready.oncall.displayname", "onCall"))
            .setCustom(true)
            .build()
        );

        return states;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {

        ArrayList<Ccm.UserStatus> states = new ArrayList<>();
        states.add(Ccm.UserStatus.newBuilder()
            .setStatus(AgentStatusType.AVAILABLE.getName())
            .build());
        return states;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        ArrayList<Ccm.UserStatus> states = new ArrayList<>();
        states.add(Ccm.UserStatus.newBuilder()
            .setStatus(AgentStatusType.OFFLINE.getName())
            .build());
        return states;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        ArrayList<Ccm.UserStatus> states = new ArrayList<>();
        states.add(Ccm.UserStatus.newBuilder()
            .setStatus(AgentStatusType.WRAPUP.getName())
            .build());
        return states;
    }

    //////////////////Query Parser//////////////////////
    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {

        logger.info("getting AgentDirectories...");

        Ccm.CcmResponse.Builder response = Ccm.CcmResponse.newBuilder();

        Collection<Ccm.AgentDirectoryEntry> dirs;
        if (StringUtils.isEmpty(agentDirectoryParams.getType()) && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
            dirs = getRootDirectories();
            logger.info("getAgentDirectories - directories count: {}", dirs.size());
            return response.addAllAgentDirectories(dirs);
        } else {
            Ccm.Counts.Builder counts = Ccm.Counts.newBuilder();
            dirs = new ArrayList<>();
            String queryParams = agentDirectoryParams.getQuery();
            Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();
            String directoryParamsType = agentDirectoryParams.getType();
            if ((!StringUtils.isEmpty(directoryParamsType)) && !directoryParamsType.equalsIgnoreCase("agent-directory")) {
                // A typed request with no query returns an empty response.
                if (StringUtils.isEmpty(queryParams)) {
                    logger.info("getAgentDirectories result is empty.");
                    return response;
                } else {

                    String agentId = agentDirectoryParams.getAgentId();

                    dirs = getAgentDirectoryEntriesByType(agentId, dirs, directoryParamsType);

                    // The total counts entries before filtering, while matched counts what is left
                    // after filtering and removing the caller's own entries.
                    int totalSize = dirs.size();

                    Collection<Ccm.AgentDirectoryEntry> finalDirs = new LinkedList<>();

                    dirs.forEach(directoryEntry -> setStatusForLoggedAgents(finalDirs, directoryEntry));
                    dirs = filterDirectoryByLabel(finalDirs, queryStrings);
                    // The requesting agent and its own extension are removed so they do not appear
                    // in their own directory.
                    dirs.removeIf(directoryEntry -> directoryEntry.getLabel().equals(agentDirectoryParams.getAgentId()));
                    dirs.removeIf(directoryEntry -> directoryEntry.getLabel().equals(mappingHolder
                        .getExtensionByUsername(agentDirectoryParams.getAgentId())));

                    response.putCounts(agentDirectoryParams.getType(), counts.setTotal(totalSize)
                        .setMatched(dirs.size())
                        .build());
                }
            } else if (queryParams != null) {

                // Skills are filtered by filterDirectories, which is inherited, while agents and
                // extensions are merged without duplicates further down.
                Collection<Ccm.AgentDirectoryEntry> agentSkillDirs = getAgentSkillDirs();
                Collection<Ccm.AgentDirectoryEntry> agentSkillfFilteredDirectories
                    = filterDirectories(agentSkillDirs, queryStrings);
                dirs.addAll(agentSkillfFilteredDirectories);
                response.putCounts("agentskill", counts.setMatched(agentSkillfFilteredDirectories.size())
                    .setTotal(agentSkillDirs.size())
                    .build());
                Collection<Ccm.AgentDirectoryEntry> agentDirs = getAgentDirs();
                Collection<Ccm.AgentDirectoryEntry> finalAgentDirs = new LinkedList<>();
                agentDirs.forEach(directoryEntry -> setStatusForLoggedAgents(finalAgentDirs, directoryEntry, "agent"));
                Collection<Ccm.AgentDirectoryEntry> agentDirsFilteredDirectories
                    = filterDirectories(finalAgentDirs, queryStrings);

                Collection<Ccm.AgentDirectoryEntry> extensionDirs = getExtensionDirs();
                Collection<Ccm.AgentDirectoryEntry> finalExtensionDirs = new LinkedList<>();
                extensionDirs.forEach(directoryEntry -> setStatusForLoggedAgents(
                    finalExtensionDirs, directoryEntry, "extension"));
                Collection<Ccm.AgentDirectoryEntry> extensionDirsFilteredDirectories
                    = filterDirectories(finalExtensionDirs, queryStrings);

                Collection<Ccm.AgentDirectoryEntry> mergedFilteredDirectories
                    = mergeExtensionsWithAgentDirs(extensionDirsFilteredDirectories,
                    agentDirsFilteredDirectories, queryStrings);
                mergedFilteredDirectories.removeIf(directoryEntry
                    -> directoryEntry.getLabel().equals(agentDirectoryParams.getAgentId()));
                mergedFilteredDirectories.removeIf(directoryEntry
                    -> directoryEntry.getLabel().equals(mappingHolder
                    .getExtensionByUsername(agentDirectoryParams.getAgentId())));
                dirs.addAll(mergedFilteredDirectories);
                // Agents and extensions share one count; the total adds both unfiltered list
                // sizes.
                response.putCounts("agent", counts
                    .setMatched(mergedFilteredDirectories.size())
                    .setTotal(agentDirs.size() + extensionDirs.size())
                    .build());
            } else if ((agentDirectoryParams.getType() == null)
                || (agentDirectoryParams.getType().equalsIgnoreCase("agent-directory"))) {
                dirs = getRootDirectories();
                logger.info("getAgentDirectories - directories count: {}", dirs.size());
                return response.addAllAgentDirectories(dirs);
            }

            logger.info("getAgentDirectories - directories count: {}", dirs.size());
            return response.addAllAgentDirectories(dirs);
        }
    }

    /**
     * Case-insensitive substring match of each query string on the label; an entry matching two
     * strings is added twice. Example: "ann" and "an" both add "Anna".
     */
    private Collection<Ccm.AgentDirectoryEntry> filterDirectoryByLabel(Collection<Ccm.AgentDirectoryEntry>
                                                                           directoryEntryCollection,
                                                                       Collection<String> queryStrings) {
        logger.debug("filterDirectories(): started");
        List<Ccm.AgentDirectoryEntry> resultsList = new ArrayList<>();
        for (String queryString : queryStrings) {
            logger.debug("queryString is: {}", queryString);
            List<Ccm.AgentDirectoryEntry> labelFiltered = directoryEntryCollection.stream()
                .filter(directory -> directory.getLabel().toLowerCase()
                    .contains(queryString.toLowerCase()))
                .collect(Collectors.toList());
            resultsList.addAll(labelFiltered);
        }
        logger.debug("filterDirectories(): returns: {}", new Gson().toJson(resultsList));
        return resultsList;
    }

    /**
     * For each query string, collects matching extension and agent entries and removes duplicates
     * through a set, so the result order is not kept.
     */
    private Collection<Ccm.AgentDirectoryEntry> mergeExtensionsWithAgentDirs(
        Collection<Ccm.AgentDirectoryEntry> extensionDirsFilteredDirectories,
        Collection<Ccm.AgentDirectoryEntry> agentDirsFilteredDirectories, Collection<String> queryStrings) {

        List<Ccm.AgentDirectoryEntry> mergedLists = new ArrayList<>();

        for (String queryString : queryStrings) {
            List<Ccm.AgentDirectoryEntry> labelFilteredExtension = extensionDirsFilteredDirectories.stream()
                .filter(directory -> (directory.getLabel() != null))
                .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
                .collect(Collectors.toList());

            List<Ccm.AgentDirectoryEntry> labelFilteredAgents = agentDirsFilteredDirectories.stream()
                .filter(directory -> (directory.getLabel() != null))
                .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
                .collect(Collectors.toList());

            mergedLists = Stream.concat(mergedLists.stream(),
                    Stream.concat(labelFilteredExtension.stream(), labelFilteredAgents.stream()))
                .collect(Collectors.toSet())
                .stream()
                .collect(Collectors.toList());
        }

        return mergedLists;
    }

    /**
     * If a user is mapped to the entry's first endpoint, sets its cached status (OFFLINE when
     * none) and labels it with the extension for extension entries, or when the label is the same
     * String object as the endpoint name, else with the username.
     */
    private void setStatusForLoggedAgents(Collection<Ccm.AgentDirectoryEntry> agentDirs,
                                          Ccm.AgentDirectoryEntry directoryEntry, String... dirType) {
        Ccm.User loggedAgent = mappingHolder.getUserByExtension(directoryEntry.getEndpoints(0).getName());
        if (loggedAgent != null) {
            StatusReasonCodePair status = mappingHolder.getStatusByAgent(loggedAgent.getUsername());
            Ccm.UserStatus.Builder userStatus;
            if (status != null) {
                userStatus = Ccm.UserStatus.newBuilder().setStatus(status.getStatus());
                if (status.getReasonCode() != null) {
                    userStatus.setReasonCode(status.getReasonCode());
                }
            } else {
                userStatus = Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.OFFLINE.getName());
            }
            String dirTypeResult = (dirType.length > 0) ? dirType[0] : "";
            if (dirTypeResult.equals("extension")
                || (directoryEntry.getLabel() == directoryEntry.getEndpoints(0).getName())) {
                directoryEntry = directoryEntry.toBuilder().setStatus(userStatus.build())
                    .setLabel(directoryEntry.getEndpoints(0).getName())
                    .build();
            } else {
                directoryEntry = directoryEntry.toBuilder().setStatus(userStatus.build())
                    .setLabel(loggedAgent.getUsername())
                    .build();
            }
        }
        agentDirs.add(directoryEntry);
    }

    /**
     * Childrenpath values match the type names that getAgentDirectoryEntriesByType accepts.
     */
    private Collection<Ccm.AgentDirectoryEntry> getRootDirectories() {
        Ccm.AgentDirectoryEntry skills = Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Skills")
            .setChildrenpath("agentskill")
            .setType("directory")
            .build();
        Ccm.AgentDirectoryEntry extensions = Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Extensions")
            .setChildrenpath("extensions")
            .setType("directory")
            .build();
        Ccm.AgentDirectoryEntry agents = Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Agents")
            .setChildrenpath("agent")
            .setType("directory")
            .build();

        Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

        dirs.add(skills);
        dirs.add(extensions);
        dirs.add(agents);

        return dirs;
    }

    /**
     * Unknown types return the list passed in unchanged.
     */
    private Collection<Ccm.AgentDirectoryEntry> getAgentDirectoryEntriesByType(String queryIDValue,
                                                                               Collection<Ccm.AgentDirectoryEntry> dirs,
                                                                               String type) {

        logger.debug("getAgentDirectoryEntriesByType {} {} {}", queryIDValue, dirs, type);

        if (type.equalsIgnoreCase("agent")) dirs = getAgentDirs();

        if (type.equalsIgnoreCase("agentskill")) dirs = getAgentSkillDirs();

        if (type.equalsIgnoreCase("extensions")) dirs = getExtensionDirs();


        return dirs;
    }

    /**
     * One entry per extension across all skills, in first-seen order; an extension in two skills
     * is listed once.
     */
    private Collection<Ccm.AgentDirectoryEntry> getExtensionDirs() {
        logger.info("Received request for Agent Directory -> extensions.");
        ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
        ArrayList<String> extensions = new ArrayList<>();

        for (List<String> listOfExentsions : listofextension.values()) {
            for (String extension : listOfExentsions) {
                if (!extensions.contains(extension)) {
                    extensions.add(extension);
                    Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry
                        .newBuilder()
                        .setLabel(extension)
                        .addEndpoints(Ccm.Endpoint.newBuilder().setName(extension).setType(Ccm.Endpoint.Type.Extension).build())
                        .setType("extension")
                        .build();
                    dirs.add(entry);
                }
            }
        }
        logger.info("Agent Directory -> extensions returnning {}", dirs);
        return dirs;
    }

    /**
     * Lists only extensions that currently have a mapped user, labelled with the username.
     */
    public Collection<Ccm.AgentDirectoryEntry> getAgentDirs() {
        logger.info("Received request for Agent Directory -> Agent.");
        ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
        ArrayList<String> extensions = new ArrayList<>();

        for (List<String> listOfExentsions : listofextension.values()) {
            for (String extension : listOfExentsions) {
                if (!extensions.contains(extension)) {
                    extensions.add(extension);
                }
            }
        }

        //add all user in user directory
        for (String extension : extensions) {
            Ccm.User loggedAgent = mappingHolder.getUserByExtension(extension);

            if (loggedAgent != null) {
                Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry
                    .newBuilder()
                    .setLabel(loggedAgent.getUsername())
                    .addEndpoints(Ccm.Endpoint.newBuilder().setName(extension).setType(Ccm.Endpoint.Type.Extension).build())
                    .setType("agent")
                    .build();
                dirs.add(entry);
            }
        }
        logger.debug(" Agent Directory -> Agent. returning {}", dirs);
        return dirs;
    }

    //fetch skill from config property file
    private Collection<Ccm.AgentDirectoryEntry> getAgentSkillDirs() {
        logger.info("Received request for Agent Directory -> Agent Skill.");
        ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

        List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

        //add skill to skill collection
        for (AvayaSkillInfo skill : skillExtensions) {
            List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
            phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(skill.getExtension()).setType(Ccm.Endpoint.Type.AgentSkill).build());
            Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry
                .newBuilder()
                .setLabel(skill.getName())
                .addAllEndpoints(phoneNumberList)
                .setType("skill")
                .build();
            dirs.add(entry);
        }
        logger.debug(" Agent Directory -> Agent Skill. returning {}", dirs);
        return dirs;
    }

    //Other methods
    @Override
    protected boolean validateConfigProperty(Properties config, String value) {
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        throw new NotImplementedException("");
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.debug("Shut down Avaya Adapter");

        providerManager.setShutdownInitiated();

        cleanup();
        closePollAlgorithm();

        if (providerManager.isConnected()) {
            stopProvider();
        }

        if (!beforeRefresh) {
            shutdownStateDbComponents();
        }

        return true;
    }

    /**
     * Saves the database to JSON first when avayaaes.statedb.json.saveonexit is true, because the
     * export needs the database still open.
     */
    public void shutdownStateDbComponents() {
        if (stateDb == null) {
            return;
        }

        if (shouldSaveStateDbToJson()) {
            StateDbExporter stateDbExporter = new StateDbExporter(stateDb);
            stateDbExporter.saveStateDbToJson();
        }

        stateDb.shutdown();

        if (haDbCommandSender != null) {
            haDbCommandSender.shutdown();
        }

        if (haDbCommandProcessor != null) {
            haDbCommandProcessor.shutdown();
        }
    }

    private boolean shouldSaveStateDbToJson() {
        return MainVerticle.appConfig.getBoolean("avayaaes.statedb.json.saveonexit", false);
    }

    /**
     * Clearing the field lets updateOtherServices build a new poll algorithm later.
     */
    private void closePollAlgorithm() {
        if (pollAlgorithm != null) {
            logger.warn("close PollAlgorithm");
            pollAlgorithm.close();
            pollAlgorithm = null;
        }
    }

    private void stopProvider() {
        try {
            logger.warn("Stop provider Avaya AES");
            providerManager.disconnect(true);
        } catch (Exception e) {
            logger.error("Unable to stop provider", e);
        }
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "refreshsession")) {
            logger.debug("Executing Avaya AES Refresh Session.");
            pollAlgorithm.refreshSession();
        } else if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "reconnectextension")) {
            ReconnectionHandler reconnectionHandler = ReconnectionHandler.getInstance();
            reconnectionHandler.init(this);

            Collection<String> extensionList = debugCommand.getArguments();
            if (CollectionUtils.isNotEmpty(extensionList)) {
                if (extensionList.contains("*")) {
                    listOfTenfoldExtension.forEach(reconnectionHandler::addToReconnect);
                } else {
                    extensionList.forEach(reconnectionHandler::addToReconnect);
                }
            }
        } else if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "stop")) {
            shutdown(false);
        } else {
            logger.warn("Invalid Avaya Debug command");
        }
        return null;
    }

    @Override
    public boolean reconnect() {
        logger.info("Started reconnecting");

        try {
            logger.info("Trying to restore agent status polling connection");
            pollAlgorithm.restoreConnection();
            logger.info("Restored status agent polling connection");
        } catch (Exception exception) {
            logger.info("Exception while restoring agent polling connection");
        }

        synchronized (providerManager) {
            logger.info("Manually notifying AES reconnection thread");
            providerManager.notify();
        }

        StateTracker.addEvent("pbx.connection.status", TccEvent.Type.INFO);

        return true;
    }

    @Override
    public PsStatus getPhoneSystemStatus() {
        boolean isAesConnected = aesStatus.equals(TccStatus.Status.ACTIVE.getName());

        return new PsStatus(new ServerStatus("avayaaes.connection.status", isAesConnected));
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    /**
     * One queue per skill that has an extension list, named by its configured skill name ("" when
     * the skill is not configured) with each listed extension as a participant.
     */
    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        HashMap<TfQueue, Collection<TfQueueParticipant>> queues = new HashMap<>();
        for (String skill : listofextension.keySet()) {
            TfQueue tfQueue = new TfQueue(getSkillName(skill));
            tfQueue.setId(skill);
            ArrayList<TfQueueParticipant> participants = new ArrayList<>();
            for (String ext : listofextension.get(skill)) {
                TfQueueParticipant participant = new TfQueueParticipant(ext);
                participants.add(participant);
            }
            queues.put(tfQueue, participants);
        }
        logger.debug(getString("getQueues returnning", queues));
        return queues;
    }


    @Override
    protected HashMap<Object, Object> getIvrData() {
        return null;
    }

    // Serializes all adapter data needed to restore its state
    @Override
    public byte[] getSnapshot() {
        Map<String, Object> container = new HashMap<>();
        container.put(SnapshotData.LIST_OF_EXTENSION.toString(), listofextension);
        container.put(SnapshotData.EXTENSION_AGENT_MAP.toString(), SnapshotUtils.toSerializable(extensionAgentMap));

        try {
            // station context starts here
            if (MapUtils.isNotEmpty(stations)) {
                container.put(
                    SnapshotData.STATIONS.toString(),
                    stations.entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            entry -> entry.getValue().getSnapshot()
                        ))
                );
            }
            IbmIvrCache ibmIvrCache = IbmIvrCache.getInstance();
            if (!ibmIvrCache.isCacheNotInitialized()) {
                container.put(SnapshotData.IBM_IVR_CACHE.toString(), SnapshotUtils.toSerializable(ibmIvrCache.getCache()));
            }

            container.put(SnapshotData.TRANSFERORS_MAP.toString(), AvayaTenfoldEventController.getTransferorsMap());

            container.put(SnapshotData.MAPPING_HOLDER.toString(), SnapshotDeserializer.extractData(mappingHolder.getSnapshot()));
        } catch (Exception e) {
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to retrieve AvayaAdapter snapshot.", e);
        }
        return toByte(container);
    }


    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        logger.info("Started setting Snapshot");
        listofextension.putAll((Map<String, List<String>>) data.get(SnapshotData.LIST_OF_EXTENSION.toString()));
        extensionAgentMap.putAll((Map<String, AvayaAgent>) data.get(SnapshotData.EXTENSION_AGENT_MAP.toString()));

        if (!providerManager.isConnected()) {
            logger.warn("Provider is not connected. Snapshot will be inserted after Avaya reconnection");
            throw new ProviderNotConnectedException("Provider is not connected");
        }
        logger.info("setting Snapshot - stations");
        Map<String, Map<String, Object>> stations
            = (Map<String, Map<String, Object>>) data.get(SnapshotData.STATIONS.toString());
        try {
            //when no stations info in snapshot monitor extensions based on EXTENSION_AGENT_MAP
            if (stations == null) {
                extensionAgentMap
                    .entrySet()
                    .stream()
                    .peek(e1 -> logger.debug("This extension will be monitored: {}", e1.getKey()))
                    .forEach(e1 -> monitorExtension(e1.getKey()));
            } else {
                // Each saved extension is monitored first; only those that then have a station get
                // their saved state.
                stations
                    .entrySet()
                    .stream()
                    .peek(e1 -> logger.debug("This extension will be monitored: {}", e1.getKey()))
                    .peek(e1 -> monitorExtension(e1.getKey()))
                    .filter(e1 -> this.stations.containsKey(e1.getKey()))
                    .forEach(e1 -> {
                        AvayaStation avayaStation = this.stations.get(e1.getKey());
                        avayaStation.setSnapshot(e1.getValue());
                    });
            }

            logger.info("setting Snapshot - extensionAgentMap");
            // Restored agents are polled with high priority so their status is refreshed soon
            // after failover.
            if (pollAlgorithm != null) {
                extensionAgentMap.values()
                    .stream()
                    .map(AvayaAgent::getAgentID)
                    .forEach(agentId -> pollAlgorithm.moveToHighPriority(agentId));
            }


            logger.info("setting Snapshot - IbmIvrCache");
            Cache<String, HashMap<Object, Object>> ibmIverCache = (Cache<String, HashMap<Object, Object>>)
                data.get(SnapshotData.IBM_IVR_CACHE.toString());
            Optional.ofNullable(ibmIverCache)
                .ifPresent(c -> {
                    IbmIvrCache ibmIvrCache = IbmIvrCache.getInstance();
                    ibmIvrCache.setCache(c);
                });

            logger.info("setting Snapshot - transferorsMap");
            Map<String, String> transferorsMap = (Map<String, String>) data.get(SnapshotData.TRANSFERORS_MAP.toString());
            AvayaTenfoldEventController.setTransferorsMap(transferorsMap);

            logger.info("setting Snapshot - mappingHolder");
            Map<String, Object> mappingHolder = (Map<String, Object>) data.get(SnapshotData.MAPPING_HOLDER.toString());
            this.mappingHolder.setSnapshot(mappingHolder);

        } catch (Exception e) {
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to set AvayaAdapter some snapshot data.", e);
        }

        // Without a state database there is no HA worker to notify.
        if (stateDb == null) {
            return;
        }

        if (haDbCommandProcessor != null) {
            haDbCommandProcessor.handleFailover();
        }

        if (haDbCommandSender != null) {
            haDbCommandSender.handleFailover();
        }
    }

    /**
     * "Custom" builds a connector per user; every other source shares the global connector.
     */
    private IVRDataExchange getIvrClient(Ccm.User user) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (IVRDataSource.equalsIgnoreCase("Custom")) {
            return new CustomIVRDataExchange(config, user, 0);
        } else {
            return globalIVRDataExchange;
        }
    }

    /**
     * The simple source needs no user and is always queued; others need a user mapped to the agent
     * extension and the connector's consent, and the call is marked as having called the IVR
     * before the lookup is queued.
     */
    public void callIvrDataAsync(CallEvent<AvayaCall> event) {
        AvayaCall callHandle = event.getCallHandle();

        logger.debug(getString("getIvrData enter with", callHandle));
        try {

            if (IVRDataSource.equalsIgnoreCase("Simple")){
                ivrThreadPool.submit(() -> {
                    callIvr(event, globalIVRDataExchange);
                });
                return;
            }

            Ccm.User user = mappingHolder.getUserByExtension(callHandle.getAgent_extension());
            if (user == null) {
                logger.debug("Not calling IVR because user was not found");
                return;
            }
            logger.info("Getting IVR data for user {} ", user.getUsername());
            IVRDataExchange ivrClient = getIvrClient(user);
            if (ivrClient.shouldInvokeIvr(callHandle)) {
                logger.info("Calling IVR for {}", user.getUsername());
                callHandle.setCalledIVR();
                ivrThreadPool.submit(() -> {
                    callIvr(event, ivrClient);
                });
            } else {
                logger.info("Not calling IVR for {}", user.getUsername());
            }
        } catch (Exception e) {
            logger.error("Error getting IVR data ", e);
        }
    }

    /**
     * Runs on the IVR pool: JSON object values are stored as the call's IVR error, and all other
     * values become call data under the key's string form.
     */
    private void callIvr(CallEvent<AvayaCall> event, IVRDataExchange ivrClient) {
        AvayaCall callHandle = event.getCallHandle();
        HashMap<Object, Object> data = null;
        try {
            data = ivrClient.getIvrData(callHandle);
        } catch (Exception e) {
            logger.error("Error getting IVR data ", e);
        }
        if (data != null) {
            for (Map.Entry<Object, Object> entry : data.entrySet()) {
                if (entry.getValue() instanceof JsonObject){
                    callHandle.setIvrError((JsonObject) entry.getValue());
                }else{
                    callHandle.addAdditionalCallData(entry.getKey() + "", entry.getValue());
                }
            }
        }

        // The event is emitted again only when the source gave IVR data. With no data (the Simple
        // source, whose UUI the event already holds), nothing is sent.
        if (data != null && !data.isEmpty() && callHandle.getIvrCallData() != null && callHandle.getIvrCallData().size() > 0) {
            logger.info("Setting {} AdditionalCallData fields", callHandle.getIvrCallData().size());
            for (Map.Entry<Object, Object> entry : callHandle.getIvrCallData().entrySet()) {
                event.addCallData((String) entry.getKey(), entry.getValue(), CallData.CallDataSource.IVR);
            }

            psEventListener.handleEvent(event);
            logger.info("Finished processing IVR data");
        }
    }

    @Override
    protected TfCallUserData getUserToUserInfo(AvayaCall callHandle) {
        return new AvayaUserInfo(callHandle.getUuiData());
    }

    @Override
    protected void setCallData(AvayaCall callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {
    }

    //// Monitoring Contact Center
    public boolean monitorAndGetLoggedInAgentsForSkill(String skill, boolean syncAgents) {
        logger.debug("monitorSkill enter with {}", skill);
        LogicalDeviceFeatureServicesListener ldfsListener =
            new LogicalDeviceFeatureServicesListener(this, pollAlgorithm, skillReconnectionHandler, skill);
        try {
            GetAgentLogin request = new GetAgentLogin();
            DeviceID acdSplit = getDeviceID(skill);
            logger.debug("skill device id: {}", acdSplit);
            montSvcs.addLogicalDeviceFeatureListener(acdSplit, ldfsListener);
            request.setDevice(acdSplit);

            if (syncAgents) {
                logger.info("Sending getAgentLogin request to get information which agents are logged into the given skill...");
                logger.debug(getString("getAgentLogin request", request));

                GetAgentLoginResponse response = logicalDeviceFeatureServices.getAgentLogin(request);
                logger.debug(getString("getAgentLogin response", response));
            }

            return true;
        } catch (Exception e) {
            logger.error("Failed to monitor skill: {}. Reason: ", skill, e);
            return false;
        }
    }

    //////Call information //////////
    protected void getCallInformation(Ccm.Extension extension) {
        getCallInformation(extension.getNumber());
    }

    /**
     * Returns null when the extension has no station or the request fails; a response with a login
     * ID also updates the station's agent ID and name.
     */
    protected GetCallInformationResponse getCallInformation(String extension) {
        logger.debug("getCallInformation enter with" + extension);
        GetCallInformationResponse response = null;
        try {
            AvayaStation station = getStation(extension);
            if (station != null) {
                DeviceID device = station.getDeviceID();

                GetCallInformation request = new GetCallInformation();
                request.setDevice(device);
                response = callInfoSvcs.getCallInformation(request);

                if (response.getAgentLoginID() != null) {
                    station.setAgentID(response.getAgentLoginID());
                    station.setFirstName(response.getAgentName());
                }
                logger.debug(getString("GetCallInformationResponse ", response));
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
        return response;
    }

    /**
     * Replaces the map itself, so later updates go to whatever map the caller passed.
     */
    public void setListofextension(Map<String, List<String>> listofextension) {
        this.listofextension = listofextension;
    }

    /**
     * Monitors each extension and adds those not yet in the skill's list, checking against the
     * list as it was when the method started.
     */
    public synchronized void addExtensions(String skillExt, List<String> extensionsToMonitor) {
        logger.debug("Starting monitoring extensions for agents with skill: {}.", skillExt);
        List<String> extensions = updateListOfExtensions(skillExt);

        logger.debug("addExtensions for skill: {}", skillExt);

        HashSet<String> extensionsSet = new HashSet<>(extensions);
        for (String extension : extensionsToMonitor) {
            monitorExtension(extension);
            if (!extensionsSet.contains(extension)) {
                addExtensionCommon(skillExt, extension);
            }
        }

        logger.debug("Finished adding extensions for skill: {}", skillExt);
    }

    /**
     * Creates and stores an empty list on first use so addExtensionCommon always finds one.
     */
    private List<String> updateListOfExtensions(String skillExt) {
        List<String> extensions = listofextension.get(skillExt);
        if (extensions == null) {
            extensions = new ArrayList<>();
            listofextension.put(skillExt, extensions);
        }

        return extensions;
    }

    /**
     * Replaces any agent already stored for the extension.
     */
    protected void addToExtensionAgentMap(String extension, AvayaAgent agent) {
        logger.info("Added extension: {}, agent {} to extensionAgentMap", extension, agent);

        extensionAgentMap.put(extension, agent);
    }

    /**
     * Ignores events missing an extension or agent ID; otherwise records the mapping, updates the
     * cache, adds the extension to the skill and creates an agent entry only if none exists.
     */
    public synchronized void handleAgentLoggedInEvent(String skillExt, String extension, String agentId) {
        if ((extension == null) || (agentId == null)) {
            logger.error("Extension: {} will not be added to database because it is null or agentId is null.",
                extension);
            return;
        }
        psEventListener.handleEvent(new SkillAgentExtensionMappingEvent(skillExt, extension, agentId));
        mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(agentId, extension));
        addExtension(skillExt, extension);

        AvayaAgent avayaAgent = extensionAgentMap.get(extension);
        if (avayaAgent == null) {
            avayaAgent = new AvayaAgent(extension, "", agentId);
            addToExtensionAgentMap(extension, avayaAgent);
        }
    }

    /**
     * The first configured skill counts as the default.
     */
    public synchronized void addExtensionToDefaultSkill(Ccm.User user) {
        List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

        if (CollectionUtils.isNotEmpty(skillExtensions)) {
            String defaultSkill = skillExtensions.get(0).getExtension();

            if (StringUtils.isNotEmpty(defaultSkill)) {
                String extension = user.getExtensions(0).getNumber();
                addExtension(defaultSkill, extension);
            }
        }
    }

    /**
     * Monitors the extension on every call, even when it is already in the skill's list.
     */
    public synchronized void addExtension(String skillExt, String extension) {
        logger.debug("Starting monitoring extension: {}", skillExt);
        monitorExtension(extension);

        logger.debug("addExtension: {} for skill: {}", extension, skillExt);

        List<String> extensions = updateListOfExtensions(skillExt);

        if (!extensions.contains(extension)) {
            addExtensionCommon(skillExt, extension);
        }

        logger.debug("Finished adding extension: {} for skill: {}", extension, skillExt);
    }

    /**
     * Expects the skill's list to exist; when the agent entry is missing or has no name, it is
     * filled from call information if the server reports a login ID.
     */
    private void addExtensionCommon(String skillExt, String extension) {
        List<String> extensions = listofextension.get(skillExt);
        extensions.add(extension);

        AvayaAgent agent = extensionAgentMap.get(extension);

        if ((agent == null) || StringUtils.isEmpty(agent.getName())) {
            GetCallInformationResponse response = getCallInformation(extension);

            if ((response != null) && (response.getAgentLoginID() != null)) {
                agent = new AvayaAgent(extension, response.getAgentName(), response.getAgentLoginID());
                addToExtensionAgentMap(extension, agent);
            }
        }
    }

    /**
     * Finds the agent by extension; when none is stored, the failure is logged and nothing is
     * removed.
     */
    public void handleAgentLoggedOffEvent(String skillExt, String extension) {
        logger.info("handleAgentLoggedOffEvent, skillExt: {}, extension: {}", skillExt, extension);
        String agentId = null;
        try {
            logger.info("handleAgentLoggedOffEvent: trying to find agent in extensionAgentMap");
            AvayaAgent avayaAgent = extensionAgentMap.get(extension);
            agentId = avayaAgent.getAgentID();
        } catch (Exception exception) {
            logger.error("Exception occurred in handleAgentLoggedOffEvent", exception);
        }

        if ((extension == null) || (agentId == null)) {
            logger.info("handleAgentLoggedOffEvent: Extension or agentId is null, so cannot perform any further operations.");
            return;
        }

        logger.info("handling AgentLoggedOff Event for extension with id: {} and agent with id: {}", extension, agentId);

        removeExtension(skillExt, extension);
    }

    /**
     * Drops the extension from this skill's list and from the agent map, which covers every skill.
     */
    public synchronized void removeExtension(String skillExt, String extension) {
        logger.debug("removeExtension " + skillExt + " " + extension);
        List<String> extensions = listofextension.get(skillExt);

        if (extensions != null) {
            extensions.remove(extension);
        }

        extensionAgentMap.remove(extension);
        logger.trace(getString("AvayaAdapter.listofextension ", listofextension));
    }

    /**
     * Case-insensitive match on skill extension; returns "" when no skill matches.
     */
    public String getSkillName(String extension) {
        String name = "";
        List<AvayaSkillInfo> skillExtensions = skillConfigManager.getSkillExtensions();

        for (AvayaSkillInfo skill : skillExtensions) {
            if (skill.getExtension().equalsIgnoreCase(extension)) {
                name = skill.getName();
                break;
            }
        }
        logger.debug("getSkillName [" + extension + "] returnning [" + name + "]");
        return name;
    }


    @Override
    public void sendDTMF(AvayaCall callHandle, Ccm.User user, String dtmf) {
        Ccm.Extension extension = super.getAnyExtension(user);

        if (extension != null) {
            try {
                GenerateDigits request = new GenerateDigits();
                request.setConnectionToSendDigits(callHandle.getConnection());
                request.setCharactersToSend(dtmf);
                long toneDuration = 100;
                request.setToneDuration(toneDuration);
                long pauseDuration = 50;
                request.setPauseDuration(pauseDuration);
                GenerateDigitsResponse response = callControlSvcs.generateDigits(request);
                logger.debug("sendDTMF result {}", response);

            } catch (Exception e) {
                logger.error("Failed to sendDTMF Extension: {}", extension.getNumber(), e);
            }
        } else {
            logger.error("Failed sendDTMFs. Reason: Not found extension");
        }
    }

    private void doSinglePoll(String agentId) {
        if (pollAlgorithm != null) {
            pollAlgorithm.doSinglePoll(agentId);
        }
    }

    /**
     * Only the agent ID is used; the extension argument is not read, and calls without an agent or
     * poll algorithm do nothing.
     */
    public void addToOnCallExtensions(String extension, String agentId) {
        if (StringUtils.isNotEmpty(agentId) && (pollAlgorithm != null)) {
            pollAlgorithm.handleAgentOffHook(agentId);
        }
    }

    public void removeFromOnCallExtensions(String extension, String agentId) {
        if (StringUtils.isNotEmpty(agentId) && (pollAlgorithm != null)) {
            pollAlgorithm.handleAgentOnHook(agentId);
        }
    }

    public String getCallServer() {
        return callServer;
    }

    public void setCallServer(String callServer) {
        this.callServer = callServer;
    }

    public String getSwitchname() {
        return switchname;
    }

    public void setSwitchname(String switchname) {
        this.switchname = switchname;
    }

    public void setAesStatus(String aesStatus) {
        this.aesStatus = aesStatus;
    }

    @Override
    protected void gatherPhoneSystemDetails() {
        phoneSystemDetails.put("avayaaes.connection.status", aesStatus);
    }

    @Override
    protected JsonObject getCapabilities() {
        logger.info("getting capabilities...");

        CapabilitiesBuilder builder = CapabilitiesBuilder.createDefaultCapabilityBuilder();

        CapabilitiesBuilder conferenceBuilder = new CapabilitiesBuilder();
        conferenceBuilder.addSupported(ConferenceSupportedCapability.HandOverCall);
        conferenceBuilder.addNotSupported(ConferenceSupportedCapability.HandOverAfterHold);

        CapabilitiesBuilder callControlBuilder = builder.getBuilder(CallSupportedCapability.CALL_CONTROLS);
        callControlBuilder.thenAddSupported(CallSupportedCapability.ANSWER)
            .thenAddSupported(CallSupportedCapability.DIAL)
            .thenAddSupported(CallSupportedCapability.HOLD)
            .thenAddSupported(CallSupportedCapability.BLIND_TRANSFER)
            .thenAddSupported(CallSupportedCapability.WARM_TRANSFER)
            .thenAddSupported(CallSupportedCapability.HANGUP)
            .thenAddSupported(CallSupportedCapability.SWITCH)
            .thenAddSupported(CallSupportedCapability.SEND_DTMF)
            .thenAddSupported(CallSupportedCapability.CONFERENCE, conferenceBuilder.getCapabilities());
        builder.addBuilder(callControlBuilder, true);

        builder.thenAddSupported(AgentSupportedCapability.AGENT_SESSION)
            .thenAddSupported(AgentSupportedCapability.AGENT_STATUS)
            .addOptionalCapability(AgentSupportedCapability.AGENT_DIRECTORY);

        logger.info("getCapabilities result: {}", builder.toJson());

        return builder.toJson();
    }

    public static String getCalledPartyKey() {
        return calledPartyKey;
    }

    /**
     * The string names are the keys in the snapshot map, so both getSnapshot and setSnapshot
     * depend on them staying the same.
     */
    private enum SnapshotData {
        LIST_OF_EXTENSION("listofextension"),
        EXTENSION_AGENT_MAP("extensionAgentMap"),
        STATIONS("stations"),
        IBM_IVR_CACHE("ibmIvrCache"),
        TRANSFERORS_MAP("transferorsMap"),
        MAPPING_HOLDER("mappingHolder");

        private final String name;

        SnapshotData(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public PolicyCheckResult checkPsPolicy(CommandHolder commandHolder) {
        PolicyCheckResult basePolicyResult = super.checkPsPolicy(commandHolder);

        if (basePolicyResult.getResult() == PolicyCheckResult.Result.COMMAND_RESTRICTED) {
            return basePolicyResult;
        }

        Ccm.Command.Type command = commandHolder.getCommand().getCommand();

        if ((command.equals(Ccm.Command.Type.UserLogin) || command.equals(Ccm.Command.Type.UserLogout))) {

            if (!skillConfigManager.shouldValidateSkill()) {
                return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
            }

            if (smsXmlClient == null) {
                return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
            }
            String agentId = commandHolder.getUser().getUsername();

            boolean agentHaveAllowedSkill = agentManager.checkIfAgentHasAllowedSkill(agentId);

            if (agentHaveAllowedSkill) {
                logger.debug("Command permitted for {}", agentId);
            } else {
                logger.info("Command restricted for {}", agentId);
            }

            return new PolicyCheckResult(agentHaveAllowedSkill);
        }

        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    @Override
    public RecoveryStrategy getRecoveryStrategy() {
        return RecoveryStrategy.STATE_DB;
    }

    /**
     * Called as each skill's logged-in agents are processed, so the list shrinks to the skills
     * still pending.
     */
    public void removeFromSkillsToProcess(String skill) {
        agentSkillsToProcess.remove(skill);
    }

    public List<String> getAgentSkillsToProcess() {
        return agentSkillsToProcess;
    }

    public boolean areAllSkillsLoginEventsProcessed() {
        return allSkillsLoginEventsProcessed;
    }

    public void setAllSkillsLoginEventsProcessed(boolean allSkillsLoginEventsProcessed) {
        this.allSkillsLoginEventsProcessed = allSkillsLoginEventsProcessed;
    }

    public AvayaAESServer getPrimaryAvayaAESServer() {
        return primaryAvayaAESServer;
    }

    public AvayaAESServer getSecondaryAvayaAESServer() {
        return secondaryAvayaAESServer;
    }

    public static UnirestInstance getUnirestInstance() {
        return unirestInstance;
    }

    public AvayaUUIParser getAvayaUUIParser() {
        return avayaUUIParser;
    }

    public DatabaseUpdater getDatabaseUpdater() {
        return databaseUpdater;
    }

    public List<AgentEntity> getAllAvayaAgents() {
        return allAvayaAgents;
    }

    public List<String> getAgentsLoggedInWithSkill() {
        return agentsLoggedInWithSkill;
    }

    public DataRetrievalType getDataRetrievalType() {
        return dataRetrievalType;
    }

    public AvayaAgentsRetriever getAvayaAgentsRetriever() {
        return avayaAgentsRetriever;
    }

    public Map<String, AvayaAgent> getExtensionAgentMap() {
        return extensionAgentMap;
    }

    public void setExtensionAgentMap(Map<String, AvayaAgent> newMap) {
        this.extensionAgentMap = newMap;
    }

    public Map<String, AvayaAgent> getExtensionAgentMapAfterRestart() {
        return extensionAgentMapAfterRestart;
    }

    public HADbCommandProcessor getHaDbCommandProcessor() {
        return haDbCommandProcessor;
    }
}
