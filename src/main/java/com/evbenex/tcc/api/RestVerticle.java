/*
 * Runs the service's HTTP front end as a Vert.x verticle. The constructor picks the phone system
 * according to the HA state it is given, init keeps the Vert.x instance, and start builds one
 * Router. That router serves the static UI, CORS, body parsing, metrics, call control, agent
 * status, admin, HA sync and internal tool routes, then listens on the configured port. Most call
 * and admin handlers wrap the request and the shared phoneSystem field in a fresh
 * ApiRequestHandler or AdminRequestHandler, which writes the response itself. The rest answer
 * directly from the phone system, its StateDb, singletons such as PhoneSystemManager and
 * SnapshotHolder, or MainVerticle configuration.
 */
package com.evbenex.tcc.api;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HealthCheckProvider;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.ha.command.HACommandHandler;
import com.evbenex.tcc.manager.psevents.HeartbeatEvent;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.metrics.MetricsStore;
import com.evbenex.tcc.phonesystem.HttpsConfigurator;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemHelper;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.demopbx.DemoCallManager;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommandData;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommandHelper;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbCommandFactory;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.TccCommand;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;
import com.evbenex.tcc.tfcloud.model.TfHeartbeatEvent;
import com.evbenex.tcc.tfcloud.producer.TfEventPublisher;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.dropwizard.MetricsService;
import io.vertx.ext.healthchecks.HealthCheckHandler;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the objects that outlive single requests: the HA node and state are fixed at construction,
 * and the db-change helper, factory and HTTPS configurator are created once and reused by every
 * request.
 */
public class RestVerticle extends AbstractVerticle {

  private static final Logger logger = LoggerFactory.getLogger(RestVerticle.class);

  /**
   * Target of POST /api/ha/state; it is started with the state parsed from the request body.
   */
  private final HighAvailabilityNode haNode;
  /**
   * Used only by the constructor to decide how phoneSystem is obtained; getHAState reads
   * MainVerticle instead of this field.
   */
  private final HAState haState;
  /**
   * Shadows the field inherited from AbstractVerticle and is assigned only in init, so start
   * depends on init having run first, as Vert.x does when deploying.
   */
  private Vertx vertx;
  /**
   * Shared by nearly every handler; set once in the constructor and left null when the node is not
   * active and PhoneSystemHelper reports no state support.
   */
  private PhoneSystem<?> phoneSystem;
  /**
   * Reads id, type and snapshot flag of an incoming db change command without committing to its
   * StateDb type.
   */
  private DbChangeCommandHelper commandHelper;
  /**
   * Builds the typed DbChangeCommand from the same JSON text that commandHelper inspects.
   */
  private DbCommandFactory dbCommandFactory;
  /**
   * Applies the secure connection settings to the server options when
   * app.ha.secondary.connection.secure is true.
   */
  private HttpsConfigurator httpsConfigurator;

  /**
   * On the active path the configured phone system is fetched, postInitializePs is run and only
   * then sendPsCapabilitiesToCloud, so capabilities are sent after initialization. On any other
   * state the phone system is created only when its properties allow state support, and otherwise
   * phoneSystem stays null.
   */
  public RestVerticle(HighAvailabilityNode haNode, HAState haState) {
    this.haNode = haNode;
    this.haState = haState;
    this.commandHelper = new DbChangeCommandHelper();
    this.dbCommandFactory = new DbCommandFactory();
    this.httpsConfigurator = new HttpsConfigurator();
    // haState must not be null, since equals is called on it.
    if (haState.equals(HAState.ACTIVE)) {
      this.phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
      phoneSystem.postInitializePs();
      phoneSystem.sendPsCapabilitiesToCloud();
    } else {
      Set<String> properties = PhoneSystemHelper.getPhoneSystemProperties();
      if (PhoneSystemHelper.isPhoneSystemStateSupported(properties)) {
        // The non-active path creates the phone system here before reading it back; the active
        // path only reads the one already configured.
        PhoneSystemManager.getInstance().createPhoneSystem();
        this.phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
      }
    }
  }

  @Override
  public void init(Vertx vertx, Context context) {
    this.vertx = vertx;
  }

