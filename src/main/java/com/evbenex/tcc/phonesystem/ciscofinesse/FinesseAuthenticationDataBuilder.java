/*
 * Collects the collaborators for a FinesseAuthenticationData through chained setters and copies
 * them into a new instance on build(). Extension number and username are fixed at construction and
 * passed on to the data object's constructor. Every other field is optional, and any field never
 * supplied reaches the data object as null. Each setter returns this, so calls can be chained in
 * any order, and a later call for the same field replaces the earlier value.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

public class FinesseAuthenticationDataBuilder {
    private Map<String, CiscoFinesseCall> callsCache;
    private Map<String, Ccm.User> conferenceUsers;
    private Map<String, Integer> consultHeldCounter;
    private CiscoFinesseConfig ciscoFinesseConfig;
    private Map<String, Ccm.User> extensionCache;
    private Cache<String, String> notificationsCache;
    private PSEventListener psEventListener;
    private UserLoginMapper userLoginMapper;
    private Map<String, XmppClient> xmppClientMap;
    /**
     * Final, so every object this builder produces carries the same username and extension number.
     */
    private final String username;
    private final String extensionNr;

    public FinesseAuthenticationDataBuilder(String extensionNr, String username) {
        this.extensionNr = extensionNr;
        this.username = username;
    }

    /**
     * Each call creates a new data object, but the maps and cache are handed over by reference, so
     * two objects built from this builder share the same instances and see each other's entries.
     */
    public FinesseAuthenticationData build() {
        FinesseAuthenticationData finesseAuthenticationData = new FinesseAuthenticationData(extensionNr, username);
        finesseAuthenticationData.setCallsCache(callsCache);
        finesseAuthenticationData.setExtensionCache(extensionCache);
        finesseAuthenticationData.setNotificationsCache(notificationsCache);
        finesseAuthenticationData.setConferenceUsers(conferenceUsers);
        finesseAuthenticationData.setCiscoFinesseConfig(ciscoFinesseConfig);
        finesseAuthenticationData.setConsultHeldCounter(consultHeldCounter);
        finesseAuthenticationData.setPsEventListener(psEventListener);
        finesseAuthenticationData.setUserLoginMapper(userLoginMapper);
        finesseAuthenticationData.setXmppClientMap(xmppClientMap);
        return finesseAuthenticationData;
    }

    public FinesseAuthenticationDataBuilder buildCallsCache(Map<String, CiscoFinesseCall> callsCache) {
        this.callsCache = callsCache;
        return this;
    }

    /**
     * The handler reads this map to find a user still logged in on the extension before logging a
     * new one in.
     */
    public FinesseAuthenticationDataBuilder buildExtensionsCache(Map<String, Ccm.User> extensionCache) {
        this.extensionCache = extensionCache;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildNotificationsCache(Cache<String, String> notificationsCache) {
        this.notificationsCache = notificationsCache;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildConsultHeldCounter(Map<String, Integer> consultHeldCounter) {
        this.consultHeldCounter = consultHeldCounter;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildConferenceUsers(Map<String, Ccm.User> conferenceUsers) {
        this.conferenceUsers = conferenceUsers;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
        this.ciscoFinesseConfig = ciscoFinesseConfig;
        return this;
    }

    /**
     * The handler passes its agentlogin and agentlogout events to this listener.
     */
    public FinesseAuthenticationDataBuilder buildEventListener(PSEventListener psEventListener) {
        this.psEventListener = psEventListener;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildUserLoginMapper(UserLoginMapper userLoginMapper) {
        this.userLoginMapper = userLoginMapper;
        return this;
    }

    public FinesseAuthenticationDataBuilder buildXmppClientMap(Map<String, XmppClient> xmppClientMap) {
        this.xmppClientMap = xmppClientMap;
        return this;
    }

    /**
     * Sets the same three fields as buildCallsCache, buildExtensionsCache and
     * buildNotificationsCache. Whichever call comes last wins, so calling this after one of those
     * overwrites its value, even with null.
     */
    public FinesseAuthenticationDataBuilder buildCaches(Map<String, CiscoFinesseCall> callsCache, Map<String, Ccm.User> extensionCache, Cache<String, String> notificationsCache) {
        this.callsCache = callsCache;
        this.extensionCache = extensionCache;
        this.notificationsCache = notificationsCache;
        return this;
    }
}
