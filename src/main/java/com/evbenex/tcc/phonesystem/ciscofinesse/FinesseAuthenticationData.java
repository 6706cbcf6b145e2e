/*
 * Carries the state one extension's Finesse login session works on: the extension number and login
 * username, fixed by the constructor, and the shared caches, configuration, event listener, login
 * mapper and XMPP client map, which stay null until their setters run.
 * FinesseAuthenticationDataBuilder fills it in, and FinesseAuthenticationHandler reads the
 * package-private fields directly as well as through the getters. Getters return the stored map
 * and cache objects themselves, not copies, so a change made through one holder is seen by every
 * holder of the same instance.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

public class FinesseAuthenticationData {
    /**
     * Key under which this session's entries are stored in both extensionCache and xmppClientMap.
     */
    String extensionNr;
    /**
     * Username recorded against the Finesse user id in userLoginMapper during login; it need not
     * match the username of the user passed to loginAgent.
     */
    String originalUserUsername;
    Map<String, CiscoFinesseCall> callsCache;
    Map<String, Ccm.User> conferenceUsers;
    CiscoFinesseConfig ciscoFinesseConfig;
    Map<String, Integer> consultHeldCounter;
    /**
     * Maps an extension number to the user logged in on it; the handler adds an entry only after
     * both logins succeed and removes it on logout.
     */
    Map<String, Ccm.User> extensionCache;
    Cache<String, String> notificationsCache;
    PSEventListener psEventListener;
    UserLoginMapper userLoginMapper;
    /**
     * Maps an extension number to its XMPP client; the handler writes it alongside extensionCache
     * and clears it on logout.
     */
    Map<String, XmppClient> xmppClientMap;

    /**
     * Only these two fields are set here; every other field is null until its setter is called.
     */
    public FinesseAuthenticationData(String extensionNr, String username) {
        this.extensionNr = extensionNr;
        this.originalUserUsername = username;
    }

    public Map<String, CiscoFinesseCall> getCallsCache() {
        return callsCache;
    }

    public void setCallsCache(Map<String, CiscoFinesseCall> callsCache) {
        this.callsCache = callsCache;
    }

    public Map<String, Ccm.User> getConferenceUsers() {
        return conferenceUsers;
    }

    public void setConferenceUsers(Map<String, Ccm.User> conferenceUsers) {
        this.conferenceUsers = conferenceUsers;
    }

    public Map<String, Integer> getConsultHeldCounter() {
        return consultHeldCounter;
    }

    public void setConsultHeldCounter(Map<String, Integer> consultHeldCounter) {
        this.consultHeldCounter = consultHeldCounter;
    }

    public CiscoFinesseConfig getCiscoFinesseConfig() {
        return ciscoFinesseConfig;
    }

    public void setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
        this.ciscoFinesseConfig = ciscoFinesseConfig;
    }

    public Map<String, Ccm.User> getExtensionCache() {
        return extensionCache;
    }

    public void setExtensionCache(Map<String, Ccm.User> extensionCache) {
        this.extensionCache = extensionCache;
    }

    public Cache<String, String> getNotificationsCache() {
        return notificationsCache;
    }

    public void setNotificationsCache(Cache<String, String> notificationsCache) {
        this.notificationsCache = notificationsCache;
    }

    public PSEventListener getPsEventListener() {
        return psEventListener;
    }

    public void setPsEventListener(PSEventListener psEventListener) {
        this.psEventListener = psEventListener;
    }

    public UserLoginMapper getUserLoginMapper() {
        return userLoginMapper;
    }

    public void setUserLoginMapper(UserLoginMapper userLoginMapper) {
        this.userLoginMapper = userLoginMapper;
    }

    public Map<String, XmppClient> getXmppClientMap() {
        return xmppClientMap;
    }

    public void setXmppClientMap(Map<String, XmppClient> xmppClientMap) {
        this.xmppClientMap = xmppClientMap;
    }
}
