/*
 * Stand-in for the calls of Cisco's JTAPI library (com.cisco.jtapi.extensions.CiscoConsultCall, which every
 * Cisco call is): a call in the memory of the switch stand-in (UcmSwitch). Requests go to the switch, which
 * changes the call and tells the observers; the getters only read.
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoCallID;
import com.cisco.jtapi.extensions.CiscoConsultCall;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;

public class UcmCall implements CiscoConsultCall {

    public static final int IDLE = 32;
    public static final int ACTIVE = 33;
    public static final int INVALID = 34;

    private final UcmSwitch ucmSwitch;
    private final CallId callId;

    int state = IDLE;
    final List<UcmConnection> connections = new ArrayList<>();
    /**
     * The observers that see this call, each with the address it observes.
     */
    final Map<CallObserver, UcmAddress> observers = new LinkedHashMap<>();
    volatile UcmAddress calling;
    volatile UcmAddress called;
    volatile UcmAddress currentCalling;
    volatile UcmAddress currentCalled;
    volatile UcmAddress lastRedirected;
    volatile UcmTerminalConnection consultingTerminalConnection;
    volatile UcmTerminalConnection transferController;
    volatile boolean conference;

    UcmCall(UcmSwitch ucmSwitch, int id) {
        this.ucmSwitch = ucmSwitch;
        this.callId = new CallId(id, UcmSwitch.CALL_MANAGER_ID);
    }

    @Override
    public CiscoCallID getCallID() {
        return callId;
    }

    @Override
    public Connection[] getConnections() {
        synchronized (ucmSwitch) {
            return connections.toArray(new Connection[0]);
        }
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public Connection[] connect(Terminal origterm, Address origaddr, String dialedDigits)
            throws ResourceUnavailableException, PrivilegeViolationException, InvalidPartyException,
            InvalidArgumentException, InvalidStateException, MethodNotSupportedException {
        return ucmSwitch.connect(this, origterm, origaddr, dialedDigits, null);
    }

    @Override
    public Address getCallingAddress() {
        return calling;
    }

    @Override
    public Address getCalledAddress() {
        return called;
    }

    @Override
    public Address getLastRedirectedAddress() {
        return lastRedirected;
    }

    @Override
    public Address getCurrentCallingAddress() {
        return currentCalling;
    }

    @Override
    public Address getCurrentCalledAddress() {
        return currentCalled;
    }

    @Override
    public boolean isConference() {
        return conference;
    }

    @Override
    public TerminalConnection getConsultingTerminalConnection() {
        return consultingTerminalConnection;
    }

    @Override
    public void drop() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
            InvalidStateException {
        ucmSwitch.drop(this);
    }

    @Override
    public void setTransferController(TerminalConnection terminalConnection) throws InvalidArgumentException,
            InvalidStateException {
        // The only check is that the terminal connection is one of this stub's and belongs to this
        // call; neither the call's state nor the terminal connection's state is looked at, while
        // JTAPI requires an active call and a talking or held terminal connection.
        if (!(terminalConnection instanceof UcmTerminalConnection tc) || tc.getConnection().getCall() != this) {
            throw new InvalidArgumentException("The transfer controller must be a terminal connection of this call");
        }
        transferController = tc;
    }

    @Override
    public void transfer(Call otherCall) throws InvalidArgumentException, InvalidPartyException, InvalidStateException,
            PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException {
        ucmSwitch.transfer(this, otherCall);
    }

    @Override
    public Connection transfer(String address) throws InvalidArgumentException, InvalidPartyException,
            InvalidStateException, PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException {
        return ucmSwitch.blindTransfer(this, address);
    }

    @Override
    public void conference(Call otherCall) throws InvalidArgumentException, InvalidStateException,
            PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException {
        ucmSwitch.conference(this, otherCall);
    }

    @Override
    public Connection[] consult(TerminalConnection terminalConnection, String address) throws InvalidArgumentException,
            InvalidPartyException, InvalidStateException, PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException {
        if (!(terminalConnection instanceof UcmTerminalConnection tc)) {
            throw new InvalidArgumentException("Not a terminal connection of this switch");
        }
        return ucmSwitch.connect(this, tc.getTerminal(), tc.getConnection().getAddress(), address, tc);
    }

    @Override
    public String toString() {
        return "Call " + callId + " [" + ucmSwitch.describe(this) + "]";
    }

    /**
     * The call id; its string form is the id as a decimal number.
     */
    public static class CallId implements CiscoCallID {
        private final int id;
        private final int callManagerId;

        CallId(int id, int callManagerId) {
            this.id = id;
            this.callManagerId = callManagerId;
        }

        @Override
        public int intValue() {
            return id;
        }

        @Override
        public int getCallManagerID() {
            return callManagerId;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }
}
