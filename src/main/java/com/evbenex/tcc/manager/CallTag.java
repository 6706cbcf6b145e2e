/*
 * Each constant carries its camel-case wire text, e.g. WarmTransfer gives "warmTransfer". getValue
 * gives that text; name() does not.
 */
package com.evbenex.tcc.manager;

/**
 * How a call came about from another call; getValue() is the "callTag" sent in call events.
 */
public enum CallTag {
    BlindTransfer("blindTransfer"),
    Conference("conference"),
    Consult("consult"),
    WarmTransfer("warmTransfer");

    private final String value;

    CallTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
