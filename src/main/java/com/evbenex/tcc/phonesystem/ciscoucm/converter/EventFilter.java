/*
 * Decides which JTAPI call events go on to conversion: an event that is an instance of one of a
 * fixed set of event types passes, and any other event is flagged for filtering.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.callcontrol.events.CallCtlConnEstablishedEv;
import javax.telephony.callcontrol.events.CallCtlConnNetworkAlertingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnHeldEv;
import javax.telephony.callcontrol.events.CallCtlTermConnRingingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnTalkingEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.CallObservationEndedEv;
import javax.telephony.events.ConnDisconnectedEv;

public class EventFilter {

    /**
     * Built once per instance and never modified afterwards; the comments name the status each
     * type feeds.
     */
    private final Set<Class<?>> allowedEvents = Sets.newHashSet(
            // Ringing
            CallCtlConnAlertingEv.class, // OUTBOUND
            CallCtlTermConnRingingEv.class, // INBOUND
            CallCtlConnNetworkAlertingEv.class, // OUTBOUND

            // Connecting (INBOUND) / Connected (OUTBOUND)
            CallCtlConnEstablishedEv.class,

            // Connected (INBOUND)
            CallCtlTermConnTalkingEv.class,

            // Held
            CallCtlTermConnHeldEv.class,

            // Hangup
            CallObservationEndedEv.class,

            // Hangup
            ConnDisconnectedEv.class

    );

    /**
     * Returns true, meaning drop, when the event is an instance of none of the allowed types.
     * isInstance also accepts subtypes, so any event extending one of these interfaces passes.
     */
    public boolean shouldFilter(CallEv callEvent) {
        return allowedEvents.stream().noneMatch(allowedClass -> allowedClass.isInstance(callEvent));
    }
}
