/*
 * Adapts a telephony platform to a common call-control and agent API. Subclasses supply the
 * platform primitives as abstract methods, and the public wrappers, mostly named with a "Ps"
 * suffix, call them, catch failures, log them and turn them into default values or CommandResult
 * objects. Events flow out through one PSEventListener built in the constructor, and the PSCache
 * holds users, extensions and allowed call data for number classification. Numbers to dial go
 * through cleaning, internal/external classification, formatting, a policy check and then
 * prefixing before they reach the platform. initializePs starts a 30-second details gatherer and
 * fills caches; postInitializePs must follow it, and shutdownPs stops the gatherer.
 */
package com.evbenex.tcc.phonesystem;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.config.capability.CapabilityEvent;
import com.evbenex.tcc.ha.ProviderNotConnectedException;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.SetParentPbxCallIdEvent;
import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.LoginPolicyChecker;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.demopbx.SyntheticCallManager;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.phonesystem.transformers.CallEventTransformer;
import com.evbenex.tcc.phonesystem.transformers.EndpointChangedEventTransformer;
import com.evbenex.tcc.phonesystem.transformers.ResourceChangeEventTransformer;
import com.evbenex.tcc.setup.ConfigChangeListener;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;
import com.evbenex.tcc.tfcloud.Ccm.CcmResponse;
import com.evbenex.tcc.tfcloud.Ccm.Command;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Endpoint;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserQueue;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;
import com.evbenex.tcc.tfcloud.ccm.command.swap.DefaultCallSwapHandler;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.model.ExtensionDetails;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the platform's native call handle type; call-control wrappers take a TenfoldCall<T> and
 * unwrap it with getCall() before passing it to the abstract primitives.
 */
