/*
 * Base of all phone system events, carrying the creation time and the phone system the event came
 * from.
 */
package com.evbenex.tcc.phonesystem;

/**
 * Base of every event that travels from a phone system adapter through the PSEventListener onto the
 * PhoneSystemManager queue. The creation time is taken when the event is built; the listener stamps the
 * phone system before the transformers run.
 */
public abstract class PSEvent {

    /**
     * This field is protected and not final, so subclasses can replace the creation time.
     */
    protected long createdTs = System.currentTimeMillis();

    /**
     * The field stays null until setPhoneSystem is called.
     */
    private PhoneSystem.PHONE_SYSTEM phoneSystem;

    public long getCreatedTs() {
        return createdTs;
    }

    public PhoneSystem.PHONE_SYSTEM getPhoneSystem() {
        return phoneSystem;
    }

    public void setPhoneSystem(PhoneSystem.PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{createdTs=" + createdTs + ", phoneSystem=" + phoneSystem + "}";
    }
}
