/*
 * Dispatches a DebugCommand by case-insensitive name to the AXL or JTAPI client and logs the
 * outcome rather than returning it. Every exception, including one from a client, is caught and
 * logged, so the caller always gets null and never an exception.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug commands for Cisco UCM, with their outcome written to the log: axlquery SQL... (runs an
 * AXL SQL query), axlstatus, jtapistatus and logaddresses. Like the other phone systems, it
 * returns null.
 */
public class CiscoUcmDebugCommandExecutor {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmDebugCommandExecutor.class);

    private final AxlClient axlClient;
    private final JtapiClient tapiClient;

    public CiscoUcmDebugCommandExecutor(AxlClient axlClient, JtapiClient tapiClient) {
        this.axlClient = axlClient;
        this.tapiClient = tapiClient;
    }

    public DebugResult executeDebugCommand(DebugCommand debugCommand) {
        String command = debugCommand.getCommand();
        Collection<String> arguments = debugCommand.getArguments();
        try {
            if (StringUtils.equalsIgnoreCase(command, "axlquery")) {
                // Arguments are joined with single spaces, so a query split into words is rebuilt,
                // e.g. [select, name, from, device] gives "select name from device"; null
                // arguments give an empty query.
                String query = arguments == null ? "" : String.join(" ", arguments);
                logger.info("AXL query: {} - result: {}", query, axlClient.runQuery(query));
            } else if (StringUtils.equalsIgnoreCase(command, "axlstatus")) {
                logger.info("AXL connection status: {}", axlClient.checkAXLConnection());
            } else if (StringUtils.equalsIgnoreCase(command, "jtapistatus")) {
                // Without a JTAPI client the logged status is null.
                logger.info("JTAPI connection status: {}", tapiClient == null ? null : tapiClient.getStatus());
            } else if (StringUtils.equalsIgnoreCase(command, "logaddresses")) {
                tapiClient.logAllAddresses();
            } else {
                // Unknown commands, and a null command, only produce a warning.
                logger.warn("Invalid Cisco UCM Debug command: {}", command);
            }
        } catch (Exception e) {
            logger.error("Failed to execute Cisco UCM debug command {}", command, e);
        }
        return null;
    }
}
