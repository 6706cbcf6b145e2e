/*
 * Holds two lists: the extension entities to insert and those to update. The constructor keeps the
 * given list references as they are, with no copying or null checks.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.model.ExtensionEntity;

import java.util.List;

public class ExtensionsDbChangesResult {

    private final List<ExtensionEntity> extensionDbsToAdd;
    private final List<ExtensionEntity> extensionDbsToUpdate;

    public ExtensionsDbChangesResult(List<ExtensionEntity> extensionDbsToAdd, List<ExtensionEntity> extensionDbsToUpdate) {
        this.extensionDbsToAdd = extensionDbsToAdd;
        this.extensionDbsToUpdate = extensionDbsToUpdate;
    }

    public List<ExtensionEntity> getExtensionDbsToAdd() {
        return extensionDbsToAdd;
    }

    public List<ExtensionEntity> getExtensionDbsToUpdate() {
        return extensionDbsToUpdate;
    }
}
