/*
 * Row model for an agent: login ID, login state, IVR language and user name, skill and a list of
 * ExtensionEntity objects. JDBI maps columns through the @JdbiConstructor no-argument constructor
 * and @ColumnName fields, and Gson serializes the whole object for the JSON dump. IvrData is never
 * stored as an object; its two values live in separate fields. clone deep-copies the extensions,
 * and equals is built on compareTo, which reports only equal or unequal.
 */
package com.evbenex.tcc.phonesystem.stateDb.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jdbi.v3.core.mapper.reflect.ColumnName;
import org.jdbi.v3.core.mapper.reflect.JdbiConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentEntity extends DbEntity implements Cloneable, Comparable<AgentEntity> {
    private static final Logger logger = LoggerFactory.getLogger(AgentEntity.class);

    @ColumnName(value = "loginId")
    private String loginId;

    @ColumnName(value = "isLoggedIn")
    private Boolean isLoggedIn = true;

    @ColumnName(value = "ivrLanguage")
    private String ivrLanguage;

    @ColumnName(value = "ivrUserName")
    private String ivrUserName;

    @ColumnName(value = "skill")
    private String skill;

    /**
     * This field has no column. It starts empty so toString, clone and convertToJson can iterate
     * it, but setExtensions(null) can still make it null.
     */
    private LinkedList<ExtensionEntity> extensions = new LinkedList<>();

    @JdbiConstructor
    public AgentEntity() {
    }

    public AgentEntity(String loginId) {
        this();
        this.loginId = loginId;
        extensions = new LinkedList<>();
    }

    public AgentEntity(String loginId, LinkedList<ExtensionEntity> extensions, IvrData ivrData) {
        this();
        this.loginId = loginId;
        // A null list is replaced with an empty one. A non-null list is kept by reference, so
        // later changes to the caller's list show up in this agent.
        if (extensions == null) {
            extensions = new LinkedList<>();
        }
        this.extensions = extensions;
        if (ivrData == null) {
            this.ivrLanguage = null;
            this.ivrUserName = null;
        } else {
            // those may be null
            this.ivrLanguage = ivrData.language;
            this.ivrUserName = ivrData.userName;
        }
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public Boolean getIsLoggedIn() {
        return isLoggedIn;
    }

    public void setIsLoggedIn(Boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public LinkedList<ExtensionEntity> getExtensions() {
        return extensions;
    }

    public void setExtensions(LinkedList<ExtensionEntity> extensions) {
        this.extensions = extensions;
    }

    /**
     * Builds a new IvrData on each call, so changing the result does not affect this agent; use
     * setIvrData to write values back.
     */
    public IvrData getIvrData() {
        return new IvrData(ivrLanguage, ivrUserName);
    }

    /**
     * Null clears both IVR values. Otherwise both values are copied as they are, nulls included.
     */
    public void setIvrData(IvrData ivrData) {
        if (ivrData == null) {
            this.ivrUserName = null;
            this.ivrLanguage = null;
        } else {
            this.ivrUserName = ivrData.userName;
            this.ivrLanguage = ivrData.language;
        }
    }

    public String getIvrLanguage() {
        return ivrLanguage;
    }

    public void setIvrLanguage(String ivrLanguage) {
        this.ivrLanguage = ivrLanguage;
    }

    public String getIvrUserName() {
        return ivrUserName;
    }

    public void setIvrUserName(String ivrUserName) {
        this.ivrUserName = ivrUserName;
    }

    public void setSkill(String skill) {
        this.skill = skill;
    }

    public String getSkill() { return this.skill; }

    @Override
    public String toString() {
        return "Agent [loginId=" + loginId + ", extensions=" + extensions + "]";
    }

    @Override
    public Object clone() {
        AgentEntity agentEntityClone = null;
        try {
            // Object.clone makes a shallow copy of every field. Any exception here is logged and
            // null is returned.
            agentEntityClone = (AgentEntity) super.clone();
            agentEntityClone.setLoginId(this.loginId);
            agentEntityClone.setIsLoggedIn(this.isLoggedIn);
            // The list is rebuilt from cloned extensions so the copy shares no list or
            // ExtensionEntity with the original. The Strings and the Boolean are immutable, so
            // sharing those references is enough.
            agentEntityClone.extensions = new LinkedList<>();
            for (ExtensionEntity extensionEntity : extensions) {
                agentEntityClone.extensions.add((ExtensionEntity) extensionEntity.clone());
            }
            // ivr data is copied as plain field values
            agentEntityClone.setIvrData(getIvrData());
            agentEntityClone.setSkill(getSkill());
        } catch (Exception e) {
            logger.error("Error occurred during AgentDb.clone()", e);
        }
        return agentEntityClone;
    }

    @Override
    public int compareTo(AgentEntity other) {
        // This defines no order. Any difference in login ID, login state, extensions, IVR values
        // or skill returns -1 from either side, and only a match on all of them returns 0.
        if (other == null) {
            return -1;
        }
        if (!Objects.equals(loginId, other.getLoginId())) {
            return -1;
        }
        if (!Objects.equals(isLoggedIn, other.isLoggedIn)) {
            return -1;
        }
        // LinkedList equality compares elements pairwise in order using ExtensionEntity.equals.
        // For example, extensions [100, 200] against [200, 100] gives -1.
        if (!Objects.equals(extensions, other.getExtensions())) {
            return -1;
        }

        if (!Objects.equals(ivrLanguage, other.ivrLanguage)) {
            return -1;
        }

        if (!Objects.equals(ivrUserName, other.ivrUserName)) {
            return -1;
        }

        if (!Objects.equals(skill, other.skill)) {
            return -1;
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof AgentEntity)) {
            return false;
        }
        AgentEntity other = (AgentEntity) obj;
        // Two agents are equal only when compareTo finds every compared field equal.
        return compareTo(other) == 0;
    }

    public JsonObject convertToJson() {
        JsonObject jsonAgent = new JsonObject();
        jsonAgent.put("loginId", loginId);
        jsonAgent.put("isLoggedIn", isLoggedIn);
        jsonAgent.put("ivrLanguage", ivrLanguage);
        jsonAgent.put("ivrUserName", ivrUserName);
        jsonAgent.put("skill", skill);
        // Each extension is nested using its own convertToJson, and null field values are put as
        // JSON nulls under the same keys as the column names.
        JsonArray extensionsJson = new JsonArray(extensions.stream().map(ExtensionEntity::convertToJson).collect(Collectors.toList()));
        jsonAgent.put("extensions", extensionsJson);
        return jsonAgent;
    }
}
