/*
 * Builds plain SQL text for the Agent table and turns an AgentType record into an AgentEntity; it
 * runs no SQL itself. convertToAgent is static and maps one record. The create methods return
 * INSERT, UPDATE or DELETE strings for a caller to run. Every text value goes through formatForSql
 * or updateField, which quote it and double its single quotes. loginId is always written without
 * quotes, as a number.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.avaya.smsxml.model.AgentType;
import com.evbenex.tcc.phonesystem.stateDb.model.AgentEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentDbHelper {

    private static final Logger logger = LoggerFactory.getLogger(AgentDbHelper.class);

    private static final String NOT_ASSIGNED_EXTENSION = "unstaffed";

    private final ExtensionDbHelper extensionDbHelper;

    public AgentDbHelper(ExtensionDbHelper extensionDbHelper) {
        this.extensionDbHelper = extensionDbHelper;
    }

    /**
     * An extension of "unstaffed", or an exception while reading the extension, means there is no
     * extension. The agent is then logged out and its extension list is empty. Otherwise the agent
     * is logged in and has one ExtensionEntity whose pkAgentId is the loginId.
     */
    public static AgentEntity convertToAgent(AgentType agentType) {
        String extensionId = null;
        try {
            extensionId = agentType.getExtension();
        } catch (Exception e) {
            logger.trace("Exception occurred when trying to convert from AgentType to Agent: {}", e.getMessage());
        }
        if (Objects.equals(extensionId, NOT_ASSIGNED_EXTENSION)) {
            extensionId = null;
        }

        ExtensionEntity extension = extensionId == null ? null : new ExtensionEntity(extensionId);
        boolean isLoggedIn = extension != null;
        String loginId = agentType.getLoginID();

        LinkedList<ExtensionEntity> extensions = new LinkedList<>();
        if (extension != null) {
            extension.setPkAgentId(loginId);
            extensions.add(extension);
        }
        AgentEntity agentEntity = new AgentEntity();
        agentEntity.setLoginId(loginId);
        agentEntity.setExtensions(extensions);
        agentEntity.setIsLoggedIn(isLoggedIn);
        // Records of this type carry no IVR data, so the IVR columns come out as SQL NULL on
        // insert.
        agentEntity.setIvrData(null);
        return agentEntity;
    }

    /**
     * Missing IVR data and null fields become SQL NULL. For example, loginId 42, logged in, with
     * no IVR data and skill "s1", gives "... VALUES (42, true, null, null, 's1')".
     */
    public String createInsertForAgent(AgentEntity agent) {
        IvrData ivrData = agent.getIvrData();
        String ivrLanguage = null;
        String ivrUserName = null;
        if (ivrData != null) {
            ivrLanguage = ivrData.language;
            ivrUserName = ivrData.userName;
        }
        return String.format("INSERT INTO Agent (loginId, isLoggedIn, ivrLanguage, ivrUserName, skill) VALUES (%s, %b, %s, %s, %s)",
                agent.getLoginId(), agent.getIsLoggedIn(), formatForSql(ivrLanguage), formatForSql(ivrUserName), formatForSql(agent.getSkill()));
    }

    public String createInsertForAgents(List<AgentEntity> agents) {
        // An empty list gives null rather than an INSERT with no rows, and a single agent uses the
        // one-row form.
        if (agents.isEmpty()) return null;
        if (agents.size() == 1) return createInsertForAgent(agents.get(0));

        StringBuilder agentsToAddBuilder = new StringBuilder();
        agentsToAddBuilder.append("INSERT INTO Agent (loginId, isLoggedIn, ivrLanguage, ivrUserName, skill) VALUES \n");
        for (AgentEntity agent : agents) {
            IvrData ivrData = agent.getIvrData();
            if (ivrData == null) {
                ivrData = new IvrData();
            }
            String ivrLanguage = formatForSql(ivrData.language);
            String ivrUserName = formatForSql(ivrData.userName);
            String skill = formatForSql(agent.getSkill());
            String agentSql = String.format("(%s, %b, %s, %s, %s), \n", agent.getLoginId(), agent.getIsLoggedIn(), ivrLanguage, ivrUserName, skill);
            agentsToAddBuilder.append(agentSql);
        }
        String agentsToAdd = agentsToAddBuilder.toString();
        // Each row ends in ", \n". stripEnd drops the trailing space and newline, leaving a final
        // ",", which the substring then cuts off.
        agentsToAdd = StringUtils.stripEnd(agentsToAdd, null);
        agentsToAdd = agentsToAdd.substring(0, (int) agentsToAdd.chars().count() - 1); //Remove endline and comma
        return agentsToAdd;
    }

    private String formatForSql(String text) {
        // The four-letter text "null" is treated like a Java null and written as SQL NULL, not as
        // a string.
        if (text == null || text.equals("null")) return "null";
        // For example, O'Brien becomes 'O''Brien'.
        return String.format("'%s'", escapeSqlString(text));
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlString(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Returns null, with a warning, when either agent is null, when the login ids differ, or when
     * the two are equal. Otherwise isLoggedIn is always set. A null or empty ivrLanguage,
     * ivrUserName or skill leaves that column as it is; it is not cleared.
     */
    public String createUpdateForAgent(AgentEntity oldAgentEntity, AgentEntity newAgentEntity) {
        if (oldAgentEntity == null || newAgentEntity == null) {
            logger.warn("createUpdateForAgent: oldAgentEntity or newAgentEntity is null!");
            return null;
        } else if (!Objects.equals(oldAgentEntity.getLoginId(), newAgentEntity.getLoginId())) {
            logger.warn("createUpdateForAgent: oldAgentEntity has another id then newAgentEntity!");
            return null;
        } else if (Objects.equals(oldAgentEntity, newAgentEntity)) {
            logger.warn("createUpdateForAgent: oldAgentEntity equals newAgentEntity, returning null update command.");
            return null;
        }

        StringBuilder updateBuilder = new StringBuilder();
        updateBuilder.append(String.format("UPDATE Agent SET isLoggedIn = %b ", newAgentEntity.getIsLoggedIn()));
        updateField(updateBuilder, "ivrLanguage", newAgentEntity.getIvrLanguage());
        updateField(updateBuilder, "ivrUserName", newAgentEntity.getIvrUserName());
        updateField(updateBuilder, "skill", newAgentEntity.getSkill());
        // Each field part ends in a space, so WHERE stays a separate token. For example: "UPDATE
        // Agent SET isLoggedIn = true ,skill = 's1' WHERE loginId = 42".
        updateBuilder.append(String.format("WHERE loginId = %s", newAgentEntity.getLoginId()));

        return updateBuilder.toString();
    }

    private void updateField(StringBuilder stringBuilder, String fieldName, String fieldValue) {
        // Null and "" both count as empty here.
        if (StringUtils.isEmpty(fieldValue)) return;
        stringBuilder.append(String.format(",%s = '%s' ", fieldName, escapeSqlString(fieldValue)));
    }

    public String createDeleteForAgent(AgentEntity agent) {
        return String.format("DELETE FROM Agent WHERE loginId = %s", agent.getLoginId());
    }

    public String createDeleteForManyAgents(List<AgentEntity> agents) {
        StringBuilder agentsToDeleteBuilder = new StringBuilder();
        agentsToDeleteBuilder.append("DELETE FROM Agent \nWHERE loginId IN (");
        // Ids are joined with ", ". For example, 3 and 7 give "WHERE loginId IN (3, 7)", and an
        // empty list gives "IN ()".
        List<String> agentLoginIdsList = agents.stream().map(AgentEntity::getLoginId).map(Object::toString).collect(Collectors.toList());
        String agentLoginIds = String.join(", ", agentLoginIdsList);
        agentsToDeleteBuilder.append(agentLoginIds);
        agentsToDeleteBuilder.append(")");
        return agentsToDeleteBuilder.toString();
    }

    public String createDeleteForAllAgents() {
        return "DELETE FROM Agent";
    }
}
