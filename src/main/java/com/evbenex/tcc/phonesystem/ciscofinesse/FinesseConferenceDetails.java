/*
 * Value object describing a Finesse conference: the originate caller and called numbers, the
 * consult call target number and the conference stage. Instances come only from the nested
 * builder, which fills fields on one instance and returns it from build. Equality and hash code
 * cover all four fields.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import java.io.Serializable;
import java.util.Objects;

/**
 * Marked Serializable; its fields are Strings and an enum, both of which serialize by default.
 */
public class FinesseConferenceDetails implements Serializable {

    // originate call

    // First user (phone number) that initiated the originate
    private String originateCallerNumber;
    // Second user (phone number) to which the originate call has been made
    private String originateCalledNumber;

    // consulting call target
    // third user (phone number) to which the consult call has been made
    private String consultCallTargetNumber;

    /**
     * May stay null when the builder never sets it; equals and hashCode handle null through
     * Objects.
     */
    private FinesseConferenceStage conferenceStage;

    public static FinesseConferenceDetailsBuilder builder() {
        return new FinesseConferenceDetailsBuilder();
    }

    /**
     * Private so that instances are created only through builder().
     */
    private FinesseConferenceDetails() {
    }

    public String getOriginateCallerNumber() {
        return originateCallerNumber;
    }

    public String getOriginateCalledNumber() {
        return originateCalledNumber;
    }

    public String getConsultCallTargetNumber() {
        return consultCallTargetNumber;
    }

    public FinesseConferenceStage getConferenceStage() {
        return conferenceStage;
    }

    @Override
    public String toString() {
        return "FinesseConferenceDetails{" +
                "originateCallerNumber='" + originateCallerNumber + '\'' +
                ", originateCalledNumber='" + originateCalledNumber + '\'' +
                ", consultCallTargetNumber='" + consultCallTargetNumber + '\'' +
                ", conferenceStage=" + conferenceStage +
                '}';
    }

    /**
     * Each helper casts without checking, so call them only after equals has confirmed the same
     * class.
     */
    private boolean equalsOriginateCallerNumber(Object o) {
        FinesseConferenceDetails that = (FinesseConferenceDetails) o;
        return Objects.equals(originateCallerNumber, that.originateCallerNumber);
    }

    private boolean equalsOriginateCalledNumber(Object o) {
        FinesseConferenceDetails that = (FinesseConferenceDetails) o;
        return Objects.equals(originateCalledNumber, that.originateCalledNumber);
    }

    private boolean equalsConsultCallTargetNumber(Object o) {
        FinesseConferenceDetails that = (FinesseConferenceDetails) o;
        return Objects.equals(consultCallTargetNumber, that.consultCallTargetNumber);
    }

    private boolean equalsConferenceStage(Object o) {
        FinesseConferenceDetails that = (FinesseConferenceDetails) o;
        return Objects.equals(conferenceStage, that.conferenceStage);
    }

    /**
     * Short-circuits on the first field that differs, checking caller, called, consult target,
     * then stage.
     */
    private boolean equalsConferenceDetailsProperties(Object o) {
        return equalsOriginateCallerNumber(o)
                && equalsOriginateCalledNumber(o)
                && equalsConsultCallTargetNumber(o)
                && equalsConferenceStage(o);
    }

    /**
     * Uses getClass, so only objects of exactly this class can be equal; the rest is a
     * field-by-field check with null-safe Objects.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return equalsConferenceDetailsProperties(o);
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(originateCallerNumber, originateCalledNumber, consultCallTargetNumber, conferenceStage);
    }

    /**
     * Writes straight into one private instance without validation, so any field left unset stays
     * null.
     */
    public static class FinesseConferenceDetailsBuilder {

        private final FinesseConferenceDetails managedInstance = new FinesseConferenceDetails();

        public FinesseConferenceDetailsBuilder buildOriginateCallerNumber(String originateCallerNumber) {
            managedInstance.originateCallerNumber = originateCallerNumber;
            return this;
        }

        public FinesseConferenceDetailsBuilder buildOriginateCalledNumber(String originateCalledNumber) {
            managedInstance.originateCalledNumber = originateCalledNumber;
            return this;
        }

        public FinesseConferenceDetailsBuilder buildConsultCallTargetNumber(String consultCallTargetNumber) {
            managedInstance.consultCallTargetNumber = consultCallTargetNumber;
            return this;
        }

        public FinesseConferenceDetailsBuilder buildConferenceStage(FinesseConferenceStage conferenceStage) {
            managedInstance.conferenceStage = conferenceStage;
            return this;
        }

        /**
         * Returns the managed instance itself, so calling build twice gives the same object, and
         * setter calls after build change an object already handed out.
         */
        public FinesseConferenceDetails build() {
            return managedInstance;
        }
    }

}
