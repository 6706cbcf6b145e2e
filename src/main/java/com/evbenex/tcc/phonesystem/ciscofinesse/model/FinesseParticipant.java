/*
 * Immutable, serializable snapshot of one call participant: media address, address type, start
 * time, state, state cause and state change time. Instances come only from ParticipantBuilder,
 * which requires the media address and leaves the rest null until set. equals and hashCode both
 * use all six fields, so the same address in a new state counts as a different participant.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import java.io.Serializable;
import java.util.Objects;

public class FinesseParticipant implements Serializable {

    /**
     * Eight participant states; state may also be null when the builder's setter is not called.
     */
    public enum State {
        UNKNOWN,
        INITIATING,
        INITIATED,
        ALERTING,
        DROPPED,
        ACTIVE,
        HELD,
        WRAP_UP
    }

    private final String mediaAddress;
    private final String mediaAddressType;
    private final String startTime;
    private final State state;
    private final String stateCause;
    private final String stateChangeTime;

    /**
     * Parameter order differs from field declaration order, with start time last. All parameters
     * except state are strings, so build() must pass them in exactly this order.
     */
    private FinesseParticipant(
            String mediaAddress,
            String mediaAddressType,
            State state,
            String stateCause,
            String stateChangeTime,
            String startTime
    ) {
        this.mediaAddress = mediaAddress;
        this.mediaAddressType = mediaAddressType;
        this.startTime = startTime;
        this.state = state;
        this.stateCause = stateCause;
        this.stateChangeTime = stateChangeTime;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public String getMediaAddressType() {
        return mediaAddressType;
    }

    public String getStartTime() {
        return startTime;
    }

    public State getState() {
        return state;
    }

    public String getStateCause() {
        return stateCause;
    }

    public String getStateChangeTime() {
        return stateChangeTime;
    }

    /**
     * Each of these helpers casts its argument without checking, so it may only be reached after
     * equals has confirmed the class. Objects.equals makes two nulls compare equal.
     */
    private boolean equalsMediaAddress(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(mediaAddress, that.mediaAddress);
    }

    private boolean equalsMediaAddressType(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(mediaAddressType, that.mediaAddressType);
    }

    private boolean equalsStartTime(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(startTime, that.startTime);
    }

    private boolean equalsState(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(state, that.state);
    }

    private boolean equalsStateCause(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(stateCause, that.stateCause);
    }

    private boolean equalsStateChangeTime(Object object) {
        FinesseParticipant that = (FinesseParticipant) object;
        return Objects.equals(stateChangeTime, that.stateChangeTime);
    }

    /**
     * Stops at the first differing field. Example: with the same address and type but state ACTIVE
     * against HELD, it returns false at equalsState.
     */
    private boolean equalsParticipantProperties(Object object) {
        return equalsMediaAddress(object)
                && equalsMediaAddressType(object)
                && equalsStartTime(object)
                && equalsState(object)
                && equalsStateCause(object)
                && equalsStateChangeTime(object);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Requires exactly the same class, so a subclass instance never equals a plain
        // participant; this check also guards the unchecked casts in the helpers.
        if ((object == null) || (getClass() != object.getClass())) return false;
        return equalsParticipantProperties(object);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal participants get equal hashes.
        // Adding a field to one method means adding it to the other.
        return Objects.hash(
                mediaAddress,
                mediaAddressType,
                startTime,
                state,
                stateCause,
                stateChangeTime
        );
    }

    public static final class ParticipantBuilder {

        private final String mediaAddress;
        private String mediaAddressType;
        private State state;
        private String stateCause;
        private String stateChangeTime;
        private String startTime;

        public ParticipantBuilder(String mediaAddress) {
            this.mediaAddress = mediaAddress;
        }

        public ParticipantBuilder mediaAddressType(String mediaAddressType) {
            this.mediaAddressType = mediaAddressType;
            return this;
        }

        public ParticipantBuilder state(State state) {
            this.state = state;
            return this;
        }

        public ParticipantBuilder stateCause(String stateCause) {
            this.stateCause = stateCause;
            return this;
        }

        public ParticipantBuilder stateChangeTime(String stateChangeTime) {
            this.stateChangeTime = stateChangeTime;
            return this;
        }

        public ParticipantBuilder startTime(String startTime) {
            this.startTime = startTime;
            return this;
        }

        /**
         * Passes fields in the constructor's order, with startTime last, and creates a new
         * participant on each call.
         */
        public FinesseParticipant build() {
            return new FinesseParticipant(mediaAddress, mediaAddressType, state, stateCause, stateChangeTime, startTime);
        }
    }

}