  @Override
  public void start() throws Exception {
    // Routes are matched in registration order, so the two /ui handlers and the CORS and body
    // handlers placed first run before any API route registered after them.
    logger.info("Starting Rest Service");
    Router router = Router.router(vertx);
    // The static handler serves files that exist and passes the request on when none matches, so
    // the next handler answers any other /ui path, such as /ui/setup, with index.html for the
    // single page app.
    router.route("/ui*").handler(StaticHandler.create().setCachingEnabled(false));
    router.route("/ui*").handler(rc -> rc.response().sendFile("webroot/index.html"));
    // Any origin is accepted, limited to the headers and methods built by allowedHeaders and
    // allowedMethods.
    router.route()
        .handler(CorsHandler.create("*")
            .allowedHeaders(allowedHeaders())
            .allowedMethods(allowedMethods()));
    // BodyHandler is what makes routingContext.body() return content in the POST and PUT handlers
    // below.
    router.route().handler(BodyHandler.create());

    //configure Metrics endpoints
    configureMetricsEndpoints(router, vertx);

    router.post("/api/command").handler(this::handleCommand);

    //outbound api
    router.get("/api/user").handler(this::getUsers);
    router.get("/api/extension").handler(this::getExtensions);
    router.get("/api/device").handler(this::getDevices);
    router.get("/api/organization/mappings").handler(this::getOrgmappings);
    router.get("/").handler(this::getStatus);
    router.post("/api/internal/tool/password").handler(this::encrypt);
    router.post("/api/internal/tool/debug").handler(this::debugPSCommand);

    //voice commands api
    router.post("/v1/calls/:callid/answer").handler(this::answerCall);
    router.post("/v1/calls/:callid/hold").handler(this::holdCall);
    router.post("/v1/calls/:callid/retrieve").handler(this::retrieveCall);
    router.post("/v1/calls/:callid/hangup").handler(this::hangupCall);
    // Both hangup and hangupCall reach the same handler, so either action name behaves
    // identically.
    router.post("/v1/calls/:callid/hangupCall").handler(this::hangupCall);
    router.post("/v1/calls/:callid/mute").handler(this::muteCall);
    router.post("/v1/calls/:callid/unmute").handler(this::unmuteCall);
    router.post("/v1/calls/:callid/sendDtmf").handler(this::sendDtmf);
    router.post("/v1/calls/originate").handler(this::initiateCall);
    // This path carries organization id and auth token as path parameters; it and
    // /v1/calls/originate both reach initiateCall.
    router.post("/v1.0/organizations/:orgid/phone_system/:authtoken/originate")
        .handler(this::initiateCall);
    //Transfer calls
    router.post("/v1/calls/:callid/blindTransfer").handler(this::transferCall);
    router.post("/v1/calls/:callid/cancelConference").handler(this::cancelConferenceCall);
    // cancelTransfer is bound to GET while the other transfer and conference actions use POST.
    router.get("/v1/calls/:callid/cancelTransfer").handler(this::cancelTransfer);
    router.post("/v1/calls/:callid/conference").handler(this::conferenceCall);
    router.post("/v1/calls/:callid/completeConference").handler(this::completeConferenceCall);
    router.post("/v1/calls/:callid/completeTransfer").handler(this::completeTransfer);

    //change agent statuses
    router.get("/v1/agent-statuses").handler(this::getUserStatuses);
    router.put("/v1/agent-statuses/:status").handler(this::setUserStatus);
    router.post("/v1/agent-statuses/login").handler(this::login);

    router.get("/api/config").handler(this::getConfig);
    router.post("/api/reload").handler(this::reinitializePhoneSystem);

    // Metrics
    router.get("/api/metrics").handler(this::getMetrics);

    //Agent Directory api
    router.get("/v2/users/me/agent-directory/*").handler(this::getAgentDirectories);
    // Together with the wildcard route above, both forms reach getAgentDirectories, which reads
    // only the agentid, path and query parameters.
    router.get("/v2/users/me/agent-directory").handler(this::getAgentDirectories);

    // Admin API
    router.get("/api/admin/setup").handler(this::getPhoneSystemSetup);
    router.put("/api/phonesystem/property").handler(this::setPhoneSystemProperty);

    router.get("/api/admin/setup/config").handler(this::getPhoneSystemConfig);
    router.put("/api/admin/setup/config").handler(this::editPhoneSystemConfig);
    router.get("/api/admin/setup/newConfig").handler(this::getPropertiesToConfig);
    router.get("/api/admin/setup/phoneSystems").handler(this::getPhoneSystems);

    // HA specific
    router.get("/api/internal/ha/healthcheck")
        .handler(HealthCheckHandler.createWithHealthChecks(HealthCheckProvider.createHealthChecker(vertx)));
    // GET reports the state held by MainVerticle; POST asks haNode to switch state.
    router.get("/api/ha/state").handler(this::getHAState);
    router.post("/api/ha/state").handler(this::updateHAState);
    // data and db-change-command take content pushed by another node; request-db-snapshot serves
    // this node's StateDb snapshot.
    router.post("/api/ha/sync/data").handler(this::getSnapshot);
    router.post("/api/ha/sync/db-change-command").handler(this::addDbChangeCommandToProcess);
    router.get("/api/ha/sync/request-db-snapshot").handler(this::getDbSnapshot);

    //LOAD TEST/EMULATOR PURPOSE ONLY
    router.post("/api/emulate/call-event").handler(this::emulateCallEvent);
    router.put("/api/internal/tool/health").handler(this::fixBrokenChannels);

    // INTERNAL, TEST Tools
    router.get("/api/internal/queue/size").handler(this::getInternalQueueSize);
    router.put("/api/internal/reconnect").handler(this::reconnect);
    router.put("/api/internal/producer/reconnect").handler(this::producerReconnect);
    router.get("/api/internal/command").handler(this::handleFailover);

    // Falls back to 8080 when app.port is absent from the configuration.
    Integer port = MainVerticle.appConfig.getInt("app.port", 8080);
    final HttpServerOptions serverOptions = new HttpServerOptions();

    // Secure connections stay off unless the flag is true; the configurator then changes
    // serverOptions in place before the server is created.
    final Boolean shouldUseSSL = MainVerticle.appConfig.getBoolean("app.ha.secondary.connection.secure", false);

    if (shouldUseSSL) {
      httpsConfigurator.setSecureConnectionServerOptions(serverOptions);
    }

    // listen completes asynchronously, so start returns before the port is bound and the bind
    // result is only logged.
    vertx.createHttpServer(serverOptions).requestHandler(router)
        .listen(port, result -> {
          if (result.succeeded()) {
            logger.info("TCC Http Server started successfully on port: " + port);
          } else {
            logger.error("Failed to start TCC on port: " + port, result.cause());
          }
        });
  }

