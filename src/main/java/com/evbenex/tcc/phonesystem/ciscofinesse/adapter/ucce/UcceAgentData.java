/*
 * Holds the per-agent state a UCCE deployment needs: the agent's extension and username, the
 * shared call, extension and notification caches, configuration, event listener, login mapper,
 * XMPP clients, executor, admin user, and the conference and blind-transfer maps. The constructor
 * is private, so instances come only from the nested builder. Its staged interfaces force a fixed
 * call order: getInstance, then setExtensionNr, then setUserUsername, then any of the optional
 * setters in any order, then build. The constructor assigns each parameter directly, so the built
 * object shares the very maps and caches handed to the builder with every other holder of those
 * references.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.ucce;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.FinesseAgentData;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

public class UcceAgentData extends FinesseAgentData<UcceBlindTransferDetails> {

    private UcceAgentData(final String extensionNr,
                         final String userOriginalUsername,
                         final Map<String, CiscoFinesseCall> callsCache,
                         final Map<String, Ccm.User> extensionCache,
                         final Cache<String, String> notificationsCache,
                         final CiscoFinesseConfig ciscoFinesseConfig,
                         final PSEventListener psEventListener,
                         final UserLoginMapper userLoginMapper,
                         final Map<String, XmppClient> xmppClientMap,
                         final PhoneSystemExecutorService executorService,
                         final Ccm.User adminUser,
                          final Map<String, FinesseConferenceDetails> conferenceData,
                          final Map<String, UcceBlindTransferDetails> finesseBlindTransferData
    ) {
        this.extensionNr = extensionNr;
        // The username given to the builder is stored unchanged in the userUsername field.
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
     * Narrows the inherited accessor to the UCCE-specific blind-transfer detail type, returning
     * the same map that was passed in at build time.
     */
    @Override
    public Map<String, UcceBlindTransferDetails> getFinesseBlindTransferData() {
        return finesseBlindTransferData;
    }

    /**
     * One mutable object plays all three stage roles; the stage interfaces only control which
     * setters the caller can see at each step.
     */
    public static class UcceAgentDataBuilder implements UcceAgentDataExtensionNr, UcceAgentDataUserUsername, UcceAgentDataCreator {
        /**
         * Package-private fields hold values until build; any optional value never set reaches the
         * constructor as null.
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
        Map<String, UcceBlindTransferDetails> finesseBlindTransferData;

        /**
         * Private so that getInstance is the only entry point and callers start at the extension
         * stage.
         */
        private UcceAgentDataBuilder() {

        }

        /**
         * The declared return type exposes only setExtensionNr, so the username stage and the
         * optional setters cannot be reached before an extension is given.
         */
        public static UcceAgentDataExtensionNr getInstance() {
            return new UcceAgentDataBuilder();
        }

        @Override
        public UcceAgentDataUserUsername setExtensionNr(String extensionNr) {
            this.extensionNr = extensionNr;

            return this;
        }

        @Override
        public UcceAgentDataCreator setUserUsername(String userUsername) {
            this.userUsername = userUsername;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setCallsCache(Map<String, CiscoFinesseCall> callsCache) {
            this.callsCache = callsCache;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setExtensionCache(Map<String, Ccm.User> extensionCache) {
            this.extensionCache = extensionCache;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setNotificationsCache(Cache<String, String> notificationsCache) {
            this.notificationsCache = notificationsCache;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setCaches(Map<String, CiscoFinesseCall> callsCache, Map<String, Ccm.User> extensionCache, Cache<String, String> notificationsCache) {
            this.callsCache = callsCache;
            this.extensionCache = extensionCache;
            this.notificationsCache = notificationsCache;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig) {
            this.ciscoFinesseConfig = ciscoFinesseConfig;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setPsEventListener(PSEventListener psEventListener) {
            this.psEventListener = psEventListener;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setUserLoginMapper(UserLoginMapper userLoginMapper) {
            this.userLoginMapper = userLoginMapper;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setXmppClientMap(Map<String, XmppClient> xmppClientMap) {
            this.xmppClientMap = xmppClientMap;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setExecutorService(PhoneSystemExecutorService executorService) {
            this.executorService = executorService;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setAdminUser(Ccm.User adminUser) {
            this.adminUser = adminUser;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setConferenceData(Map<String, FinesseConferenceDetails> conferenceData) {
            this.conferenceData = conferenceData;

            return this;
        }

        @Override
        public UcceAgentDataBuilder setFinesseBlindTransferData(Map<String, UcceBlindTransferDetails> finesseBlindTransferData) {
            this.finesseBlindTransferData = finesseBlindTransferData;

            return this;
        }

        @Override
        public UcceAgentData build() {
            return new UcceAgentData(extensionNr, userUsername, callsCache, extensionCache, notificationsCache,
                    ciscoFinesseConfig, psEventListener, userLoginMapper, xmppClientMap, executorService,
                    adminUser, conferenceData, finesseBlindTransferData
            );
        }
    }

    /**
     * First stage: only the extension number can be supplied.
     */
    public interface UcceAgentDataExtensionNr {
        UcceAgentDataUserUsername setExtensionNr(String extensionNr);
    }

    /**
     * Second stage: only the username can be supplied, and it leads to the final stage.
     */
    public interface UcceAgentDataUserUsername {
        UcceAgentDataCreator setUserUsername(String userUsername);
    }

    /**
     * Final stage: all setters here are optional and chainable, and build ends the chain.
     */
    public interface UcceAgentDataCreator {
        UcceAgentDataCreator setCallsCache(Map<String, CiscoFinesseCall> callsCache);
        UcceAgentDataCreator setExtensionCache(Map<String, Ccm.User> extensionCache);
        UcceAgentDataCreator setNotificationsCache(Cache<String, String> notificationsCache);
        UcceAgentDataCreator setCaches(Map<String, CiscoFinesseCall> callsCache,
                                                        Map<String, Ccm.User> extensionCache,
                                                        Cache<String, String> notificationsCache);
        UcceAgentDataCreator setCiscoFinesseConfig(CiscoFinesseConfig ciscoFinesseConfig);

        UcceAgentDataCreator setPsEventListener(PSEventListener psEventListener);
        UcceAgentDataCreator setUserLoginMapper(UserLoginMapper userLoginMapper);
        UcceAgentDataCreator setXmppClientMap(Map<String, XmppClient> xmppClientMap);
        UcceAgentDataCreator setExecutorService(PhoneSystemExecutorService executorService);
        UcceAgentDataCreator setAdminUser(Ccm.User adminUser);
        UcceAgentDataCreator setConferenceData(Map<String, FinesseConferenceDetails> conferenceData);
        UcceAgentDataCreator setFinesseBlindTransferData(Map<String, UcceBlindTransferDetails> finesseBlindTransferData);

        UcceAgentData build();
    }
}
