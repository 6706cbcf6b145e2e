/*
 * Builds SQL statement text for the Extension table (columns id and pkAgentId) by formatting
 * entity values straight into the string, and converts an entity to a Ccm.Extension message.
 * Single and batch inserts share one column list, and the batch form falls back to the single form
 * for a one-element list.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExtensionDbHelper {

    /**
     * Returns null instead of a message when the entity has no id, so callers must handle a null
     * result; otherwise the id becomes the extension number.
     */
    public static Ccm.Extension convertToCcmExtension(ExtensionEntity extension) {
        String extensionId = extension.getId();
        if (extensionId == null) {
            return null;
        }
        return Ccm.Extension.newBuilder()
                .setNumber(extensionId)
                .build();
    }

    public String createInsertForExtension(ExtensionEntity extension) {
        return String.format("INSERT INTO Extension (id, pkAgentId) VALUES (%s, %s)",
                    extension.getId(),
                    extension.getPkAgentId());
    }

    /**
     * Returns null for an empty list. For several entities, each row is appended as "(id,
     * pkAgentId), \n", so the built text ends with a comma, a space and a newline that must be
     * trimmed.
     */
    public String createInsertForManyExtensions(List<ExtensionEntity> extensions) {
        if (extensions.isEmpty()) {
            return null;
        }
        if (extensions.size() == 1) {
            return createInsertForExtension(extensions.get(0));
        }
        StringBuilder extensionsToAddBuilder = new StringBuilder();
        extensionsToAddBuilder.append("INSERT INTO Extension (id, pkAgentId) VALUES \n");
        for (ExtensionEntity extension : extensions) {
            String extensionFormatted = String.format("(%s, %s), \n",
                    extension.getId(),
                    extension.getPkAgentId());
            extensionsToAddBuilder.append(extensionFormatted);
        }
        String extensionsToAdd = extensionsToAddBuilder.toString();
        //remove trailing chars
        extensionsToAdd = StringUtils.stripEnd(extensionsToAdd, null);
        // stripEnd with null strips trailing whitespace, leaving the last comma as the final char,
        // which this substring drops; e.g. ids 1 and 2 with agents 5 and 6 end as "... VALUES
        // \n(1, 5), \n(2, 6)".
        extensionsToAdd = extensionsToAdd.substring(0, (int) extensionsToAdd.chars().count() - 1);
        return extensionsToAdd;
    }

    public String createUpdateForExtension(ExtensionEntity extensionEntity, String pkAgentId) {
        return String.format("UPDATE Extension SET pkAgentId = %s WHERE id = %s", pkAgentId, extensionEntity.getId());
    }

    public String createDeleteForExtension(ExtensionEntity extension) {
        return String.format("DELETE FROM Extension WHERE id = %s", extension.getId());
    }

    /**
     * Joins every id's string form with ", " inside a single IN clause, so ids 3 and 7 give "WHERE
     * id IN (3, 7)".
     */
    public String createDeleteForManyExtensions(List<ExtensionEntity> extensions) {
        StringBuilder extensionsToDeleteBuilder = new StringBuilder();
        extensionsToDeleteBuilder.append("DELETE FROM Extension \nWHERE id IN (");
        List<String> extensionsIdsList = extensions.stream()
                .map(ExtensionEntity::getId)
                .map(Object::toString)
                .collect(Collectors.toList());
        String extensionsIds = String.join(", ", extensionsIdsList);
        extensionsToDeleteBuilder.append(extensionsIds);
        extensionsToDeleteBuilder.append(")");
        return extensionsToDeleteBuilder.toString();
    }

    public String createDeleteForAllExtensions() {
        return "DELETE FROM Extension";
    }
}
