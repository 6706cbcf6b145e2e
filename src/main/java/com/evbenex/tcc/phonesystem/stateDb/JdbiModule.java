/*
 * Builds a Jdbi instance on an H2 database, checks the connection with a trivial query, and
 * registers bean row mappers for agent and extension rows. init must run before getJdbi or
 * runCommand, since both use the jdbi field it assigns.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.BeanMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbiModule {
    private static final Logger logger = LoggerFactory.getLogger(JdbiModule.class);

    private final String H2_DRIVER_CLASSPATH = "org.h2.Driver";

    private final String dbUrl;
    private final String userName;
    private final String password;

    private Jdbi jdbi;

    public JdbiModule(String dbUrl, String userName, String password) {
        this.dbUrl = dbUrl;
        this.userName = userName;
        this.password = password;
    }

    /**
     * A missing H2 driver is only logged. Jdbi.create and the test query still run, and any
     * connection error comes from them.
     */
    public void init() throws TccException {
        logger.info("Initializing JdbiModule...");
        try {
            Class.forName(H2_DRIVER_CLASSPATH);
        } catch (ClassNotFoundException e) {
            logger.error("Cannot find the library " + H2_DRIVER_CLASSPATH, e);
        }

        jdbi = Jdbi.create(dbUrl, userName, password);

        runConnectionTestQuery();

        logger.info("Registering row mappers...");
        // The prefixes a and e tie prefixed columns to AgentEntity and ExtensionEntity properties,
        // so one joined row can fill both beans.
        jdbi.registerRowMapper(BeanMapper.factory(AgentEntity.class, "a"));
        jdbi.registerRowMapper(BeanMapper.factory(ExtensionEntity.class, "e"));

        logger.info("JdbiModule successfully initialized.");
    }

    private void runConnectionTestQuery() {
        logger.info("Running connection test query...");
        try (Handle handle = jdbi.open()) {
            // if connection is broken, it will not execute it and throw exception
            handle.execute("SELECT 1");
        }
        logger.info("Running connection test query was successful!");
    }

    /**
     * Each call opens and closes its own handle, so every statement runs on a separate connection;
     * failures surface as Jdbi's unchecked exceptions.
     */
    public void runCommand(String sqlCommand) {
        try (Handle handle = jdbi.open()) {
            handle.execute(sqlCommand);
        }
    }

    ///// GETTERS //////////

    public Jdbi getJdbi() {
        return jdbi;
    }
}
