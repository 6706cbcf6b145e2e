/*
 * Looks up a call's IVR data in a database over JDBC. Connection settings and the query are read
 * once in the constructor. Each getIvrData opens its own connection, runs the query with the UCID
 * and copies the first row's non-null columns as text. Try-with-resources closes everything, and
 * SQL failures come back as an error entry in the map.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import io.vertx.core.json.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the IVR data of a call from the IVR's database (avayaaes.ivrdatasource=Database) over JDBC:
 * the query (avayaaes.ivr.database.query) takes the call's UCID as its only parameter, and the
 * columns of the first row become the call's IVR data. A failed query gives the error as a
 * JsonObject under "error".
 */
public class MSSQLConnector implements IVRDataExchange {

    private static final Logger logger = LoggerFactory.getLogger(MSSQLConnector.class);

    private static final String PROP_DB_URL = "avayaaes.ivr.database.url";
    private static final String PROP_DB_USERNAME = "avayaaes.ivr.database.username";
    private static final String PROP_DB_PASSWORD = "avayaaes.ivr.database.password";
    private static final String PROP_DB_QUERY = "avayaaes.ivr.database.query";
    private static final String DEFAULT_QUERY = "SELECT * FROM IvrCallData WHERE ucid = ?";

    private final String url;
    private final String username;
    private final String password;
    private final String query;

    public MSSQLConnector(Properties config) {
        // The URL is trimmed, and a missing URL makes shouldInvokeIvr false; username and password
        // are taken as written.
        this.url = config.getProperty(PROP_DB_URL, "").trim();
        this.username = config.getProperty(PROP_DB_USERNAME, "");
        this.password = config.getProperty(PROP_DB_PASSWORD, "");
        // A custom query must have exactly one ? placeholder, which receives the UCID.
        this.query = config.getProperty(PROP_DB_QUERY, DEFAULT_QUERY);
    }

    /**
     * Only a call with a UCID that has not asked the IVR yet.
     */
    @Override
    public boolean shouldInvokeIvr(AvayaCall call) {
        return StringUtils.isNotEmpty(url) && StringUtils.isNotEmpty(call.getUCID()) && !call.calledIVR();
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        // A new connection per lookup, closed together with the statement when the block ends,
        // also on error.
        try (Connection connection = DriverManager.getConnection(url, username, password);
             PreparedStatement statement = connection.prepareStatement(query)) {
            // The UCID is bound as a parameter rather than joined into the SQL text.
            statement.setString(1, call.getUCID());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read; further rows for the same UCID are ignored.
                if (resultSet.next()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    // JDBC numbers columns from 1 up to the column count inclusive.
                    for (int column = 1; column <= metaData.getColumnCount(); column++) {
                        Object value = resultSet.getObject(column);
                        // Null columns are left out, so a missing key and a NULL value look the
                        // same to the caller.
                        if (value != null) {
                            // The label is the query's alias where one is given. If two columns
                            // share a label, only the last one is kept.
                            data.put(metaData.getColumnLabel(column), value.toString());
                        }
                    }
                } else {
                    logger.info("No IVR data for UCID {}", call.getUCID());
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught; other runtime exceptions reach the caller.
            logger.error("Reading IVR data for UCID {} failed", call.getUCID(), e);
            data.put("error", new JsonObject().put("source", "Database").put("message", e.getMessage()));
        }
        return data;
    }
}
