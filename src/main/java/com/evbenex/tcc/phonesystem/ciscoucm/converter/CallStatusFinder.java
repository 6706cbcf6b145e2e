/*
 * Maps JTAPI call-control events for one monitored extension to a call status of Ringing,
 * Connected, Hangup or Held, or to null when none applies. findCallStatus tries four predicates in
 * a fixed order and returns the first that matches. Each predicate looks at the event's concrete
 * type, its meta code and its call-control cause, and for the ambiguous types compares address
 * names on the event with the extension number. The extension is set at construction and is the
 * only state, so one instance serves a single directory number, and call direction is worked out
 * through CiscoCallUtils.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.callcontrol.events.CallCtlConnEstablishedEv;
import javax.telephony.callcontrol.events.CallCtlConnFailedEv;
import javax.telephony.callcontrol.events.CallCtlConnNetworkAlertingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnDroppedEv;
import javax.telephony.callcontrol.events.CallCtlTermConnHeldEv;
import javax.telephony.callcontrol.events.CallCtlTermConnRingingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnTalkingEv;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallStatusFinder {

    private static final Logger log = LoggerFactory.getLogger(CallStatusFinder.class);

    /**
     * Monitored extension; its number is compared as a plain string with the address names taken
     * from each event.
     */
    private final Ccm.Extension extension;

    public CallStatusFinder(Ccm.Extension extension) {
        this.extension = extension;
    }

    /**
     * Returns the first status whose predicate holds, or null. Order matters because one event can
     * satisfy several predicates: a CallCtlConnEstablishedEv with meta code 128 and cause 212
     * passes isRinging, since its cause is not 207, and is reported as Ringing even though
     * isConnected could also accept it as a blind transfer.
     */
    public CallEvent.PSCallStatus findCallStatus(CallCtlCallEv callEv) {
        // Order is important!

        if(isRinging(callEv)) {
            return CallEvent.PSCallStatus.Ringing;

        } else if(isConnected(callEv)) {
            return CallEvent.PSCallStatus.Connected;

        } else if(isHangup(callEv)) {
            return CallEvent.PSCallStatus.Hangup;

        } else if(isHeld(callEv)) {
            return CallEvent.PSCallStatus.Held;
        }

        // No predicate matched; callers get null rather than a default status.
        return null;
    }


    /**
     * Alerting, terminal ringing and network alerting events count as ringing whatever their
     * codes. An established event counts only when it starts a call and is not a conference:
     * established with meta 128 and cause 207 gives false, and established with any other meta
     * code gives false.
     */
    public boolean isRinging(CallCtlCallEv callEv) {
        // CallCtlConnAlertingEv and CallCtlConnNetworkAlertingEv are used for Outbound Calls,
        //   CallCtlConnEstablishedEv is used for Inbound Calls.
        boolean isAlerting = callEv instanceof CallCtlConnAlertingEv || callEv instanceof CallCtlTermConnRingingEv;
        boolean isNetworkAlerting = callEv instanceof CallCtlConnNetworkAlertingEv;
        boolean isEstablished = callEv instanceof CallCtlConnEstablishedEv;

        // 128: meta code of a starting call
        boolean isCallStarting = ( callEv.getMetaCode() == 128);

        // WORKAROUND: Only report Inbound events here, also do not send if this is a
        // CALL_CONFERENCE event (i.e. blind transfer). To prevent throwing 2 Ringing
        // events in that case
        boolean isConference = ( callEv.getCallControlCause() == 207);
        return ((isCallStarting && isEstablished && !isConference)
                ||
                isAlerting || isNetworkAlerting);
    }


    /**
     * Connected can only come from established or terminal talking events; every other type, and
     * any snapshot event, yields false. For established events the call direction is computed
     * first and inbound calls are left to the later talking event. The remaining cases are settled
     * by cause codes and by which party's connection the event belongs to.
     */
    public boolean isConnected(CallCtlCallEv callEv) {

        boolean isConnEstablished = callEv instanceof CallCtlConnEstablishedEv;

        boolean isTermConnTalking = callEv instanceof CallCtlTermConnTalkingEv;

        String extensionNr = extension.getNumber();

        log.info("isConnected: CallControlCause: {}, MetaCode: {}, Cause: {}, isConnEstablished: {}, isTermConnTalking: {}, extension: {}",
                callEv.getCallControlCause(), callEv.getMetaCode(), callEv.getCause(), isConnEstablished, isTermConnTalking, extensionNr);

        // 135: snapshot meta code
        if(callEv.getMetaCode() == 135) {
            log.warn("Ignore event. Reason: Event has MetaCode: {}", callEv.getMetaCode());
            return false;
        }

        if(isConnEstablished) {

            // The cast assumes the event's call is a CiscoCall; any other Call type throws
            // ClassCastException here.
            CallEvent.PSCallDirection direction = CiscoCallUtils.getCallDirection((CiscoCall) callEv.getCall(),
                    extensionNr);

            log.info("Established event with direction {} for {}", direction, extensionNr);

            if (direction == CallEvent.PSCallDirection.Inbound) {
                // Ignore a single Inbound Established as we should wait for the
                // CallCtlTermConnTalkingEv
                return false;
            }

            // This runs before any address comparison, so for this code pair the owner of the
            // connection is never consulted.
            if (callEv.getCallControlCause() == 212 &&
                    callEv.getMetaCode() == 128){
                // This is the blind transfer case for CallCtlConnEstablishedEv
                log.info("Blind transfer case for CallCtlConnEstablishedEv, extension: {} - so returning connected true", extensionNr);
                return true;
            }


            // WORKAROUND: a conference cause is reported as connected
            boolean isConference = callEv.getCallControlCause() == 207;
            if(isConference) {
                log.info("isConference = true.");
                return true;
            }

            CallCtlConnEstablishedEv established = (CallCtlConnEstablishedEv) callEv;

            // A missing connection or address becomes the placeholder "!EMPTY!". Unless the
            // extension number is that literal, it fails the inbound test and passes the outbound
            // test below.
            String connAddress = Optional.ofNullable(established.getConnection())
                    .map(Connection::getAddress)
                    .map(Address::getName)
                    .orElse("!EMPTY!");
            log.debug("CallCtlConnEstablishedEv. {} - extension: {} - connAddress: {}", callEv, extensionNr, connAddress);

            String calling = Optional.ofNullable(established.getCallingAddress())
                    .map(Address::getName)
                    .orElse("");
            String called = Optional.ofNullable(established.getCalledAddress())
                    .map(Address::getName)
                    .orElse("");

            String ext = extension.getNumber();

            // For transfers, calling and called are replaced by the call's current addresses when
            // the call reports them; otherwise the event's own addresses stay.
            if(callEv.getCallControlCause() == 212) {
                // This is the blind transfer case for CallCtlConnEstablishedEv
                Optional<String> currentCalling = Optional.of(callEv)
                        .map(CallEv::getCall)
                        .map(c -> (CiscoCall) c)
                        .map(CiscoCall::getCurrentCallingAddress)
                        .map(Address::getName);

                Optional<String> currentCalled = Optional.of(callEv)
                        .map(CallEv::getCall)
                        .map(c -> (CiscoCall) c)
                        .map(CiscoCall::getCurrentCalledAddress)
                        .map(Address::getName);

                if(currentCalling.isPresent()) {
                    calling = currentCalling.get();
                }
                if(currentCalled.isPresent()) {
                    called = currentCalled.get();
                }
            }

            log.debug("CallCtlConnEstablishedEv. calling: {}, : called: {} for extension: {}", calling, called, ext);
            //
            // WORKAROUND:
            // Does this event establish a connection
            //  with our extension as called party
            //  and does the event is associated with our extension,
            // or does it has our extension as the calling party,
            //  and does the event is not associated with our extension (meaning it is associated with another extension)?
            //


            boolean connAddressCondition = false;

            if (called.equals(ext)) {
                log.debug("Inbound call - prevent to send Connected event before Ringing");
                connAddressCondition = connAddress.equals(ext);
            }
            if(calling.equals(ext)) {
                log.debug("Outbound call - prevent to send Connected event before Ringing");
                connAddressCondition = !connAddress.equals(ext);
            }


            // Only report Inbound events if the condition is correct, or if the established event is
            // a blind transfer (cause 212, transfer)
            boolean isConnected = connAddressCondition ||
                        (callEv.getCallControlCause() == 212);

            log.info("CallCtlConnEstablishedEv calling: {}, : called: {} for extension: {}. Connected? {}",
                    calling, called, extension.getNumber(), isConnected);

            return isConnected;

        } else if(isTermConnTalking) {

            // The null-safe helpers turn a missing connection or address into "" and a missing
            // terminal connection into state 91, so those cases end as false instead of throwing.
            CallCtlTermConnTalkingEv talkingEv = (CallCtlTermConnTalkingEv)callEv;

            String terminalAddress = CiscoCallUtils.getAddress(talkingEv.getTerminalConnection());
            String calledAddress = CiscoCallUtils.getAddress(talkingEv.getCalledAddress());
            int callControlState = CiscoCallUtils.getCallControlState(talkingEv.getTerminalConnection());



            // WORKAROUND: Always expect event to be for our DN, as we should monitor a single DN only.
            return terminalAddress.equals(extensionNr)
                    && callControlState == 88 // established connection
                    && StringUtils.isNotEmpty(calledAddress); // Do not send for conference case
        }

        log.info("Returning isConnected: false, extension: {}", extensionNr);

        return false;
    }


    /**
     * Reports a hang-up for disconnected or failed connection events whose cause is not busy
     * (203). Two transfer cases, tied to meta codes 131 and 132, are decided instead by whether
     * the connection belongs to the monitored extension.
     */
    private boolean isHangup(CallCtlCallEv callEv) {
        int callControlCause = callEv.getCallControlCause();
        int metaCode = callEv.getMetaCode(); // Use metaCode instead of cause

        // 203: busy cause
        boolean isDisconnectedNotBusy = callEv instanceof CallCtlConnDisconnectedEv && callControlCause != 203;
        boolean isFailedNotBusy = callEv instanceof CallCtlConnFailedEv && callControlCause != 203;
        boolean isDisconnectedTermConnNotBusy = callEv instanceof CallCtlTermConnDroppedEv && callControlCause != 203;

        log.info("isHangup: CallControlCause: {}, MetaCode: {}, Cause: {}, isDisconnectedNotBusy: {}, isFailedNotBusy: {}," +
                "isDisconnectedTermConnNotBusy: {}",
                callEv.getCallControlCause(), callEv.getMetaCode(), callEv.getCause(), isDisconnectedNotBusy, isFailedNotBusy,
                isDisconnectedTermConnNotBusy);

        // WORKAROUND: Handle the case of the normal blind transfer
        if(isDisconnectedNotBusy &&
                (metaCode == 131 || metaCode == 132) &&
                callControlCause == 212) {
            log.info("Hangup: case of normal blind transfer - isDisconnectedNotBusy");
            CallCtlConnDisconnectedEv ev = (CallCtlConnDisconnectedEv)callEv;
            String connAddress = Optional.ofNullable(ev.getConnection())
                    .map(Connection::getAddress)
                    .map(Address::getName)
                    .orElse("");
            return connAddress.equals(extension.getNumber());
        }

        // Handle the case of the blind transfer with a dropped terminal connection
        if(isDisconnectedTermConnNotBusy) {
            if(metaCode == 131 || metaCode == 132) {
                CallCtlTermConnDroppedEv droppedEv = (CallCtlTermConnDroppedEv) callEv;
                String connAddress = Optional.ofNullable(droppedEv.getTerminalConnection())
                        .map(TerminalConnection::getConnection)
                        .map(Connection::getAddress)
                        .map(Address::getName)
                        .orElse("");
                boolean connAddressEqualsExtension = connAddress.equals(extension.getNumber());
                log.info("Hangup: case of blind transfer with isDisconnectedTermConnNotBusy - returning connAddress equals extension = {}",
                        connAddressEqualsExtension);
                return connAddressEqualsExtension;
            }

        }
        // General rule: a non-busy disconnect or failure that is not a conference. For example,
        // CallCtlConnFailedEv with cause 203 gives false, and a disconnect with any cause other
        // than 203 or 207 gives true, unless a transfer case above has already returned.
        boolean isHangup = (isDisconnectedNotBusy || isFailedNotBusy) && callEv.getCallControlCause() != 207;
        log.info("IsHangup? {}", isHangup);
        return isHangup;
    }

    /**
     * Held is reported only for a terminal-connection held event whose connection address is the
     * monitored extension and whose meta code is 129; a broken connection chain becomes "" and
     * yields false.
     */
    public boolean isHeld(CallCtlCallEv callEv) {
        if(callEv instanceof CallCtlTermConnHeldEv) {
            CallCtlTermConnHeldEv ev = (CallCtlTermConnHeldEv)callEv;
            String connAddress = Optional.ofNullable(ev.getTerminalConnection())
                    .map(TerminalConnection::getConnection)
                    .map(Connection::getAddress)
                    .map(Address::getName)
                    .orElse("");
            return connAddress.equals(extension.getNumber()) && callEv.getMetaCode() == 129;
        }
        return false;
    }

}
