/*
 * Concrete Finesse agent data for UCCX, built through a staged builder whose interface types force
 * the extension number and then the username to be set first. getInstance hands out the builder
 * typed as UccxAgentDataExtensionNr. setExtensionNr returns it as UccxAgentDataUserUsername, and
 * setUserUsername returns it as UccxAgentDataCreator, which offers the remaining optional setters
 * and build. The builder collects references, and build passes them unchanged to the private
 * constructor, so the agent data shares the adapter's caches and maps instead of copying them.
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

import java.util.List;
import java.util.Map;

/**
 * T is fixed to List<String>, which matches the [initiator, target] values that CiscoUccxAdapter
 * stores.
 */
public class UccxAgentData extends FinesseAgentData<List<String>> {
    /**
     * Private, so instances come only from the builder. Each argument goes into the matching
     * inherited field, with userOriginalUsername stored as userUsername.
     */
    private UccxAgentData(String extensionNr,
                         String userOriginalUsername,
                         Map<String, CiscoFinesseCall> callsCache,
                         Map<String, Ccm.User> extensionCache,
                         Cache<String, String> notificationsCache,
                         CiscoFinesseConfig ciscoFinesseConfig,
                         PSEventListener psEventListener,
                         UserLoginMapper userLoginMapper,
                         Map<String, XmppClient> xmppClientMap,
                         PhoneSystemExecutorService executorService,
                         Ccm.User adminUser,
                         Map<String, FinesseConferenceDetails> conferenceData,
                         Map<String, List<String>> finesseBlindTransferData) {
        this.extensionNr = extensionNr;
        this.userUsername = userOriginalUsername;
        this.callsCache = callsCache;
        this.extensionCache = extensionCache;
        this.notificationsCache = notificationsCache;
        this.ciscoFinesseConfig = ciscoFinesseConfig;
        this.psEventListener = psEventListener;
        this.userLoginMapper = userLoginMapper;
        this.xmppClientMap = xmppClientMap;
        this.executorService = executorService;
        this.adminUser = adminUser;
        this.conferenceData = conferenceData;
        this.finesseBlindTransferData = finesseBlindTransferData;
    }


    /**
     * Returns the same inherited field; the override only restates the type with T bound.
     */
    @Override
    public Map<String, List<String>> getFinesseBlindTransferData() {
        return finesseBlindTransferData;
    }

    /**
     * Implements all three stage interfaces, but callers see only the interface returned at each
     * step, so the public API cannot skip the mandatory calls.
     */
    public static class UccxAgentDataBuilder implements UccxAgentDataExtensionNr, UccxAgentDataUserUsername, UccxAgentDataCreator {
        /**
         * Package-private fields that start as null. Anything never set reaches the agent data as
         * null.
         */
        String extensionNr;
        String userUsername;
        Map<String, CiscoFinesseCall> callsCache;
        Map<String, Ccm.User> extensionCache;
        Cache<String, String> notificationsCache;
        CiscoFinesseConfig ciscoFinesseConfig;
        PSEventListener psEventListener;
        UserLoginMapper userLoginMapper;
        Map<String, XmppClient> xmppClientMap;
        PhoneSystemExecutorService executorService;
        Ccm.User adminUser;
        Map<String, FinesseConferenceDetails> conferenceData;
        Map<String, List<String>> finesseBlindTransferData;

        /**
         * Private, so getInstance, which returns only the first stage, is the only entry point.
         */
        private UccxAgentDataBuilder() {
        }

        public static UccxAgentDataExtensionNr getInstance() {
            return new UccxAgentDataBuilder();
        }

        /**
         * First mandatory step. Returning the username stage hides every other setter until the
         * username is set.
         */
        @Override
        public UccxAgentDataUserUsername setExtensionNr(String extensionNr) {
            this.extensionNr = extensionNr;
            return this;
        }

        /**
         * Second mandatory step. After it, the optional setters and build become available.
         */
        @Override
        public UccxAgentDataCreator setUserUsername(String userUsername) {
            this.userUsername = userUsername;
            return this;
        }

