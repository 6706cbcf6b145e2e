/*
 * In-memory lookup store for phone-system state: it links usernames, extensions, agent statuses,
 * full users, reason codes, agent groups and allowed extensions. Cache events come in through
 * handleCacheEvent and are routed by type into the username-extension map or the two status maps.
 * The other maps are filled by direct calls or loaded from configuration properties. A status
 * event that has no extension is filed using the username-extension map, so the user's extension
 * mapping needs to arrive first. Only the extension-user and username-extension maps are saved and
 * restored through the snapshot methods.
 */
package com.evbenex.tcc.phonesystem.cache;

import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.snapshot.Snapshot;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.stateDb.model.IvrData;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSCache implements CacheEventHandler, Snapshot {

    /**
     * The logger is created for CacheEventHandler, so this class's log lines appear under that
     * name rather than PSCache.
     */
    private static final Logger logger = LoggerFactory.getLogger(CacheEventHandler.class);

    private PSStatusMapping psStatusMapping;
    // cache of agent ID - groups
    private final Map<String, Collection<AgentGroup>> agentIdGroupsMapping = new HashMap<>();
    /**
     * Username to extension; filled by UsernameExtensionCacheEvent and merged back in by
     * setSnapshot.
     */
    private final Map<String, String> usernameExtensionCache = new HashMap<>();
    /**
     * Latest status pair per agent name, written by putAgentStatus alongside extensionStatusCache.
     */
    private final Map<String, StatusReasonCodePair> userNameStatusCache = new HashMap<>();
    private final Map<String, StatusReasonCodePair> extensionStatusCache = new HashMap<>();
    /**
     * Extension number to full user; one user is stored once under each of its extensions.
     */
    private final Map<String, Ccm.User> extensionUserCache = new HashMap<>();
    /**
     * Reason to code, the inverse of reasonCodeReasons; addReasonCode keeps both maps in step, and
     * a reason given under two codes keeps only the later code here.
     */
    private final Map<String, String> reasonReasonCodes = new HashMap<>();
    private final Map<String, String> reasonCodeReasons = new HashMap<>();
    /**
     * Stays null until setUserDataAllowedList or loadAllowedCallData assigns it.
     */
    private List<CallData> userDataAllowedList;
    /**
     * Used as a set: every value is an empty string and only the keys are checked.
     */
    private final Map<String, String> allowedExtensions = new ConcurrentHashMap<>();

    @Override
    public void handleCacheEvent(CacheEvent e) {
        // Routes by runtime type; any other event type changes nothing and is only logged.
        if (e instanceof UsernameExtensionCacheEvent) {
            putExtensionAndUsername((UsernameExtensionCacheEvent) e);
        } else if (e instanceof AgentStatusCacheEvent) {
            putAgentStatus((AgentStatusCacheEvent) e);
        } else {
            logger.warn("Not supported cache event.");
        }
    }

    public PSStatusMapping getPsStatusMapping() {
        return psStatusMapping;
    }

    public void setPsStatusMapping(PSStatusMapping psStatusMapping) {
        this.psStatusMapping = psStatusMapping;
    }

    public void correlateAgentWithGroup(String agentId, Collection<AgentGroup> agentGroup) {
        agentIdGroupsMapping.put(agentId, agentGroup);
    }

    /**
     * @return Collection of AgentGroup object related to the agent with that ID or null
     */
    public Collection<AgentGroup> getGroupsByAgentId(String agentId) {
        return agentIdGroupsMapping.get(agentId);
    }

    void putExtensionAndUsername(UsernameExtensionCacheEvent e) {
        logger.info("Adding user {} with extension {} to usernameExtensionCache", e.getUserName(), e.getExtension());
        usernameExtensionCache.put(e.getUserName(), e.getExtension());
    }

    public String getExtensionByUsername(String username) {
        return usernameExtensionCache.get(username);
    }

    /**
     * Stores one status pair under the agent name and, where possible, under an extension, so it
     * can be looked up either way.
     */
    private void putAgentStatus(AgentStatusCacheEvent e) {
        String agent = e.getAgent();
        logger.info("Adding user {} with extension {} with status {}:{} to status cache", agent, e.getExtension(),
                e.getStatusReasonCodePair().getStatus(), e.getStatusReasonCodePair().getReasonCode());
        if (StringUtils.isNotEmpty(agent)) {
            userNameStatusCache.put(agent, e.getStatusReasonCodePair());
        }

        // An explicit extension wins; otherwise the extension is taken from
        // usernameExtensionCache. If both agent and extension are empty, nothing is stored.
        if (StringUtils.isNotEmpty(e.getExtension())) {
            extensionStatusCache.put(e.getExtension(), e.getStatusReasonCodePair());
        } else if (StringUtils.isNotEmpty(agent)) {
            // find extension by username
            String extension = getExtensionByUsername(agent);
            extensionStatusCache.put(extension, e.getStatusReasonCodePair());
        }
    }

    public StatusReasonCodePair getStatusByExtension(String extension) {
        return extensionStatusCache.get(extension);
    }
    public StatusReasonCodePair getStatusByAgent(String username) {
        return userNameStatusCache.get(username);
    }

    /**
     * Registers the user under each extension number and replaces whatever user was there before;
     * a user with no extensions changes nothing. Errors are logged, not thrown.
     */
    public void updateUserCache(Ccm.User user) {
        try {
            if (user == null) {
                logger.error("Not able to update extension - user cache. Reason: user is null");
                return;
            }

            for (Ccm.Extension extension : user.getExtensionsList()) {
                String extensionNumber = extension.getNumber();
                extensionUserCache.put(extensionNumber, user);
                logger.info("Updating user {} with extension {} to extensionUserCache", user.getUsername(), extensionNumber);
            }
        } catch (Exception e) {
            logger.error("Not able to update cache, for user {}.", user, e);
        }
    }
    /**
     * Unlike updateUserCache, this keeps IVR details from the user already cached under each
     * extension when the new user carries none.
     */
    public void updateUserCacheWithIvrData(Ccm.User newUser) {
        try {
            if (newUser == null) {
                logger.error("Not able to update extension - newUser cache. Reason: newUser is null");
                return;
            }

            if (newUser.getExtensionsCount() <= 0) {
                logger.warn("updateUserCacheWithIvrData: will not add user to extensionUserCache because the user doesn't contain any extension!");
                return;
            }

            for (Ccm.Extension extension : newUser.getExtensionsList()) {
                String extensionNumber = extension.getNumber();
                Ccm.User oldUser = extensionUserCache.get(extensionNumber);
                // newUser is reassigned, so the merged result for one extension feeds the next.
                // With extensions 100 and 200, the user is first merged with the old entry at 100,
                // and that result is then merged with the old entry at 200.
                newUser = calculateUserWithIvrData(oldUser, newUser);
                extensionUserCache.put(extensionNumber, newUser);
                logger.info("Updating newUser {} with extension {} to extensionUserCache", newUser.getUsername(), extensionNumber);
            }
        } catch (Exception e) {
            logger.error("Not able to update cache, for newUser {}.", newUser, e);
        }
    }

    /**
     * Returns newUser unchanged unless the cached user has IVR details and the new user has none.
     */
    private Ccm.User calculateUserWithIvrData(Ccm.User oldUser, Ccm.User newUser) {
        if (oldUser == null) {
            return newUser;
        }

        IvrData oldIvrData = createIvrData(oldUser);
        IvrData newIvrData = createIvrData(newUser);

        // Example: old details {username: a, language: en} and new details {x: 1} give {username:
        // a, language: en, x: 1}. If the new user has language only, newIvrData is not null, so
        // the old username is not carried over.
        if (newIvrData == null && oldIvrData != null) {
            // The new user carries neither "username" nor "language", so the old IVR details are
            // copied over. New entries keep their values over old ones under the same key.
            return newUser.toBuilder().putAllUserDetailMap(oldUser.getUserDetailMapMap())
                    .putAllUserDetailMap(newUser.getUserDetailMapMap()).build();
        } else {
            return newUser;
        }
    }

    /**
     * Returns null only when both the "username" and "language" detail keys are absent; either one
     * alone is enough to build IvrData.
     */
    private IvrData createIvrData(Ccm.User user) {
        Map<String, String>  userDetailMap = user.getUserDetailMapMap();
        String ivrUserName = userDetailMap.get("username");
        String ivrLanguage = userDetailMap.get("language");
        if (ivrUserName == null && ivrLanguage == null) {
            return null;
        } else {
            return new IvrData(ivrLanguage, ivrUserName);
        }
    }

    public Ccm.User getUserByExtension(String extension) {
        return extensionUserCache.get(extension);
    }
    public void addReasonCode(String reasonCode, String reason) {
        reasonCodeReasons.put(reasonCode, reason);
        reasonReasonCodes.put(reason, reasonCode);
    }

    public String getReasonByReasonCode(String reasonCode) {
        return reasonCodeReasons.get(reasonCode);
    }

    public String getReasonCodeByReason(String reason) {
        return reasonReasonCodes.get(reason);
    }

    public void setUserDataAllowedList(List<CallData> userDataAllowedList) {
        this.userDataAllowedList = userDataAllowedList;
    }

    public List<CallData> getUserDataAllowedList() {
        return userDataAllowedList;
    }

    /**
     * Reads the property "<configurationPrefix>.userdata.allow.list". A missing or empty value
     * leaves the current list as it is.
     */
    public void loadAllowedCallData(Properties config, PhoneSystem.PHONE_SYSTEM phoneSystem) {
        String fieldName = phoneSystem.configurationPrefix + ".userdata.allow.list";
        String fieldValue = config.getProperty(fieldName);

        if (StringUtils.isEmpty(fieldValue)) {
            return;
        }

        try {
            // The preferred format is a JSON array of objects with key, value and source fields.
            JsonArray jsonArray = new JsonArray(fieldValue);

            List<CallData> callDataList = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject callDataJson = jsonArray.getJsonObject(i);

                String key = callDataJson.getString("key");
                String value = callDataJson.getString("value");
                String source = callDataJson.getString("source");
                CallData.CallDataSource sourceEnum = null;

                if (StringUtils.isNotEmpty(source)) {
                    try {
                        // An unknown source name is logged, and the entry is still added with a
                        // null source.
                        sourceEnum = CallData.CallDataSource.valueOf(source);
                    } catch (IllegalArgumentException e) {
                        logger.error("Unknown call data source: {}", source);
                    }
                }
                callDataList.add(new CallData(key, value, sourceEnum));
            }

            setUserDataAllowedList(callDataList);
        } catch (DecodeException ex) {
            logger.info("{} is not a valid json array, will load as a simple list", fieldName);
            setUserDataAllowedList(Arrays.stream(fieldValue.split(";")).map(key -> new CallData(key, "")).collect(Collectors.toList()));
        }
    }

    /**
     * Also registers the extension with StateTracker for monitoring; entries are never removed
     * here.
     */
    public void addToAllowedExtensions(String extension) {
        allowedExtensions.put(extension, "");
        StateTracker.addMonitoredExtension(extension);
    }

    public boolean isExtensionAllowed(String extension) {
        return allowedExtensions.containsKey(extension);
    }

    @Override
    public byte[] getSnapshot() {
        // Only these two maps go into the snapshot. Statuses, reason codes, groups and allowed
        // extensions are not saved.
        Map<String, Object> container = new HashMap<>();
        container.put("extensionUserCache", extensionUserCache);
        container.put("usernameExtensionCache", usernameExtensionCache);
        return toByte(container);
    }

    @Override
    public void setSnapshot(Map<String, Object> data) throws ClassCastException {
        Map<String, Ccm.User> extensionUserCache = (Map<String, Ccm.User>) data.get("extensionUserCache");
        this.extensionUserCache.putAll(extensionUserCache);
        Map<String, String> usernameExtensionCache = (Map<String, String>) data.get("usernameExtensionCache");
        this.usernameExtensionCache.putAll(usernameExtensionCache);
    }
}
