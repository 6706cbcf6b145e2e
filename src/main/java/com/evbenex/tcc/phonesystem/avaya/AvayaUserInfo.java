/*
 * Wraps a call's UUI map as the shared call user data type.
 */
package com.evbenex.tcc.phonesystem.avaya;

import com.evbenex.tcc.manager.TfCallUserData;

import java.util.HashMap;

/**
 * The user-to-user data of an Avaya call (the decoded UUI key/value pairs).
 */
public class AvayaUserInfo extends TfCallUserData {

    private static final long serialVersionUID = 1L;

    public AvayaUserInfo(HashMap<String, ?> uuiData) {
        // The copy widens the value type to Object, and later changes to the caller's map do not
        // reach it. A null map passes on null.
        super(uuiData == null ? null : new HashMap<String, Object>(uuiData));
    }
}
