/*
 * Gives each snapshot-able component a constant that reads its state as bytes and restores it from
 * a map. Each constant forwards to its component. The call manager and the application config are
 * reached through shared instances. The phone system is looked up on each call, and the state
 * tracker is created fresh for every read or write.
 */
package com.evbenex.tcc.manager.snapshot;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import java.util.Map;

/**
 * Each constant snapshots one component. Its key is the external name, used by toString and
 * fromString.
 */
public enum SnapshotType implements Snapshot {
    CALL_MANAGER("callManager") {
        @Override
        public byte[] getSnapshot() {
            return CallManager.getInstance().getSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) {
            CallManager.getInstance().setSnapshot(data);
        }
    },
    PHONE_SYSTEM("phoneSystem") {

        @Override
        public byte[] getSnapshot() {
            return phoneSystem().getPsSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) {
            phoneSystem().setPsSnapshot(data);
        }
    },
    APP_CONFIG("appConfig") {
        @Override
        public byte[] getSnapshot() {
            // The application config snapshot is not already bytes, so it is passed through toByte
            // from the Snapshot interface.
            return toByte(MainVerticle.appConfig.getSnapshot());
        }

        @Override
        public void setSnapshot(Map<String, Object> data) throws ClassCastException {
            MainVerticle.appConfig.setSnapshot(data);
        }
    },
    STATE_TRACKER("stateTracker") {
        @Override
        public byte[] getSnapshot() {
            // A new StateTracker is made on every call, and this enum never keeps a tracker
            // instance.
            return new StateTracker().getSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) throws ClassCastException {
            new StateTracker().setSnapshot(data);
        }
    };

    /**
     * The configured phone system is looked up again on each call instead of being cached in the
     * constant.
     */
    PhoneSystem<?> phoneSystem() {
        return PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
    }

    private final String key;

    SnapshotType(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }

    /**
     * Matching ignores case, so "CALLMANAGER" returns CALL_MANAGER. An unknown or null key matches
     * nothing and returns null, so callers must check the result.
     */
    public static SnapshotType fromString(String key) {
        for (SnapshotType value : values()) {
            if (value.key.equalsIgnoreCase(key)) {
                return value;
            }
        }

        return null;
    }
}
