/*
 * Gives static access to the configured phone system's internal-number check.
 */
package com.evbenex.tcc.phonesystem;

/**
 * Tells internal numbers from external ones for code that has no PhoneSystem at hand: it asks the
 * configured phone system, which knows its extensions and the "phonesystem.internal.phone.identifier"
 * pattern.
 */
public class PSInternalIdentifier {

    private PSInternalIdentifier() {
    }

    public static boolean isInternal(String phoneNumber) {
        // The phone system is looked up again on every call, so this needs PhoneSystemManager to
        // have a configured phone system.
        return PhoneSystemManager.getInstance().getConfiguredPhoneSystems().isInternal(phoneNumber);
    }
}
