/*
 * An event that pairs an extension with the phone numbers active on it. Callers read the numbers
 * back in the format produced by TenfoldCall.formatPhoneNumber.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PSEvent;

import java.util.Collection;
import java.util.stream.Collectors;

public class SyncCallsEvent extends PSEvent {
    private final String extension;
    private final Collection<String> activePhoneNumbers;

    public SyncCallsEvent(String extension, Collection<String> activePhoneNumbers) {
        this.extension = extension;
        this.activePhoneNumbers = activePhoneNumbers;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Each call builds a new list by formatting every stored number, and the stored collection is
     * left as it was. A null collection causes a NullPointerException here.
     */
    public Collection<String> getFormattedActivePhoneNumbers() {
        return activePhoneNumbers.stream()
                .map(TenfoldCall::formatPhoneNumber)
                .collect(Collectors.toList());
    }
}