public abstract class PhoneSystem<T> implements ConfigChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(PhoneSystem.class);

    /**
     * Identifies the platform kind; it is passed to the event listener and to cache loading, and
     * appears in every wrapper's error log.
     */
    protected PHONE_SYSTEM phoneSystem;

    /**
     * Single sink for outgoing events; capability, login/logout failure, allowed call data and
     * parent call id events all go through it.
     */
    protected PSEventListener psEventListener;

    /**
     * Shared lookup cache: isInternal checks extensions by username here, logins and
     * initialization add users, and initializePs loads the allowed call data list that
     * postInitializePs later reports.
     */
    protected final PSCache mappingHolder = new PSCache();

    /**
     * Rebuilt from the new configuration in onConfigChange, so login/logout policy follows
     * configuration changes without a restart.
     */
    private LoginPolicyChecker loginPolicyChecker;

    /**
     * Defaults to true; changed only through its setter.
     */
    protected boolean searchForSkillsAndDnsInDirectory = true;

    /**
     * Concurrent map because the periodic gatherer runs on its own executor thread while
     * getDetailsMap hands this same map to callers.
     */
    protected ConcurrentHashMap<String, String> phoneSystemDetails = new ConcurrentHashMap<>();

    /**
     * Plain flag read and written only through its accessors.
     */
    protected boolean reconnectInProgress = false;

    /**
     * Created by each initializePs call and shut down by shutdownPs; stays null until
     * initialization, which is why the stop method checks for null.
     */
    private ScheduledExecutorService phoneSystemDetailsGatheringExecutor;

    protected StateDb stateDb;

    /**
     * initializePs sets RUNNING_BEFORE_FAILOVER on success unless the state is already
     * RUNNING_AFTER_FAILOVER, so a failover marker set through the setter survives
     * reinitialization.
     */
    protected PhoneSystemState phoneSystemState;

    /**
     * Wires the event pipeline before any subclass code runs: three transformers and one call
     * filter. CallEventTransformer receives this not-yet-fully-constructed instance. The login
     * policy checker reads the static MainVerticle.appConfig, so that configuration must be loaded
     * before any phone system is created.
     */
    public PhoneSystem(PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
        this.psEventListener = new PSEventListener(phoneSystem);
        this.psEventListener.addEventTransformer(new CallEventTransformer(this));
        this.psEventListener.addEventTransformer(new EndpointChangedEventTransformer());
        this.psEventListener.addEventTransformer(new ResourceChangeEventTransformer());
        this.psEventListener.addEventFilter(new CallEventFilter());
        this.loginPolicyChecker = new LoginPolicyChecker(MainVerticle.appConfig);
    }

    /**
     * Parses with libphonenumber using the configured default region; the region is upper-cased
     * because libphonenumber region codes are upper-case. Throws NumberParseException when the
     * text cannot be read as a number.
     */
    private static PhoneNumber parsePhoneNumber(String number, String countryCode)
            throws NumberParseException {
        PhoneNumberUtil pu = PhoneNumberUtil.getInstance();
        // Example: "02012345678" with "gb" parses as region GB, giving country code 44 and
        // national number 2012345678, with the leading trunk zero dropped.
        PhoneNumber pn = pu.parse(number, countryCode.toUpperCase());

        logger.debug("Country Code String configured:{}, Country Code inferred: {}, Phone number inferred: {}",
                countryCode,
                pn.getCountryCode(),
                pn.getNationalNumber());

        return pn;
    }

    /**
     * Logs the change so switching the directory search mode is visible in the logs.
     */
    public void setSearchForSkillsAndDnsInDirectory(boolean enabled) {
        logger.info("Switching searchForSkillsAndDnsInDirectory to {}", enabled);
        searchForSkillsAndDnsInDirectory = enabled;
    }

    // ////////////////////////////////////////////////////////////////////////
    // /// PhoneSystem needs to implement the following abstract methods ///
    // ////////////////////////////////////////////////////////////////////////

    // Initialize
    protected abstract boolean initialize(Properties config);

    // Re Initialize
    protected abstract boolean reinitialize(Properties config);

    /**
     * Default says nothing changed, so onConfigChange never rebuilds the policy checker or
     * reinitializes unless a subclass overrides this.
     */
    protected boolean hasConfigChanged(Properties properties) {
        return false;
    }

    /**
     * Lets each platform declare which configuration properties it needs for the given
     * configuration.
     */
    protected abstract Collection<ConfigProperty> getPropertiesToConfigure(Properties config);

    // Get all of the users on the phone system
    protected abstract Collection<User> getUsers();

    // Get all extensions on the phone system
    protected abstract Collection<Extension> getExtensions();

    // Get all devices on the phone system
    protected abstract Collection<Device> getDevices();

    // Get all groups on the phone system
    protected abstract Collection<String> getGroups();

    // Get all queues on the phone system
    protected abstract HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues();

    // Get all ivr data on the phone system
    protected abstract HashMap<Object, Object> getIvrData();

    // Snapshot
    protected abstract byte[] getSnapshot();

    /**
     * Applies a previously captured state map; setPsSnapshot propagates
     * ProviderNotConnectedException from here and logs every other failure.
     */
    protected abstract void setSnapshot(Map<String, Object> data);

    /**
     * Serializes the map with Java object serialization, so every key and value must be
     * Serializable. On IOException it logs and returns whatever bytes reached the buffer instead
     * of throwing, so callers cannot tell a failed conversion from a successful one by exception.
     */
    protected byte[] toByte(Map<String, Object> map) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

        try {
            ObjectOutputStream out = new ObjectOutputStream(byteOut);
            out.writeObject(map);
        } catch (IOException e) {
            logger.error("Unable to convert map to byte", e);
        }

        return byteOut.toByteArray();
    }

    // Login a user on the phone system
    protected abstract void loginUser(User user, boolean forceLogin) throws TccException;

    // Logout a user on the phone system
    protected abstract void logoutUser(User user) throws TccException;

    // Originate Call
    protected abstract void originateCall(Extension extension, String phoneToCall) throws Exception;

    // Originate Call - when specifying a device
    protected abstract void originateCall(Extension extension, Device device, String phoneToCall)
            throws Exception;

    // Answer Call
    protected abstract void answerCall(T call, User user);

    // Hold Call
    protected abstract void holdCall(T call, User user, Endpoint endpointTarget);

    // Retrieve Call
    protected abstract void retrieveCall(T call, User user, Endpoint endpointTarget);

    // Hangup Call
    protected abstract void hangupCall(T call, User user, Endpoint endpointTarget)
            throws TccException;

    // mute
    protected abstract void muteCall(T call, Extension muteExt) throws Exception;

    // unmute
    protected abstract void unmuteCall(T call, Extension unmuteExt) throws Exception;

    /**
     * Emulates a swap as two steps: hold call1, then retrieve call2, which leaves only the second
     * call active. DefaultCallSwapHandler resolves both connection ids to TenfoldCalls and the
     * user they share. Only IllegalStateException from that resolution yields FAIL here;
     * holdPsCall and retrievePsCall log and swallow their own failures, so a failed hold or
     * retrieve still returns SUCCESS.
     */
    protected CommandResult swapCall(Command command) {

        Map<String, String> commandArgumentMap = command.getCommandArgumentMap();
        String call1 = commandArgumentMap.get("call1");
        String call2 = commandArgumentMap.get("call2");
        try {
            DefaultCallSwapHandler handler = new DefaultCallSwapHandler(call1, call2);
            logger.info("Hold call for Connection ID: {}", call1);
            // Passes a null endpoint target for both hold and retrieve.
            this.holdPsCall(handler.getTenfoldCall1(), handler.getCommonUser(), null);
            logger.info("Retrieve call for Connection ID: {}", call2);
            this.retrievePsCall(handler.getTenfoldCall2(), handler.getCommonUser(), null);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (IllegalStateException e) {
            return new CommandResult(CommandResult.Status.FAIL, e.getMessage());
        }

    }

    // Send DTMF
    public abstract void sendDTMF(T call, User user, String dtmfKey);

    // Transfer Call
    protected abstract void transferCall(T call, Extension transferToExt,
                                         Endpoint endpointTarget);

    // Conference Call
    protected abstract void conferenceCall(T conferenceCall, Extension confExt,
                                           Endpoint endpointTarget);

    // End Conference
    protected abstract void completeConferenceCall(T confCall, Extension confExt,
                                                   Extension extensionToAdd);

    // Cancel Conference
    protected abstract void cancelConferenceCall(T confCall, Extension confExt,
                                                 Extension extensionToAdd);

    // Cancel Transfer
    protected abstract void cancelTransferCall(T transferCall, Extension transferToExt,
                                               Extension extensionToAdd);

    // Complete Transfer
    protected abstract void completeTransferCall(T transferCall, Extension transferToExt,
                                                 Extension extensionToAdd);

    // Get UserToUser data
    protected abstract TfCallUserData getUserToUserInfo(T call);

    // Get user status
    protected abstract String getUserStatus(User user) throws TccException;

    // Set user status
    protected abstract void setUserStatus(User user, UserStatus status) throws TccException;

    // Set call data
    protected abstract void setCallData(T call, User user, List<QueryParam> queryParams);

    // Get all not ready user statuses
    protected abstract Collection<UserStatus> getUserNotReadyStatuses();

    // Get all ready user statuses
    protected abstract Collection<UserStatus> getUserReadyStatuses();

    // Get all logout user statuses
    protected abstract Collection<UserStatus> getUserLogoutStatuses();

    // Get all wrapup user statuses
    protected abstract Collection<UserStatus> getUserWrapupStatuses();

    // Get agent directories
    protected abstract CcmResponse.Builder getAgentDirectories(AgentDirectoryParams params);

    /**
     * Lets each platform accept or reject a single configuration key.
     */
    protected abstract boolean validateConfigProperty(Properties config, String key);

    /**
     * May throw NotImplementedException; getPSDetails maps that to an empty string.
     */
    protected abstract String getPhoneSystemDetails();

    // Terminate the Phone System
    protected abstract boolean shutdown(boolean beforeRefresh);

    // Execute debug command
    protected abstract DebugResult executeDebugCommand(DebugCommand debugCommand);

    // Get platform capabilities
    protected abstract JsonObject getCapabilities();

    /**
     * Default permits every command; platforms override it to restrict. For outgoing calls,
     * originatePsCall calls it with a null call and an endpoint carrying the formatted but not yet
     * prefixed number.
     */
    protected PolicyCheckResult checkPolicy(Command.Type command,
                                            TenfoldCall<T> call,
                                            Extension extension,
                                            Endpoint endpointToTransfer) {
        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    /**
     * Second policy stage for whole command holders; checkPsPolicy reaches it only after the login
     * checker did not restrict a login or logout.
     */
    protected PolicyCheckResult checkPolicy(CommandHolder cmdHolder) {
        return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    }

    ////////////////////////////////////////////////////////////////////////
    //////// Custom wrappers around the above phone system methods /////////
    ////////////////////////////////////////////////////////////////////////

    protected Endpoint preProcessEndPoint(Command.Type command, Endpoint endpoint) {
        // Enabled unless the flag is explicitly false; when disabled, the endpoint is returned
        // untouched. Unlike originatePsCall, no cleanPhoneNumber step runs and no policy check
        // happens here, only classification, formatting and prefixing.
        if (MainVerticle.appConfig.getBoolean("phonesystem.command.endpoint.preprocess", true)) {
            String endpointNumber = endpoint.getName();
            boolean isEndpointInternalNumber = isInternal(endpointNumber);
            // Apply transformation rules to the phone to determine how to route the call
            String phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(
                    endpointNumber, isEndpointInternalNumber);
            // If configuration requires add the default prefix, use it.
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);

            // Copies every other endpoint field through the builder and replaces only the name
            // with the transformed number.
            endpoint = Endpoint.newBuilder(endpoint)
                    .setName(phoneToCall)
                    .build();
        }
        return endpoint;
    }

    // Wrapper around custom user
    // policy
    // checker
    public PolicyCheckResult checkPsPolicy(CommandHolder commandHolder) {

        // The command type comes from the Command inside the holder.
        Command.Type command = commandHolder.getCommand().getCommand();

        // If login or logout
        if (command.equals(Command.Type.UserLogin) || command.equals(Command.Type.UserLogout)) {
            // Only login and logout go through the configured login checker. A restricted result
            // returns at once; a permitted one falls through to the platform check, so both stages
            // must allow the command.
            PolicyCheckResult loginPolicyCheckerResult = loginPolicyChecker.checkPolicy(commandHolder);
            if (loginPolicyCheckerResult.getResult()
                    == PolicyCheckResult.Result.COMMAND_RESTRICTED) {
                return loginPolicyCheckerResult;
            }
        }

        return checkPolicy(commandHolder);
    }

    /**
     * ProviderNotConnectedException is rethrown as a new exception with the same message so
     * callers can react to a lost provider; every other failure is only logged and the snapshot is
     * silently not applied.
     */
    public void setPsSnapshot(Map<String, Object> data) {
        try {
            setSnapshot(data);
        } catch (ProviderNotConnectedException e) {
            throw new ProviderNotConnectedException(e.getMessage());
        } catch (Throwable t) {
            logger.error("Failed to apply snapshot for {}", phoneSystem, t);
        }
    }

    /**
     * Returns an empty array on any failure, so callers see the same value for "nothing to
     * snapshot" and "snapshot failed".
     */
    public byte[] getPsSnapshot() {
        try {
            return getSnapshot();
        } catch (Throwable t) {
            logger.error("Failed to get Snapshot {}", phoneSystem, t);
            return new byte[0];
        }
    }

    /**
     * An empty list on failure keeps callers from needing their own exception handling; the same
     * pattern is used for extensions and devices below.
     */
    public Collection<User> getPsUsers() {
        try {
            return getUsers();
        } catch (Throwable t) {
            logger.error("Failed to retrieve users for Pbx: {}", phoneSystem, t);
            return Collections.emptyList();
        }
    }

    public Collection<Extension> getPsExtensions() {
        try {
            return getExtensions();
        } catch (Throwable t) {
            logger.error("Failed to retrieve extensions for Pbx: {}", phoneSystem, t);
            return Collections.emptyList();
        }
    }

    public Collection<Device> getPsDevices() {
        try {
            return getDevices();
        } catch (Throwable t) {
            logger.error("Failed to retrieve devices for Pbx: {}", phoneSystem, t);
            return Collections.emptyList();
        }
    }

    /**
     * Wrapper around OriginateCall
     */
    public CommandResult originatePsCall(Extension extension, String phoneToCall) {

        // Order matters: clean, classify, format, policy check, then prefix. The policy sees the
        // formatted number without trunk or international prefixes. Any failure, including one
        // from the platform, becomes FAIL with the cause's message appended directly to the text.
        try {
            // Clean up the phone number
            phoneToCall = PhoneNumberFormatter.instance.cleanPhoneNumber(phoneToCall);
            // If it's internal
            boolean isInternalPhoneNumber = isInternal(phoneToCall);
            // Apply transformation rules to the phone to determine how to route the call
            phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(
                    phoneToCall, isInternalPhoneNumber);

            // The call argument is null because no call exists yet for an outgoing call.
            PolicyCheckResult result =
                    checkPolicy(Command.Type.UserCallInitiate, null, extension, Endpoint.newBuilder()
                            .setName(phoneToCall).build());
            if (result.getResult().equals(PolicyCheckResult.Result.COMMAND_RESTRICTED)) {
                return new CommandResult(CommandResult.Status.ABORT, "Action prohibited.");
            }

            // If configuration requires add the default prefix, use it.
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);

            originateCall(extension, phoneToCall);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to initiate call for Pbx: {}", phoneSystem, t);
            return new CommandResult(CommandResult.Status.FAIL,
                    "Failed to initiate call." + t.getMessage());
        }
    }

    /**
     * Wrapper around OriginateCall
     */
    public CommandResult originatePsCall(Extension extension, Device device, String phoneToCall) {
        // Same pipeline as the extension-only variant, but the platform is told which device to
        // ring, and the FAIL message does not include the cause.
        try {
            // Clean up the phone number
            phoneToCall = PhoneNumberFormatter.instance.cleanPhoneNumber(phoneToCall);
            // If it's internal
            boolean isInternalPhoneNumber = isInternal(phoneToCall);
            // Apply transformation rules to the phone to determine how to route the call
            phoneToCall = PhoneNumberFormatter.instance.formatDialledNumber(
                    phoneToCall, isInternalPhoneNumber);

            PolicyCheckResult result =
                    checkPolicy(Command.Type.UserCallInitiate, null, extension, Endpoint.newBuilder()
                            .setName(phoneToCall).build());
            if (result.getResult().equals(PolicyCheckResult.Result.COMMAND_RESTRICTED)) {
                return new CommandResult(CommandResult.Status.ABORT, "Action prohibited.");
            }

            // If configuration requires add the default prefix, use it.
            phoneToCall = prefixPhoneIfNeeded(phoneToCall);

            originateCall(extension, device, phoneToCall);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to initiate call when specifying a device for Pbx:"
                            + " {}",
                    phoneSystem, t);
            return new CommandResult(CommandResult.Status.FAIL,
                    "Failed to initiate call when specifying a device.");
        }
    }

    /**
     * Builds the dial string for external numbers; internal numbers pass through unchanged.
     * Example with trunk 9 and region US: "2025550123" gives "9" + "1" + "2025550123" =
     * "912025550123", because the country code is always written out. "+442012345678" gives
     * "+442012345678", with no trunk code since the '+' was present. With international prefix
     * "011", "011442012345678" gives "9011442012345678" because 44 differs from the US code 1.
     */
    protected String prefixPhoneIfNeeded(String phoneToCall) {

        StringBuffer phoneBuffer = new StringBuffer();
        try {
            if (!isInternal(phoneToCall)) {
                // Checks for '+' anywhere in the trimmed text, not only at the start.
                boolean isPlusPrefixed = phoneToCall.trim().indexOf('+') >= 0;
                // Add + prefix if found, otherwise if found PhoneSystem trunk prefix pull the
                // phone number
                if (isPlusPrefixed) {
                    phoneBuffer.append("+");
                }
                // The default of -1 means no trunk code is configured; zero and above are
                // prepended as decimal digits, but only for numbers without '+'.
                int trunkCode =
                        MainVerticle.appConfig.getInt("phonesystem.trunk.code.prefix", -1);
                if (!isPlusPrefixed && trunkCode >= 0) {
                    phoneBuffer.append(String.valueOf(trunkCode));
                }
                String countryCode =
                        MainVerticle.appConfig.getString("phonesystem.default.countrycode", "");
                // Without a default region no parsing is possible, so the number is appended as
                // given with only its first '+' removed; the '+' added above stays in front, and
                // so does the trunk code.
                if (countryCode.equals("")) {
                    phoneBuffer.append(phoneToCall.trim().replaceFirst("\\+", ""));
                    logger.info("Country code is empty, not doing any more prefixing.");
                    return phoneBuffer.toString();
                }
                // A parse failure jumps to the catch below, which appends the raw number after any
                // '+' or trunk digits already in the buffer.
                Phonenumber.PhoneNumber phoneNumber = parsePhoneNumber(phoneToCall, countryCode);
                String pnString = String.valueOf(phoneNumber.getNationalNumber());
                String countryCodeString = String.valueOf(phoneNumber.getCountryCode());
                // if not in country, add countries direct dialing code
                String internationalPrefix = MainVerticle.appConfig
                        .getString("phonesystem.default.international.call.prefix");
                // The international prefix is added only when configured, the number had no '+',
                // and the parsed country calling code differs from the default region's code.
                if (!isPlusPrefixed && internationalPrefix != null && !(countryCodeString
                        .equalsIgnoreCase(String.valueOf(PhoneNumberUtil.getInstance()
                                .getCountryCodeForRegion(countryCode))))) {
                    phoneBuffer.append(internationalPrefix);
                }
                phoneBuffer.append(countryCodeString).append(pnString); // +91
            } else {
                phoneBuffer.append(phoneToCall);
            }
        } catch (NumberParseException e) {
            logger.error("Failed to parse number using Google Phone Library.", e);
            phoneBuffer.append(phoneToCall);
        }
        return phoneBuffer.toString();
    }

    /**
     * A number counts as internal if it is a known extension username in the cache, or if it fully
     * matches the configured identifier regex. Null or empty input, no configured identifier, or
     * an identifier that does not compile all give false. Example: identifier "\d{4}" marks "1234"
     * internal but not "12345".
     */
    public boolean isInternal(String phoneToCall) {
        if (StringUtils.isEmpty(phoneToCall)) {
            logger.warn("Check internal phone number. Phone number is null or empty - {}",
                    phoneToCall);
            return false;
        }
        if (mappingHolder.getExtensionByUsername(phoneToCall) != null) {
            logger.debug(
                    "Check internal phone number. Found phone number {} in cache. "
                            + "Mark the phone number as Internal",
                    phoneToCall);
            return true;
        } else {
            logger.debug(
                    "Check internal phone number. Not found phone number {} in cache",
                    phoneToCall);
            String internalPhoneIdentifier = MainVerticle.appConfig
                    .getString("phonesystem.internal.phone.identifier");

            if (StringUtils.isNotEmpty(internalPhoneIdentifier)) {
                try {
                    // The pattern is compiled on every call, so a configuration change takes
                    // effect at once, and an invalid expression is caught below rather than
                    // failing at startup.
                    Pattern pattern = Pattern.compile(internalPhoneIdentifier);

                    Matcher m = pattern.matcher(phoneToCall);
                    // matches() requires the whole number to fit the pattern; a partial match does
                    // not count.
                    if (!m.matches()) {
                        return false;
                    }
                    logger.debug("This is identified as Internal number.: {}",
                            phoneToCall);
                    return true;
                } catch (Exception e) {
                    // not regex
                    logger.debug("Invalid Regex. Not a Regex: {}. Ignore",
                            internalPhoneIdentifier);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Wrapper around AnswerCall
     */
    public void answerPsCall(TenfoldCall<T> call, User user) {
        // Failures are only logged; the caller gets no result and no exception, and the same holds
        // for the hold, retrieve, mute and unmute wrappers.
        try {
            answerCall(call.getCall(), user);
        } catch (Throwable t) {
            logger.error("Failed to answer call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Wrapper around HoldCall
     */
    public void holdPsCall(TenfoldCall<T> call, User user, Endpoint endpointTarget) {
        // swapCall relies on this wrapper, so a failing hold does not stop the retrieve step that
        // follows.
        try {
            holdCall(call.getCall(), user, endpointTarget);
        } catch (Throwable t) {
            logger.error("Failed to hold call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Wrapper around RetrieveCall
     */
    public void retrievePsCall(TenfoldCall<T> call, User user, Endpoint endpointTarget) {
        try {
            retrieveCall(call.getCall(), user, endpointTarget);
        } catch (Throwable t) {
            logger.error("Failed to retrieve call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Wrapper around HangupCall
     */
    public CommandResult hangupPsCall(TenfoldCall<T> call, User user, Endpoint endpointTarget) {
        // Platform failures become FAIL results: a TccException reports its code, and anything
        // else reports its message, which may be null.
        try {

            // Back-populate direction and status on the Finesse call handle
            if (call.getCall() instanceof FinesseCall) {
                // The Finesse handle carries its own direction and status, so the values tracked
                // on the TenfoldCall are copied onto it before the hangup and the Finesse
                // implementation acts on current values.
                FinesseCall callHandle = (FinesseCall) call.getCall();
                callHandle.setDirection(call.getDirection());
                callHandle.setStatus(call.getStatus());
            }

            hangupCall(call.getCall(), user, endpointTarget);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to hangup call for Pbx: {}", phoneSystem, t);
            if (t instanceof TccException) {
                return new CommandResult(CommandResult.Status.FAIL,
                        ((TccException) t).getCode().toString());
            }
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    /**
     * Valid means non-null with a non-empty name; the name's format is not checked.
     */
    public boolean isValidEndpoint(Endpoint endpoint) {

        if (endpoint == null) {
            return false;
        }

        if (StringUtils.isEmpty(endpoint.getName())) {
            return false;
        }

        return true;

    }

    /**
     * Wrapper around Mute
     */
    public void mutePsCall(TenfoldCall<T> call, Extension muteExt) {
        try {
            muteCall(call.getCall(), muteExt);
        } catch (Throwable t) {
            logger.error("Failed to mute call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Wrapper around UnMute
     */
    public void unmutePsCall(TenfoldCall<T> call, Extension unmuteExt) {
        try {
            unmuteCall(call.getCall(), unmuteExt);
        } catch (Throwable t) {
            logger.error("Failed to unmute call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Wrapper around Hold/Retrieve Call
     */
    public CommandResult swapPsCall(Command command) {
        // Catches anything swapCall lets through beyond IllegalStateException and reports it as
        // FAIL with the message.
        try {
            return swapCall(command);
        } catch (Throwable t) {
            logger.error("Failed to swap call for Pbx: {}", phoneSystem, t);
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    /**
     * Wrapper around getCapabilities
     */
    public void sendPsCapabilitiesToCloud() {
        // Reads the platform's capability JSON and pushes it through the event listener; failures
        // are logged and nothing is sent.
        try {
            CapabilityEvent capabilityEvent =
                    new CapabilityEvent(getCapabilities());
            psEventListener.handleEvent(capabilityEvent);
        } catch (Throwable t) {
            logger.error("Failed to get capabilities for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Same result mapping as hangupPsCall: a TccException reports its code, and any other failure
     * reports its message.
     */
    public CommandResult sendDTMFPs(TenfoldCall<T> call, User user, String dtmfKey) {
        try {
            sendDTMF(call.getCall(), user, dtmfKey);
            return new CommandResult(CommandResult.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error("Failed to send DTMF call {} for Pbx: {}", call, phoneSystem, t);
            if (t instanceof TccException) {
                return new CommandResult(CommandResult.Status.FAIL,
                        ((TccException) t).getCode().toString());
            }
            return new CommandResult(CommandResult.Status.FAIL, t.getMessage());
        }
    }

    /**
     * Executes a call control command
     */
    public CommandResult executeCommand(Command.Type command, TenfoldCall<T> call,
                                        Extension extension,
                                        Endpoint endpoint,
                                        Extension destinationExtension) {

        // The policy check runs before anything else, so a restricted command has no effect and
        // gets ABORT. The call must be non-null because its connection id is logged and used
        // below.
        PolicyCheckResult result = checkPolicy(command, call, extension, endpoint);
        if (result.getResult().equals(PolicyCheckResult.Result.COMMAND_RESTRICTED)) {
            return new CommandResult(CommandResult.Status.ABORT, "Action prohibited.");
        }

        logger.info("Call control command {} for Call ID {}, Call Participants: {}, {}",
                command, call.getConnectionId(), extension, endpoint);

        CommandResult success = new CommandResult(CommandResult.Status.SUCCESS);

        // Transfer and conference primitives are called without a try block, so their exceptions
        // reach the caller, while mute and unmute go through wrappers that swallow failures and
        // still return SUCCESS. Any other command type gets FAIL "Unsupported Command".
        switch (command) {
            case UserCallBlindTransfer:
                // The parent call id event is raised with the endpoint name as received, before
                // preprocessing rewrites it into a dial string.
                psEventListener.handleEvent(new SetParentPbxCallIdEvent(extension.getNumber(),
                        endpoint.getName(), call.getConnectionId()));
                endpoint = preProcessEndPoint(command, endpoint);
                // The call is tagged before the platform is asked to transfer, so later events for
                // this call already carry the tag.
                call.setCallTag(CallTag.BlindTransfer);
                transferCall(call.getCall(), extension, endpoint);

                return success;
            case UserCallConference:
                psEventListener.handleEvent(new SetParentPbxCallIdEvent(extension.getNumber(),
                        endpoint.getName(), call.getConnectionId()));
                endpoint = preProcessEndPoint(command, endpoint);
                call.setCallTag(CallTag.Consult);
                conferenceCall(call.getCall(), extension, endpoint);

                return success;
            case UserCallCompleteConference:
                // Platforms without native swap need the parent held and the consult call active
                // before completing. This runs only while the parent is still Connected.
                // prepareForSwap runs outside swapPsCall's try block, so a missing child call
                // throws IllegalStateException out of executeCommand.
                if (!isSwapNativelySupported() && isParentCallActive(call)) {
                    Command swapCommand = prepareForSwap(call);
                    swapPsCall(swapCommand);
                }
                call.setCallTag(CallTag.Conference);
                completeConferenceCall(call.getCall(), extension, destinationExtension);

                return success;
            case UserCallCancelConference:
                // Cancelling a conference sets no call tag.
                cancelConferenceCall(call.getCall(), extension, destinationExtension);

                return success;
            case UserCallCompleteTransfer:
                if (!isSwapNativelySupported() && isParentCallActive(call)) {
                    Command swapCommand = prepareForSwap(call);
                    swapPsCall(swapCommand);
                }
                call.setCallTag(CallTag.WarmTransfer);
                completeTransferCall(call.getCall(), extension, destinationExtension);

                return success;
            case CmdMute:
                mutePsCall(call, extension);

                return success;
            case CmdUnmute:
                unmutePsCall(call, extension);

                return success;
            default:
                logger.warn("Unsupported command: {}", command);
                return new CommandResult(CommandResult.Status.FAIL, "Unsupported Command");
        }
    }

    /**
     * Builds the UserCallSwap command that swapCall expects: call1 is this call's connection id
     * and call2 is the connection id of a call whose parent id equals it. findAny picks an
     * arbitrary one if several children exist. Throws when the id is empty or no child is found.
     */
    private Command prepareForSwap(TenfoldCall<T> call) {
        Map<String, String> cmdArgMap = new HashMap<>();
        String parentConnectionId = call.getConnectionId();
        if (StringUtils.isNotEmpty(parentConnectionId)) {
            String childConnectionId =
                    CallManager.getInstance().findAllCalls().stream().filter(
                            tenfoldCall -> parentConnectionId
                                    .equals(tenfoldCall.getParentConnectionId())).findAny()
                            .map(TenfoldCall::getConnectionId).orElseThrow(
                                    () -> new IllegalStateException(
                                            String.format("Could not find child call for Call %s",
                                                    parentConnectionId)));
            cmdArgMap.put("call1", parentConnectionId);
            cmdArgMap.put("call2", childConnectionId);
            return Command.newBuilder().setCommand(Command.Type.UserCallSwap)
                    .putAllCommandArgument(cmdArgMap).build();
        }
        throw new IllegalStateException("Connection id can not be empty");
    }

    /**
     * Only Connected counts as active; any other status, held included, skips the pre-completion
     * swap.
     */
    private boolean isParentCallActive(TenfoldCall<T> call) {
        return call.getStatus().equals(PSCallStatus.Connected);
    }

    /**
     * Default false makes completion swap first; platforms that swap natively override this to
     * skip that step.
     */
    protected boolean isSwapNativelySupported() {
        return false;
    }

    /**
     * Wrapper around CancelTransfer
     */
    public void cancelTransferPsCall(TenfoldCall<T> call, Extension extension,
                                     Extension extensionToAdd) {
        // Failures are only logged, like the other void wrappers.
        try {
            cancelTransferCall(call.getCall(), extension, extensionToAdd);
        } catch (Throwable t) {
            logger.error("Failed to cancel Transfer call for Pbx: {}", phoneSystem, t);
        }
    }

    /**
     * Collects the wrapup, logout, ready and not ready statuses
     */
    public Collection<UserStatus> getAllStatuses() {
        // Concatenates the four groups in fixed order: wrapup, logout, ready, not ready.
        // Duplicates are kept, and any exception from a subclass propagates because nothing is
        // caught here.
        Collection<UserStatus> statusList = new ArrayList<>();
        statusList.addAll(this.getUserWrapupStatuses());
        statusList.addAll(this.getUserLogoutStatuses());
        statusList.addAll(this.getUserReadyStatuses());
        statusList.addAll(this.getUserNotReadyStatuses());
        return statusList;
    }

    /**
     * Wrapper around getQueues
     */
    public Collection<UserQueue> getAllQueues() {

        // Only the queue keys are used; the participant collections from getQueues are ignored.
        // The name is always set, and other fields are set only when non-null.
        Collection<UserQueue> queues = new ArrayList<>();
        HashMap<TfQueue, Collection<TfQueueParticipant>> queueMap = this.getQueues();

        for (TfQueue key : queueMap.keySet()) {
            UserQueue.Builder bldr = UserQueue.newBuilder().setName(key.getName());
            if (key.getDisplayName() != null) {
                bldr.setDisplayName(key.getDisplayName());
            }
            if (key.getId() != null) {
                bldr.setDisplayName(key.getId());
            }
            UserQueue queue = bldr.build();
            queues.add(queue);
        }

        return queues;
    }

    /**
     * Wrapper around getAgentDirectories
     */
    public CcmResponse.Builder getPsAgentDirectories(List<QueryParam> queryParamsList) {

        // Query parameter keys are matched case-insensitively: "name" sets the directory type,
        // "agentid" the agent id, and "query" the search text; other keys are ignored. Any failure
        // returns an empty response builder instead of throwing.
        try {
            AgentDirectoryParams agentDirectoryParams = new AgentDirectoryParams();
            for (QueryParam qp : queryParamsList) {
                if (qp.getKey().equalsIgnoreCase("name")) {
                    agentDirectoryParams.setType(qp.getValue());
                } else if (qp.getKey().equalsIgnoreCase("agentid")) {
                    agentDirectoryParams.setAgentId(qp.getValue());
                } else if (qp.getKey().equalsIgnoreCase("query")) {
                    agentDirectoryParams.setQuery(qp.getValue(), "");
                }
            }
            // Return the raw response if no truncation is needed
            CcmResponse.Builder response = getAgentDirectories(agentDirectoryParams);
            Collection<AgentDirectoryEntry> dirs = response.getAgentDirectoriesList();

            // Defaults to 50 entries. Example: with 120 entries and the default, the builder is
            // cleared and refilled with the first 50 in list order; with exactly 50, the response
            // is returned untouched.
            long MAX_DIR_LENGTH = MainVerticle.appConfig
                    .getInt("phonesystem.default.agentdirectory.max.size", 50);

            if (dirs.size() <= MAX_DIR_LENGTH) {
                return response;
            }

            // Return truncated response if the list is too large
            logger.warn("Directory size is too large. Truncating it to {}", MAX_DIR_LENGTH);
            response.clearAgentDirectories();
            return response.addAllAgentDirectories(
                    dirs.stream().limit(MAX_DIR_LENGTH).collect(Collectors.toList()));
        } catch (Throwable t) {
            logger.error("Failed to get Agent Directories for Pbx: {}", phoneSystem, t);
            return CcmResponse.newBuilder();
        }
    }

    /**
     * Wrapper around getUserStatus
     */
    public String getPsUserStatus(User user) {
        // Returns null on failure, so callers must treat null as "status unknown".
        try {
            return getUserStatus(user);
        } catch (Throwable t) {
            logger.error("Failed to get Status for User: {}, Pbx: {}", user.getUsername(),
                    phoneSystem, t);
            return null;
        }
    }

    /**
     * Wrapper around setUserStatus
     */
    public void setPsUserStatus(User user, UserStatus status) {
        // Failures are only logged, so the caller cannot tell whether the status was applied.
        try {
            setUserStatus(user, status);
        } catch (Throwable t) {
            logger.error("Failed to set status for User: {}, status: {}, Pbx: {}",
                    user.getUsername(), status, phoneSystem, t);
        }
    }

    /**
     * Wrapper around initialize()
     */
    public boolean initializePs(Properties config) {
        // The gatherer starts first and keeps running even when initialize returns false. Allowed
        // call data is loaded before initialize so the platform can use it. Users are read
        // straight from getUsers rather than the wrapper, so an exception there makes this return
        // false even after a successful initialize. Success marks the whole service ACTIVE through
        // the static TccStatus.
        try {
            long initializeStart = System.currentTimeMillis();
            startMetricsGatheringExecutor();
            mappingHolder.loadAllowedCallData(config, this.phoneSystem);
            if (!initialize(config)) {
                return false;
            }
            // The logged duration covers gatherer start, call data loading and platform
            // initialization, not synthetic events or cache filling.
            long initializeEnd = System.currentTimeMillis();
            sendSyntheticEvents();
            logger.info("Phone system initialization took {} ms",
                    (initializeEnd - initializeStart));

            // A null user collection is tolerated; each user is added to the cache one by one.
            Optional.ofNullable(getUsers()).ifPresent(users ->
                    users.forEach(mappingHolder::updateUserCache));
            logger.info("Cache update took {} ms", System.currentTimeMillis() - initializeEnd);
            TccStatus.status = TccStatus.Status.ACTIVE;

            if (phoneSystemState != PhoneSystemState.RUNNING_AFTER_FAILOVER) {
                phoneSystemState = PhoneSystemState.RUNNING_BEFORE_FAILOVER;
            }
            return true;
        } catch (Throwable t) {
            logger.error("Failed to initialize Phone System for Pbx: {}", phoneSystem, t);
            return false;
        }
    }

    /**
     * Wrapper around reinitialize()
     */
    public boolean reinitializePs(Properties config) {
        // Unlike initializePs, this does not restart the gatherer, refill caches or change service
        // status.
        try {
            if (!reinitialize(config)) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            logger.error("Failed to reinitialize Phone System for Pbx: {}", phoneSystem, t);
            return false;
        }
    }

    /**
     * Hook for work that needs a fully initialized platform; the default does nothing.
     */
    protected void postInitialize() {

    }

    /**
     * Must follow initializePs, because the allowed call data it reports is loaded there. Nothing
     * is caught, so hook failures propagate.
     */
    public void postInitializePs() {
        long postInitializePsStart = System.currentTimeMillis();
        postInitialize();
        logger.info("postInitializePs took {} ms",
                (System.currentTimeMillis() - postInitializePsStart));
        sendOutAllowedCallData();
    }

    /**
     * A new synthetic call manager is created and started on each successful initialization.
     */
    private void sendSyntheticEvents() {
        SyntheticCallManager callManager = new SyntheticCallManager();
        callManager.initiateSyntheticEvents();
    }

    /**
     * Nothing is sent when the cache holds no allowed list.
     */
    private void sendOutAllowedCallData() {
        if (mappingHolder.getUserDataAllowedList() != null) {
            CallDataFieldsReportedEvent callDataFieldsReportedEvent =
                    new CallDataFieldsReportedEvent(mappingHolder.getUserDataAllowedList());
            psEventListener.handleEvent(callDataFieldsReportedEvent);
        }
    }

    /**
     * Wrapper around loginUser
     */
    public String loginPsUser(User user, boolean forceLogin) throws TccException {

        // Returns "success" on success; otherwise a failure event is sent and either the
        // TccException is rethrown or the failure's message is returned, so callers must compare
        // the result with "success". On success the user is written to the cache so later lookups
        // see the new session.
        try {
            loginUser(user, forceLogin);

            // update user cache
            mappingHolder.updateUserCache(user);

            AgentActionEvent loginEvent = new AgentActionEvent(user, "agentlogin", "success");
            loginEvent.setAgentGroups(mappingHolder.getGroupsByAgentId(user.getUsername()));
            return "success";
        } catch (Throwable throwable) {
            logger.error("Failed to login user for Pbx: {}", phoneSystem, throwable);
            psEventListener.handleEvent(
                    new AgentActionEvent(user, "agentlogin", "fail", throwable.getMessage()));
            if (throwable instanceof TccException) {
                throw throwable;
            }
            return throwable.getMessage();
        }
    }

    /**
     * Wrapper around logoutUser
     */
    public boolean logoutPsUser(User user) throws TccException {

        // A TccException is rethrown with no failure event; any other failure sends an agentlogout
        // failure event and returns false.
        try {
            logoutUser(user);
            return true;
        } catch (TccException tccException) {
            throw tccException;
        } catch (Throwable t) {
            logger.error("Failed to logout user for Pbx: {}", phoneSystem, t);
            psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout",
                    "fail", t.getMessage()));
        }

        return false;
    }

    /**
     * Wrapper around getUserToUserInfo
     */
    public TfCallUserData getPsUserToUserInfo(TenfoldCall<T> call) {

        // Returns null on failure, the same as when the platform has no user data.
        try {
            return getUserToUserInfo(call.getCall());
        } catch (Throwable t) {
            logger.error("Failed to retrieve Call User Data for Pbx: {}", phoneSystem, t);
            return null;
        }
    }

    /**
     * Subclasses override this to choose another recovery approach.
     */
    public RecoveryStrategy getRecoveryStrategy() {
        // Default recovery strategy.
        return RecoveryStrategy.STATE_FILE;
    }

    public PHONE_SYSTEM getType() {
        return this.phoneSystem;
    }

    protected Collection<AgentDirectoryEntry> filterDirectories(
            Collection<AgentDirectoryEntry> dirs, Collection<String> queryStrings) {
        return PSAgentDirectoryUtils.filterDirectories(dirs, queryStrings);
    }

    /**
     * A single extension is returned as is; with several, any non-null one is returned, so the
     * choice is not stable across calls; a null or empty list gives null.
     */
    protected Extension getAnyExtension(User user) {
        if (user != null) {
            List<Extension> extensionsList = user.getExtensionsList();
            if (extensionsList != null && extensionsList.size() == 1) {
                return extensionsList.get(0);
            } else if (extensionsList != null && extensionsList.size() > 1) {
                logger.warn(
                        "Failed get Primary Extension. Reason: Too many extensions. "
                                + "Extension list size is: {}",
                        extensionsList.size());
                return extensionsList.stream().filter(Objects::nonNull).findAny().orElse(null);
            } else {
                logger.warn("Failed get Primary Extension. Reason: User extension list is "
                        + "empty or null");
                return null;
            }
        }
        return null;
    }

    /**
     * Only NotImplementedException is mapped to an empty string; other exceptions propagate.
     */
    public String getPSDetails() {
        try {
            return getPhoneSystemDetails();
        } catch (NotImplementedException e) {
            return "";
        }
    }

    /**
     * Returns the live concurrent map, so callers see updates made later by the gatherer thread.
     */
    protected Map<String, String> getDetailsMap() {
        return phoneSystemDetails;
    }

    /**
     * Default for platforms without device reconciliation: FAIL with NOT_SUPPORTED.
     */
    protected CommandResult reconcileDevices(Command command) throws Exception {
        logger.error("Command not supported for pbx: {}", phoneSystem);
        return new CommandResult(CommandResult.Status.FAIL, CommandResult.Message.NOT_SUPPORTED);
    }

    /**
     * Catches Exception only, so Errors propagate, unlike the Throwable-catching wrappers above.
     */
    public CommandResult getPsReconcileDevices(Command command) {
        try {
            return reconcileDevices(command);
        } catch (Exception e) {
            logger.error("Failed to get extension devices", e);
            return new CommandResult(CommandResult.Status.FAIL, e.getMessage());
        }
    }

    public Map<String, String> getPsDetailsMap() {
        try {
            return getDetailsMap();
        } catch (Exception ex) {
            logger.error("Failed to get phone system details", ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Wrapper around shutdown()
     */
    public boolean shutdownPs(boolean beforeRefresh) {
        // The gatherer is stopped before the platform shuts down, so the periodic task does not
        // run against a torn-down connection; shutdown() lets a running pass finish but starts no
        // new ones.
        try {
            // stop Scheduledgatherer for Metrics
            stopMetricsGatheringExecutor();
            return shutdown(beforeRefresh);
        } catch (Throwable t) {
            logger.error("Failed to terminate Phone System for Pbx: {}", this.phoneSystem, t);
            return false;
        }
    }

    /**
     * No exception handling here; debug command failures reach the caller.
     */
    public DebugResult executeDebugCommandPs(DebugCommand debugCommand) {
        return executeDebugCommand(debugCommand);
    }

    public PSEventListener getEventListener() {
        return this.psEventListener;
    }

    /**
     * The checker is rebuilt before reinitializing so the new login policy is in place when the
     * platform restarts; the result of reinitializePs is ignored.
     */
    @Override
    public void onConfigChange(ConfigurationHolder appConfigs) {
        if (hasConfigChanged(appConfigs.toProperties())) {
            logger.debug("Reinitialize configs");
            loginPolicyChecker = new LoginPolicyChecker(appConfigs);
            reinitializePs(appConfigs.toProperties());
        }
    }

    /**
     * Default reports failure; platforms able to reconnect override this.
     */
    public boolean reconnect() {
        logger.error("Reconnect not implemented");
        return false;
    }

    /**
     * Each constant carries the string used to select it from configuration.
     */
    public enum PHONE_SYSTEM {
        DEMO_PBX(""), CISCO_UCM("ciscoucm"), GENESYS("genesys"), CISCO_FINESSE(
                "ciscofinesse"), CISCO("cisco"), IPC_BLUEWAVE("bluewave"), AVAYA_AES("avayaaes");

        public final String configurationPrefix;

        PHONE_SYSTEM(String configurationPrefix) {
            this.configurationPrefix = configurationPrefix;
        }

        /**
         * Exact, case-sensitive match against each constant's prefix; null input or an unknown
         * value gives null.
         */
        public static PHONE_SYSTEM fromString(String value) {
            if (value != null) {
                for (PHONE_SYSTEM phone_system : PHONE_SYSTEM.values()) {
                    if (value.equals(phone_system.getConfigurationPrefix())) {
                        return phone_system;
                    }
                }
            }
            return null;
        }

        public String getConfigurationPrefix() {
            return configurationPrefix;
        }
    }

    /**
     * Current platform status, used for metrics.
     */
    public abstract PsStatus getPhoneSystemStatus();

    /**
     * Default for platforms that cannot change agent properties: FAIL with NOT_SUPPORTED.
     */
    public CommandResult updateAgentProperties(User user,
                                               Map<String, String> commandArgumentMap) {
        return new CommandResult(CommandResult.Status.FAIL,
                CommandResult.Message.NOT_SUPPORTED);

    }

    /**
     * Throws by default; platforms with extension lookup override this.
     */
    public ExtensionDetails getExtension(String extension) {
        throw new NotImplementedException("");
    }

    /**
     * Called every 30 seconds on the gatherer thread, so anything it writes must be thread-safe,
     * such as phoneSystemDetails. An exception escaping it cancels every later run of the periodic
     * task.
     */
    protected void gatherPhoneSystemDetails() {
    }

    public void setReconnectInProgress(boolean reconnectInProgress) {
        this.reconnectInProgress = reconnectInProgress;
    }

    public boolean isReconnectInProgress() {
        return this.reconnectInProgress;
    }

    /**
     * One thread, first run 30 seconds after initialization and then every 30 seconds; each call
     * creates a new pool and replaces the stored reference.
     */
    private void startMetricsGatheringExecutor() {
        long phoneSystemDetailsGatheringExecutorInitialDelay = 30;
        long phoneSystemDetailsGatheringExecutorPeriod = 30;
        phoneSystemDetailsGatheringExecutor = Executors.newScheduledThreadPool(1);
        phoneSystemDetailsGatheringExecutor.scheduleAtFixedRate(
                this::gatherPhoneSystemDetails,
                phoneSystemDetailsGatheringExecutorInitialDelay,
                phoneSystemDetailsGatheringExecutorPeriod, TimeUnit.SECONDS);
    }

    /**
     * The null check allows shutdown before initializePs has ever run.
     */
    private void stopMetricsGatheringExecutor() {
        if (phoneSystemDetailsGatheringExecutor != null) {
            phoneSystemDetailsGatheringExecutor.shutdown();
        }
    }

    /**
     * Returns a new properties instance on each call.
     */
    public PhoneSystemProperties getProperties() {
        return PhoneSystemProperties.newInstance();
    }

    /**
     * Default only logs; the command is not processed or stored.
     */
    public void addDbChangeCommandToProcess(DbChangeCommand<?> command) {
        logger.info("addDbChangeCommandToProcess in PhoneSystem.");
    }

    public StateDb getStateDb() {
        return stateDb;
    }

    /**
     * Set from outside; this class only stores it for subclasses and getters.
     */
    public void setStateDb(StateDb stateDb) {
        this.stateDb = stateDb;
    }

    /**
     * Setting RUNNING_AFTER_FAILOVER before initializePs keeps that value through initialization.
     */
    public void setPhoneSystemState(PhoneSystemState phoneSystemState) {
        this.phoneSystemState = phoneSystemState;
    }

    /**
     * Default has no extensions to report.
     */
    public Collection<String> getAllExtensions() {
        return Collections.emptyList();
    }
}
