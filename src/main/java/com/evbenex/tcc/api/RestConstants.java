/*
 * HTTP route paths kept as string constants and grouped into internal-tool, call-control, agent,
 * admin-setup and high-availability endpoints; interface fields are implicitly public static
 * final, so every implementer or static import sees the same values.
 */
package com.evbenex.tcc.api;

public interface RestConstants {
    /**
     * The trailing "*" makes this a prefix pattern, covering paths such as "/ui/index.html" as
     * well as "/ui" itself.
     */
    String PATH_UI = "/ui*";
    String PATH_COMMAND = "/api/command";
    String PATH_USER = "/api/user";
    String PATH_EXTENSION = "/api/extension";
    String PATH_DEVICE = "/api/device";
    String PATH_ORG_MAPPINGS = "/api/organization/mappings";
    String PATH_STATUS = "/";
    String PATH_INT_TOOL_PASSWORD = "/api/internal/tool/password";
    String PATH_INT_TOOL_DEBUG =    "/api/internal/tool/debug";
    /**
     * Segments starting with ":" are path parameters, so "/v1/calls/42/answer" binds callid to
     * "42"; the call actions that follow share this shape.
     */
    String PATH_CALLS_ANSWER = "/v1/calls/:callid/answer";
    String PATH_CALLS_HOLD = "/v1/calls/:callid/hold";
    String PATH_CALLS_RETRIEVE = "/v1/calls/:callid/retrieve";
    String PATH_CALLS_HANGUP = "/v1/calls/:callid/hangup";
    String PATH_CALLS_HANGUP_CALL = "/v1/calls/:callid/hangupCall";
    String PATH_CALLS_MUTE = "/v1/calls/:callid/mute";
    String PATH_CALLS_UNMUTE = "/v1/calls/:callid/unmute";
    String PATH_CALLS_SEND_DTMF = "/v1/calls/:callid/sendDtmf";
    String PATH_CALLS_ORIGINATE = "/v1/calls/originate";
    /**
     * Takes two parameters, orgid and authtoken, from the path, and uses the "/v1.0" prefix rather
     * than "/v1".
     */
    String PATH_INITIATE_CALL = "/v1.0/organizations/:orgid/phone_system/:authtoken/originate";
    String PATH_CALLS_BLIND_TRANSFER = "/v1/calls/:callid/blindTransfer";
    String PATH_CALLS_CANCEL_CONFERENCE = "/v1/calls/:callid/cancelConference";
    String PATH_CALLS_CANCEL_TRANSFER = "/v1/calls/:callid/cancelTransfer";
    String PATH_CALLS_CONFERENCE = "/v1/calls/:callid/conference";
    String PATH_CALLS_COMPLETE_CONFERENCE = "/v1/calls/:callid/completeConference";
    String PATH_CALLS_COMPLETE_TRANSFER = "/v1/calls/:callid/completeTransfer";
    String PATH_GET_AGENT_STATUSES = "/v1/agent-statuses";
    String PATH_SET_AGENT_STATUSES = "/v1/agent-statuses/:status";
    String PATH_LOGIN_AGENT = "/v1/agent-statuses/login";
    String PATH_CONFIG = "/api/config";
    String PATH_RELOAD = "/api/reload";
    String PATH_METRICS = "/api/metrics";
    /**
     * Wildcard form of the next constant: it matches anything beneath
     * "/v2/users/me/agent-directory/", while the plain constant matches only the exact path.
     */
    String PATH_GET_ANY_AGENT_DIRECTORY = "/v2/users/me/agent-directory/*";
    String PATH_GET_AGENT_DIRECTORY = "/v2/users/me/agent-directory";
    String PATH_PHONE_SYSTEM_SETUP = "/api/admin/setup";
    String PATH_PHONE_SYSTEM_PROPERTY = "/api/phonesystem/property";
    String PATH_PHONE_SYSTEM_SETUP_CONFIG = "/api/admin/setup/config";
    String PATH_PHONE_SYSTEM_SETUP_NEW_CONFIG = "/api/admin/setup/newConfig";
    String PATH_SETUP_PHONE_SYSTEMS = "/api/admin/setup/phoneSystems";

    // High Availability Endpoints
    String HA_PATH_HEALTH_CHECK = "/api/internal/ha/healthcheck";
    /**
     * These state and sync paths sit directly under "/api/ha", not under "/api/internal" like the
     * health check above.
     */
    String HA_PATH_GET_STATUS = "/api/ha/state";
    String HA_PATH_POST_SEEDING_DATA = "/api/ha/sync/data";
    String HA_PATH_SYNC_ADD_DB_CHANGE_COMMAND_TO_PROCESS = "/api/ha/sync/db-change-command";
    String HA_PATH_SYNC_REQUEST_DB_SNAPSHOT = "/api/ha/sync/request-db-snapshot";
    String HA_PATH_FAILOVER_COMMAND = "/api/internal/command";
    String HA_EMULATE_CALL_EVENT = "/api/emulate/call-event";
    String HA_FIX_BROKEN_CHANNELS = "/api/internal/tool/health";
    /**
     * The extra spaces before the value, here and in PATH_INT_TOOL_DEBUG, are layout only; the
     * strings contain none.
     */
    String HA_INT_QUEUE_SIZE =      "/api/internal/queue/size";
    String HA_RECONNECT = "/api/internal/reconnect";
    String PATH_PRODUCER_RECONNECT = "/api/internal/producer/reconnect";
}
