/*
 * Single-method callback that receives each CacheEvent a phone system reports.
 */
package com.evbenex.tcc.phonesystem.cache;

/**
 * Takes the cache events of a phone system.
 */
public interface CacheEventHandler {

    void handleCacheEvent(CacheEvent e);
}
