package com.evbenex.tcc.phonesystem.avaya;

/**
 * Where agent details are retrieved from.
 */
public enum DataRetrievalType {
    /**
     * From messages sent by the Avaya AES server.
     */
    AVAYA_AES_SERVER,

    /**
     * From the TCC database.
     */
    TCC_DB
}
