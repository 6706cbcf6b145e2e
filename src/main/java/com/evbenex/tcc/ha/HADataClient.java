/*
 * Talks HTTP to TCC instances: it reads the secondary's HA state, sends named commands, requests a
 * database snapshot and pushes state snapshots to the secondary. sendingData() pushes four
 * snapshot types in a fixed order, skips each one whose bytes match the last stored, and fails the
 * whole sync if any send reports false. A static map shared by all instances keeps the last bytes
 * per type; restartStorage() replaces it, so the next sync resends everything. The secondary's
 * host and port are fixed at construction, while commands take their target on each call.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.ha.command.HACommandType;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HADataClient {
    private static final Logger logger = LoggerFactory.getLogger(HADataClient.class);
    private final WebClient webClient;
    private final Integer port;
    private final String host;

    /**
     * Static, so all instances share it; maps each snapshot type to the bytes last recorded for
     * it, which isDuplicate() compares against to skip unchanged data.
     */
    private static Map<SnapshotType, byte[]> bytesStorage = new HashMap<>();

    public HADataClient(WebClient webClient, TccInstance secondaryTcc) {
        this.webClient = webClient;
        this.port = secondaryTcc.getPort();
        this.host = secondaryTcc.getHost();
    }

    /**
     * Unlike getSecondaryTccHAState(), this future never fails. When the state cannot be reached
     * or parsed, it completes with a null state and retrievedStateSuccessfully=false, and the
     * caller's date is attached either way.
     */
    public Future<HaStateExtended> getSecondaryTccHAStateWithDate(Date date) {
        return Future.future(promise -> webClient.get(port, host, "/api/ha/state")
                .send(asyncResponse -> {
                    HAState secondaryHaState = null;
                    if (asyncResponse.succeeded()) {
                        logger.debug("Synchronizing. Received response from secondary TCC instance, getSecondaryTccHAStateWithDate");
                        String secondaryState = getStateFromResponse(asyncResponse);
                        // An empty or missing "ha-state" leaves the state null, which is treated
                        // as failure below.
                        if (StringUtils.isNotEmpty(secondaryState)) {
                            secondaryHaState = HAState.fromString(secondaryState);
                        }
                    }
                    HaStateExtended haStateExtended = new HaStateExtended();
                    haStateExtended.setHaState(secondaryHaState);
                    haStateExtended.setDate(date);
                    if (secondaryHaState != null) {
                        logger.debug("Received secondary TCC instance status {} ", secondaryHaState);
                        haStateExtended.setRetrievedStateSuccessfully(true);
                    } else {
                        // cause() is null when the request succeeded but carried no state, so in
                        // that case the log ends in "null".
                        logger.error("Failed to get Secondary HA State, " + asyncResponse.cause());
                        haStateExtended.setRetrievedStateSuccessfully(false);
                    }
                    promise.complete(haStateExtended);
                }));
    }

    /**
     * Fails with an empty message when the request fails or the reply has no usable "ha-state";
     * otherwise completes with the parsed state.
     */
    public Future<HAState> getSecondaryTccHAState() {
        return Future.future(promise -> webClient.get(port, host, "/api/ha/state")
                .send(asyncResponse -> {
                    HAState secondaryHaState = null;
                    if (asyncResponse.succeeded()) {
                        logger.debug("Synchronizing. Received response from secondary TCC instance, getSecondaryTccHAState");
                        String secondaryState = getStateFromResponse(asyncResponse);
                        if (StringUtils.isNotEmpty(secondaryState)) {
                            secondaryHaState = HAState.fromString(secondaryState);
                        }
                    }
                    if (secondaryHaState != null) {
                        logger.debug("Received secondary TCC instance status {} ", secondaryHaState);
                        promise.complete(secondaryHaState);
                    } else {
                        logger.error("Failed to get health check status: " + asyncResponse.cause());
                        promise.fail("");
                    }
                }));
    }


    /**
     * Passes the command's toString() to sendCommand(), which sends it as the "command" query
     * parameter.
     */
    public Future<Void> sendHACommand(TccInstance tcc, HACommandType command) {
        return sendCommand(tcc, command.toString());
    }

    /**
     * The future completes only on HTTP 200. A failed request or a non-200 status fails it; a
     * null result completes nothing.
     */
    public Future<Void> sendCommand(TccInstance tcc, String commandType) {
        logger.info("Sending command: '{}' to {} TCC", commandType, tcc.getName());
        // These locals shadow the secondary's port and host fields, so the request goes to the
        // given instance, which may be the primary.
        int port = tcc.getPort();
        String host = tcc.getHost();
        return Future.future(promise -> webClient.get(port, host, "/api/internal/command")
                .addQueryParam("command", commandType)
                .send(response -> {
                    // Returning here keeps the later branches from reading result() of a failed
                    // request.
                    if (response.failed()) {
                        promise.fail(response.cause());
                        return;
                    }
                    if (response.result() != null) {
                        if (response.succeeded()) {
                            if (response.result().statusCode() != 200) {
                                logger.info("TCC: '{}' failed to execute command: '{}'", tcc.getName(), commandType);
                                promise.fail(new IllegalStateException(response.result().statusMessage()));
                                return;
                            }
                            logger.info("TCC: '{}' executed command: '{}' successfully", tcc.getName(), commandType);
                            promise.complete();
                        }
                    }
                }));
    }


    /**
     * Asks the given instance for a database snapshot and builds a SaveAgentsChangesCommand from
     * the JSON body. A failed request or a non-200 status fails the future. If the body cannot be
     * converted, the future still completes, with null.
     */
    public Future<SaveAgentsChangesCommand> sendDbSnapshotRequest(TccInstance tcc) {
        String commandType = "/api/ha/sync/request-db-snapshot";
        logger.info("Sending command: '{}' to {} TCC", commandType, tcc.getName());
        int port = tcc.getPort();
        String host = tcc.getHost();
        return Future.future(promise -> webClient.get(port, host, commandType)
                .addQueryParam("command", commandType)
                .send(response -> {
                    if (response.failed()) {
                        promise.fail(response.cause());
                        return;
                    }
                    if (response.result() != null) {
                        if (response.succeeded()) {
                            logger.info("Received response from getDbSnapshot request.");
                            if (response.result().statusCode() != 200) {
                                logger.info("TCC: '{}' failed to execute command: '{}'", tcc.getName(), commandType);
                                promise.fail(new IllegalStateException(response.result().statusMessage()));
                                return;
                            }
                            logger.info("TCC: '{}' executed command: '{}' successfully", tcc.getName(), commandType);
                            HttpResponse<?> result = response.result();
                            JsonObject jsonResult = result.bodyAsJsonObject();
                            SaveAgentsChangesCommand snapshotCommand = null;
                            // A null jsonResult makes toString() throw inside this try, so that
                            // case also completes with a null command.
                            try {
                                snapshotCommand = new SaveAgentsChangesCommand(jsonResult.toString());
                                logger.info("Converted received json to db snapshot command successfully.");
                            } catch (Exception ex) {
                                logger.error("Exception occurred when trying to convert received json to db snapshot command.");
                            }
                            promise.complete(snapshotCommand);
                        }
                    }
                }));
    }

    /**
     * Returns null when the body is not a JSON object or the "ha-state" key is absent.
     */
    private String getStateFromResponse(AsyncResult<HttpResponse<Buffer>> asyncResponse) {
        HttpResponse<?> result = asyncResponse.result();
        try {
            JsonObject jsonObject = result.bodyAsJsonObject();
            return jsonObject == null ? null : jsonObject.getString("ha-state");
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Each step receives the previous step's Boolean; the chain starts with true, and syncResult()
     * turns the final value into success or failure. Example: if STATE_TRACKER's send yields
     * false, PHONE_SYSTEM and APP_CONFIG are still sent, because sendData only checks for null.
     * They pass false along, so the sync fails even if they are accepted. An unchanged type passes
     * the incoming value through untouched.
     */
    protected Future<Void> sendingData() {
        return filterAndSend(true, SnapshotType.CALL_MANAGER)
                .compose(success -> filterAndSend(success, SnapshotType.STATE_TRACKER))
                .compose(success -> filterAndSend(success, SnapshotType.PHONE_SYSTEM))
                .compose(success -> filterAndSend(success, SnapshotType.APP_CONFIG))
                .compose(this::syncResult);
    }


    /**
     * A duplicate passes the incoming value on without a request. Otherwise the bytes
     * isDuplicate() just stored are sent. If the result is false, the entry is removed, but only
     * while it still maps to the same array, so the next sync treats that type as new and resends
     * it.
     */
    private Future<Boolean> filterAndSend(Boolean success, SnapshotType snapshotType) {
        if (isDuplicate(snapshotType)) {
            return Future.future(promise -> promise.complete(success));
        }
        byte[] data = bytesStorage.get(snapshotType);
        return sendData(success, snapshotType.toString(), data).map(sent -> {
            if (!sent) {
                bytesStorage.remove(snapshotType, data);
            }
            return sent;
        });
    }

    /**
     * Any snapshot that is not a duplicate is written into bytesStorage before it is sent, so the
     * map holds what is about to go out. Arrays.equals compares contents, so an identical copy
     * counts as a duplicate.
     */
    private boolean isDuplicate(SnapshotType snapshotType) {
        byte[] snapshot = snapshotType.getSnapshot();
        boolean isDuplicate = false;

        if (bytesStorage.containsKey(snapshotType)) {
            byte[] storedBytes = bytesStorage.get(snapshotType);
            boolean dataNotEqual = !Arrays.equals(snapshot, storedBytes);

            if (dataNotEqual) {
                bytesStorage.put(snapshotType, snapshot);
            } else {
                isDuplicate = true;
            }
        } else {
            logger.info("Started sending initial {} data to secondary TCC", snapshotType);
            bytesStorage.put(snapshotType, snapshot);
        }
        return isDuplicate;
    }

    private Future<Boolean> sendData(Boolean success, String param, byte[] data) {
        // A null success skips the request and yields false. True and false both lead to a send,
        // and a 200 reply passes that same value on.
        if (Objects.nonNull(success)) {
            return Future.future(promise -> webClient.post(port, host, "/api/ha/sync/data")
                    .addQueryParam("snapshot", param)
                    .sendBuffer(Buffer.buffer(data), asyncResponse -> {
                        // A non-200 reply or a failed request completes with false instead of
                        // failing, so the compose chain in sendingData() keeps running.
                        if (asyncResponse.succeeded() && asyncResponse.result().statusCode() == 200) {
                            logger.debug("Synchronizing data finished: {}", param);
                            promise.complete(success);
                        } else {
                            logger.error(String.format("Failed to synchronize data: %s. ", param));
                            HttpResponse<Buffer> result = asyncResponse.result();
                            if (Objects.nonNull(result) && StringUtils.isNotEmpty(result.statusMessage())) {
                                logger.error(String.format("Failed to parse data %s", result.statusMessage()));
                            }
                            promise.complete(false);
                        }
                    }));
        }
        return Future.future(p -> p.complete(false));
    }

    /**
     * BooleanUtils.isTrue treats null as false, so only an explicit true completes the future.
     */
    private Future<Void> syncResult(Boolean success) {
        return Future.future(p -> {
            if (BooleanUtils.isTrue(success)) {
                p.complete();
            } else {
                logger.error("Sync data failed.");
                p.fail("Sync data failed.");
            }
        });
    }

    /**
     * Replacing the static map affects every instance; the next sendingData() finds no stored
     * bytes and sends all four snapshots.
     */
    protected void restartStorage() {
        bytesStorage = new HashMap<>();
    }

}
