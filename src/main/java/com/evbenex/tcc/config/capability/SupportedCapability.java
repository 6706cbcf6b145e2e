package com.evbenex.tcc.config.capability;

/**
 * A capability a phone system may support. toString gives its JSON name.
 */
public interface SupportedCapability {
}
