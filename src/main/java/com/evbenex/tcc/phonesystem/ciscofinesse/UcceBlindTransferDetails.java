/*
 * Value object for one UCCE blind transfer: the initiator and target numbers, a processed flag and
 * a dialog ID to ignore. Instances are made only through the nested builder, since the constructor
 * is private and there are no setters. equals and hashCode both use all four fields, so two
 * instances with equal values count as the same map key or set element.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import java.util.Objects;

public class UcceBlindTransferDetails {

    private String transferInitiatorNumber;
    private String transferTargetNumber;
    private boolean hasFirstEvBeenProcessed;
    private String ignoredConsultTypeDialogId;

    /**
     * Each call gives a new builder with its own empty instance, in which unset strings stay null
     * and the flag stays false.
     */
    public static UcceBlindTransferDetailsBuilder builder() {
        return new UcceBlindTransferDetailsBuilder();
    }

    private UcceBlindTransferDetails() {
    }

    public String getTransferInitiatorNumber() {
        return transferInitiatorNumber;
    }

    public String getTransferTargetNumber() {
        return transferTargetNumber;
    }

    public boolean hasFirstEvBeenProcessed() {
        return hasFirstEvBeenProcessed;
    }

    public String getIgnoredConsultTypeDialogId() {
        return ignoredConsultTypeDialogId;
    }

    @Override
    public String toString() {
        return "UcceBlindTransferDetails{" +
                "transferInitiatorNumber='" + transferInitiatorNumber + '\'' +
                ", transferTargetNumber='" + transferTargetNumber + '\'' +
                ", hasFirstEvBeenProcessed=" + hasFirstEvBeenProcessed +
                ", ignoredConsultTypeDialogId='" + ignoredConsultTypeDialogId + '\'' +
                '}';
    }

    /**
     * The four field helpers cast without checking; they rely on equals having already confirmed
     * the exact class.
     */
    private boolean equalsTransferInitiatorNumber(Object object) {
        var that = (UcceBlindTransferDetails) object;
        return Objects.equals(transferInitiatorNumber, that.transferInitiatorNumber);
    }

    private boolean equalsTransferTargetNumber(Object object) {
        var that = (UcceBlindTransferDetails) object;
        return Objects.equals(transferTargetNumber, that.transferTargetNumber);
    }

    /**
     * Objects.equals boxes both booleans, which gives the same result as comparing them with ==.
     */
    private boolean equalsHasFirstEvBeenProcessed(Object object) {
        var that = (UcceBlindTransferDetails) object;
        return Objects.equals(hasFirstEvBeenProcessed, that.hasFirstEvBeenProcessed);
    }

    private boolean equalsIgnoredConsultTypeDialogId(Object object) {
        var that = (UcceBlindTransferDetails) object;
        return Objects.equals(ignoredConsultTypeDialogId, that.ignoredConsultTypeDialogId);
    }

    /**
     * Stops at the first differing field, checked in initiator, target, flag, dialog ID order.
     */
    private boolean equalsUcceBlindTransferDetailsProperties(Object object) {
        return equalsTransferInitiatorNumber(object)
                && equalsTransferTargetNumber(object)
                && equalsHasFirstEvBeenProcessed(object)
                && equalsIgnoredConsultTypeDialogId(object);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object == null || getClass() != object.getClass()) {
            return false;
        }
        return equalsUcceBlindTransferDetailsProperties(object);
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(transferInitiatorNumber, transferTargetNumber, hasFirstEvBeenProcessed, ignoredConsultTypeDialogId);
    }

    public static class UcceBlindTransferDetailsBuilder {

        /**
         * The builder fills this one object directly and build returns it as is. Building twice
         * therefore yields the same instance, and a setter called after build changes an object
         * already handed out, including its hash code if it sits in a hash-based collection.
         */
        private UcceBlindTransferDetails managedInstance = new UcceBlindTransferDetails();

        public UcceBlindTransferDetailsBuilder buildTransferInitiatorNumber(String transferInitiatorNumber) {
            managedInstance.transferInitiatorNumber = transferInitiatorNumber;
            return this;
        }

        public UcceBlindTransferDetailsBuilder buildTransferTargetNumber(String transferTargetNumber) {
            managedInstance.transferTargetNumber = transferTargetNumber;
            return this;
        }

        public UcceBlindTransferDetailsBuilder buildHasFirstEvBeenProcessed(boolean hasFirstEvBeenProcessed) {
            managedInstance.hasFirstEvBeenProcessed = hasFirstEvBeenProcessed;
            return this;
        }

        public UcceBlindTransferDetailsBuilder buildIgnoredConsultTypeDialogId(String ignoredConsultTypeDialogId) {
            managedInstance.ignoredConsultTypeDialogId = ignoredConsultTypeDialogId;
            return this;
        }

        public UcceBlindTransferDetails build() {
            return managedInstance;
        }
    }
}
