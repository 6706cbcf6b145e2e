/*
 * Rewrites the four state-db keys in MainVerticle.appConfig with the values held in
 * MainVerticle.previousAppConfig, so the promoted node keeps its own state-db settings instead of
 * those in the current config. Values missing from the previous config fall back to fixed
 * defaults. The instance fields are scratch storage: getDbPropertiesFromSecondaryConfig fills them
 * and restoreDbPropertiesFromOldConfig reads them straight after.
 */
package com.evbenex.tcc.ha.command;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverConfigHandler {

    private static final Logger logger = LoggerFactory.getLogger(FailoverConfigHandler.class);
    /**
     * Used only when the previous config has no port value.
     */
    public static Integer DEFAULT_SECONDARY_DB_SERVER_PORT = 8093;
    private String secondaryDbName;
    private String secondaryDbUsername;
    private String secondaryDbPassword;
    private Integer secondaryDbServerPort;

    public void restoreDbPropertiesFromOldConfig() {
        // Without a previous config nothing is changed, so appConfig keeps whatever state-db
        // values it already holds.
        if(MainVerticle.previousAppConfig == null){
            logger.error("Previous app config not initialized... this will cause TCC to work incorrectly! Will use whole config.properties from TCC primary.");
            return;
        }
        logger.info("Restoring state db properties from old config...");
        ConfigurationHolder appConfig = MainVerticle.appConfig;

        // Each key is removed first, so the add calls below start from no existing entry for it.
        appConfig.removeString("avayaaes.statedb.name");
        appConfig.removeString("avayaaes.statedb.username");
        appConfig.removeString("avayaaes.statedb.password");
        appConfig.removeString("avayaaes.statedb.server.port");

        // Must run before the adds, because it fills the four fields they read.
        getDbPropertiesFromSecondaryConfig();
        appConfig.addPropertyWithValue("avayaaes.statedb.name", secondaryDbName);
        appConfig.addPropertyWithValue("avayaaes.statedb.username", secondaryDbUsername);
        appConfig.addPropertyWithValue("avayaaes.statedb.password", secondaryDbPassword);
        appConfig.addPropertyWithValue("avayaaes.statedb.server.port", secondaryDbServerPort);
        logger.info("Restoring state db properties finished.");
    }

    private void getDbPropertiesFromSecondaryConfig(){
        secondaryDbName = MainVerticle.previousAppConfig.getString("avayaaes.statedb.name");
        secondaryDbUsername = MainVerticle.previousAppConfig.getString("avayaaes.statedb.username");
        secondaryDbPassword = MainVerticle.previousAppConfig.getString("avayaaes.statedb.password");
        secondaryDbServerPort = MainVerticle.previousAppConfig.getInt("avayaaes.statedb.server.port");

        // StringUtils.isEmpty is true for both null and a zero-length string, so a missing key and
        // a blank value each get the default.
        if(StringUtils.isEmpty(secondaryDbName)) {
            secondaryDbName = "tcc";
        }

        if(StringUtils.isEmpty(secondaryDbUsername)) {
            secondaryDbUsername = "sa";
        }

        if(StringUtils.isEmpty(secondaryDbPassword)) {
            secondaryDbPassword = "";
        }

        // Only null triggers the default; any number that was read, zero included, is kept.
        if(secondaryDbServerPort == null) {
            secondaryDbServerPort = DEFAULT_SECONDARY_DB_SERVER_PORT;
        }
    }

}
