/*
 * Turns one routed HTTP request into a call on the current PhoneSystem and writes the JSON answer,
 * either {"success": true} or {"success": false, "error": ...}. Call commands first resolve the
 * call id from the path through CallManager. They then build the user, extension and endpoint
 * values from the body and map the CommandResult to 200 or 400. Helpers that fail answer the
 * request themselves and then rethrow, so a caller seeing TccException must not answer again;
 * findCall and hangupCall throw unanswered.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out one REST request on the phone system. Call requests name the call by its TCC id
 * (the pbxCallId of the call events) in the path; the JSON body may give "username",
 * "extension" (default: the call's extension), "endpoint" (the other party, for transfer and
 * conference), "dtmfKey", "reasonCode", "password", "forceLogin" and, to originate,
 * "phoneNumber". Each method answers the request; one that throws has answered it already.
 */
public class ApiRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(ApiRequestHandler.class);

    private final RoutingContext rc;
    /**
     * Held as a raw type so its methods accept a TenfoldCall<?> of any kind without casts.
     */
    private final PhoneSystem phoneSystem;
    private final JsonObject body;

    public ApiRequestHandler(RoutingContext rc, PhoneSystem<?> phoneSystem) {
        this.rc = rc;
        this.phoneSystem = phoneSystem;
        JsonObject requestBody = null;
        // An empty body becomes an empty object, so every body.getString below yields null or its
        // default instead of failing.
        if (rc.body() != null && rc.body().length() > 0) {
            requestBody = rc.body().asJsonObject();
        }
        this.body = requestBody != null ? requestBody : new JsonObject();
    }

    public void answerCall() throws TccException {
        // If this throws, getCall has already answered 404.
        TenfoldCall<?> call = getCall();
        phoneSystem.answerPsCall(call, getUser(call));
        respondSuccess();
    }

    public void holdCall() throws TccException {
        TenfoldCall<?> call = getCall();
        phoneSystem.holdPsCall(call, getUser(call), getEndpoint());
        respondSuccess();
    }

    public void retrieveCall() throws TccException {
        TenfoldCall<?> call = getCall();
        phoneSystem.retrievePsCall(call, getUser(call), getEndpoint());
        respondSuccess();
    }

    /**
     * For a call that is no longer known this throws without answering: RestVerticle answers 200.
     */
    public void hangupCall() throws TccException {
        TenfoldCall<?> call = findCall();
        respond(phoneSystem.hangupPsCall(call, getUser(call), getEndpoint()));
    }

    public void muteCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.CmdMute);
    }

    public void unmuteCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.CmdUnmute);
    }

    public void sendDtmf() throws TccException {
        TenfoldCall<?> call = getCall();
        // A missing dtmfKey is passed on as null.
        respond(phoneSystem.sendDTMFPs(call, getUser(call), body.getString("dtmfKey")));
    }

    public void transferCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.UserCallBlindTransfer);
    }

    public void conferenceCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.UserCallConference);
    }

    public void completeConferenceCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.UserCallCompleteConference);
    }

    public void completeTransfer() throws TccException {
        executeCallCommand(Ccm.Command.Type.UserCallCompleteTransfer);
    }

    public void cancelConferenceCall() throws TccException {
        executeCallCommand(Ccm.Command.Type.UserCallCancelConference);
    }

    public void cancelTransfer() throws TccException {
        TenfoldCall<?> call = getCall();
        // Unlike executeCallCommand, this passes only the two extensions, with no user or
        // endpoint.
        phoneSystem.cancelTransferPsCall(call, getExtension(call), getDestinationExtension());
        respondSuccess();
    }

    /**
     * Originates a call from "extension" to "phoneNumber".
     */
    public void initiateCall() {
        String extension = body.getString("extension");
        String phoneNumber = body.getString("phoneNumber");
        // Both fields are required, and no call lookup happens because the call does not exist
        // yet.
        if (StringUtils.isEmpty(extension) || StringUtils.isEmpty(phoneNumber)) {
            respondError(400, "extension and phoneNumber are required");
            return;
        }
        // Only the extension number is set; no user name is sent.
        respond(phoneSystem.originatePsCall(Ccm.Extension.newBuilder().setNumber(extension).build(), phoneNumber));
    }

    /**
     * Sets the status named in the path for the user of the body.
     */
    public void setUserStatus() throws TccException {
        // With null there is no call, so the extension comes only from the body.
        Ccm.User user = getUser(null);
        Ccm.UserStatus status = Ccm.UserStatus.newBuilder()
                .setStatus(rc.pathParam("status"))
                .setReasonCode(body.getString("reasonCode", ""))
                .build();
        phoneSystem.setPsUserStatus(user, status);
        respondSuccess();
    }

    public void login() throws TccException {
        // The password defaults to an empty string when absent.
        Ccm.User user = getUser(null).toBuilder()
                .setPassword(body.getString("password", ""))
                .build();
        String result;
        try {
            // forceLogin defaults to false.
            result = phoneSystem.loginPsUser(user, body.getBoolean("forceLogin", false));
        } catch (TccException e) {
            // Answers 400 with the code's text, then rethrows so the caller knows the request is
            // already answered.
            respondError(400, e.getCode().toString());
            throw e;
        }
        // Any result other than "success", compared ignoring case, is sent back as the error text;
        // for example "Success" passes but "locked" gives 400 with error "locked".
        if ("success".equalsIgnoreCase(result)) {
            respondSuccess();
        } else {
            respondError(400, result);
        }
    }

    public void reinitializePhoneSystem() throws TccException {
        if (PhoneSystemManager.getInstance().reinitialize()) {
            respondSuccess();
        } else {
            // Answers 500 before throwing, so the caller must not answer again.
            respondError(500, TccException.ErrorCode.INITIALIZATION_FAILED.toString());
            throw new TccException(TccException.ErrorCode.INITIALIZATION_FAILED);
        }
    }

    /**
     * Runs a debug command ({"command": ..., "arguments": [...]}) on the phone system.
     */
    public void debugPSCommand() {
        try {
            List<String> arguments = new ArrayList<>();
            // Arguments are turned into strings, so [1, true] becomes "1" and "true"; a missing
            // array means no arguments.
            body.getJsonArray("arguments", new JsonArray()).forEach(argument -> arguments.add(String.valueOf(argument)));
            DebugCommand debugCommand = new DebugCommand(body.getString("command"), arguments);
            DebugResult debugResult = phoneSystem.executeDebugCommandPs(debugCommand);
            // A null result gives plain success instead of a result body.
            if (debugResult == null) {
                respondSuccess();
                return;
            }
            rc.response().setStatusCode(200)
                    .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
                    .end(debugResult.toJson().encode());
        } catch (Exception e) {
            // Every exception here is answered with 400 and the exception's message, and is not
            // rethrown.
            logger.error("Failed to execute debug command", e);
            respondError(400, e.getMessage());
        }
    }

    /**
     * Answers nothing; it only returns the org mapper's mappings to its caller.
     */
    public HashMap<String, Set<String>> getOrgMappings() {
        return PhoneSystemManager.getInstance().getOrgMapper().getOrgMappings();
    }

    private void executeCallCommand(Ccm.Command.Type command) throws TccException {
        TenfoldCall<?> call = getCall();
        // The body's "endpoint" is passed twice in two forms: as an Endpoint that is null when
        // absent, and as an Extension whose number is empty when absent.
        respond(phoneSystem.executeCommand(command, call, getExtension(call), getEndpoint(), getDestinationExtension()));
    }

    /**
     * Answers 404 and throws TENFOLD_CALL_NOT_FOUND when no call has the id of the path.
     */
    private TenfoldCall<?> getCall() throws TccException {
        try {
            return findCall();
        } catch (TccException e) {
            // The 404 is sent before rethrowing, so the caller's own error handling must not
            // answer again.
            respondError(404, e.getCode().toString());
            throw e;
        }
    }

    private TenfoldCall<?> findCall() throws TccException {
        String callId = rc.pathParam("callid");
        TenfoldCall<?> call = CallManager.getInstance().findCallById(callId);
        if (call == null) {
            throw new TccException(String.format("Failed to find call: %s", callId), TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
        }
        return call;
    }

    private Ccm.Extension getExtension(TenfoldCall<?> call) {
        String extension = body.getString("extension");
        // Example: with no extension in the body and a call on "201", the call's extension is
        // used. A body value "305" wins over the call, and with neither the result is an extension
        // with an empty number.
        if (StringUtils.isEmpty(extension) && call != null && call.getExtension() != null) {
            return call.getExtension();
        }
        return Ccm.Extension.newBuilder().setNumber(StringUtils.defaultString(extension)).build();
    }

    /**
     * The user of the body with the extension of the body or call, if there is one.
     */
    private Ccm.User getUser(TenfoldCall<?> call) {
        Ccm.User.Builder user = Ccm.User.newBuilder().setUsername(body.getString("username", ""));
        Ccm.Extension extension = getExtension(call);
        // An empty number is left out, so the user then has no extensions at all.
        if (StringUtils.isNotEmpty(extension.getNumber())) {
            user.addExtensions(extension);
        }
        return user.build();
    }

    /**
     * The "endpoint" of the body, or null when there is none.
     */
    private Ccm.Endpoint getEndpoint() {
        String endpoint = body.getString("endpoint");
        if (StringUtils.isEmpty(endpoint)) {
            return null;
        }
        return Ccm.Endpoint.newBuilder().setName(endpoint).build();
    }

    private Ccm.Extension getDestinationExtension() {
        return Ccm.Extension.newBuilder().setNumber(body.getString("endpoint", "")).build();
    }

    private void respond(CommandResult result) {
        // Anything but SUCCESS becomes 400 with the result's message.
        if (result.getStatus().equals(CommandResult.Status.SUCCESS)) {
            respondSuccess();
        } else {
            respondError(400, result.getMessageString());
        }
    }

    private void respondSuccess() {
        rc.response().setStatusCode(200)
                .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
                .end(new JsonObject().put("success", true).encode());
    }

    private void respondError(int statusCode, String error) {
        rc.response().setStatusCode(statusCode)
                .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
                .end(new JsonObject().put("success", false).put("error", error).encode());
    }
}
