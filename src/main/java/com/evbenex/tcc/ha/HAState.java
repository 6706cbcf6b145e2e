/*
 * Lists the HA states a TCC can report, each paired with its lowercase text form.
 */
package com.evbenex.tcc.ha;

public enum HAState {
    ACTIVE("active"),
    HOT_STANDBY("hot_standby"),
    COLD_STANDBY("cold_standby"),
    UNKNOWN("unknown"),
    NOT_CONFIGURED("not_configured"),
    NOT_AVAILABLE("not_available");

    private final String state;

    HAState(String state) {
        this.state = state;
    }

    /**
     * Matches case-insensitively, so "ACTIVE" gives ACTIVE. Returns null, not UNKNOWN, when
     * nothing matches or the input is null.
     */
    public static HAState fromString(String state) {
        for (HAState value : HAState.values()) {
            if (value.state.equalsIgnoreCase(state)) {
                return value;
            }
        }
        return null;
    }
}
