/*
 * Row model for one extension: its id and the pkAgentId linking it to an owning agent. It is
 * mapped by JDBI through @ColumnName and carried in AgentEntity's extension list. equals and
 * hashCode both use the two fields, so the same id under another agent counts as a different
 * extension. compareTo only signals equal or not, and clone returns an independent copy.
 */
package com.evbenex.tcc.phonesystem.stateDb.model;

import io.vertx.core.json.JsonObject;

import java.util.Objects;

import org.jdbi.v3.core.mapper.reflect.ColumnName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionEntity extends DbEntity implements Cloneable, Comparable<ExtensionEntity> {
    private static final Logger logger = LoggerFactory.getLogger(ExtensionEntity.class);

    @ColumnName("id")
    private String id;

    @ColumnName("pkAgentId")
    private String pkAgentId;

    public ExtensionEntity() {
    }

    public ExtensionEntity(String id) {
        this.id = id;
        // The field would already be null, so this is the same as setting only the id.
        this.pkAgentId = null;
    }

    public ExtensionEntity(String id, String pkAgentId) {
        this.id = id;
        this.pkAgentId = pkAgentId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPkAgentId() {
        return pkAgentId;
    }

    public void setPkAgentId(String pkAgentId) {
        this.pkAgentId = pkAgentId;
    }

    @Override
    public String toString() {
        return String.format("Extension [id= %s, pkAgentId = %s]", id, pkAgentId);
    }

    @Override
    public Object clone() {
        ExtensionEntity extensionEntityClone = null;
        try {
            // Object.clone already copies both String fields, and the setters only repeat that.
            // Any exception is logged and null is returned.
            extensionEntityClone = (ExtensionEntity) super.clone();
            extensionEntityClone.setId(this.id);
            extensionEntityClone.setPkAgentId(this.pkAgentId);
        } catch (Exception e) {
            logger.error("Error occurred during ExtensionDb.clone()", e);
        }
        return extensionEntityClone;
    }

    @Override
    public int compareTo(ExtensionEntity other) {
        if (other == null) {
            return -1;
        }
        if (!Objects.equals(id, other.getId())) {
            return -1;
        }
        if (!Objects.equals(pkAgentId, other.getPkAgentId())) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ExtensionEntity)) {
            return false;
        }
        ExtensionEntity other = (ExtensionEntity) obj;
        return compareTo(other) == 0;
    }

    @Override
    public int hashCode() {
        // This hashes the same two fields that equals compares, so equal extensions always produce
        // equal hash codes in hash-based collections.
        return Objects.hash(id, pkAgentId);
    }

    public JsonObject convertToJson() {
        // A null id or pkAgentId is still written, as a key with a null value.
        JsonObject extensionJson = new JsonObject();
        extensionJson.put("id", id);
        extensionJson.put("pkAgentId", pkAgentId);
        return extensionJson;
    }
}
