/*
 * Reads agents from the Agent table through Jdbi, optionally joined with their rows in Extension.
 * Each method opens its own Handle and closes it through try-with-resources. Joined rows are
 * mapped with column prefixes "a" and "e", and rows for the same loginId are folded into one
 * AgentEntity. Failures are logged and turned into null or an empty list, never thrown.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.core.mapper.reflect.BeanMapper;
import org.jdbi.v3.core.result.RowView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDbRetriever {

    private static final Logger logger = LoggerFactory.getLogger(AgentDbRetriever.class);
    private final Jdbi jdbi;

    public AgentDbRetriever(JdbiModule jdbiModule) {
        this.jdbi = jdbiModule.getJdbi();
    }

    /**
     * Only loginId and isLoggedIn are selected here, so the IVR fields and skill stay unset. A
     * null id, an unknown id or any exception gives null.
     */
    public AgentEntity getAgentWithExtensions(Long agentLoginId) {
        if (agentLoginId == null) return null;

        try (Handle handle = jdbi.open()) {
            return handle.createQuery("SELECT a.loginId a_loginId, a.isLoggedIn a_isLoggedIn, e.id e_id, e.pkAgentId e_pkAgentId " +
                            "FROM Agent a " +
                            "LEFT JOIN Extension e ON a.loginId = e.pkAgentId " +
                            "WHERE a.loginId = " + agentLoginId)
                    .registerRowMapper(BeanMapper.factory(AgentEntity.class, "a"))
                    .registerRowMapper(BeanMapper.factory(ExtensionEntity.class, "e"))
                    .reduceRows(
                            (Map<Long, AgentEntity> map, RowView rowView) -> {
                                // The LEFT JOIN yields one row per extension, or one row with null
                                // e columns when the agent has none. The agent is built from its
                                // first row only, and later rows only add extensions.
                                AgentEntity agentEntity = map.computeIfAbsent(
                                        rowView.getColumn("a_loginId", Long.class),
                                        id -> rowView.getRow(AgentEntity.class));

                                if (rowView.getColumn("e_id", Long.class) != null) {
                                    LinkedList<ExtensionEntity> extensions = agentEntity.getExtensions();
                                    // If the agent has no extension, the list is never created and
                                    // stays null.
                                    if (extensions == null) {
                                        extensions = new LinkedList<>();
                                    }
                                    ExtensionEntity extension = rowView.getRow(ExtensionEntity.class);
                                    extensions.add(extension);
                                    agentEntity.setExtensions(extensions);
                                }
                            }
                    ).findFirst().orElse(null);
        } catch (Exception e) {
            logger.error("Exception occurred when executing getAgentWithExtensions", e);
            return null;
        }
    }

    public List<AgentEntity> getAllAgentsWithoutExtensions() {
        try (Handle handle = jdbi.open()) {
            // Maps only the two selected columns, so extensions, IVR fields and skill stay unset.
            // On error an empty list is returned.
            return handle.createQuery("SELECT loginId, isLoggedIn FROM Agent ORDER BY loginId ASC")
                    .mapTo(AgentEntity.class)
                    .list();
        } catch (Exception e) {
            logger.error("Exception occurred when executing getAllAgentsWithoutExtensions", e);
            return new LinkedList<>();
        }
    }

    public List<AgentEntity> getAllAgentsWithExtensions() {
        try (Handle handle = jdbi.open()) {
            // This query also loads ivrLanguage, ivrUserName and skill, using the same a_/e_
            // aliases that the prefixed BeanMappers expect.
            String selectQuery = "SELECT a.loginId a_loginId, isLoggedIn a_isLoggedIn, a.ivrLanguage a_ivrLanguage, a.ivrUserName a_ivrUserName, a.skill a_skill," +
                    "e.id e_id, e.pkAgentId e_pkAgentId " +
                    "FROM Agent a " +
                    "LEFT JOIN Extension e ON a.loginId = e.pkAgentId " +
                    "ORDER BY loginId ASC";
            return handle.createQuery(selectQuery)
                    .registerRowMapper(BeanMapper.factory(AgentEntity.class, "a"))
                    .registerRowMapper(BeanMapper.factory(ExtensionEntity.class, "e"))
                    .reduceRows(
                            (Map<Long, AgentEntity> map, RowView rowView) -> {
                                AgentEntity agentEntity = map.computeIfAbsent(
                                        rowView.getColumn("a_loginId", Long.class),
                                        loginId -> rowView.getRow(AgentEntity.class));

                                // Unlike getAgentWithExtensions, every agent here gets a list,
                                // which is empty when it has no extension.
                                if (agentEntity.getExtensions() == null) {
                                    agentEntity.setExtensions(new LinkedList<>());
                                }
                                if (rowView.getColumn("e_id", Long.class) != null) {
                                    LinkedList<ExtensionEntity> extensionEntities = agentEntity.getExtensions();
                                    ExtensionEntity extension = rowView.getRow(ExtensionEntity.class);
                                    extensionEntities.add(extension);
                                    agentEntity.setExtensions(extensionEntities);
                                }
                            }
                    ).collect(Collectors.toList());
        } catch (Exception e) {
            logger.error("Exception occurred when executing getAllAgentsWithExtensions", e);
            return new LinkedList<>();
        }
    }
}
