/*
 * Widens the swap check so that call2 may be ringing as well as held; the lookup and common-user
 * rules stay as in DefaultCallSwapHandler.
 */
package com.evbenex.tcc.tfcloud.ccm.command.swap;

import com.evbenex.tcc.manager.psevents.CallEvent;

import java.util.Arrays;
import java.util.Collection;

/**
 * The swap of a phone system (Avaya) that can also take a ringing call as call2.
 */
public class RingingCallSwapHandler extends DefaultCallSwapHandler {

    public RingingCallSwapHandler(String call1, String call2) {
        super(call1, call2);
    }

    @Override
    protected Collection<CallEvent.PSCallStatus> getRetrievableStatuses() {
        // A fresh list built from constants only, since this runs inside the super constructor.
        return Arrays.asList(CallEvent.PSCallStatus.Held, CallEvent.PSCallStatus.Ringing);
    }
}