  /**
   * Serves the whole state database as one SaveAgentsChangesCommand in JSON for the node that
   * requests it. When there is no StateDb the reply is still 200 with an empty object {}. Any
   * exception while snapshotting or converting gives status 420 with the exception message as
   * status text.
   */
  private void getDbSnapshot(final RoutingContext routingContext) {
    logger.info("Received on TCC Primary request to getDbSnapshot.");
    try {
      JsonObject snapshotJson = new JsonObject();
      StateDb stateDb = phoneSystem.getStateDb();
      if (stateDb == null) {
        logger.warn("getDbSnapshot returns empty Json because stateDb == null");
      } else {
        SaveAgentsChangesCommand dbSnapshot = stateDb.createDbSnapshot();
        logger.info("getDbSnapshot returns valid db snapshot.");
        snapshotJson = dbSnapshot.convertToJson();
      }
      routingContext.response()
          .setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(snapshotJson.toString());
    } catch (Exception e) {
      logger.error("Error occurred when trying to getDbSnapshot", e);
      routingContext.response().setStatusCode(420).setStatusMessage(e.getMessage()).end();
    }
  }

  /**
   * Reads the command JSON from the request parameter named by
   * DbChangeCommand.DB_CHANGE_COMMAND_PARAM_NAME and parses it twice. commandHelper yields the id,
   * type and snapshot flag, used only for logging, and the factory yields the typed command handed
   * to the phone system. A missing or malformed parameter surfaces as an exception from either
   * parse and is answered with 420 and its message. A 200 is sent as soon as
   * addDbChangeCommandToProcess returns.
   */
  protected void addDbChangeCommandToProcess(final RoutingContext routingContext) {
    logger.info("Processing jsonCommand for db command in secondary.");
    String jsonCommand = routingContext.request().getParam(DbChangeCommand.DB_CHANGE_COMMAND_PARAM_NAME);
    try {
      logger.info("Received db change jsonCommand from Primary TCC.");

      // pull data without StateDB type to get info about command
      DbChangeCommandData commandData = commandHelper.getDbChangeCommandData(jsonCommand);
      logger.info("Received jsonCommand id: {}, type: {}, isDbSnapshot? {}",
          commandData.getId(),
          commandData.getCommandType(),
          commandData.isDbSnapshot());

      // set proper return Map type and get this command's data for processing.
      DbChangeCommand<?> dbChangeCommand = dbCommandFactory.createDbChangeCommand(jsonCommand);
      // When phoneSystem is null on this node, this call throws and the catch answers 420.
      phoneSystem.addDbChangeCommandToProcess(dbChangeCommand);
      routingContext.response().setStatusCode(200).end();
    } catch (Exception e) {
      logger.error("Error occurred when trying to add db change command to process...", e);
      routingContext.response().setStatusCode(420).setStatusMessage(e.getMessage()).end();
    }
  }

