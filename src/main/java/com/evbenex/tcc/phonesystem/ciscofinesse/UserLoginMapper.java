/*
 * Keeps a thread-safe map from Finesse user id to username, read by id and pruned by username. The
 * map is written into a snapshot and merged back from one.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.manager.snapshot.Snapshot;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoginMapper implements Snapshot {

    private static final Logger  logger  = LoggerFactory.getLogger(UserLoginMapper.class);
    private final Map<String, String>   userLoginData  = new ConcurrentHashMap<>();

    public String getUserLoginData(String loginId) {
        logger.info("Pulling out data from user login data cache using key: {}.", loginId);
        return userLoginData.get(loginId);
    }

    public void addUserLoginData(String finesseUserId, String finesseUsername) {
        logger.info("Adding: {} as key and: {} as value to user login data cache.", finesseUserId, finesseUsername);
        userLoginData.put(finesseUserId, finesseUsername);
    }

    public void removeUserLoginData(String finesseUsername) {
        logger.info("Removing data using value: {} from user login data cache.", finesseUsername);
        // Removing through the values view deletes one entry whose username matches; if several
        // ids share that username, the rest stay.
        userLoginData.values().remove(finesseUsername);
    }

    @Override
    public byte[] getSnapshot() {
        var container = new HashMap<String, Object>();
        // The live map goes in under the key that setSnapshot reads back.
        container.put("userLoginData", userLoginData);

        return Snapshot.super.toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        var userLoginData = (Map<String, String>) data.get("userLoginData");

        // Merges into the current entries instead of replacing them; a snapshot without this key
        // gives null here, and putAll then throws NullPointerException.
        this.userLoginData.putAll(userLoginData);
    }

}
