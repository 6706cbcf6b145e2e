package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseStatuses;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.XmlUtilities;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.Future;
import io.vertx.core.Promise;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * For UCCE, a READY agent is moved to NOT_READY with the offhook reason code before dialling, and
 * blind-transfer details are stored by initiator number.
 */
public class CiscoUcceAdapter extends CiscoFinesseAdapter {

    private static final Logger  logger  = LoggerFactory.getLogger(CiscoUcceAdapter.class);

    /**
     * With WAIT_TIME this bounds the poll to 5 checks with a 1000 ms sleep after each miss, so
     * about 5 s before failing. After a match there is one more 1000 ms pause.
     */
    private final int RETRIEVE_REASON_CODE_TRIES_AMOUNT = 5;
    private final int WAIT_TIME = 1000;

    /**
     * This map is handed to each agent data builder and is also written to the snapshot.
     */
    public Map<String, UcceBlindTransferDetails> finesseBlindTransferData = new ConcurrentHashMap<>();
    /**
     * originateCall matches this text as a substring to report CALL_IN_PROGRESS, so changing it
     * breaks that mapping.
     */
    private final String ALREADY_TALKING_MESSAGE = "You cannot initiate another call while you are already talking.";

    @Override
    protected FinesseAgentData<?> prepareAgentDataForAuthHandler(String extensionNr, String userOriginalUsername) {
        return UcceAgentData.UcceAgentDataBuilder.getInstance()
                .setExtensionNr(extensionNr)
                .setUserUsername(userOriginalUsername)
                .setCaches(callsCache, extensionCache, notificationsCache)
                .setCiscoFinesseConfig(config)
                .setPsEventListener(psEventListener)
                .setUserLoginMapper(userLoginMapper)
                .setXmppClientMap(xmppClientMap)
                .setExecutorService(executorService)
                .setAdminUser(adminUser)
                .setConferenceData(conferenceData)
                .setFinesseBlindTransferData(finesseBlindTransferData)
                .build();
    }

    @Override
    protected Ccm.User getUpdateUser(Ccm.User user) {

        // Stays null if the API call fails, so callers then receive null instead of the user
        // passed in.
        Ccm.User updatedUser = null;
        String userID = "";

        try {
            RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
            Ccm.User userFromApi = restClient.getUser(user, adminUser);
            userID = userFromApi.getId();
            Map<String, String> userDetails = userFromApi.getUserDetailMapMap();
            // Built from the cached user so its other fields are kept, with the API's detail
            // entries overwriting matching keys.
            updatedUser = Ccm.User.newBuilder(user).setId(userID).putAllUserDetailMap(userDetails).build();
        } catch (ParserConfigurationException|SAXException|IOException e) {
            logger.error("Failed to receive user from API: ", e);
        }

        logger.debug("Updated userId and userDetails information has been written in {} user object: ", userID);

        return updatedUser;
    }

