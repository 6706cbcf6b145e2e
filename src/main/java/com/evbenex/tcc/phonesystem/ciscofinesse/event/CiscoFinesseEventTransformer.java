/*
 * Gives call events that carry a Finesse call handle a phone-system connection ID, built from the
 * call ID, the extension number and the originating phone number. It changes the incoming event in
 * place and returns that same instance; any other event passes through untouched.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.transformers.EventTransformer;

/**
 * {@code CiscoFinesseEventTransformer} is a custom event transformer for Cisco Finesse phone system.
 */
public class CiscoFinesseEventTransformer implements EventTransformer {
    @Override
    public PSEvent transformEvent(final PSEvent psEvent) {
        if (psEvent instanceof CallEvent<?> callEvent) {
            // Check if call handle is instance of FinesseCall
            if (callEvent.getCallHandle() instanceof FinesseCall) {
                String callId = ((FinesseCall) callEvent.getCallHandle()).getId();
                String extension = callEvent.getExtension().getNumber();

                // For example, call ID "42", extension "1001" and caller "5550100" give
                // "42:1001:5550100"; a null originating number is formatted as the text "null".
                String connectionId = String.format("%s:%s:%s", callId, extension,
                        callEvent.getOriginatingPhoneNumber());
                callEvent.setPhoneSystemConnectionId(connectionId);
            }
        }
        return psEvent;
    }
}
