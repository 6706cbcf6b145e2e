/*
 * Reads Extension rows through Jdbi, opening a fresh handle per call that try-with-resources
 * closes. Both queries swallow every exception after logging it, so to callers a failed read looks
 * the same as a missing row or an empty table.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.LinkedList;
import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionDbRetriever {

    private static final Logger logger = LoggerFactory.getLogger(ExtensionDbRetriever.class);

    private final Jdbi jdbi;

    public ExtensionDbRetriever(JdbiModule jdbiModule) {
        this.jdbi = jdbiModule.getJdbi();
    }

    /**
     * A null id returns before any connection is opened. Otherwise the id is concatenated into the
     * SQL, and the first mapped row, or null, is returned.
     */
    public ExtensionEntity getExtension(Long extensionId) {
        if (extensionId == null) {
            return null;
        }
        try (Handle handle = jdbi.open()) {
            return handle.createQuery("SELECT id, pkAgentId FROM Extension WHERE id = " + extensionId + " ")
                    .mapTo(ExtensionEntity.class)
                    .findFirst()
                    .orElse(null);
        } catch (Exception e) {
            logger.error("Exception occurred when executing getExtension, returning null", e);
            return null;
        }
    }

    /**
     * Rows come back sorted by ascending id and are copied into a new LinkedList; on error an
     * empty list is returned instead.
     */
    public LinkedList<ExtensionEntity> getAllExtensions() {
        try (Handle handle = jdbi.open()) {
            List<ExtensionEntity> extensions = handle.createQuery("SELECT id e_id, pkAgentId e_pkAgentId FROM Extension e ORDER BY id ASC")
                    .mapTo(ExtensionEntity.class).list();

            return new LinkedList<>(extensions);
        } catch (Exception e) {
            logger.error("Exception occurred when executing getAllExtensions, returning empty list", e);
            return new LinkedList<>();
        }
    }
}
