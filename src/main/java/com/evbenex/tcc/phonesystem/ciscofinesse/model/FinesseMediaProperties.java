/*
 * Immutable media properties of a call: call type, DNIS, dialed number, outbound classification
 * and call variables. Instances come only from MediaPropertiesBuilder, which takes the call type
 * up front and leaves the other fields null until set. FinesseCall reads DNIS and dialed number
 * from here when it is built from a call event.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import java.util.Collection;

public class FinesseMediaProperties {

    /**
     * Eleven call types. The builder stores whatever is passed, so callType may be null.
     */
    public enum CallType {
        UNKNOWN,
        OUT,
        OTHER_IN,
        AGENT_INSIDE,
        CONSULT,
        TRANSFER,
        CONSULT_OFFERED,
        OFFERED,
        CONFERENCE,
        ACD_IN,
        PREROUTE_ACD_IN
    }

    private final CallType callType;
    private final String DNIS;
    private final String outboundClassification;
    private final String dialedNumber;
    private final Collection<FinesseCallVariable> callVariables;

    /**
     * Parameter order differs from field declaration order: dialed number comes before outbound
     * classification. Both are strings, so a mismatched call would compile and swap them.
     */
    private FinesseMediaProperties(
            CallType callType,
            String DNIS,
            String dialedNumber,
            String outboundClassification,
            Collection<FinesseCallVariable> callVariables
    ) {
        this.callType = callType;
        this.DNIS = DNIS;
        this.dialedNumber = dialedNumber;
        this.outboundClassification = outboundClassification;
        this.callVariables = callVariables;
    }

    public String getDialedNumber() {
        return dialedNumber;
    }

    public String getDNIS() {
        return DNIS;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getOutboundClassification() {
        return outboundClassification;
    }

    public Collection<FinesseCallVariable> getCallVariables() {
        return callVariables;
    }

    public static final class MediaPropertiesBuilder {

        private final CallType callType;
        private String DNIS;
        private String dialedNumber;
        private String outboundClassification;
        private Collection<FinesseCallVariable> callVariables;

        public MediaPropertiesBuilder(CallType callType) {
            this.callType = callType;
        }

        public MediaPropertiesBuilder DNIS(String DNIS) {
            this.DNIS = DNIS;
            return this;
        }

        public MediaPropertiesBuilder dialedNumber(String dialedNumber) {
            this.dialedNumber = dialedNumber;
            return this;
        }

        public MediaPropertiesBuilder outboundClassification(String outboundClassification) {
            this.outboundClassification = outboundClassification;
            return this;
        }

        /**
         * Keeps the caller's collection reference without copying.
         */
        public MediaPropertiesBuilder callVariables(Collection<FinesseCallVariable> callVariables) {
            this.callVariables = callVariables;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, so one builder can
         * produce several.
         */
        public FinesseMediaProperties build() {
            return new FinesseMediaProperties(
                    callType,
                    DNIS,
                    dialedNumber,
                    outboundClassification,
                    callVariables
            );
        }
    }

}
