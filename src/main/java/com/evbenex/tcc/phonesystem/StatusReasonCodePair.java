/*
 * Holds an agent status with its reason code as an immutable value. Equality and hash cover both
 * fields, so pairs can be compared or used as map keys to spot a real status change.
 */
package com.evbenex.tcc.phonesystem;

import java.util.Objects;

/**
 * An agent status together with the reason code that came with it. Two pairs are equal when both the
 * status and the reason code are equal (a missing reason code equals only a missing one), so a repeated
 * status with the same reason code is recognised as no change.
 */
public class StatusReasonCodePair {

    private final String status;
    private final String reasonCode;

    public StatusReasonCodePair(String status, String reasonCode) {
        this.status = status;
        this.reasonCode = reasonCode;
    }

    public String getStatus() {
        return status;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusReasonCodePair)) {
            return false;
        }
        StatusReasonCodePair that = (StatusReasonCodePair) o;
        return Objects.equals(status, that.status) && Objects.equals(reasonCode, that.reasonCode);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs always give the same
        // hash and land in the same bucket.
        return Objects.hash(status, reasonCode);
    }

    @Override
    public String toString() {
        // A missing status or reason code prints as the text null on its side of the colon.
        return status + ":" + reasonCode;
    }
}
