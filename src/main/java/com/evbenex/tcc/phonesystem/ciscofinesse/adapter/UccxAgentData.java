/*
 * Holds the per-agent state for a UCCX Finesse agent and builds it through a staged builder that
 * forces the extension number and then the username to be set before anything else. Unlike the
 * UCCE variant, its blind-transfer map stores a List<String> per key, and the getter for that map
 * is not overridden here, so the FinesseAgentData version applies. The private constructor only
 * stores the references that build hands it in inherited fields.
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

import java.util.List;
import java.util.Map;

@SuppressWarnings({"unused"})
public class UccxAgentData extends FinesseAgentData<List<String>> {

    // Entry stage returned by getInstance; the only move from here sets the extension number.
    public interface UccxAgentDataExtensionNr {
        UccxAgentDataUserUsername setExtensionNr(String extensionNr);
    }

    // Middle stage: the username must be given before the creator stage opens up.
    public interface UccxAgentDataUserUsername {
        UccxAgentDataCreator setUserUsername(String userUsername);
    }

    // Open stage where every optional collaborator is set and build is called. Each setter returns
    // this same stage, so calls may come in any order or be repeated, and an omitted one leaves
    // its field null in the built agent.
    public interface UccxAgentDataCreator {
        UccxAgentDataCreator setCallsCache(Map<String, FinesseCall> callsCache);

        UccxAgentDataCreator setExtensionCache(Map<String, Ccm.User> extensionCache);

        UccxAgentDataCreator setNotificationsCache(Cache<String, String> notificationsCache);

        /**
         * Bundles the three cache setters; whichever of this or a single cache setter runs last
         * decides the stored value.
         */
        UccxAgentDataCreator setCaches(Map<String, FinesseCall> callsCache,
                                       Map<String, Ccm.User> extensionCache,
                                       Cache<String, String> notificationsCache);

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

    // A single mutable builder plays all three stage roles, and only the declared return types
    // steer the caller through them. The builder survives build unchanged, so a second build call
    // creates another agent over the very same objects.
    public static class UccxAgentDataBuilder implements UccxAgentDataExtensionNr,
                                                        UccxAgentDataUserUsername,
                                                        UccxAgentDataCreator {
        /**
         * Package-private builder state, null until set and read only by build.
         */
        String extensionNr;
        String userUsername;
        Map<String, FinesseCall> callsCache;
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
         * Hidden constructor, so every builder is obtained through getInstance and starts at the
         * extension stage.
         */
        private UccxAgentDataBuilder() {
        }

        public static UccxAgentDataExtensionNr getInstance() {
            return new UccxAgentDataBuilder();
        }

        @Override
        public UccxAgentDataUserUsername setExtensionNr(String extensionNr) {
            this.extensionNr = extensionNr;
            return this;
        }

        @Override
        public UccxAgentDataCreator setUserUsername(String userUsername) {
            this.userUsername = userUsername;
            return this;
        }

        /**
         * Returning the concrete builder type here is allowed because it is a subtype of
         * UccxAgentDataCreator.
         */
        @Override
        public UccxAgentDataBuilder setCallsCache(Map<String, FinesseCall> callsCache) {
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
         * Writes the same three fields as the individual cache setters.
         */
        @Override
        public UccxAgentDataBuilder setCaches(Map<String, FinesseCall> callsCache,
                                              Map<String, Ccm.User> extensionCache,
                                              Cache<String, String> notificationsCache) {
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
         * Arguments are passed by position and must follow the constructor's parameter order.
         * Since extensionNr and userUsername share the String type, a swap there would go
         * unnoticed by the compiler.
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
                                     finesseBlindTransferData);
        }
    }

    // Stores each argument by reference, so the agent shares the maps, caches and services with
    // whoever else holds them. The username parameter is named userOriginalUsername but lands in
    // userUsername.
    private UccxAgentData(String extensionNr,
                          String userOriginalUsername,
                          Map<String, FinesseCall> callsCache,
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
}
