/*
 * Value object carrying one Finesse dialog's identifiers, its from, to, DNIS and dialed numbers,
 * and its call type and call state. Instances are made only through the nested builder, which sets
 * fields on a single instance and returns that same instance from build. Equality and hash code
 * cover all eight fields, and toString prints each one, showing null as the word null.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;

import java.util.Objects;

public class FinesseDialogProperties {

    /**
     * All fields stay null unless the matching builder method is called; only the builder writes
     * them.
     */
    private String dialogId;
    private String secondaryDialogId;
    private String fromAddressNumber;
    private String toAddressNumber;
    private String dnisNumber;
    private String dialedNumber;
    private FinesseMediaProperties.CallType callType;
    private FinesseCallEvent.CallState callState;

    /**
     * Each call gives a fresh builder with its own new instance.
     */
    public static FinesseDialogPropertiesBuilder builder() {
        return new FinesseDialogPropertiesBuilder();
    }

    /**
     * Private so that builder() is the only way to create an instance.
     */
    private FinesseDialogProperties() {
    }

    public String getDialogId() {
        return dialogId;
    }

    public String getSecondaryDialogId() {
        return secondaryDialogId;
    }

    public String getFromAddressNumber() {
        return fromAddressNumber;
    }

    public String getToAddressNumber() {
        return toAddressNumber;
    }

    public String getDnisNumber() {
        return dnisNumber;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public FinesseMediaProperties.CallType getCallType() {
        return callType;
    }

    public FinesseCallEvent.CallState getCallState() {
        return callState;
    }

    /**
     * The null checks give the same text that plain string concatenation would, printing null for
     * any unset field.
     */
    @Override
    public String toString() {
        return "FinesseDialogProperties{" +
                "dialogId='" + (dialogId == null ? "null" : dialogId) + '\'' +
                ", secondaryDialogId='" + (secondaryDialogId == null ? "null" : secondaryDialogId) + '\'' +
                ", fromAddressNumber='" + (fromAddressNumber == null ? "null" : fromAddressNumber) + '\'' +
                ", toAddressNumber='" + (toAddressNumber == null ? "null" : toAddressNumber) + '\'' +
                ", dnisNumber='" + (dnisNumber == null ? "null" : dnisNumber) + '\'' +
                ", dialedNumber='" + (dialedNumber == null ? "null" : dialedNumber) + '\'' +
                ", callType=" + (callType == null ? "null" : callType) +
                ", callState=" + (callState == null ? "null" : callState) +
                '}';
    }

    /**
     * These helpers cast the argument without checking and are only reached from equals after its
     * class check.
     */
    private boolean equalsDialogId(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(dialogId, that.dialogId);
    }

    private boolean equalsSecondaryDialogId(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(secondaryDialogId, that.secondaryDialogId);
    }

    private boolean equalsFromAddressNumber(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(fromAddressNumber, that.fromAddressNumber);
    }

    private boolean equalsToAddressNumber(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(toAddressNumber, that.toAddressNumber);
    }

    private boolean equalsDnisNumber(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(dnisNumber, that.dnisNumber);
    }

    private boolean equalsDialedNumber(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(dialedNumber, that.dialedNumber);
    }

    private boolean equalsCallState(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(callState, that.callState);
    }

    private boolean equalsCallType(Object o) {
        FinesseDialogProperties that = (FinesseDialogProperties) o;
        return Objects.equals(callType, that.callType);
    }

    /**
     * Compares dialog id, secondary id, from, to, DNIS and dialed numbers, call state, then call
     * type, stopping at the first mismatch.
     */
    private boolean equalsFinesseDialogProperties(Object o) {
        return equalsDialogId(o)
                && equalsSecondaryDialogId(o)
                && equalsFromAddressNumber(o)
                && equalsToAddressNumber(o)
                && equalsDnisNumber(o)
                && equalsDialedNumber(o)
                && equalsCallState(o)
                && equalsCallType(o);
    }

    /**
     * An exact class match is required; subclasses and other types are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return equalsFinesseDialogProperties(o);
    }

    /**
     * Hashes the same eight fields that equals compares, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dialogId, secondaryDialogId, fromAddressNumber, toAddressNumber, dnisNumber, dialedNumber, callState, callType);
    }

    /**
     * Each build method assigns one field and returns the builder for chaining; no value is
     * checked or copied.
     */
    public static class FinesseDialogPropertiesBuilder {

        private final FinesseDialogProperties managedInstance = new FinesseDialogProperties();

        public FinesseDialogPropertiesBuilder buildDialogId(String dialogId) {
            managedInstance.dialogId = dialogId;
            return this;
        }

        /**
         * Despite the shorter name, this sets secondaryDialogId.
         */
        public FinesseDialogPropertiesBuilder buildSecondaryId(String secondaryDialogId) {
            managedInstance.secondaryDialogId = secondaryDialogId;
            return this;
        }

        /**
         * The parameter names here and in buildToAddressNumber differ from the fields; the values
         * land in fromAddressNumber and toAddressNumber.
         */
        public FinesseDialogPropertiesBuilder buildFromAddressNumber(String originateCallerNumber) {
            managedInstance.fromAddressNumber = originateCallerNumber;
            return this;
        }

        public FinesseDialogPropertiesBuilder buildToAddressNumber(String originateCalledNumber) {
            managedInstance.toAddressNumber = originateCalledNumber;
            return this;
        }

        /**
         * The argument is stored as dnisNumber, whatever its parameter name.
         */
        public FinesseDialogPropertiesBuilder buildDnisNumber(String otherAgentNumber) {
            managedInstance.dnisNumber = otherAgentNumber;
            return this;
        }

        public FinesseDialogPropertiesBuilder buildDialedNumber(String dialedNumber) {
            managedInstance.dialedNumber = dialedNumber;
            return this;
        }

        public FinesseDialogPropertiesBuilder buildCallType(FinesseMediaProperties.CallType callType) {
            managedInstance.callType = callType;
            return this;
        }

        public FinesseDialogPropertiesBuilder buildCallState(FinesseCallEvent.CallState callState) {
            managedInstance.callState = callState;
            return this;
        }

        /**
         * Returns the managed instance itself, so repeated build calls yield one object, and later
         * setter calls on the builder change it.
         */
        public FinesseDialogProperties build() {
            return managedInstance;
        }
    }
}
