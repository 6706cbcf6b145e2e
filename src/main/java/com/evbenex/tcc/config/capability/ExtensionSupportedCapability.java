/*
 * Extension capabilities whose toString gives the JSON name rather than the constant name, e.g.
 * SYNCHRONIZE_DEVICES prints as "synchronizeDevices".
 */
package com.evbenex.tcc.config.capability;

public enum ExtensionSupportedCapability implements SupportedCapability {
    EXTENSION_MANAGEMENT("extensionManagement"),
    SYNCHRONIZE_DEVICES("synchronizeDevices");

    private final String name;

    ExtensionSupportedCapability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
