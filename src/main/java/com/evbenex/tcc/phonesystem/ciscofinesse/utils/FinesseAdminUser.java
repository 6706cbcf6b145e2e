/*
 * Holds the admin username and password and turns them into a new Ccm.User on every getAdminUser
 * call.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * The configured Finesse administrator, whose credentials authorize the admin requests of the
 * REST API.
 */
public class FinesseAdminUser {

    private final String username;
    /**
     * The array is stored as passed, so changes the caller makes to it show up in the next
     * getAdminUser.
     */
    private final char[] password;

    public FinesseAdminUser(String username, char[] password) {
        this.username = username;
        this.password = password;
    }

    public Ccm.User getAdminUser() {
        return Ccm.User.newBuilder()
                .setUsername(username)
                .setPassword(new String(password))
                .build();
    }
}
