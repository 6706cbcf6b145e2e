/*
 * Stand-in for the events of Cisco's JTAPI library (javax.telephony.events, javax.telephony.callcontrol.events
 * and com.cisco.jtapi.extensions): the events the switch stand-in (UcmSwitch) hands its observers. Core and
 * call control events are separate objects; every call event is a CiscoCallEv and carries the calling, called
 * and last redirected address the call had when the event was made.
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoAddrInServiceEv;
import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoCallEv;
import com.cisco.jtapi.extensions.CiscoConferenceStartEv;
import com.cisco.jtapi.extensions.CiscoTransferEndEv;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlConnAlertingEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.callcontrol.events.CallCtlConnEstablishedEv;
import javax.telephony.callcontrol.events.CallCtlConnNetworkAlertingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnDroppedEv;
import javax.telephony.callcontrol.events.CallCtlTermConnHeldEv;
import javax.telephony.callcontrol.events.CallCtlTermConnRingingEv;
import javax.telephony.callcontrol.events.CallCtlTermConnTalkingEv;
import javax.telephony.events.CallObservationEndedEv;
import javax.telephony.events.ConnDisconnectedEv;
import javax.telephony.events.ProvEv;

public final class UcmEvents {

    private UcmEvents() {
    }

    /**
     * What the switch was doing when it made an event: meta code, core cause, call control cause and Cisco
     * feature reason.
     */
    public record Cause(int metaCode, int cause, int callControlCause, int featureReason) {
    }

    public abstract static class CallEvent implements CiscoCallEv {
        private final UcmCall call;
        private final Cause cause;
        private final Address callingAddress;
        private final Address calledAddress;
        private final Address lastRedirectedAddress;
        private final UcmConnection connection;
        private final UcmTerminalConnection terminalConnection;

        CallEvent(UcmCall call, Cause cause, UcmConnection connection, UcmTerminalConnection terminalConnection) {
            this.call = call;
            this.cause = cause;
            this.callingAddress = call.calling;
            this.calledAddress = call.called;
            this.lastRedirectedAddress = call.lastRedirected;
            this.connection = connection;
            this.terminalConnection = terminalConnection;
        }

        @Override
        public Call getCall() {
            return call;
        }

        @Override
        public int getCause() {
            return cause.cause();
        }

        @Override
        public int getMetaCode() {
            return cause.metaCode();
        }

        @Override
        public int getCiscoFeatureReason() {
            return cause.featureReason();
        }

        public int getCallControlCause() {
            return cause.callControlCause();
        }

        public Address getCallingAddress() {
            return callingAddress;
        }

        public Address getCalledAddress() {
            return calledAddress;
        }

        public Address getLastRedirectedAddress() {
            return lastRedirectedAddress;
        }

        public Connection getConnection() {
            return connection;
        }

        public TerminalConnection getTerminalConnection() {
            return terminalConnection;
        }

        @Override
        public String toString() {
            String party = terminalConnection != null ? String.valueOf(terminalConnection)
                    : connection != null ? String.valueOf(connection) : "";
            return String.format("%s call %s %s meta %d cause %d/%d", getClass().getSimpleName(),
                    call.getCallID(), party, cause.metaCode(), cause.cause(), cause.callControlCause());
        }
    }

    public static class ConnEstablished extends CallEvent implements CallCtlConnEstablishedEv {
        ConnEstablished(UcmCall call, Cause cause, UcmConnection connection) {
            super(call, cause, connection, null);
        }
    }

    public static class ConnAlerting extends CallEvent implements CallCtlConnAlertingEv {
        ConnAlerting(UcmCall call, Cause cause, UcmConnection connection) {
            super(call, cause, connection, null);
        }
    }

    public static class ConnNetworkAlerting extends CallEvent implements CallCtlConnNetworkAlertingEv {
        ConnNetworkAlerting(UcmCall call, Cause cause, UcmConnection connection) {
            super(call, cause, connection, null);
        }
    }

    public static class CallCtlConnDisconnected extends CallEvent implements CallCtlConnDisconnectedEv {
        CallCtlConnDisconnected(UcmCall call, Cause cause, UcmConnection connection) {
            super(call, cause, connection, null);
        }
    }

    /**
     * The core event of a connection leaving the call.
     */
    public static class ConnDisconnected extends CallEvent implements ConnDisconnectedEv {
        ConnDisconnected(UcmCall call, Cause cause, UcmConnection connection) {
            super(call, cause, connection, null);
        }
    }

    public static class TermConnRinging extends CallEvent implements CallCtlTermConnRingingEv {
        TermConnRinging(UcmCall call, Cause cause, UcmTerminalConnection terminalConnection) {
            super(call, cause, (UcmConnection) terminalConnection.getConnection(), terminalConnection);
        }
    }

    public static class TermConnTalking extends CallEvent implements CallCtlTermConnTalkingEv {
        TermConnTalking(UcmCall call, Cause cause, UcmTerminalConnection terminalConnection) {
            super(call, cause, (UcmConnection) terminalConnection.getConnection(), terminalConnection);
        }
    }

    public static class TermConnHeld extends CallEvent implements CallCtlTermConnHeldEv {
        TermConnHeld(UcmCall call, Cause cause, UcmTerminalConnection terminalConnection) {
            super(call, cause, (UcmConnection) terminalConnection.getConnection(), terminalConnection);
        }
    }

    public static class TermConnDropped extends CallEvent implements CallCtlTermConnDroppedEv {
        TermConnDropped(UcmCall call, Cause cause, UcmTerminalConnection terminalConnection) {
            super(call, cause, (UcmConnection) terminalConnection.getConnection(), terminalConnection);
        }
    }

    public static class ObservationEnded extends CallEvent implements CallObservationEndedEv {
        ObservationEnded(UcmCall call, Cause cause) {
            super(call, cause, null, null);
        }
    }

    public static class ConferenceStart extends CallEvent implements CiscoConferenceStartEv {
        private final UcmCall conferencedCall;

        ConferenceStart(UcmCall finalCall, Cause cause, UcmCall conferencedCall) {
            super(finalCall, cause, null, null);
            this.conferencedCall = conferencedCall;
        }

        @Override
        public CiscoCall getFinalCall() {
            return (CiscoCall) getCall();
        }

        @Override
        public CiscoCall getConferencedCall() {
            return conferencedCall;
        }
    }

    public static class TransferEnd extends CallEvent implements CiscoTransferEndEv {
        private final UcmCall transferredCall;
        private final UcmTerminalConnection transferController;

        TransferEnd(UcmCall finalCall, Cause cause, UcmCall transferredCall, UcmTerminalConnection transferController) {
            super(finalCall, cause, null, null);
            this.transferredCall = transferredCall;
            this.transferController = transferController;
        }

        @Override
        public CiscoCall getFinalCall() {
            return (CiscoCall) getCall();
        }

        @Override
        public CiscoCall getTransferredCall() {
            return transferredCall;
        }

        @Override
        public TerminalConnection getTransferController() {
            return transferController;
        }
    }

    public static class AddrInService implements CiscoAddrInServiceEv {
        private final UcmAddress address;

        AddrInService(UcmAddress address) {
            this.address = address;
        }

        public Address getAddress() {
            return address;
        }

        @Override
        public int getCause() {
            return UcmSwitch.CAUSE_NORMAL;
        }

        @Override
        public int getMetaCode() {
            return UcmSwitch.META_UNKNOWN;
        }

        @Override
        public String toString() {
            return "CiscoAddrInServiceEv " + address;
        }
    }

    /**
     * Implements only ProvEv, not JTAPI's ProvInServiceEv, so an observer that tests an event with
     * instanceof ProvInServiceEv does not match it; only its toString text names it as an
     * in-service event.
     */
    public static class ProvInService implements ProvEv {
        @Override
        public int getCause() {
            return UcmSwitch.CAUSE_NORMAL;
        }

        @Override
        public int getMetaCode() {
            return UcmSwitch.META_UNKNOWN;
        }

        @Override
        public String toString() {
            return "ProvInServiceEv";
        }
    }
}
