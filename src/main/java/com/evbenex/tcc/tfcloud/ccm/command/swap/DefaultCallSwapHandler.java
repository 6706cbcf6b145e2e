/*
 * Looks up both calls of a swap in CallManager, checks that they sit on the same extension number
 * and that call2's status is one that getRetrievableStatuses allows, then builds a user holding
 * that one extension. All checks run in the constructor, so an instance only exists for a valid
 * pair. The getters just hand back what the constructor found.
 */
package com.evbenex.tcc.tfcloud.ccm.command.swap;

import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.Collections;

/**
 * Resolves the two calls of a swap (UserCallSwap: call1 is held, call2 retrieved) by their TCC ids
 * and the user they share. Throws IllegalStateException when a call is unknown, the calls are on
 * different extensions, or call2 is in a status it can't be retrieved from. The calls are raw, as
 * CallManager keeps them, so that each phone system takes them as its own.
 */
public class DefaultCallSwapHandler {
    private final TenfoldCall tenfoldCall1;
    private final TenfoldCall tenfoldCall2;
    private final Ccm.User commonUser;

    public DefaultCallSwapHandler(String call1, String call2) {
        // Call1 is looked up first, so when both ids are unknown the message names call1.
        this.tenfoldCall1 = findCall(call1);
        this.tenfoldCall2 = findCall(call2);

        Ccm.Extension extension1 = tenfoldCall1.getExtension();
        Ccm.Extension extension2 = tenfoldCall2.getExtension();
        // Extensions are matched by number only. A call without an extension fails this check the
        // same way as a mismatch, and does so before its status is looked at.
        if (extension1 == null || extension2 == null || !extension1.getNumber().equals(extension2.getNumber())) {
            throw new IllegalStateException(String.format("Calls %s and %s have no common user", call1, call2));
        }
        if (!getRetrievableStatuses().contains(tenfoldCall2.getStatus())) {
            throw new IllegalStateException(String.format("Call %s can't be retrieved in status %s", call2, tenfoldCall2.getStatus()));
        }
        this.commonUser = createCommonUser(extension1);
    }

    /**
     * The statuses call2 may have.
     */
    protected Collection<CallEvent.PSCallStatus> getRetrievableStatuses() {
        // This runs from the constructor, before a subclass's own fields are set, so an override
        // must return a value built without them.
        return Collections.singletonList(CallEvent.PSCallStatus.Held);
    }

    private TenfoldCall findCall(String callId) {
        // A null id skips the lookup and ends in the same "Could not find call" exception, naming
        // null.
        TenfoldCall call = callId == null ? null : CallManager.getInstance().findCallById(callId);
        if (call == null) {
            throw new IllegalStateException(String.format("Could not find call %s", callId));
        }
        return call;
    }

    private Ccm.User createCommonUser(Ccm.Extension extension) {
        // When no user is mapped to the extension number, the username is left empty and the user
        // still carries the extension.
        Ccm.User user = PhoneSystemManager.getInstance().getExtensionUserMap().get(extension.getNumber());
        return Ccm.User.newBuilder()
                .setUsername(user != null ? user.getUsername() : "")
                .addExtensions(extension)
                .build();
    }

    public TenfoldCall getTenfoldCall1() {
        return tenfoldCall1;
    }

    public TenfoldCall getTenfoldCall2() {
        return tenfoldCall2;
    }

    public Ccm.User getCommonUser() {
        return commonUser;
    }
}