        /**
         * The optional setters return the concrete builder, which the Creator interface accepts as
         * a covariant return. When called through the interface, they still yield a Creator.
         */
        @Override
        public UccxAgentDataBuilder setCallsCache(Map<String, CiscoFinesseCall> callsCache) {
            this.callsCache = callsCache;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setExtensionCache(Map<String, Ccm.User> extensionCache) {
            this.extensionCache = extensionCache;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setNotificationsCache(Cache<String, String> notificationsCache) {
            this.notificationsCache = notificationsCache;
            return this;
        }

        /**
         * Sets all three caches at once. A later single-cache setter overrides the matching one
         * and the reverse also holds, since the last call wins.
         */
        @Override
        public UccxAgentDataBuilder setCaches(Map<String, CiscoFinesseCall> callsCache, Map<String, Ccm.User> extensionCache, Cache<String, String> notificationsCache) {
            this.callsCache = callsCache;
            this.extensionCache = extensionCache;
            this.notificationsCache = notificationsCache;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
            this.ciscoFinesseConfig = ciscoFinesseConfig;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setPsEventListener(PSEventListener psEventListener) {
            this.psEventListener = psEventListener;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setUserLoginMapper(UserLoginMapper userLoginMapper) {
            this.userLoginMapper = userLoginMapper;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setXmppClientMap(Map<String, XmppClient> xmppClientMap) {
            this.xmppClientMap = xmppClientMap;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setExecutorService(PhoneSystemExecutorService executorService) {
            this.executorService = executorService;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setAdminUser(Ccm.User adminUser) {
            this.adminUser = adminUser;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setConferenceData(Map<String, FinesseConferenceDetails> conferenceData) {
            this.conferenceData = conferenceData;
            return this;
        }

        @Override
        public UccxAgentDataBuilder setFinesseBlindTransferData(Map<String, List<String>> finesseBlindTransferData) {
            this.finesseBlindTransferData = finesseBlindTransferData;
            return this;
        }

        /**
         * Each call creates a new instance from the current field values, so two builds from one
         * builder share the same map and cache references.
         */
        @Override
        public UccxAgentData build() {
            return new UccxAgentData(extensionNr,
                    userUsername,
                    callsCache,
                    extensionCache,
                    notificationsCache,
                    ciscoFinesseConfig,
                    psEventListener,
                    userLoginMapper,
                    xmppClientMap,
                    executorService,
                    adminUser,
                    conferenceData,
                    finesseBlindTransferData
            );
        }
    }

    /**
     * Stage interfaces: each one exposes only the next allowed call, which puts the required order
     * into the types.
     */
    public interface UccxAgentDataExtensionNr {
        UccxAgentDataUserUsername setExtensionNr(String extensionNr);
    }

    public interface UccxAgentDataUserUsername {
        UccxAgentDataCreator setUserUsername(String userUsername);
    }

    /**
     * Final stage: each setter may be called any number of times or not at all before build.
     */
    public interface UccxAgentDataCreator {
        UccxAgentDataCreator setCallsCache(Map<String, CiscoFinesseCall> callsCache);

        UccxAgentDataCreator setExtensionCache(Map<String, Ccm.User> extensionCache);

        UccxAgentDataCreator setNotificationsCache(Cache<String, String> notificationsCache);

        UccxAgentDataCreator setCaches(Map<String, CiscoFinesseCall> callsCache, Map<String, Ccm.User> extensionCache, Cache<String, String> notificationsCache);

        UccxAgentDataCreator setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig);

        UccxAgentDataCreator setPsEventListener(PSEventListener psEventListener);

        UccxAgentDataCreator setUserLoginMapper(UserLoginMapper userLoginMapper);

        UccxAgentDataCreator setXmppClientMap(Map<String, XmppClient> xmppClientMap);

        UccxAgentDataCreator setExecutorService(PhoneSystemExecutorService executorService);

        UccxAgentDataCreator setAdminUser(Ccm.User adminUser);

        UccxAgentDataCreator setConferenceData(Map<String, FinesseConferenceDetails> conferenceData);

        UccxAgentDataCreator setFinesseBlindTransferData(Map<String, List<String>> finesseBlindTransferData);

        UccxAgentData build();
    }
}
