/*
 * Immutable pairing of a username with an extension; a cache keeps it so that later status events
 * without an extension can be matched.
 */
package com.evbenex.tcc.phonesystem.cache;

/**
 * The agent with this username now works on this extension.
 */
public class UsernameExtensionCacheEvent extends CacheEvent {

    private final String userName;
    private final String extension;

    public UsernameExtensionCacheEvent(String userName, String extension) {
        this.userName = userName;
        this.extension = extension;
    }

    public String getUserName() {
        return userName;
    }

    public String getExtension() {
        return extension;
    }
}
