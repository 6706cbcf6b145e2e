/*
 * Constants that locate the JSON dump and H2 database files. With no configured name, the dump is
 * data/tcc-json.json relative to the working directory.
 */
package com.evbenex.tcc.phonesystem.stateDb.json;

import com.evbenex.tcc.MainVerticle;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Contains utility constants for StateDb JSON exporting and importing process.
 */
public class StateDbUtils {
    public static final String H2_DATABASE_EXT = ".mv.db";

    public static final String STATE_DB_DIRECTORY = "data";
    public static final String DEFAULT_DUMP_FILE_NAME = "tcc-json";
    /**
     * This is read from MainVerticle.appConfig when the class initializes, so that config must be
     * set before first use.
     */
    public static final String JSON_DB_FILE_NAME = MainVerticle.appConfig.getString(
            "avayaaes.statedb.json.filename", DEFAULT_DUMP_FILE_NAME);
    public static final String BACKUP_FILE_SUFFIX = "-backup";
    public static final String JSON_EXT = ".json";
    public static final Path JSON_DB_FILE_PATH = Paths.get(STATE_DB_DIRECTORY,  JSON_DB_FILE_NAME + JSON_EXT);
}