    /**
     * For UCCE environment: If Agent is in state READY, then is first set to state NOT_READY / reason code offhook, and then
     * the call is originated. If Agent is in state TALKING, he will not be able to initiate another call - exception will be thrown
     * with message: "You cannot initiate another call while you are already talking.".
     * @param diallerExt - Extension entity.
     * @param dialledNum - number that should be dialled.
     * @throws TccException - when there are problems during calling process.
     */
    @Override
    protected void originateCall(Ccm.Extension diallerExt, String dialledNum) throws TccException {
        logger.info("[ORIGINATE CALL] Initiator: {}, target: {}", diallerExt, dialledNum);

        try {
            RestClient restClient = restClientProvider.getRestClient(currentHost, proxyData);
            var cacheUser  = getUserFromCache(Ccm.User.newBuilder().addExtensions(diallerExt).build());
            logger.debug("[ORIGINATE_CALL] User retrieved from cache for call origination is: {} with extension: {},", cacheUser.getUsername(), diallerExt.getNumber());

            // The offhook step runs only when the version string starts with the UCCE name and the
            // agent is READY. Otherwise origination is attempted directly.
            if (environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName()) && isAgentInGivenState(currentHost, cacheUser, CiscoFinesseStatuses.FinesseStatus.READY, adminUser)) {
                logger.debug("[ORIGINATE_CALL] Environment type is UCCE and caller is in status READY - changing status to NOT_READY to make him possible to originate call.");
                // This path chains asynchronous steps and returns at once, so their outcome does
                // not reach the catch below.
                originateCallForAgentInAvailableStatus(restClient, cacheUser, dialledNum);
            } else {

                Future<Void> originateCallFuture = proceedWithOriginatingCall(restClient, cacheUser, dialledNum);

                originateCallFuture.onFailure(promise -> {
                    throw new RuntimeException(String.format("User: %s failed to originate call: %s",
                                                                cacheUser.getUsername(), promise.getMessage()));
                });
            }
        } catch (Exception e) {
            logger.error("Failed to originate call: ", e);
            // Only the already-talking failure is rethrown, as CALL_IN_PROGRESS, and any other
            // failure is logged and the method returns normally. The text may arrive wrapped in a
            // longer message, which is why contains is used.
            if (e.getMessage().contains(ALREADY_TALKING_MESSAGE)) {
                throw new TccException(e.getMessage(), TccException.ErrorCode.CALL_IN_PROGRESS);
            }
        }
    }

    /**
     * Sets user status as NOT_READY and reason code OFFHOOK.
     * @param user User for which agent status should be set.
     * @return {@link Future<Void>}
     */
    private Future<Void> setOffhookStatusForAgent(Ccm.User user) {

        // The status request is made synchronously and the future completes without confirming
        // that Finesse applied it, which is why the reason code is polled afterwards.
        return Future.future(promise -> {
            // Offhook is expressed as the TCC BUSY status combined with the OFFHOOK reason code.
            Ccm.UserStatus notReadyStatus = Ccm.UserStatus.newBuilder()
                    .setStatus(CiscoFinesseStatuses.TccStatus.BUSY.getName())
                    .setReasonCode(CiscoFinesseStatuses.ReasonCode.OFFHOOK.getName())
                    .build();

            this.setUserStatus(user, notReadyStatus);
            promise.complete();
        });
    }

    /**
     * Submits an executor runnable with a task that waits for agent to have proper reason code, since it is not known when Finesse
     * API reports the agent as having the proper reason code set.
     * @param cacheUser - user for which proper reason code should be validated.
     * @param reasonCode - reason code which should be validated for agent.
     * @return {@link Future<Void>} completed when the agent has the reason code, failed otherwise.
     */
    protected Future<Void> doesAgentHaveGivenReasonCode(Ccm.User cacheUser, CiscoFinesseStatuses.ReasonCode reasonCode) {
        // Polling sleeps between checks, so it runs on the executor instead of the calling thread,
        // and the promise is settled there.
        return Future.future(promise -> {
            Runnable waitForAgentsReasonCodeRunnable = () -> createRunnableForCheckingAgentReasonCode(cacheUser, reasonCode, promise);
            executorService.submitRunnable(waitForAgentsReasonCodeRunnable);
        });
    }

    private void createRunnableForCheckingAgentReasonCode(Ccm.User cacheUser, CiscoFinesseStatuses.ReasonCode reasonCode, Promise<Void> promise) {
        boolean doesAgentHaveGivenReasonCode = false;
        int triesCounter = 0;

        try {
            // Stops at the first match or after RETRIEVE_REASON_CODE_TRIES_AMOUNT checks.
            while (triesCounter < RETRIEVE_REASON_CODE_TRIES_AMOUNT && !doesAgentHaveGivenReasonCode) {
                logger.info("Checking if {} has available reason code: {}", cacheUser.getUsername(), reasonCode);

                // currentHost is read again on every check.
                RestClient restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
                NodeList nodeList = restClient.getUserData(cacheUser);

                String userReasonCodeLabelFromFinesse = getReasonCodeLabel(nodeList, cacheUser);
                // The label must equal reasonCode.getName() exactly, case included.
                doesAgentHaveGivenReasonCode = userReasonCodeLabelFromFinesse.equals(reasonCode.getName());

                triesCounter++;

                if (!doesAgentHaveGivenReasonCode) {
                    logger.info("Agent: {} does not have proper reason code: {}. Retrying ({}).", cacheUser.getUsername(), reasonCode.getName(), triesCounter);
                    TimeUnit.MILLISECONDS.sleep(WAIT_TIME);
                }
            }

            if (doesAgentHaveGivenReasonCode) {
                logger.info("Agent: {} has reason code: {} set.", cacheUser.getUsername(), reasonCode);

                // Waits once more before letting the call be originated.
                TimeUnit.MILLISECONDS.sleep(WAIT_TIME);
                promise.complete();
            } else {
                promise.fail("Agent does not have proper reason code. Cannot proceed with originating call.");
            }
        } catch (InterruptedException e) {
            logger.error("Thread has been interrupted: ", e);
            // Interruption and other failures both fail the promise with an empty message, so
            // callers cannot tell them apart by text.
            promise.fail("");
        } catch (Exception e) {
            logger.error("Failed to get user object from Finesse: ", e);
            promise.fail("");
        }
    }

    /**
     * If agent is in state READY, then before possibility to proceed with originating call it has to be moved to NOT_READY / offhook status.
     * Then program waits until user has been properly updated and has offhook status - if Finesse responded properly, this method proceeds with originating.
     * It is handled by composing {@link Future} instances.
     * @param restClient - restClient for making request to Finesse API.
     * @param cacheUser - user for which call should be originated.
     * @param dialledNum - number to be dialled by user.
     */
    protected void originateCallForAgentInAvailableStatus(RestClient restClient, Ccm.User cacheUser, String dialledNum) {
        // Each step starts only after the previous one succeeds, and a failure skips the rest. The
        // chained future is not returned, so the caller cannot see the outcome.
        this.setOffhookStatusForAgent(cacheUser)
            .compose(promise -> this.doesAgentHaveGivenReasonCode(cacheUser, CiscoFinesseStatuses.ReasonCode.OFFHOOK))
            .compose(promise -> this.proceedWithOriginatingCall(restClient, cacheUser, dialledNum));
    }

    /**
     * Retrieves reason code label if agent has proper status and reason code set.
     * @param nodeList - {@link NodeList} received from Finesse API.
     * @param user - Finesse user.
     * @return {@link String} - label of reason code set (if agent has NOT_READY status and reason code) or empty String.
     */
    protected String getReasonCodeLabel(NodeList nodeList, Ccm.User user) {
        // An empty NodeList yields the empty string. With several elements the last readable label
        // wins, and a failed read keeps the previous value.
        String userReasonCodeLabelFromFinesse = "";

        for (Element element : XmlUtilities.iterable(nodeList)) {
            try {
                userReasonCodeLabelFromFinesse = XmlUtilities.getValue(element, "label");
            } catch (Exception e) {
                logger.info("Cannot retrieve reason code label for user: {} from API: ", user.getUsername(), e);
            }
        }
        return userReasonCodeLabelFromFinesse;
    }

    /**
     * Originates call for given feed data. The returned future fails if the Agent is already talking.
     * @param restClient - restClient for making request to Finesse API.
     * @param cacheUser - user for which call should be originated.
     * @param dialledNum - number to be dialled by user.
     * @return {@link Future<Void>}
     */
    public Future<Void> proceedWithOriginatingCall(RestClient restClient, Ccm.User cacheUser, String dialledNum) {

        return Future.future(promise -> {
            try {

                // The check runs inside the future, so it applies on both origination paths,
                // including after the offhook wait.
                if (isAgentInGivenState(currentHost, cacheUser, CiscoFinesseStatuses.FinesseStatus.TALKING, adminUser)) {
                    throw new TccException(ALREADY_TALKING_MESSAGE, TccException.ErrorCode.CALL_IN_PROGRESS);
                }

                restClient.originateCall(cacheUser, dialledNum);
                promise.complete();
            } catch (Exception e) {
                logger.error("Failed to originate call: ", e);
                // The exception message becomes the failure text, which originateCall searches for
                // ALREADY_TALKING_MESSAGE.
                promise.fail(e.getMessage());
            }
        });
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void transferCall(FinesseCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        // 1. Initialising local variables.
        var extensionToTransfer = Ccm.Extension.newBuilder()
                                                    .setNumber(endpointToTransfer.getName())
                                                    .build();

        logger.info("[BLIND_TRANSFER] callHandle: {}, initiator: {}, target: {} ", new Gson().toJson(callHandle), extension, extensionToTransfer);

        // This check comes after the log line, so attempts without an initiator are still
        // recorded.
        if (extension == null) {
            logger.error("Failed to blind transfer call - user may not be logged in.");
            return;
        }

        try {
            var user = Ccm.User.newBuilder().addExtensions(extension).build();
            var cacheUser = this.getUpdateUser(getUserFromCache(user));

            // Checked before anything is stored, so a rejected attempt leaves
            // finesseBlindTransferData unchanged. The exception is only logged by the catch below.
            if (userTriesToBlindTransferCallToOneself(extension, endpointToTransfer)) {
                throw new TccException(TccException.ErrorCode.ATTEMPT_TO_CALL_ONESELF);
            } else {
                // 2. Adding blind transfer data to finesseBlindTransferData map.
                this.addUcceBlindTransferDetails(extension, extensionToTransfer);

                // 3. Performing call.
                var restClient = restClientProvider.getRestClient(currentHost, adminUser, proxyData);
                restClient.blindTransfer(cacheUser, callHandle, extensionToTransfer);
            }
        } catch (Exception e) {
            logger.error("Failed to blind transfer call: ", e);
        }
    }

    /**
     * Adds data to finesseBlindTransferData map, keyed by the transfer initiator's number. The entry is only added
     * when the transfer target does not match the queue CTI route point regex.
     * @param transferInitiator - for which outgoing call blind transfer was initiated.
     * @param transferTarget - call target to whom call will be transferred.
     */
    protected void addUcceBlindTransferDetails(Ccm.Extension transferInitiator, Ccm.Extension transferTarget) {
        // 1. Initialising local variables.
        final var transferInitiatorNumber = transferInitiator.getNumber();
        final var transferTargetNumber = transferTarget.getNumber();
        final var queueCtiRoutePointRegex = getCiscoFinesseConfig().getQueueCtiRoutePointRegex();
        // True when the target number does not fully match the route-point regex, and only then is
        // an entry stored. Pattern.matches needs a whole-string match, e.g. 8\d{3} matches 8001
        // but not 18001.
        final var shouldIgnoreConsultTypeEv = !Pattern.matches(queueCtiRoutePointRegex, transferTargetNumber);

        if (shouldIgnoreConsultTypeEv) {
            // 2. Building an UcceBlindTransferDetails objects, in which important details regarding blind transfer are being kept.
            var blindTransferDetails = new UcceBlindTransferDetails.UcceBlindTransferDetailsBuilder()
                                                                        .buildTransferInitiatorNumber(transferInitiatorNumber)
                                                                        .buildTransferTargetNumber(transferTargetNumber)
                                                                        .buildHasFirstEvBeenProcessed(false)
                                                                        .buildIgnoredConsultTypeDialogId("")
                                                                        .build();

            // 3. Adding data that was previously built.
            this.finesseBlindTransferData.put(transferInitiatorNumber, blindTransferDetails);
            logger.debug("Created blind transfer data cache entry: initiator: {} transferred call to {}.",
                            transferInitiatorNumber, transferTargetNumber);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Shutting down Cisco UCCE.");
        // Only the executor is stopped here, and true is always returned.
        this.executorService.shutdown();
        logger.info("Cisco UCCE shutting down process has ended successfully.");
        return true;
    }

    /**
     * The string value is the snapshot map key, so renaming it leaves this field unrestored from
     * existing snapshots.
     */
    private enum SnapshotData {
        UCCE_BLIND_TRANSFER_DETAILS("UcceBlindTransferDetails");

        private final String name;

        SnapshotData(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    @Override
    public byte[] getSnapshot() {
        // Starts from the parent container so parent state and this map are serialized into one
        // byte array.
        var container = super.getSnapshotContainer();

        try {
            container.put(SnapshotData.UCCE_BLIND_TRANSFER_DETAILS.toString(), this.finesseBlindTransferData);
        } catch (Exception e) {
            logger.error("[SNAPSHOT_SERIALIZATION] Fail to retrieve CiscoUcceAdapter snapshot.", e);
        }

        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        // Parent state is restored first. Entries are then merged into the current map when the
        // snapshot holds this key.
        super.setSnapshot(data);

        Map<String, UcceBlindTransferDetails> blindTransferDetails = (Map<String, UcceBlindTransferDetails>)
                data.get(SnapshotData.UCCE_BLIND_TRANSFER_DETAILS.toString());
        if (blindTransferDetails != null) {
            this.finesseBlindTransferData.putAll(blindTransferDetails);
        }
    }
}
