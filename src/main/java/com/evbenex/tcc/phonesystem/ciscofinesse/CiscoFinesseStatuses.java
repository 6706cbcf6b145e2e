/*
 * Groups the string-backed enums used to translate states between Finesse and TCC; each constant
 * stores its wire string and getName returns it unchanged. Spelling differs between the two sides,
 * e.g. FinesseStatus.WRAP_UP is "WRAP_UP" while TccStatus.WRAP_UP is "WrapUp", so a string must be
 * compared with the enum of the side it came from.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

/**
 * Status and reason names used between Finesse and TCC. getName() of FinesseStatus is the state
 * string of the Finesse API, getName() of TccStatus and ReasonCode is the string TCC sends and
 * receives.
 */
public final class CiscoFinesseStatuses {

    private CiscoFinesseStatuses() {
    }

    public enum FinesseStatus {
        LOGIN("LOGIN"),
        READY("READY"),
        NOT_READY("NOT_READY"),
        TALKING("TALKING"),
        WRAP_UP("WRAP_UP"),
        LOGOUT("LOGOUT");

        private final String name;

        FinesseStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Has Busy, Offline, Reserved and Hold where FinesseStatus has NOT_READY and LOGOUT, so the
     * two enums do not map one to one by constant.
     */
    public enum TccStatus {
        LOGIN("Login"),
        AVAILABLE("Available"),
        BUSY("Busy"),
        WRAP_UP("WrapUp"),
        OFFLINE("Offline"),
        RESERVED("Reserved"),
        TALKING("Talking"),
        HOLD("Hold");

        private final String name;

        TccStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * OFFHOOK is the label of the NOT_READY reason code that a UCCE agent is given before dialling.
     */
    public enum ReasonCode {
        LOGIN("Login"),
        AVAILABLE("Available"),
        UNAVAILABLE("Unavailable"),
        WRAP_UP("WrapUp"),
        OFFLINE("Offline"),
        RESERVED("Reserved"),
        TALKING("Talking"),
        HOLD("Hold"),
        /**
         * Mirrors TccStatus except that UNAVAILABLE stands where TccStatus has BUSY, and OFFHOOK
         * is added.
         */
        OFFHOOK("Offhook");

        private final String name;

        ReasonCode(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Other {
        AGENT_LOGOUT("agentlogout");

        private final String name;

        Other(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum ResultStatus {
        SUCCESS("success");

        private final String name;

        ResultStatus(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
