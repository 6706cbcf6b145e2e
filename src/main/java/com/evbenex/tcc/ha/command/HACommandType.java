/*
 * Maps the text form of an HA command to its constant and back; toString returns that text, so
 * fromString(t.toString()) yields t.
 */
package com.evbenex.tcc.ha.command;

public enum HACommandType {
    STOP("stop"),
    FAILOVER_AND_STOP("failoverandstop"),
    PROMOTE("promote"),
    FAIL_BACK("failback"),
    MOVE_TO_STANDBY("move to standby"),
    ORDER_TO_GET_DATA("order to get data"),
    EXECUTE_SQL_COMMAND("execute sql command"),
    RESTART_DO_NOT_FAILOVER("restartdontfailover"),
    PAUSE_FAILOVER("pause"),
    UNPAUSE_FAILOVER("unpause");

    private final String name;

    HACommandType(String s) {
        name = s;
    }

    /**
     * Case-insensitive match on the full text, spaces included, so "Move To Standby" gives
     * MOVE_TO_STANDBY; unknown or null input returns null.
     */
    public static HACommandType fromString(String command) {
        for (HACommandType value : HACommandType.values()) {
            if (value.name.equalsIgnoreCase(command)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
