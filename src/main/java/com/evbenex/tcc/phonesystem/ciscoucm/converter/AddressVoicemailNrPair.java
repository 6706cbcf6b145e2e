package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * An extension and the voicemail pilot number its calls are redirected to.
 */
public class AddressVoicemailNrPair {

    public final String address;
    public final String voiceMailNr;

    public AddressVoicemailNrPair(String address, String voiceMailNr) {
        this.address = address;
        this.voiceMailNr = voiceMailNr;
    }

    @Override
    public String toString() {
        return "AddressVoicemailNrPair{address='" + address + "', voiceMailNr='" + voiceMailNr + "'}";
    }
}
