/*
 * Holds one process-wide Guava cache of IVR data maps keyed by UCID. The first initCache creates
 * it lazily, and setCache can replace it as a whole. All four methods lock the same instance, so
 * reading, creating and swapping the cache reference never interleave; the cache itself handles
 * concurrent gets and puts.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The IVR data the custom IVR returned, by UCID, shared by every extension the call reaches (a
 * transferred or conferenced call asks the IVR only once) and handed to the HA peer in the
 * failover snapshot. Created when the custom IVR source is first used.
 */
public class IbmIvrCache {

    private static final IbmIvrCache instance = new IbmIvrCache();

    /**
     * Null until initCache or setCache runs, so getCache returns null before then.
     */
    private Cache<String, HashMap<Object, Object>> cache;

    private IbmIvrCache() {
    }

    public static IbmIvrCache getInstance() {
        return instance;
    }

    /**
     * Entries expire expiryMinutes after they were written. Does nothing when already created.
     */
    public synchronized void initCache(long expiryMinutes) {
        if (cache == null) {
            cache = CacheBuilder.newBuilder().expireAfterWrite(expiryMinutes, TimeUnit.MINUTES).build();
        }
    }

    public synchronized boolean isCacheNotInitialized() {
        return cache == null;
    }

    public synchronized Cache<String, HashMap<Object, Object>> getCache() {
        return cache;
    }

    /**
     * Replaces the cache together with its entries and expiry; once this is set, initCache leaves
     * it alone unless the value given was null.
     */
    public synchronized void setCache(Cache<String, HashMap<Object, Object>> cache) {
        this.cache = cache;
    }
}
