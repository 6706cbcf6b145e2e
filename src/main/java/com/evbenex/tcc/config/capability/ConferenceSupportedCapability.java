/*
 * Conference hand-over capability identifiers; CapabilitiesBuilder never scans these values for
 * enabled flags.
 */
package com.evbenex.tcc.config.capability;

public enum ConferenceSupportedCapability implements SupportedCapability {
    HandOverAfterHold("handOverAfterHold"),
    HandOverCall("handOverCall");

    private final String name;

    ConferenceSupportedCapability(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
