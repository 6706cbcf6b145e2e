package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * The other party of a call and the connection id that was sent for it.
 */
public class CallParticipantConnectionIdPair {

    public final String callParticipant;
    public final String connectionId;

    public CallParticipantConnectionIdPair(String callParticipant, String connectionId) {
        this.callParticipant = callParticipant;
        this.connectionId = connectionId;
    }
}
