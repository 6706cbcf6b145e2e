/*
 * Names the two roles in the HA pair, each with the lowercase string passed to HA commands.
 */
package com.evbenex.tcc.ha;

public enum HARole {

    PRIMARY("primary"),

    SECONDARY("secondary");

    private final String role;

    HARole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
