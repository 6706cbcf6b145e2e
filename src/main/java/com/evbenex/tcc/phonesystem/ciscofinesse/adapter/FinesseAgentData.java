/*
 * Abstract base that holds one agent's identity together with the shared caches and services used
 * for Finesse call handling. Subclasses fill the protected fields, and the public getters only
 * read them. The getters return the field references themselves, so a caller that changes a
 * returned map or cache changes the state every holder of that reference sees. The type parameter
 * T is only the value type of the String-keyed blind transfer map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

/**
 * No constructor or setter is declared, so every field stays null until a subclass assigns it.
 */
public abstract class FinesseAgentData<T> {

    protected String extensionNr;
    protected String userUsername;
    /**
     * Finesse calls keyed by a String; callers reach this map directly through the getter below.
     */
    protected Map<String, FinesseCall> callsCache;
    /**
     * Maps a String key to a cached user record; the key format is set wherever the map is filled.
     */
    protected Map<String, Ccm.User> extensionCache;
    /**
     * A Guava cache of string pairs, so its entries may be evicted or expire according to how it
     * was built.
     */
    protected Cache<String, String> notificationsCache;
    protected CiscoFinesseConfig ciscoFinesseConfig;
    protected PSEventListener psEventListener;
    protected UserLoginMapper userLoginMapper;
    /**
     * XMPP clients keyed by a String, handed out unchanged by the getter.
     */
    protected Map<String, XmppClient> xmppClientMap;
    protected PhoneSystemExecutorService executorService;
    protected Ccm.User adminUser;
    protected Map<String, FinesseConferenceDetails> conferenceData;
    /**
     * Per-key blind transfer data of type T, with no further typing imposed here.
     */
    protected Map<String, T> finesseBlindTransferData;

    public String getExtensionNr() {
        return extensionNr;
    }

    public String getUserUsername() {
        return userUsername;
    }

    public Map<String, FinesseCall> getCallsCache() {
        return callsCache;
    }

    public CiscoFinesseConfig getCiscoFinesseConfig() {
        return ciscoFinesseConfig;
    }

    public Map<String, Ccm.User> getExtensionCache() {
        return extensionCache;
    }

    public Cache<String, String> getNotificationsCache() {
        return notificationsCache;
    }

    public PSEventListener getPsEventListener() {
        return psEventListener;
    }

    public UserLoginMapper getUserLoginMapper() {
        return userLoginMapper;
    }

    public Map<String, XmppClient> getXmppClientMap() {
        return xmppClientMap;
    }

    public PhoneSystemExecutorService getExecutorService() {
        return executorService;
    }

    public Ccm.User getAdminUser() {
        return adminUser;
    }

    public Map<String, FinesseConferenceDetails> getConferenceData() {
        return conferenceData;
    }

    public Map<String, T> getFinesseBlindTransferData() {
        return finesseBlindTransferData;
    }

    /**
     * Builds its text from every field, calling toString on the maps and caches, so the output
     * grows with their contents and shows every cached call and user.
     */
    @Override
    public String toString() {
        return "FinesseAgentData{" +
                "extensionNr='" + extensionNr + '\'' +
                ", userUsername='" + userUsername + '\'' +
                ", callsCache=" + callsCache +
                ", extensionCache=" + extensionCache +
                ", notificationsCache=" + notificationsCache +
                ", ciscoFinesseConfig=" + ciscoFinesseConfig +
                ", psEventListener=" + psEventListener +
                ", userLoginMapper=" + userLoginMapper +
                ", xmppClientMap=" + xmppClientMap +
                ", executorService=" + executorService +
                ", adminUser=" + adminUser +
                ", conferenceData=" + conferenceData +
                ", finesseBlindTransferData=" + finesseBlindTransferData +
                '}';
    }
}
