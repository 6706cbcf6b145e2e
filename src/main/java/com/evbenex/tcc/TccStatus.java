/*
 * One static status field read across the process, with an enum whose getName gives the lowercase
 * text that AdminRequestHandler reports.
 */
package com.evbenex.tcc;

/**
 * Status of this TCC: INITIALIZE until a phone system has been initialized, then ACTIVE.
 */
public class TccStatus {

    public static Status status = Status.INITIALIZE;

    public enum Status {
        INITIALIZE("initialize"),
        ACTIVE("active");

        private final String name;

        Status(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
