/*
 * Abstract bundle of what an agent's Finesse authentication handler needs: the agent's extension
 * and username, shared call, extension and notification caches, configuration, event listener,
 * XMPP clients, executor, admin user, conference data and blind-transfer data. There is no
 * constructor or setter here, so subclasses fill the protected fields directly, and callers get
 * only getters. T is the value type of the blind-transfer map, which lets each phone-system
 * variant choose its own record shape.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

public abstract class FinesseAgentData<T> {

    protected String extensionNr;
    protected String userUsername;
    protected Map<String, CiscoFinesseCall> callsCache;
    protected Map<String, Ccm.User> extensionCache;
    protected Cache<String, String> notificationsCache;
    protected CiscoFinesseConfig ciscoFinesseConfig;
    protected PSEventListener psEventListener;
    protected UserLoginMapper userLoginMapper;
    protected Map<String, XmppClient> xmppClientMap;
    protected PhoneSystemExecutorService executorService;
    protected Ccm.User adminUser;
    protected Map<String, FinesseConferenceDetails> conferenceData;
    /**
     * In the UCCX subclass the keys are caller numbers and each value is an initiator/target pair.
     */
    protected Map<String, T> finesseBlindTransferData;

    public String getExtensionNr() {
        return extensionNr;
    }

    public String getUserUsername() {
        return userUsername;
    }

    public Map<String, CiscoFinesseCall> getCallsCache() {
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
     * Prints every field, including full map contents and the admin user, under the label
     * FinesseAuthenticationData rather than the class name. A large calls cache makes this output
     * long.
     */
    @Override
    public String toString() {
        return "FinesseAuthenticationData{" +
                "extensionNr='" + extensionNr + '\'' +
                ", userUsername='" + userUsername + '\'' +
                ", callsCache=" + callsCache +
                ", ciscoFinesseConfig=" + ciscoFinesseConfig +
                ", extensionCache=" + extensionCache +
                ", notificationsCache=" + notificationsCache +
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
