/*
 * Holds the per-agent state for a UCCE Finesse agent (its extension, username, and the caches,
 * config and services it works with) and fills it through a staged builder.
 * UcceAgentDataBuilder.getInstance hands out only the first stage, so a caller must set the
 * extension number, then the username, before the other setters and build can be reached. build
 * passes every collected reference to the private constructor, which stores them in fields
 * inherited from FinesseAgentData. The blind-transfer map holds UcceBlindTransferDetails values
 * and is exposed through the getFinesseBlindTransferData override.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.google.common.cache.Cache;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

@SuppressWarnings({"unused"})
public class UcceAgentData extends FinesseAgentData<UcceBlindTransferDetails> {

    // First builder stage; its only method returns the username stage, so the compiler rejects any
    // chain that skips the extension number.
    public interface UcceAgentDataExtensionNr {
        UcceAgentDataUserUsername setExtensionNr(String extensionNr);
    }

    // Second stage; setting the username is the only way to reach the creator stage, where the
    // optional collaborators and build live.
    public interface UcceAgentDataUserUsername {
        UcceAgentDataCreator setUserUsername(String userUsername);
    }

    // Final stage: each setter returns this stage again, so they can be chained in any order or
    // called more than once (the last value wins). Any of them can be left out, in which case
    // build passes null for that field.
    public interface UcceAgentDataCreator {
        UcceAgentDataCreator setCallsCache(Map<String, FinesseCall> callsCache);

        UcceAgentDataCreator setExtensionCache(Map<String, Ccm.User> extensionCache);

        UcceAgentDataCreator setNotificationsCache(Cache<String, String> notificationsCache);

        /**
         * Sets all three caches in one call, overwriting values given earlier through
         * setCallsCache, setExtensionCache or setNotificationsCache; a later single setter
         * overwrites this in turn.
         */
        UcceAgentDataCreator setCaches(Map<String, FinesseCall> callsCache,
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

    // One mutable object implements all three stage interfaces, and the interfaces alone enforce
    // the order, since every stage method just assigns a field and returns this. build does not
    // reset the builder, so calling it twice gives two agents that share the same references.
    public static class UcceAgentDataBuilder implements UcceAgentDataExtensionNr,
                                                        UcceAgentDataUserUsername,
                                                        UcceAgentDataCreator {
        /**
         * Package-private fields that start as null and match the constructor parameters one to
         * one.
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
        Map<String, UcceBlindTransferDetails> finesseBlindTransferData;

        /**
         * Private, so getInstance is the only entry point and every chain starts at the extension
         * stage.
         */
        private UcceAgentDataBuilder(){
        }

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

        /**
         * The creator-stage setters declare the concrete builder as their return type, which still
         * satisfies the interface's UcceAgentDataCreator return type through covariant overriding.
         */
        @Override
        public UcceAgentDataBuilder setCallsCache(Map<String, FinesseCall> callsCache) {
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

        /**
         * Assigns the three fields exactly as the single setters do, so passing null for one of
         * them clears it.
         */
        @Override
        public UcceAgentDataBuilder setCaches(Map<String, FinesseCall> callsCache,
                                              Map<String, Ccm.User> extensionCache,
                                              Cache<String, String> notificationsCache) {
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

        /**
         * Arguments are passed by position, so this list must match the constructor's order.
         * extensionNr and userUsername are both String, so swapping them would compile without
         * error and mix up extension and username.
         */
        @Override
        public UcceAgentData build() {
            return new UcceAgentData(extensionNr,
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
    
    // The username arrives as userOriginalUsername and is stored in userUsername. Nothing is
    // copied: the agent works on the same map and cache objects the builder received, so changes
    // made through any other holder of those objects are visible here.
    private UcceAgentData(String extensionNr,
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
                          Map<String, UcceBlindTransferDetails> finesseBlindTransferData) {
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

    // Returns the stored map itself rather than a copy, so UcceAuthenticationHandler's cleanup
    // removes entries from the shared map directly.
    @Override
    public Map<String, UcceBlindTransferDetails> getFinesseBlindTransferData() {
        return finesseBlindTransferData;
    }
}
