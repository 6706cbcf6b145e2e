/*
 * Dispatches commands from the cloud to the configured phone system and reports each outcome
 * through the subclass's sendResponse. handle first rejects every command while the phone system
 * is reconnecting. For call-bearing commands outside a fixed list, it then resolves the tracked
 * call, the caller's extension, the endpoint and a destination extension. It fills in the user's
 * extension and device from the call when the user lists none, then switches on the command type,
 * delegating to the phone system, the Docker upgrade manager, the configuration writer, the log
 * uploader or the StateTracker. Most branches turn a SUCCESS result into a successful response and
 * any other status into a failed one carrying the result's message.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.google.protobuf.TextFormat;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.ConfigurationWriter;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.metrics.TfMetrics;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.transformers.ExtensionTransformer;
import com.evbenex.tcc.setup.PropertiesManager;
import com.evbenex.tcc.setup.TfConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.command.services.logs.FileUploader;
import com.evbenex.tcc.tfcloud.ccm.docker.DockerImageUpgradeManager;
import com.evbenex.tcc.tfcloud.model.ExtensionDetails;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no transport of its own: subclasses supply sendResponse, and every other step is shared
 * here. One instance works against a single phone system chosen at construction, so all PBX calls
 * from any branch go to that same object.
 */
public abstract class CommandHandler {
    private static final Logger logger = LoggerFactory.getLogger(CommandHandler.class);
    /**
     * Used twice, in handle and handleInitiateCall, to turn the call's dn into an extension number
     * by checking it against the phone system's full extension list.
     */
    private final ExtensionTransformer extensionTransformer = new ExtensionTransformer();
    /**
     * Target of every PBX operation and of the reconnect check that guards handle; it is set only
     * by the constructors.
     */
    private PhoneSystem phoneSystem;
    /**
     * Organisation id passed to login and to the StateTracker login and logout bookkeeping;
     * subclasses can assign it because it is protected.
     */
    protected String orgId = "";

    /**
     * Binds the handler to whatever phone system PhoneSystemManager reports as configured at
     * construction time, so a later change in that manager is not seen by this instance.
     */
    public CommandHandler(){
        this(PhoneSystemManager.getInstance().getConfiguredPhoneSystems());
    }

    /**
     * Lets a caller, such as a test or a subclass, inject the phone system directly.
     */
    public CommandHandler(PhoneSystem phoneSystem){
        this.phoneSystem = phoneSystem;
    }

