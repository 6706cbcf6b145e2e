/*
 * Snapshots every agent and extension held by StateDb and serializes them with Gson. The snapshot
 * overwrites the dump file at StateDbUtils.JSON_DB_FILE_PATH, creating the file first when it is
 * absent. I/O failures are only logged and never thrown, so callers get no error signal.
 */
package com.evbenex.tcc.phonesystem.stateDb.json;

import com.google.gson.Gson;
import com.evbenex.tcc.phonesystem.stateDb.StateDb;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that provides JSON dumping functionality with utility methods for managing your StateDb instance dump.
 */
public class StateDbExporter {
    private static final Logger logger = LoggerFactory.getLogger(StateDbExporter.class);

    private final StateDb stateDb;

    public StateDbExporter(StateDb stateDb) {
        this.stateDb = stateDb;
    }

    /**
     * Method that saves your StateDb into JSON file.
     */
    public void saveStateDbToJson() {
        // Each list is copied into a new ArrayList, so the exported lists are separate from
        // StateDb's collections. The entity objects inside them are still shared.
        List<AgentEntity> agents = new ArrayList<>(stateDb.getAllDbAgents());
        List<ExtensionEntity> extensions = new ArrayList<>(stateDb.getAllDbExtensions());
        StateDbEntities stateDbEntities = new StateDbEntities(agents, extensions);
        // if file does not exists, we create it
        if (Files.notExists(StateDbUtils.JSON_DB_FILE_PATH)) {
            try {
                Files.createFile(StateDbUtils.JSON_DB_FILE_PATH.toAbsolutePath());
            } catch (IOException e) {
                logger.error("Exception occurred while creating JSON StateDb dump file. Reason: ", e);
            }
        }
        try {
            // TRUNCATE_EXISTING clears the old content, so a dump shorter than the previous one
            // leaves no trailing bytes. getBytes uses the platform default charset.
            Files.write(StateDbUtils.JSON_DB_FILE_PATH, new Gson().toJson(stateDbEntities).getBytes(),
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            logger.error("Exception occurred while adding StateDb data to JSON StateDb dump file. "
                    + "Reason: ", e);
        }
        logger.info("StateDb has been exported to file.");
    }


}
