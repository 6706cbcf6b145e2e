package com.evbenex.tcc.phonesystem;

public class PhoneSystemProperties {

    /**
     * Defaults to true. Instances come only from newInstance, and the setter returns this so calls
     * can be chained.
     */
    private boolean canUseConnectionId = true;

    private PhoneSystemProperties() {
    }

    public static PhoneSystemProperties newInstance() {
        return new PhoneSystemProperties();
    }

    /**
     * Indicates whether the connection ID can be used.
     *
     * @return whether we can use connection ID.
     */
    public boolean canUseConnectionId() {
        return canUseConnectionId;
    }

    public PhoneSystemProperties setCanUseConnectionId(boolean shouldUseConnectionId) {
        this.canUseConnectionId = shouldUseConnectionId;
        return this;
    }
}
