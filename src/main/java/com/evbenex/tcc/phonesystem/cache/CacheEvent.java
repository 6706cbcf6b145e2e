package com.evbenex.tcc.phonesystem.cache;

/**
 * A change a phone system reports to its PSCache through CacheEventHandler.handleCacheEvent.
 */
public abstract class CacheEvent {
}
