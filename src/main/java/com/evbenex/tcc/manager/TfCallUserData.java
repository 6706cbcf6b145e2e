/*
 * Copies the given map into its own HashMap, so later changes to the caller's map don't reach it;
 * a null map gives empty data. getUserData returns the internal map itself, so changes made
 * through it do.
 */
package com.evbenex.tcc.manager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The user-to-user data (UUI) a phone system carries with a call, by key. Phone systems that read such
 * data extend this class.
 */
public class TfCallUserData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> userData = new HashMap<>();

    public TfCallUserData(Map<String, Object> userData) {
        if (userData != null) {
            this.userData.putAll(userData);
        }
    }

    public Map<String, Object> getUserData() {
        return userData;
    }

    public Object get(String key) {
        return userData.get(key);
    }

    @Override
    public String toString() {
        return userData.toString();
    }
}