    /**
     * Processes one command end to end and normally answers it once through sendResponse.
     * TccException can still escape, for example from executeUserLogin, in which case no response
     * is sent here.
     */
    public void handle(Ccm.Command command) throws InterruptedException, TccException {
        Ccm.CcmResponse response = null;

        // Checked before anything else so no call lookup or PBX operation runs during a reconnect.
        // The response carries the same error code twice: its toString form in error and its enum
        // name in errorCode.
        if (phoneSystem.isReconnectInProgress()){
            logger.warn("Ignoring CCM command");
            response = Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(TccException.ErrorCode.NO_CONNECTION_TO_PBX.toString())
                    .setErrorCode(TccException.ErrorCode.NO_CONNECTION_TO_PBX.name())
                    .build();
            sendResponse(response);
            return;
        }

        Ccm.User user = command.getUser();
        Ccm.Call call = command.getCall();
        // These locals start empty and are filled only on the call-bearing path below; later
        // branches such as hold, hangup and mute pass them to the phone system as they stand.
        Ccm.Extension extension = null;
        TenfoldCall<?> tfCall = null;
        Ccm.Endpoint endpoint = null;
        // Taken from the call up front so commands on the excluded list, such as UserCallInitiate,
        // still get the device for the user merge and for origination.
        Ccm.Device device = call != null ? call.getDevice() : null;
        Ccm.Extension destinationExtension = null;

        // Commands in this list either carry no live call or handle the call themselves, so they
        // skip the tracked-call lookup. Every other command with a call, such as UserCallHold or
        // CmdMute, must resolve a tracked call or fail immediately.
        if ((call != null) && !(command.getCommand() == Ccm.Command.Type.UserCallInitiate ||
                command.getCommand() == Ccm.Command.Type.CmdGetAgents ||
                command.getCommand() == Ccm.Command.Type.CmdGetExtensions ||
                command.getCommand() == Ccm.Command.Type.UserLogin ||
                command.getCommand() == Ccm.Command.Type.UserLogout ||
                command.getCommand() == Ccm.Command.Type.UserSetStatus ||
                command.getCommand() == Ccm.Command.Type.CmdGetStatuses ||
                command.getCommand() == Ccm.Command.Type.CmdGetQueues ||
                command.getCommand() == Ccm.Command.Type.CmdGetAgentDirectory ||
                command.getCommand() == Ccm.Command.Type.CmdGetLogs ||
                command.getCommand() == Ccm.Command.Type.UpgradeTcc ||
                command.getCommand() == Ccm.Command.Type.CmdGetTCCConfig ||
                command.getCommand() == Ccm.Command.Type.CmdSetTCCConfig ||
                command.getCommand() == Ccm.Command.Type.UserCallSwap ||
                command.getCommand() == Ccm.Command.Type.CmdUploadLogs ||
                command.getCommand() == Ccm.Command.Type.GetCapabilities ||
                command.getCommand() == Ccm.Command.Type.UserUpdateProperties ||
                command.getCommand() == Ccm.Command.Type.CmdGetExtension ||
                command.getCommand() == Ccm.Command.Type.InstanceIdAlert ||
                command.getCommand() == Ccm.Command.Type.CmdReconcileDevices)) {
            try {
                // Throws TccException when CallManager has no call with this id; that lands in the
                // catch below, and the command is answered as a failure without reaching the
                // switch.
                tfCall = getTenfoldCall(command.getCall().getId());
                Ccm.Extension.Builder extensionBldr = Ccm.Extension.newBuilder();
                // The caller's extension is rebuilt from the call's dn via restorePrefix rather
                // than taken from the user record.
                extensionBldr.setNumber(extensionTransformer.restorePrefix(command.getCall().getDn(), phoneSystem.getAllExtensions()));
                extension = extensionBldr.build();
                device = command.getCall().getDevice();
                endpoint = command.getEndpoint();

                Ccm.Extension.Builder destinationExtensionBldr = Ccm.Extension.newBuilder();
                // The endpoint's name doubles as the destination extension number for transfer,
                // conference, mute and unmute.
                destinationExtensionBldr.setNumber(endpoint.getName());
                destinationExtension = destinationExtensionBldr.build();
            } catch (TccException e) {
                // This failed response carries no error text, unlike the reconnect rejection
                // above.
                logger.error("Failed to handle call: {}", call);
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(false)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                return;
            }

        }

        // Logs before the user merge, so the log shows the user exactly as the cloud sent it.
        logCommand(command, user, extension, call);

        // When a user is present, the call's extension is added only if the user lists no
        // extensions; an existing list is left as it is. Example: a user with no extensions and a
        // call whose dn restores to 1001 becomes a user with extension 1001. A user already
        // listing 2002 keeps only 2002.
        if (user != null && isExtension(extension)) {
            List<Ccm.Extension> extensionsList = user.getExtensionsList();
            if (extensionsList == null || extensionsList.isEmpty()) {
                user = user.toBuilder().addExtensions(extension).build();
            }
        } else if (isExtension(extension)) {
            user = Ccm.User.newBuilder().addExtensions(extension).build();
        }

        // Same merge rule for devices. isDevice requires both id and name, so a device with an id
        // but an empty name is never added.
        if (user != null && isDevice(device)) {
            List<Ccm.Device> devicesList = user.getDevicesList();
            if (devicesList == null || devicesList.isEmpty()) {
                user = user.toBuilder().addDevices(device).build();
            }
        } else if (isDevice(device)) {
            user = Ccm.User.newBuilder().addDevices(device).build();
        }

        // Each case builds a response from the command and calls sendResponse itself; Unknown and
        // the default case only log or do nothing.
        switch (command.getCommand()) {
            case Unknown:
                break;
            case UserLogin:
                // orgId is passed explicitly so the login bookkeeping in StateTracker is keyed by
                // organisation.
                response = executeUserLogin(command, user, orgId);
                sendResponse(response);
                break;
            case UserLogout:
                logger.info("Logout user: {}", user);
                response = executeUserLogout(command, user);
                // The agent leaves the StateTracker's logged-in set only when the phone system
                // reports the logout succeeded.
                if (response.getSuccess()) {
                    StateTracker.removeLoggedInAgent(orgId, user.getUsername());
                }
                sendResponse(response);
                break;
            case UserSetStatus:
                logger.info("Set user status: {}", user);
                // Reports success unconditionally once setPsUserStatus returns; only an exception
                // thrown from it would stop this response.
                phoneSystem.setPsUserStatus(user, user.getStatus());
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case CmdGetStatuses:
                logger.info("Get All statuses: {}", user);
                Collection<Ccm.UserStatus> statuses = phoneSystem.getAllStatuses();
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllStatuses(statuses)
                        .build();
                sendResponse(response);
                break;
            case CmdGetAgentDirectory:
                logger.info("Get Agent Directories: {}", user);
                // The phone system returns a partly built response, and the command and success
                // flag are added here before building.
                response = phoneSystem.getPsAgentDirectories(command.getQueryParamsList()).setCommand(command).setSuccess(true).build();
                sendResponse(response);
                break;
            case CmdGetQueues:
                logger.info("Get All queues: {}", user);
                Collection<Ccm.UserQueue> queues = phoneSystem.getAllQueues();
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllQueues(queues)
                        .build();
                sendResponse(response);
                break;
            case UserCallInitiate:
                // Origination goes through handleInitiateCall, which uses the device only when
                // isDevice accepts it.
                response = handleInitiateCall(command, call, device);
                sendResponse(response);
                break;
            case UserCallHold:
                logger.info("Hold call for Connection ID: {}", call);
                // Hold, retrieve and answer ignore any result from the phone system and answer
                // success once the call returns.
                phoneSystem.holdPsCall(tfCall, user, endpoint);
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallRetrieve:
                logger.info("Retrieve call for Connection ID: {}", call);
                phoneSystem.retrievePsCall(tfCall, user, endpoint);
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallAnswer:
                logger.info("Answer call for Connection ID: {}", call);
                phoneSystem.answerPsCall(tfCall, user);
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                sendResponse(response);
                break;
            case UserCallHangup:
                logger.info("Hangup call for Connection ID: {}", call);
                CommandResult hangupCommandResult = phoneSystem.hangupPsCall(tfCall, user, endpoint);
                // Hangup, DTMF, swap, property update and reconcile all use this pattern: only
                // Status.SUCCESS gives success, and any other status gives a failure whose error
                // is getMessage().
                if (hangupCommandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(hangupCommandResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserCallSendDtmf:
                logger.info("Send DTMF for Connection ID: {}", call);
                CommandResult sendDTMFCommandResult = phoneSystem.sendDTMFPs(tfCall, user, call.getDtmfKey());
                if (sendDTMFCommandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(sendDTMFCommandResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserCallBlindTransfer:
            case UserCallConference:
            case UserCallCompleteConference:
            case UserCallCompleteTransfer:
            case UserCallCancelConference:
                // Throwable is caught so that even unchecked errors from the PBX still produce a
                // failed response. StringUtils.defaultString turns a null exception message into
                // an empty error string.
                try {
                    response = handleAdvanceCallControl(command, tfCall, extension, endpoint, destinationExtension);
                } catch (Throwable t) {
                    logger.error("Failed to complete {} call for Pbx: {}", command, phoneSystem, t);
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(StringUtils.defaultString(t.getMessage()))
                            .build();
                }
                sendResponse(response);
                break;
            case CmdGetExtensions:
                logger.info("Retrieve extensions from Phone System");
                Collection<Ccm.Extension> extensions = phoneSystem.getPsExtensions();
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllExtensions(extensions)
                        .build();
                sendResponse(response);
                break;
            case CmdGetAgents:
                logger.info("Retrieve Users from Phone System: {}", phoneSystem);
                Collection<Ccm.User> users = phoneSystem.getPsUsers();
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .addAllUsers(users)
                        .build();
                sendResponse(response);
                break;
            case UpgradeTcc:
                // Reads the upgrade parameters by key, and any other key is ignored. If a key
                // repeats, the last value wins. Example: imageVersion=X then imageVersion=Y leaves
                // version Y.
                List<Ccm.QueryParam> queryParams = command.getQueryParamsList();
                String version = "";
                String systemCommand = "";
                for ( Ccm.QueryParam param : queryParams ){
                    switch (param.getKey()){
                        case "imageVersion":
                            version = param.getValue();
                            break;
                        case "command":
                            systemCommand = param.getValue();
                            break;
                        default:
                            break;
                    }
                }

                CommandResult dockerUpgradeResult;
                try {
                    // Availability of the requested version is checked before any action. An
                    // unavailable version, or a command other than exactly ROLLBACK or UPGRADE,
                    // gives status ABORT, and a failure to build the manager gives FAIL.
                    DockerImageUpgradeManager dockerImageUpgradeManager = new DockerImageUpgradeManager();
                    if (dockerImageUpgradeManager.checkIfImageIsAvailable(version)) {
                        // Comparisons are case-sensitive, so "upgrade" in lower case falls into
                        // the unknown-command abort.
                        if ("ROLLBACK".equals(systemCommand)) {
                            dockerUpgradeResult = dockerImageUpgradeManager.rollback(version);
                        } else if ("UPGRADE".equals(systemCommand)) {
                            dockerUpgradeResult = dockerImageUpgradeManager.upgrade(version);
                        } else {
                            String message = "Image upgrade operation aborted. Unknown command";
                            dockerUpgradeResult = new CommandResult(CommandResult.Status.ABORT, message);
                            logger.error(message);
                        }
                    } else {
                        String message = "Image upgrade operation aborted. Unknown image version";
                        dockerUpgradeResult = new CommandResult(CommandResult.Status.ABORT, message);
                        logger.error(message);
                    }
                } catch (IOException e) {
                    String message = "Image upgrade operation failed. Couldn't initialize DockerImageUpdater";
                    dockerUpgradeResult = new CommandResult(CommandResult.Status.FAIL, message);
                    logger.error(message);
                }
                // Any status other than SUCCESS, including ABORT, gives a failed response carrying
                // the result's message.
                if (dockerUpgradeResult.getStatus() != CommandResult.Status.SUCCESS){
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setError(dockerUpgradeResult.getMessage())
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                }
                sendResponse(response);
                break;
            case CmdMute:
            case CmdUnmute:
                logger.info("Execute {} call command for Connection ID: {}", command.getCommand(), call);
                // Mute and unmute go through the generic executeCommand with the values resolved
                // in the call-bearing block, and failures report getMessageString().
                CommandResult commandResult = phoneSystem.executeCommand(command.getCommand(), tfCall, extension, endpoint, destinationExtension);
                if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)){
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                    logger.debug("Executed successfully command: {} for Connection ID: {}, extension: {}", command.getCommand(), call, extension);
                }else{
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(commandResult.getMessageString())
                            .build();
                    logger.error("Failed to execute command: {}, , extension: {}, message {}", command.getCommand(), extension, commandResult.getMessageString());
                }
                sendResponse(response);
                break;
            case CmdGetTCCConfig:
                logger.info("Getting configuration for tcc, command {}", command.getCommand());
            Ccm.TccInfo propertiesInCcmFormat;
            try {
                // An IOException while reading the configuration returns early with a failed
                // response, so the success response below is built only when reading succeeded.
                propertiesInCcmFormat = getTccConfig();
            } catch (IOException e) {
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(false)
                        .setCommand(command)
                        .setError(StringUtils.defaultString(e.getMessage()))
                        .build();
                logger.error("Failed to execute command: {}, config.properties not found", command.getCommand());
                sendResponse(response);
                return;
            }
                // The configuration is returned in the TccInfo field of the response.
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .setTccInfo(propertiesInCcmFormat)
                        .build();
                logger.debug("Getting TCC configuration executed successfully command: {} ", command.getCommand());
                sendResponse(response);
                break;
            case CmdSetTCCConfig:
                logger.info("Setting configuration for tcc, command {}, config {}", command.getCommand(), command.getTccinfo());
                try {
                    // Any Exception from the write loop is caught. Properties written before the
                    // failure stay written, since setTccConfig writes one property at a time.
                    setTccConfig(command);
                } catch (Exception e) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(StringUtils.defaultString(e.getMessage()))
                            .build();
                    logger.error("Failed to execute command: {}, config.properties not found", command.getCommand());
                    sendResponse(response);
                    return;
                }
                response = Ccm.CcmResponse.newBuilder()
                        .setSuccess(true)
                        .setCommand(command)
                        .build();
                logger.debug("Getting TCC configuration executed successfully by command: {} ", command.getCommand());
                sendResponse(response);
                break;
            case CmdUploadLogs:
                try {
                    // The uploader's steps are chained in order: parameters, locating logs,
                    // zipping, then upload. An IOException from any step skips the rest and is
                    // only logged.
                    new FileUploader(command).prepareParams().findLogs().prepareZipFile().upload();
                } catch (IOException e) {
                    logger.error("Failed to upload log.", e);
                }
                break;
            case UserCallSwap:
                // Swap hands the whole command to the phone system, because UserCallSwap is on the
                // excluded list and has no resolved tracked call.
                CommandResult result = phoneSystem.swapPsCall(command);
                if (result.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(result.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case UserUpdateProperties:
                // Properties come from the command's argument map, and the user is the merged user
                // built above.
                CommandResult updateAgentResult = phoneSystem.updateAgentProperties(user, command.getCommandArgumentMap());
                if (updateAgentResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(updateAgentResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case CmdGetExtension:
                // The lookup and response are handled in handleGetExtension, so nothing more is
                // needed here.
                handleGetExtension(command);
                break;
            case CmdReconcileDevices:
                CommandResult reconcileDevicesResult = phoneSystem.getPsReconcileDevices(command);
                if (reconcileDevicesResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .setError(reconcileDevicesResult.getMessage())
                            .build();
                }
                sendResponse(response);
                break;
            case GetCapabilities:
                try {
                    phoneSystem.sendPsCapabilitiesToCloud();
                    sendResponse(Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build());
                } catch (Exception e) {
                    sendResponse(Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setCommand(command)
                            .build());
                    logger.error("Failed to send capabilities", e);
                }
                break;
            case InstanceIdAlert:
                String message = command.getCommandArgumentMap().get("message");
                // Only the exact lowercase string "true" requests shutdown. "TRUE", any other
                // value or a missing key only records a warning event.
                boolean requestShutdown = "true".equals(command.getCommandArgumentMap().get("requestShutdown"));
                if (requestShutdown) {
                    logger.error("Received InstanceIdAlert command with requestShutdown={} and message: {}", true, message);
                    // The event is recorded before System.exit(0) ends the JVM; no response is
                    // sent on this path.
                    StateTracker.addEvent("tcc.instanceid.alert", message, TccEvent.Type.ERROR);
                    System.exit(0);
                } else {
                    logger.warn("Received InstanceIdAlert command with requestShutdown={} and message: {}", false, message);
                    StateTracker.addEvent("tcc.instanceid.alert", message, TccEvent.Type.WARNING);
                }
                break;
            default:
                logger.error("Failed to find handler for the command: {}", command);
                break;
        }
    }

    /**
     * Looks up the extension named by the command's endpoint. A null result gives a failed
     * response with ENTITY_NOT_FOUND; otherwise the details are copied into the response's detail
     * map.
     */
    private void handleGetExtension(Ccm.Command command) {
        ExtensionDetails extensionDetails = phoneSystem.getExtension(command.getEndpoint().getName());
        Ccm.CcmResponse response;
        if (extensionDetails == null){
            response = Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(CommandResult.Message.ENTITY_NOT_FOUND.toString())
                    .build();
        }else{
            response = Ccm.CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .putAllResponseDetails(extensionDetails.toDetailsMap())
                    .build();
        }
        sendResponse(response);
    }

    /**
     * Reads the current properties already converted to the Ccm TccInfo shape, and lets an
     * IOException reach the caller.
     */
    private Ccm.TccInfo getTccConfig() throws IOException {
        return PropertiesManager.getConfigPropertiesInCcmFormat();
    }

    /**
     * Writes each received property separately. An exception from one write stops the loop, so
     * later properties are not written.
     */
    private void setTccConfig(Ccm.Command command){
        logger.info("Update TCC Configuration");
        // These three keys are skipped even when present in the incoming map.
        List<String> sensitiveProperty = Arrays.asList("app.port", "app.org.id", "app.instanceid");
        Map<String, Ccm.TypedValue> propertiesMapInCcmFormat = command.getTccinfo().getPropertiesMap();
        for (String propertyName : propertiesMapInCcmFormat.keySet()) {
            // Sensitive properties are never overwritten from a remote command
            if (!sensitiveProperty.contains(propertyName)) {
            ConfigurationWriter.writeToFile(new TfConfigProperty(propertyName, propertiesMapInCcmFormat.get(propertyName)));
            }
        }
    }

    /**
     * Picks the most detailed log line the non-null arguments allow. The call id is logged only
     * when an extension is present as well, so a call without a resolved extension is logged
     * without its id.
     */
    private void logCommand(Ccm.Command command, Ccm.User user, Ccm.Extension extension, Ccm.Call call) {
        if (command != null && user != null && call != null && extension != null) {
            logger.debug("Received command from cloud: {}, User: {}, Extension: {}, Call: {}", command.getCommand(), user.getUsername(), TextFormat.shortDebugString(extension), call.getId());
        } else if (command != null && user != null && extension != null) {
            logger.debug("Received command from cloud: {}, User: {}, Extension: {}", command.getCommand(), user.getUsername(), TextFormat.shortDebugString(extension));
        } else if (command != null && user != null) {
            logger.debug("Received command from cloud: {}, User: {}", command.getCommand(), user.getUsername());
        } else {
            logger.debug("Received command from cloud: {}", command.getCommand());
        }
    }

    /**
     * Runs the phone system's policy check before any login attempt, so a rejected command never
     * reaches loginPsUser and counts toward neither login metric.
     */
    private Ccm.CcmResponse executeUserLogin(Ccm.Command command, Ccm.User user, final String orgId) throws TccException {
        logger.info("Logging user: {}, extensions: {}", user.getUsername(), user.getExtensionsList());

        boolean forceLogin = false;
        // The key match ignores case, and an empty value is skipped. The last non-empty forceLogin
        // wins. Boolean.parseBoolean gives true only for "true" in any case, so "yes" gives false.
        for (Ccm.QueryParam qp : command.getQueryParamsList()) {
            if (qp.getKey().equalsIgnoreCase("forceLogin") && !StringUtils.isEmpty(qp.getValue())) {
                forceLogin = Boolean.parseBoolean(qp.getValue());
            }
        }

        CommandHolder commandHolder = new CommandHolder(command);
        PolicyCheckResult policyCheckResult = phoneSystem.checkPsPolicy(commandHolder);
        if (policyCheckResult.getResult().equals(PolicyCheckResult.Result.COMMAND_PERMITTED)) {
            logger.debug("Command: {} permitted.", commandHolder);
            try {
                String loginResult = phoneSystem.loginPsUser(user, forceLogin);
                // The phone system signals success with the string "success" in any case; any
                // other string is treated as the failure reason and returned as the error.
                if (loginResult.equalsIgnoreCase("success")) {
                    TfMetrics.incCounter("tcc.users.logins.success");
                    // Both StateTracker updates happen only on success, recording the click and
                    // the logged-in agent under the same organisation and username.
                    StateTracker.agentClickedLoginButton(orgId, user.getUsername());
                    StateTracker.addLoggedInAgent(orgId, user.getUsername());
                    return Ccm.CcmResponse.newBuilder()
                            .setSuccess(true)
                            .setCommand(command)
                            .build();
                } else {
                    TfMetrics.incCounter("tcc.users.logins.fail");
                    return Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setError(loginResult)
                            .setCommand(command)
                            .build();
                }
            } catch (TccException exception) {
                // The fail counter is incremented before rethrowing, so exceptional logins are
                // counted too; the exception then leaves handle without a response.
                TfMetrics.incCounter("tcc.users.logins.fail");
                throw exception;
            }
        } else {
            logger.warn("Command: {} rejected. Reason: {}", commandHolder, policyCheckResult.getReason());
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(policyCheckResult.getReason())
                    .setCommand(command)
                    .build();
        }
    }

    /**
     * Like login, the policy check comes first. The response's success flag is exactly the boolean
     * returned by logoutPsUser, and no error text is set.
     */
    private Ccm.CcmResponse executeUserLogout(Ccm.Command command, Ccm.User user) throws TccException {
        logger.info("Logout user: {}, extensions: {}", user.getUsername(), user.getExtensionsList());
        CommandHolder commandHolder = new CommandHolder(command);
        PolicyCheckResult policyCheckResult = phoneSystem.checkPsPolicy(commandHolder);
        if (policyCheckResult.getResult().equals(PolicyCheckResult.Result.COMMAND_PERMITTED)) {
            logger.debug("Command: {} permitted.", commandHolder);
            boolean psMethodResult = phoneSystem.logoutPsUser(user);
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(psMethodResult)
                    .setCommand(command)
                    .build();
        } else {
            logger.warn("Command: {} rejected. Reason: {}", commandHolder, policyCheckResult.getReason());
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(policyCheckResult.getReason())
                    .setCommand(command)
                    .build();
        }
    }

    /**
     * Rebuilds the caller's extension from the dn with restorePrefix because UserCallInitiate is
     * excluded from the lookup in handle. The number dialled is the call's otherDn.
     */
    private Ccm.CcmResponse handleInitiateCall(Ccm.Command command, Ccm.Call call, Ccm.Device device) {
        logger.info("Initiate call: {}", call);

        Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
        bldr.setNumber(extensionTransformer.restorePrefix(command.getCall().getDn(), phoneSystem.getAllExtensions()));
        Ccm.Extension useExtension = bldr.build();
        CommandResult commandResult;
        // Uses the device-aware origination only when isDevice accepts the device, meaning it has
        // both an id and a name; otherwise the extension-only overload is used.
        if (isDevice(device)) {
            logger.info("Initiate call with device {} and extension {}", device, useExtension);
            commandResult = phoneSystem.originatePsCall(bldr.build(), device, command.getCall().getOtherDn());
        } else {
            logger.info("Initiate call with extension {}", useExtension);
            commandResult = phoneSystem.originatePsCall(bldr.build(), command.getCall().getOtherDn());
        }

        if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .build();
        } else {
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(commandResult.getMessageString())
                    .build();
        }
    }


    /**
     * Runs transfer and conference commands through executeCommand. Exceptions are not caught here
     * and are left to the Throwable handler in handle.
     */
    private Ccm.CcmResponse handleAdvanceCallControl(Ccm.Command command, TenfoldCall<?> call, Ccm.Extension extension, Ccm.Endpoint endpoint, Ccm.Extension destinationExtension) {
        logger.info("Advance Call Control command: {} for Connection ID: {}, Endpoint: {}", command, call, endpoint);
        // For a conference cancel, the destination is the call's otherDn instead of the endpoint
        // name resolved in handle.
        if (command.getCommand().equals(Ccm.Command.Type.UserCallCancelConference)){
            destinationExtension = Ccm.Extension.newBuilder().setNumber(command.getCall().getOtherDn()).build();
        }

        CommandResult commandResult = phoneSystem.executeCommand(command.getCommand(), call, extension, endpoint, destinationExtension);
        if (commandResult.getStatus().equals(CommandResult.Status.SUCCESS)) {
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(true)
                    .setCommand(command)
                    .build();
        } else {
            return Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setCommand(command)
                    .setError(commandResult.getMessageString())
                    .build();
        }
    }

    /**
     * Converts a missing call into a TccException with TENFOLD_CALL_NOT_FOUND, so callers never
     * receive null.
     */
    private TenfoldCall getTenfoldCall(String callId) throws TccException {
        TenfoldCall call = CallManager.getInstance().findCallById(callId);
        if (call != null){
            return call;
        } else {
            logger.error("Failed to find Tenfold call associated with the Call Id: {}", callId);
            throw new TccException("Failed to find Tenfold Call", TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
        }

    }

    /**
     * Delivers each response built here. Implementations decide how it reaches the cloud and are
     * called from handle and handleGetExtension.
     */
    public abstract void sendResponse(Ccm.CcmResponse response);

    /**
     * StringUtils.isEmpty treats null and "" alike, so a device missing either its id or its name
     * is rejected.
     */
    private boolean isDevice(Ccm.Device device) {
        return device != null && !StringUtils.isEmpty(device.getId()) && !StringUtils.isEmpty(device.getName());
    }

    /**
     * A missing extension or one with a null or empty number counts as absent, which keeps empty
     * extensions out of the user merge.
     */
    private boolean isExtension(Ccm.Extension extension) {
        return extension != null && !StringUtils.isEmpty(extension.getNumber());
    }
}