  /**
   * Runs the command named in the command query parameter through the HACommandHandler singleton:
   * 200 on success, and on any exception 500 with the message as status text.
   */
  private void handleFailover(final RoutingContext routingContext) {
    String command = routingContext.request().getParam("command");

    try {
      HACommandHandler.INSTANCE.execute(command);
      routingContext.response().setStatusCode(200).end();
    } catch (Exception e) {
      logger.error("Unable to execute failover command", e);
      routingContext.response().setStatusCode(500).setStatusMessage(e.getMessage()).end();
    }

  }

  /**
   * Sends 200 once reinitializeUnirest(true) on the TfEventPublisher singleton has returned.
   */
  private void producerReconnect(final RoutingContext routingContext) {
    TfEventPublisher.getInstance().reinitializeUnirest(true);
    routingContext.response().setStatusCode(200).end();
  }

  /**
   * ApiRequestHandler writes the response; no exception is caught here.
   */
  private void debugPSCommand(RoutingContext routingContext) {
    logger.debug("Executing Debug command.");
    new ApiRequestHandler(routingContext, phoneSystem).debugPSCommand();
  }

  /**
   * Shared 400 reply for a missing JSON body, sent as pretty-printed JSON with error and message
   * keys.
   */
  private void returnErrorNoBody(final RoutingContext routingContext) {
    JsonObject errorMessage = new JsonObject();

    errorMessage.put("error", "body is null");
    errorMessage.put("message", "Body is required.");
    routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
  }

  /**
   * Only searchForSkillsAndDnsInDirectory is understood. Its value is parsed with
   * Boolean.parseBoolean, so "TRUE" enables it and any other non-empty text, such as "yes",
   * disables it; an empty or absent value gives 400.
   */
  private void setPhoneSystemProperty(RoutingContext routingContext) {
    // Looked up from PhoneSystemManager at call time instead of using the field, so it also works
    // when the field is null.
    PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();

    // A request without a body gives null here and is sent to returnErrorNoBody.
    JsonObject body = routingContext.body().asJsonObject();
    if (body == null) {
      returnErrorNoBody(routingContext);
    } else {
      if (StringUtils.isNotEmpty(body.getString("searchForSkillsAndDnsInDirectory"))) {
        boolean enabled = Boolean.parseBoolean(body.getString("searchForSkillsAndDnsInDirectory"));
        phoneSystem.setSearchForSkillsAndDnsInDirectory(enabled);
        routingContext.response().setStatusCode(200).end();
      } else {
        JsonObject errorMessage = new JsonObject();
        errorMessage.put("error", "No valid property to set");
        routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
      }
    }
  }

  /**
   * Uses the phone system currently held by PhoneSystemManager rather than the field, and replies
   * 200 once reconnect returns.
   */
  private void reconnect(RoutingContext routingContext) {
    PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
    phoneSystem.reconnect();
    routingContext.response().setStatusCode(200).end();
  }

  /**
   * The size is stored as a string under a key containing spaces; a size of 3 gives {"TCC internal
   * queue size":"3"}.
   */
  private void getInternalQueueSize(RoutingContext routingContext) {
    int size = PhoneSystemManager.getInstance().getQueueSize();
    JsonObject dataJson = new JsonObject();
    dataJson.put("TCC internal queue size", String.valueOf(size));
    routingContext.response().setStatusCode(200)
        .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
        .end(dataJson.toString());
  }

