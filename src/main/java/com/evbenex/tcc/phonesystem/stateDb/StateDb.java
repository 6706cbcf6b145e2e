/*
 * Keeps an embedded H2 database file under ./data. It first opens the file directly, then reaches
 * it through an H2 TCP server started in the same JVM. The constructor reads the name,
 * credentials, URL settings and port from the app config. proceedWithInitialization opens or
 * creates the file, runs the Agent and Extension table statements and calls initInServerMode. That
 * method starts the server, connects over TCP, builds the retrievers and loads in-memory lists of
 * agents and extensions. createDbSnapshot wraps the agent list in a save command, and shutdown
 * clears both lists before stopping the server.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesParams;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.h2.tools.Server;
import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateDb {

  private static final Logger logger = LoggerFactory.getLogger(StateDb.class);

  /**
   * Matched against exception messages to tell an unreadable or incompatible file apart from other
   * open failures.
   */
  private static final String UNSUPPORTED_DB_FILE_VERSION = "Unsupported database file version or invalid file header";

  private JdbiModule jdbiModule;
  private AgentDbRetriever agentDbRetriever;
  private ExtensionDbRetriever extensionDbRetriever;
  private final AgentDbHelper agentDbHelper;
  private final ExtensionDbHelper extensionDbHelper;

  /**
   * synchronizeMemoryDataWithDb and the setters replace this list rather than merge into it; the
   * getter hands out this same object, and shutdown clears it in place.
   */
  private List<AgentEntity> allDbAgents = new LinkedList<>(); // In this field you find current snapshot of all agents from db
  private List<ExtensionEntity> allDbExtensions = new LinkedList<>(); // In this field you find current snapshot of all extensions from db

  /**
   * Config keys read once by getDbPropertiesFromConfig; the port key comes from the previous
   * config when the HA state is not ACTIVE.
   */
  public static final String STATE_DB_NAME = "avayaaes.statedb.name";
  public static final String STATE_DB_USERNAME = "avayaaes.statedb.username";
  public static final String STATE_DB_PASSWORD = "avayaaes.statedb.password";
  public static final String STATE_DB_SERVER_PORT = "avayaaes.statedb.server.port";
  public static final String STATE_DB_ADDITIONAL_URL_SETTINGS = "avayaaes.statedb.server.urlsettings";

  private String dbName;
  private String username;
  private String password;
  private String urlSettings;
  private Integer dbServerPort;

  /**
   * Stays null until createTcpServer succeeds; shutdown uses that null to skip stopping a server
   * that never started.
   */
  private Server server;

  private final Path dbDirectoryPath;
  private final Path dbFilePath;

  /**
   * The order matters: agentDbHelper needs extensionDbHelper, and dbFilePath needs dbName from
   * getDbPropertiesFromConfig. With the default name "tcc" the path is ./data/tcc.
   */
  public StateDb() {
    extensionDbHelper = new ExtensionDbHelper();
    agentDbHelper = new AgentDbHelper(extensionDbHelper);
    getDbPropertiesFromConfig();
    dbDirectoryPath = FileSystems.getDefault().getPath("./data/");
    dbFilePath = Paths.get(dbDirectoryPath.toString(), dbName);
  }


  /**
   * Returns true once the db is open and server mode is running. Returns false when the file
   * should be rebuilt from the JSON dump, or on any other failure. Throws for an unsupported file
   * version when dump loading is off, and when server mode cannot start.
   */
  public boolean proceedWithInitialization() throws TccException {
    try {
      // A failure here is only logged; the open attempt below still runs and fails on its own if
      // the directory is missing.
      Files.createDirectories(dbDirectoryPath);
    } catch (IOException e) {
      logger.error("IOException occurred when trying to create directory 'data' for db file.", e);
    }

    // Try to open an existing db first; if it does not exist, create it in IFEXISTS=false mode.
    try {
      // IFEXISTS=true stops H2 from creating a new file, so a missing file shows up as an error
      // message the catch can recognise.
      String url = "jdbc:h2:" + dbFilePath + ";IFEXISTS=true";
      url = DbUrlTools.createUrlWithSettings(url, urlSettings);
      // This direct-file module is used only to run the table statements and is not kept;
      // jdbiModule is later set to the TCP connection.
      JdbiModule tryJdbiModule = new JdbiModule(url, username, password);
      tryJdbiModule.init();
      logger.info("Connected to db in IFEXISTS=true mode successfully. Will not create a new db. DbName: {}", dbName);
      createTables(tryJdbiModule.getJdbi());
      initInServerMode();

      return true;

    } catch (TccException e) {
      throw e;
    } catch (Exception e) {
      String errorMessage = e.getMessage();

      // Checks run in order: a missing file is created; an unsupported file version returns false
      // when dump loading is on and throws when it is off; anything else is logged and returns
      // false.
      if (shouldInitializeDbInIfExistsFalseMode(errorMessage)) {
        logger.warn("Cannot create StateDb in IFEXISTS=true mode, probably db does not exist. Will try to create in IFEXISTS=false mode.");

        // This create path sits inside the catch block, so an exception thrown while creating is
        // not caught by this method.
        String createUrl = "jdbc:h2:" + dbFilePath + ";IFEXISTS=false";
        createUrl = DbUrlTools.createUrlWithSettings(createUrl, urlSettings);
        JdbiModule createJdbiModule = new JdbiModule(createUrl, username, password);
        createJdbiModule.init();
        logger.info("Created and initialized db in IFEXISTS=false mode successfully. DbName: {}", dbName);
        createTables(createJdbiModule.getJdbi());
        initInServerMode();
        return true;
      }

      if (shouldLoadDbFromJson(errorMessage)) {
        logger.warn("StateDb cannot be opened and will be recreated based on data loaded from dump file.");
        return false;
      }

      // Reached only when dump loading is off, because the enabled case already returned above.
      if (e.getMessage().contains(UNSUPPORTED_DB_FILE_VERSION)) {
        throw new TccException(TccException.ErrorCode.UNSUPPORTED_DB_FILE_VERSION_OR_INVALID_FILE_HEADER);
      }
      logger.error("Failed to create database. Reason: ", e);
    }
    return false;
  }


  private boolean shouldInitializeDbInIfExistsFalseMode(String errorMessage) {
    // Both fragments must appear, matching H2's message for a missing database opened with
    // IFEXISTS=true.
    return errorMessage.contains("Database") && errorMessage.contains("not found, and IFEXISTS=true, so we cant auto-create it");
  }


  private boolean shouldLoadDbFromJson(String errorMessage) {
    // Dump loading defaults to off when the key is absent.
    return errorMessage.contains(UNSUPPORTED_DB_FILE_VERSION)
      && MainVerticle.appConfig.getBoolean("avayaaes.statedb.json.loadonstartup", false);
  }


  /**
   * Each statement runs on its own handle, and a failure is only logged, so later statements still
   * run. The skill column is added with IF NOT EXISTS, which also brings an existing Agent table
   * without it to the same shape.
   */
  public void createTables(Jdbi jdbi) {
    runCommand(jdbi, "CREATE TABLE IF NOT EXISTS Agent (loginId VARCHAR(100) PRIMARY KEY, isLoggedIn BOOLEAN, ivrLanguage VARCHAR(100), ivrUserName VARCHAR(100))");
    runCommand(jdbi, "CREATE TABLE IF NOT EXISTS Extension (id VARCHAR(100) PRIMARY KEY, pkAgentId BIGINT)");
    runCommand(jdbi, "ALTER TABLE Extension ADD FOREIGN KEY (pkAgentId) REFERENCES Agent(loginId) ON DELETE SET NULL");

    runCommand(jdbi, "ALTER TABLE Agent ADD COLUMN IF NOT EXISTS skill VARCHAR(100)");
  }


  /**
   * Needs jdbiModule from initInServerMode; the getJdbi call is outside the try, so a failure
   * there reaches the caller instead of being logged.
   */
  public void runCommand(String sqlCommand) {
    logger.info("runCommand with sqlCommand: {}", sqlCommand);
    Jdbi jdbi = jdbiModule.getJdbi();
    try (Handle handle = jdbi.open()) {
      logger.info("Executing sql sqlCommand : {}", sqlCommand);
      handle.execute(sqlCommand);
    } catch (Exception e) {
      logger.error("Exception occurred when executing runCommand", e);
    }
  }


  /**
   * Returns false on any failure; createTables ignores the result.
   */
  public boolean runCommand(Jdbi jdbi, String sqlCommand) {
    try (Handle handle = jdbi.open()) {
      handle.execute(sqlCommand);
    } catch (Exception e) {
      logger.error("Exception occurred when executing runCommand", e);
      return false;
    }
    return true;
  }


  /**
   * The TCP server must be listening before the tcp URL connects, and the retrievers must exist
   * before synchronizeMemoryDataWithDb uses them.
   */
  public void initInServerMode() throws TccException {
    logger.info("Initializing StateDb...");
    createTcpServer(dbServerPort);

    String url = "jdbc:h2:tcp://localhost:" + dbServerPort + "/" + dbFilePath + ";IFEXISTS=true";
    url = DbUrlTools.createUrlWithSettings(url, urlSettings);
    jdbiModule = new JdbiModule(url, username, password);
    try {
      // A failure is logged and rethrown, so no retrievers are built on a module that failed.
      jdbiModule.init();
    } catch (Exception e) {
      logger.error("Error occurred during initialization of jdbiModule.", e);
      throw new TccException("Initialization of jdbiModule in server mode failed.", TccException.ErrorCode.INITIALIZATION_FAILED);
    }
    extensionDbRetriever = new ExtensionDbRetriever(jdbiModule);
    agentDbRetriever = new AgentDbRetriever(jdbiModule);
    synchronizeMemoryDataWithDb();
    logger.info("StateDb successfully initialized.");
  }


  /**
   * Both lists are replaced by the retrievers' results, and agents come back with their extensions
   * attached.
   */
  public void synchronizeMemoryDataWithDb() {
    logger.info("Retrieving agents and extensions from local database.");
    allDbAgents = agentDbRetriever.getAllAgentsWithExtensions();
    allDbExtensions = extensionDbRetriever.getAllExtensions();
    logger.info("Synchronized memory StateDb data with database.");
  }


  public void shutdown() {
    logger.info("Shutting down state DB");

    // Clearing in place means a caller still holding a list from a getter sees it empty too.
    allDbAgents.clear();
    allDbExtensions.clear();
    if (server == null) {
      return;
    }
    server.stop(); // first stop
    server.shutdown(); // next shutdown
  }


  /**
   * Synchronized on this instance. Wraps the list from getAllDbAgents in a command flagged as a
   * snapshot, set to remove agents missing from that list, save extension changes and send cloud
   * events.
   */
  public synchronized SaveAgentsChangesCommand createDbSnapshot() {
    logger.info("Creating db snapshot...");
    List<AgentEntity> allDbAgents = getAllDbAgents();

    AgentsSavingSettings savingSettings = new AgentsSavingSettings();
    savingSettings.shouldRemoveAgentsNotFromList = true;
    savingSettings.shouldSaveExtensionsChanges = true;
    savingSettings.sendCloudEvents = true;
    SaveAgentsChangesParams params = new SaveAgentsChangesParams(allDbAgents, savingSettings);

    SaveAgentsChangesCommand snapshotCommand = new SaveAgentsChangesCommand(params);
    snapshotCommand.setIsDbSnapshot(true);
    logger.info("Creating db snapshot completed.");
    return snapshotCommand;
  }


  private void getDbPropertiesFromConfig() {
    dbName = MainVerticle.appConfig.getString(STATE_DB_NAME, "tcc");
    username = MainVerticle.appConfig.getString(STATE_DB_USERNAME, "sa");
    password = MainVerticle.appConfig.getString(STATE_DB_PASSWORD, "");
    urlSettings = MainVerticle.appConfig.getString(STATE_DB_ADDITIONAL_URL_SETTINGS, "");

    // The HA state picks the port source: ACTIVE reads the current config, any other state reads
    // previousAppConfig, and both fall back to 8093.
    String state = MainVerticle.appConfig.getString("app.ha.state");
    var haState = HAState.fromString(state);

    int defaultPort = 8093;
    if (haState == HAState.ACTIVE) {
      dbServerPort = MainVerticle.appConfig.getInt(STATE_DB_SERVER_PORT, defaultPort);
    } else {
      dbServerPort = MainVerticle.previousAppConfig.getInt(STATE_DB_SERVER_PORT, defaultPort);
    }
  }


  /**
   * Starts H2's TCP listener on the given port; an SQLException from creating or starting it
   * becomes INITIALIZATION_FAILED.
   */
  private void createTcpServer(Integer port) throws TccException {
    logger.info("Starting TCP database server...");
    try {
      // On failure server keeps its previous value (null on first start), the error is logged and
      // rethrown.
      server = Server.createTcpServer("-tcpPort", port.toString());
      server.start();
      logger.info("TCP database server successfully created.");
    } catch (SQLException e) {
      logger.error("TCP database server creation failed.", e);
      throw new TccException("TCP database server creation failed.", TccException.ErrorCode.INITIALIZATION_FAILED);
    }
  }


  /**
   * Looks only at the agent's first extension; if there is none or its id is null, it returns
   * without saving. Otherwise it saves agentInDb itself through databaseUpdater.
   */
  public void handleAgentLoggedInInDb(DatabaseUpdater databaseUpdater, AgentEntity agentInDb, boolean sendCloudEvent) throws Exception {
    logger.info("started StateDb::handleAgentLoggedInInDb");
    String loginId = agentInDb.getLoginId();
    Optional<ExtensionEntity> extensionDbOpt = agentInDb.getExtensions().stream().findFirst();
    ExtensionEntity extensionEntity = extensionDbOpt.orElse(null);
    String extensionId = extensionDbOpt.map(ExtensionEntity::getId).orElse(null);

    if (extensionEntity == null || extensionId == null) {
      logger.warn("handleAgentLoggedInInDb: extensionDb or extensionL is null! Will not add this agent and extension to database.");
      return;
    }
    logger.info("StateDb::handleAgentLoggedInInDb, agentId: {}, extension: {}", loginId, extensionId);

    AgentEntity newAgentDb = new AgentEntity(loginId);
    newAgentDb.setIsLoggedIn(true);

    databaseUpdater.saveAgentChanges(agentInDb, true, sendCloudEvent);
    logger.info("StateDb::handleAgentLoggedInInDb success, agentId: {}, extension: {}", loginId, extensionId);
  }


  /**
   * Saves a fresh entity that carries only agentId and isLoggedIn=false; the extension lookup
   * afterwards only feeds the log line.
   */
  public void handleAgentLoggedOffInDb(DatabaseUpdater databaseUpdater, String agentId, boolean sendCloudEvent) throws Exception {
    logger.info("started StateDb::handleAgentLoggedOffInDb");
    AgentEntity newAgentDb = new AgentEntity(agentId);
    newAgentDb.setIsLoggedIn(false);

    logger.info("StateDb::handleAgentLoggedOffInDb - before new AgentDb");

    databaseUpdater.saveAgentChanges(newAgentDb, true, sendCloudEvent);
    ExtensionEntity extension = DbUpdateHelper.getExtensionFromAgent(newAgentDb);
    String extensionId = (extension == null ? null : extension.getId());
    logger.info("StateDb::handleAgentLoggedOffInDb success, agentId: {}, extension: {}", agentId, extensionId);
  }

  public AgentDbRetriever getAgentDbRetriever() {
    return agentDbRetriever;
  }

  public ExtensionDbRetriever getExtensionDbRetriever() {
    return extensionDbRetriever;
  }

  public AgentDbHelper getAgentDbHelper() {
    return agentDbHelper;
  }

  public ExtensionDbHelper getExtensionDbHelper() {
    return extensionDbHelper;
  }

  public Server getServer() {
    return server;
  }

  public JdbiModule getJdbiModule() {
    return jdbiModule;
  }

  public List<AgentEntity> getAllDbAgents() {
    return allDbAgents;
  }

  public void setAllDbAgents(List<AgentEntity> allDbAgents) {
    this.allDbAgents = allDbAgents;
  }

  public List<ExtensionEntity> getAllDbExtensions() {
    return allDbExtensions;
  }

  public void setAllDbExtensions(List<ExtensionEntity> allDbExtensions) {
    this.allDbExtensions = allDbExtensions;
  }

  public String getDbName() {
    return dbName;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getUrlSettings() {
    return urlSettings;
  }

  public Path getDbFilePath() {
    return dbFilePath;
  }
}
