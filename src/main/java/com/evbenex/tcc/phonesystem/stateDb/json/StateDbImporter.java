package com.evbenex.tcc.phonesystem.stateDb.json;

import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.stateDb.AgentsSavingSettings;
import com.evbenex.tcc.phonesystem.stateDb.DatabaseUpdater;
import com.evbenex.tcc.phonesystem.stateDb.DbUrlTools;
import com.evbenex.tcc.phonesystem.stateDb.JdbiModule;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides JSON importing functionality with utility methods for managing your JSON StateDb dump file.
 */
public class StateDbImporter {
    private static final Logger logger = LoggerFactory.getLogger(StateDbImporter.class);

    private final DatabaseUpdater databaseUpdater;
    private final StateDb stateDb;

    /**
     * StateDb is taken from the updater once, so both fields refer to the same instance for the
     * life of this importer.
     */
    public StateDbImporter(DatabaseUpdater databaseUpdater) {
        this.databaseUpdater = databaseUpdater;
        this.stateDb = databaseUpdater.getStateDb();
    }

    /**
     * Method that creates backup of your StateDb.
     * It copies your StateDb file into the same directory as actual StateDb instance with the name with
     * "-backup.mv.db" suffix. If backup was already created it will be overwritten.
     */
    public void createStateDbFileBackup() {
        // The base path has no extension. For example, base data/tcc gives the source
        // data/tcc.mv.db and the backup data/tcc-backup.mv.db.
        Path dbFilePath = stateDb.getDbFilePath();
        Path originDbFilePath = Paths.get(dbFilePath.toString().concat(StateDbUtils.H2_DATABASE_EXT));
        Path dbBackupFilePath = Paths.get(dbFilePath.toString().concat(StateDbUtils.BACKUP_FILE_SUFFIX)
                .concat(StateDbUtils.H2_DATABASE_EXT));
        // A failed copy is only logged, and the info line below still runs.
        try {
            Files.copy(
                    originDbFilePath.toAbsolutePath(), dbBackupFilePath.toAbsolutePath(),
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (IOException e) {
            logger.error("IOException occurred when trying to perform backup of StateDb file. Reason: ", e);
        }
        logger.info("Backup for StateDb file has been created/updated: {}", dbBackupFilePath.getFileName());
    }

    /**
     * Method that deletes the StateDb file, creates a new database with its tables
     * and initializes StateDb instance in server mode afterwards.
     */
    public void createAndInitializeNewDb() throws TccException {
        // Only the .mv.db file is removed. The extension is appended to the base path here.
        Path dbFilePath = Paths.get(stateDb.getDbFilePath().toString().concat(StateDbUtils.H2_DATABASE_EXT));
        // Files.delete throws on a missing file too. The error is only logged, and the existence
        // check below decides whether to continue.
        try {
            Files.delete(dbFilePath);
            logger.info("Database file has been deleted.");
        } catch (IOException e) {
            logger.error("Error occurred while trying to delete database file. Reason: ", e);
        }

        // Returns before a new empty database is created over the existing file.
        if (Files.exists(dbFilePath)) {
            logger.error("Database file has not been deleted, cannot proceed with inserting loaded data.");
            return;
        }
        try {
            logger.info("As database has to be recreated trying to create database in IFEXISTS=false mode.");
            // we add ifexists=false, so jdbc creates db if there is no db in "data" directory
            String createUrl = "jdbc:h2:" + stateDb.getDbFilePath() + ";IFEXISTS=false";
            // The StateDb URL settings are applied to this one-off connection as well.
            createUrl = DbUrlTools.createUrlWithSettings(createUrl, stateDb.getUrlSettings());
            JdbiModule createJdbiModule = new JdbiModule(
                    createUrl, stateDb.getUsername(), stateDb.getPassword()
            );
            createJdbiModule.init();
            logger.info("Created and initialized db: {} in IFEXISTS=false mode successfully.", stateDb.getDbName());
            // we setup tables in db using stateDb instance
            stateDb.createTables(createJdbiModule.getJdbi());
        } catch (Exception e) {
            // Any failure here is only logged. Server-mode initialization below runs regardless.
            logger.error("Failed to initialize database. Reason: ", e);
        }
        // we init stateDb in server mode
        stateDb.initInServerMode();
    }

    /**
     * Method that loads your StateDb instance from JSON file data.
     */
    public void loadStateDbFromJson() {
        // check for file existence
        if (Files.notExists(StateDbUtils.JSON_DB_FILE_PATH)) {
            // Returns without touching the database when there is no dump.
            logger.error("Dump file does not exist in provided location.");
            return;
        }
        // Starts empty, so a read failure falls through to Gson. Gson returns null for empty
        // input, and the check below catches that.
        String dumpFileContent = "";
        try {
            dumpFileContent = new String(Files.readAllBytes(StateDbUtils.JSON_DB_FILE_PATH));
        } catch (IOException e) {
            logger.error("Exception occurred while reading dump file content. Reason: ", e);
        }
        StateDbEntities stateDbEntities = new Gson().fromJson(dumpFileContent, StateDbEntities.class);
        // an empty or unreadable dump file yields no entities
        if (stateDbEntities == null || stateDbEntities.getAgents() == null) {
            logger.error("Dump file does not contain StateDb data.");
            return;
        }
        // Only agents are imported. Each agent carries its own extensions list, and the dump's
        // top-level extensions list is not used here.
        LinkedList<AgentEntity> loadedData = new LinkedList<>(stateDbEntities.getAgents());
        insertLoadedDataIntoDb(loadedData);

        logger.info("StateDb has been imported from file.");
    }

    private void insertLoadedDataIntoDb(LinkedList<AgentEntity> loadedData) {
        // These settings save extension changes, do not remove agents absent from the dump, and
        // send no cloud events.
        AgentsSavingSettings savingSettings = new AgentsSavingSettings();
        savingSettings.shouldSaveExtensionsChanges = true;
        savingSettings.shouldRemoveAgentsNotFromList = false;
        savingSettings.sendCloudEvents = false;
        databaseUpdater.saveAgentsChanges(loadedData, savingSettings);
        logger.info("Loaded data has been inserted into database.");
    }
}
