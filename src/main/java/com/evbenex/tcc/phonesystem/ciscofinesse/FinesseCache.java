/*
 * Keeps process-wide reason-code maps in static fields: one general map and one map per user name.
 * Setters ignore null or empty input, so existing entries survive, and getters hand out read-only
 * views.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class FinesseCache {

    private static Map<String, String> userReasonCodesCache = new HashMap<>();
    private static final Map<String, Map<String, String>> userReasonCodesCacheForGivenUser = new HashMap<>();

    public static Map<String, String> getUserReasonCodesCache() {
        return Collections.unmodifiableMap(userReasonCodesCache);
    }

    public static void setUserReasonCodesCache(Map<String, String> userReasonCodes) {
        if (MapUtils.isNotEmpty(userReasonCodes)) {
            // Stores the caller's map itself, not a copy, so later changes to it show through the
            // getter and are affected by clearUserReasonCodeCaches.
            FinesseCache.userReasonCodesCache = userReasonCodes;
        }
    }

    /**
     * Returns an empty map when no user has entries, when the name is unknown, or when that user's
     * map is empty.
     */
    public static Map<String, String> getUserReasonCodesCacheForGivenUser(String userName) {
        if (MapUtils.isEmpty(userReasonCodesCacheForGivenUser)) {
            return Collections.emptyMap();
        }
        Map<String, String> reasonCodesForUser = userReasonCodesCacheForGivenUser.get(userName);
        if (MapUtils.isEmpty(reasonCodesForUser)) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(reasonCodesForUser);
    }

    /**
     * A repeated user name replaces that user's earlier map.
     */
    public static void setUserReasonCodesCacheForGivenUser(String userName, Map<String, String> userReasonCodes) {
        if (StringUtils.isNotEmpty(userName) && MapUtils.isNotEmpty(userReasonCodes)) {
            FinesseCache.userReasonCodesCacheForGivenUser.put(userName, userReasonCodes);
        }
    }

    public static void clearUserReasonCodeCaches() {
        FinesseCache.userReasonCodesCache.clear();
        FinesseCache.userReasonCodesCacheForGivenUser.clear();
    }
}
