package com.evbenex.tcc.manager.snapshot;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import java.util.Map;

/**
 * Each constant snapshots one component. The state string is its external key, used by toString
 * and fromString.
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
            // Only this constant goes through toByte; the other sources already return byte[].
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
            return new StateTracker().getSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) throws ClassCastException {
            new StateTracker().setSnapshot(data);
        }
    };

    /**
     * Resolves the configured phone system on every call rather than caching it.
     */
    PhoneSystem<?> phoneSystem() {
        return PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
    }

    private final String state;

    SnapshotType(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return state;
    }

    /**
     * Matches the key case-insensitively, not the constant name. "CALLMANAGER" matches
     * CALL_MANAGER, but "CALL_MANAGER" does not. Unknown or null input returns null.
     */
    public static SnapshotType fromString(String state) {
        for (SnapshotType value : values()) {
            if (value.state.equalsIgnoreCase(state)) {
                return value;
            }
        }

        return null;
    }
}