  /**
   * Reshapes the id to org-id set map from ApiRequestHandler into
   * {"mappings":[{"id":...,"orgs":[...]}]}. For example, a map a→{o1,o2} becomes one entry with id
   * a and orgs [o1,o2]. Entry order follows HashMap and HashSet iteration, so it is not guaranteed
   * between calls. Any exception, including a null set for a key, ends in 500 with no body.
   */
  private void getOrgmappings(final RoutingContext rc) {
    try {
      HashMap<String, Set<String>> mappings = new ApiRequestHandler(rc, phoneSystem).getOrgMappings();
      JsonObject respJson = new JsonObject();
      JsonArray jsonMappings = new JsonArray();
      for (String obj : mappings.keySet()) {
        Set<String> orgIds = mappings.get(obj);
        JsonArray orgs = new JsonArray();
        orgIds.stream().forEach(o -> orgs.add(o));
        JsonObject oJson = new JsonObject();
        oJson.put("id", obj);
        oJson.put("orgs", orgs);
        jsonMappings.add(oJson);
      }
      respJson.put("mappings", jsonMappings);
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(respJson.toString());
    } catch (Exception e) {
      logger.error("Error during retrieving Mappings", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Sends the list returned by CCMDiscoveryService.fixBrokenChannels under the "Broken channels"
   * key; any failure gives 500 with no body.
   */
  private void fixBrokenChannels(final RoutingContext rc) {
    try {

      ArrayList<String> brokenChannels =
          CCMDiscoveryService.getInstance().fixBrokenChannels();
      JsonObject dataJson = new JsonObject();
      dataJson.put("Broken channels", brokenChannels);
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(dataJson.toString());
    } catch (Exception e) {
      logger.error("Error during fixing broken channels", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Wraps all statuses in a successful CcmResponse, prints it with protobuf JsonFormat and
   * re-parses the text into a JsonObject. The default printer omits fields left at their default,
   * so an empty status list produces no statuses key at all. Only the printer's
   * InvalidProtocolBufferException becomes 500; other exceptions leave the handler.
   */
  private void getUserStatuses(RoutingContext rc) {
    try {
      Collection<Ccm.UserStatus> statuses = phoneSystem.getAllStatuses();
      Message response = Ccm.CcmResponse.newBuilder().setSuccess(true)
          .addAllStatuses(statuses).build();
      JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(dataJson.toString());
    } catch (InvalidProtocolBufferException e) {
      logger.error("Failed to retrieve agent statuses. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Served at POST /v1/agent-statuses/login; ApiRequestHandler writes the response and a
   * TccException is only logged.
   */
  private void login(final RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).login();
    } catch (TccException e) {
      logger.error("Failed to Complete Transfer Call. Reason: ", e);
    }
  }

  /**
   * EncryptionUtils reads its input from the routing context, and its result is sent unchanged
   * with a JSON content type.
   */
  private void encrypt(final RoutingContext rc) {
    String encryptedPassword = null;
    try {
      encryptedPassword = EncryptionUtils.encrypt(rc);
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(encryptedPassword);
    } catch (Exception e) {
      logger.error("Failed to encrypt password. Reason: ", e);
    }
  }

  /**
   * Served at POST /api/reload and works on the phone system held in the field; a TccException is
   * only logged.
   */
  private void reinitializePhoneSystem(final RoutingContext routingContext) {
    logger.info("Reinitialize Phone System manually");
    try {
      new ApiRequestHandler(routingContext, phoneSystem).reinitializePhoneSystem();
    } catch (TccException e) {
      logger.error("Failed to reload PhoneSystem", e);
    }
  }

  /**
   * The desired status arrives as the :status path parameter of PUT /v1/agent-statuses/:status,
   * and ApiRequestHandler reads it from the context.
   */
  private void setUserStatus(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).setUserStatus();
    } catch (TccException e) {
      logger.error("Failed to Complete Transfer Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/completeTransfer; ApiRequestHandler answers the request.
   */
  private void completeTransfer(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).completeTransfer();
    } catch (TccException e) {
      logger.error("Failed to Complete Transfer Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/completeConference; ApiRequestHandler answers the request.
   */
  private void completeConferenceCall(final RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).completeConferenceCall();
    } catch (TccException e) {
      logger.error("Failed to complete Conference Call. Reason: ", e);
    }
  }

  /**
   * Served at GET /v1/calls/:callid/cancelTransfer; a TccException is only logged.
   */
  private void cancelTransfer(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).cancelTransfer();
    } catch (TccException e) {
      logger.error("Failed to cancel Transfer Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/cancelConference; a TccException is only logged.
   */
  private void cancelConferenceCall(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).cancelConferenceCall();
    } catch (TccException e) {
      logger.error("Failed to cancel Conference Call. Reason: ", e);
    }
  }

  /**
   * Registers five GET routes, each taking at request time a snapshot of the Vert.x instance's
   * metrics from the Dropwizard MetricsService. Each route sets Content-Length to the byte count
   * of the same string it then writes; for example, {"a":1} gives 7.
   */
  private void configureMetricsEndpoints(Router router, Vertx vertx) {
    // One service is created here and captured by all five handlers.
    MetricsService ms = MetricsService.create(vertx);
    router.get("/metrics/ws").handler(
        (event) -> {
          JsonObject metrics = ms.getMetricsSnapshot(vertx);
          event.response().headers()
              .add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
          event.response().end(metrics.toString());
        });

    router.get("/metrics/phone-event-queue").handler(
        (event) -> {
          JsonObject metrics = ms.getMetricsSnapshot(vertx);
          event.response().headers()
              .add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
          event.response().end(metrics.toString());
        });

    router.get("/metrics/users").handler(
        (event) -> {
          JsonObject metrics = ms.getMetricsSnapshot(vertx);
          event.response().headers()
              .add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
          event.response().end(metrics.toString());
        });

    router.get("/metrics/calls").handler(
        (event) -> {
          JsonObject metrics = ms.getMetricsSnapshot(vertx);
          event.response().headers()
              .add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
          event.response().end(metrics.toString());
        });

    router.get("/metrics/tfcloud").handler(
        (rc) -> {
          JsonObject metrics = ms.getMetricsSnapshot(vertx);
          rc.response().headers()
              .add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
          rc.response().end(metrics.toString());
        });
  }

  /**
   * AdminRequestHandler writes the success response; any exception it throws becomes 500 with no
   * body.
   */
  private void editPhoneSystemConfig(final RoutingContext rc) {
    try {
      new AdminRequestHandler(rc, phoneSystem).editPhoneSystemConfiguration();
    } catch (Exception e) {
      logger.error("Failed to edit phone system. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Turns each non-empty request parameter into a query param: path under key name, agentid under
   * agentid, query under query, always in that order. For example, ?path=sales&query=jo yields
   * [name=sales, query=jo], and with no parameters the list is empty. The builder returned by the
   * phone system is built and reshaped by AgentDirectoryParser; any failure gives 500.
   */
  private void getAgentDirectories(RoutingContext rc) {
    try {
      String agentid = rc.request().getParam("agentid");
      String path = rc.request().getParam("path");
      String query = rc.request().getParam("query");
      List<Ccm.QueryParam> queryParamList = new ArrayList<Ccm.QueryParam>();
      if (!StringUtils.isEmpty(path)) {
        queryParamList.add(Ccm.QueryParam.newBuilder().setValue(path).setKey("name").build());
      }
      if (!StringUtils.isEmpty(agentid)) {
        queryParamList.add(Ccm.QueryParam.newBuilder().setValue(agentid).setKey("agentid").build());
      }
      if (!StringUtils.isEmpty(query)) {
        queryParamList.add(Ccm.QueryParam.newBuilder().setValue(query).setKey("query").build());
      }
      Ccm.CcmResponse response = phoneSystem.getPsAgentDirectories(queryParamList).build();
      JsonObject jsonFormattedData = AgentDirectoryParser.parseAgentDirectory(response);
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(jsonFormattedData.toString());
    } catch (Exception e) {
      logger.error("Failed to retrieve users. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Same protobuf to JSON path as getUserStatuses, filled with devices; an empty collection yields
   * no devices key.
   */
  private void getDevices(RoutingContext rc) {
    try {
      Collection<Ccm.Device> devices = phoneSystem.getPsDevices();
      Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllDevices(devices).build();
      JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(dataJson.toString());
    } catch (InvalidProtocolBufferException e) {
      logger.error("Failed to retrieve devices. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Sends the whole application configuration in its JsonObject string form as text/plain.
   */
  private void getConfig(final RoutingContext rc) {
    rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "text/plain")
        .end(MainVerticle.appConfig.toString());
  }

  /**
   * AdminRequestHandler answers; any exception becomes 500 with no body.
   */
  private void getPhoneSystemConfig(final RoutingContext rc) {
    try {
      new AdminRequestHandler(rc, phoneSystem).getPhoneSystemConfiguration();
    } catch (Exception e) {
      logger.error("Failed to get config. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * AdminRequestHandler answers; any exception becomes 500 with no body.
   */
  private void getPhoneSystems(final RoutingContext rc) {
    try {
      new AdminRequestHandler(rc, phoneSystem).getPhoneSystems();
    } catch (Exception e) {
      logger.error("Failed to get phone systems list. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * AdminRequestHandler answers; any exception becomes 500 with no body.
   */
  private void getPhoneSystemSetup(final RoutingContext rc) {
    try {
      new AdminRequestHandler(rc, phoneSystem).getPhoneSystemSetup();
    } catch (Exception e) {
      logger.error("Failed to get TCC setup. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * AdminRequestHandler answers; any exception becomes 500 with no body.
   */
  private void getPropertiesToConfig(final RoutingContext rc) {
    try {
      new AdminRequestHandler(rc, phoneSystem).getPropertiesToConfig();
    } catch (Exception e) {
      logger.error("Failed to get TCC config keys. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Unlike the other call actions, a TccException here still ends the request with 200 and an
   * empty body.
   */
  private void hangupCall(RoutingContext rc) {
    try {
      logger.debug("Received hangup call request");
      new ApiRequestHandler(rc, phoneSystem).hangupCall();
    } catch (TccException e) {
      logger.error("Failed to Hangup call. Reason: ", e);
      rc.response().setStatusCode(200).end();
    }
  }

  /**
   * Served at POST /v1/calls/:callid/mute; a TccException is only logged.
   */
  private void muteCall(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).muteCall();
    } catch (TccException e) {
      logger.error("Failed to Mute call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/unmute; a TccException is only logged.
   */
  private void unmuteCall(RoutingContext rc) {
    try {
      new ApiRequestHandler(rc, phoneSystem).unmuteCall();
    } catch (TccException e) {
      logger.error("Failed to Unmute call. Reason: ", e);
    }
  }

  /**
   * Both originate routes land here, and the call is made without a surrounding try.
   */
  private void initiateCall(RoutingContext rc) {
    logger.debug("Received initiate call request");
    new ApiRequestHandler(rc, phoneSystem).initiateCall();
  }

  /**
   * Served at POST /v1/calls/:callid/retrieve; a TccException is only logged.
   */
  private void retrieveCall(RoutingContext rc) {
    try {
      logger.debug("Received retrieve call request");
      new ApiRequestHandler(rc, phoneSystem).retrieveCall();
    } catch (TccException e) {
      logger.error("Failed to Hold Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/sendDtmf; a TccException is only logged.
   */
  private void sendDtmf(RoutingContext rc) {
    try {
      logger.debug("Received send DTMF request");
      new ApiRequestHandler(rc, phoneSystem).sendDtmf();
    } catch (TccException e) {
      logger.error("Failed to send DTMF. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/blindTransfer; a TccException is only logged.
   */
  private void transferCall(RoutingContext rc) {
    try {
      logger.debug("Received transfer call request");
      new ApiRequestHandler(rc, phoneSystem).transferCall();
    } catch (TccException e) {
      logger.error("Failed to Transfer Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/conference; a TccException is only logged.
   */
  private void conferenceCall(RoutingContext rc) {
    try {
      logger.debug("Received conference call request");
      new ApiRequestHandler(rc, phoneSystem).conferenceCall();
    } catch (TccException e) {
      logger.error("Failed to Conference Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/hold; a TccException is only logged.
   */
  private void holdCall(RoutingContext rc) {
    try {
      logger.debug("Received hold call request");
      new ApiRequestHandler(rc, phoneSystem).holdCall();
    } catch (TccException e) {
      logger.error("Failed to Hold Call. Reason: ", e);
    }
  }

  /**
   * Served at POST /v1/calls/:callid/answer; a TccException is only logged.
   */
  private void answerCall(RoutingContext rc) {
    try {
      logger.debug("Received answer call request");
      new ApiRequestHandler(rc, phoneSystem).answerCall();
    } catch (TccException e) {
      logger.error("Failed to answer call. Reason: ", e);
    }
  }

  /**
   * The root path answers 200 with status ok and MainVerticle.VERSION, without touching the phone
   * system.
   */
  private void getStatus(RoutingContext rc) {
    JsonObject json = new JsonObject();
    json.put("status", "ok");
    json.put("version", MainVerticle.VERSION);
    rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").end(json.toString());
  }

  /**
   * Same protobuf to JSON path as getUserStatuses, filled with extensions.
   */
  private void getExtensions(RoutingContext rc) {
    try {
      Collection<Ccm.Extension> extensions = phoneSystem.getPsExtensions();
      Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllExtensions(extensions).build();
      JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(dataJson.toString());
    } catch (InvalidProtocolBufferException e) {
      logger.error("Failed to retrieve users. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Same protobuf to JSON path as getUserStatuses, filled with users.
   */
  private void getUsers(RoutingContext rc) {
    try {
      Collection<Ccm.User> users = phoneSystem.getPsUsers();
      Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllUsers(users).build();
      JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
      rc.response().setStatusCode(200)
          .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
          .end(dataJson.toString());
    } catch (InvalidProtocolBufferException e) {
      logger.error("Failed to retrieve users. ", e);
      rc.response().setStatusCode(500).end();
    }
  }

  /**
   * Json.decodeValue throws DecodeException on malformed JSON or fields that do not map onto
   * TccCommand, giving 400 with the text ERROR; a body that decodes gives 201 with OK.
   */
  private void handleCommand(RoutingContext rc) {
    try {
      final TccCommand message = Json.decodeValue(rc.body().asString(), TccCommand.class);

      rc.response().setStatusCode(201).end("OK");
    } catch (DecodeException e) {
      logger.error("Failed to decode request");
      rc.response().setStatusCode(400).end("ERROR");
    }
  }

  /**
   * Nothing is released here; Vert.x closes the HTTP server created in start when the verticle is
   * undeployed.
   */
  @Override
  public void stop() throws Exception {
  }

  /**
   * Covers every verb the router binds plus OPTIONS, DELETE and PATCH, for CORS preflight answers.
   */
  private Set<HttpMethod> allowedMethods() {
    Set<HttpMethod> allowedMethods = new HashSet<>();
    allowedMethods.add(HttpMethod.GET);
    allowedMethods.add(HttpMethod.POST);
    allowedMethods.add(HttpMethod.OPTIONS);
    allowedMethods.add(HttpMethod.DELETE);
    allowedMethods.add(HttpMethod.PATCH);
    allowedMethods.add(HttpMethod.PUT);
    return allowedMethods;
  }

  /**
   * Cross-origin browser requests may send only these headers; any other custom header fails the
   * preflight.
   */
  private Set<String> allowedHeaders() {
    Set<String> allowedHeaders = new HashSet<>();
    allowedHeaders.add("Origin");
    allowedHeaders.add("X-Requested-With");
    allowedHeaders.add("Content-Type");
    allowedHeaders.add("Accept");
    allowedHeaders.add("Access-Control-Allow-Origin");
    return allowedHeaders;
  }

  /**
   * Reads MainVerticle's state rather than this object's haState field and answers with the
   * default status 200.
   */
  private void getHAState(final RoutingContext routingContext) {
    JsonObject jsonObject = new JsonObject();
    jsonObject.put("ha-state", MainVerticle.getHaState());
    routingContext.response().end(jsonObject.encodePrettily());
  }

  /**
   * Stores a pushed snapshot: SnapshotDeserializer reads the type first, then the data map, which
   * SnapshotHolder keeps under that type. If deserializing fails after the type is known, an empty
   * map replaces earlier data for that type; if the type itself could not be read, nothing is
   * stored. Only IllegalStateException and ClassCastException map to 400, and response.end() runs
   * after either branch.
   */
  private void getSnapshot(final RoutingContext routingContext) {
    final HttpServerResponse response = routingContext.response();

    // Stays null until getType succeeds, which tells the catch block whether a slot can be
    // cleared.
    SnapshotType type = null;

    try {
      SnapshotDeserializer snapshotDeserializer = new SnapshotDeserializer();
      type = snapshotDeserializer.getType(routingContext);
      logger.debug("Deserialize type: {}", type);
      Map<String, Object> data = snapshotDeserializer.deserialize(routingContext);
      SnapshotHolder.getInstance().setData(type, data);
      response.setStatusCode(200);
    } catch (IllegalStateException | ClassCastException e) {
      logger.error("Failed to retrieve snapshot", e);
      if (type != null) {
        SnapshotHolder.getInstance().setData(type, new HashMap<>());
      }
      response.setStatusCode(400).setStatusMessage(e.getMessage());
    }
    response.end();
  }

  /**
   * Expects a body such as {"state":"active"}. HAState.fromString returning null gives 400 with
   * the format hint. ACTIVE, COLD_STANDBY and HOT_STANDBY start haNode in that state and reply
   * 204, and any other HAState value gets 400.
   */
  private void updateHAState(final RoutingContext routingContext) {
    final JsonObject body = routingContext.body().asJsonObject();

    if (body == null) {
      JsonObject errorMessage = new JsonObject();

      errorMessage.put("error", "body is null");
      errorMessage.put("message", "Body is required. Correct format is: {\"state\":\"active\"}");
      routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
    } else {
      final String state = body.getString("state");
      // This local haState shadows the field of the same name.
      final HAState haState = HAState.fromString(state);

      if (haState != null) {
        switch (haState) {
          case ACTIVE:
          case COLD_STANDBY:
          case HOT_STANDBY:
            haNode.start(haState);
            routingContext.response().setStatusCode(204).end();
            break;
          default:
            JsonObject errorMessage = new JsonObject();

            errorMessage.put("error", "Unknown state");
            errorMessage.put("message", "Bad state. Possible values are: active, standby");
            routingContext.response().setStatusCode(400).end();
        }
      } else {
        JsonObject errorMessage = new JsonObject();
        errorMessage.put("error", "body is no valid");
        errorMessage.put("message", "Body is required. Correct format is: {\"state\":\"active\"}");
        routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
      }
    }
  }

  /**
   * Passes the JSON body to DemoCallManager, answering 204 on success and 400 with no body on any
   * exception, including a missing or invalid body.
   */
  private void emulateCallEvent(final RoutingContext routingContext) {
    //demo stuff
    try {
      JsonObject bodyAsJson = routingContext.body().asJsonObject();
      DemoCallManager.INSTANCE.emulateCallEvent(bodyAsJson);
      routingContext.response().setStatusCode(204).end();
    } catch (Exception e) {
      routingContext.response().setStatusCode(400).end();
    }
  }

  /**
   * Converts each stored heartbeat into TfHeartbeatEvent JSON, in the order getLastHeartbeats
   * returns them, under a heartbeats key; with none stored the array is empty.
   */
  private void getMetrics(final RoutingContext routingContext) {
    JsonObject jsonObject = new JsonObject();
    JsonArray jsonArray = new JsonArray();
    for (HeartbeatEvent heartbeat : MetricsStore.getLastHeartbeats()) {
      jsonArray.add(new TfHeartbeatEvent(heartbeat).toJson());
    }
    jsonObject.put("heartbeats", jsonArray);
    routingContext.response().end(jsonObject.encodePrettily());
  }
}
