/*
 * Stand-in for the connections of Cisco's JTAPI library (com.cisco.jtapi.extensions.CiscoConnection, which every
 * Cisco connection is): one party of a call of the switch stand-in (UcmSwitch).
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConnectionID;
import com.cisco.jtapi.extensions.CiscoPartyInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.TerminalConnection;

public class UcmConnection implements CiscoConnection {

    // core connection states
    public static final int IDLE = 48;
    public static final int INPROGRESS = 49;
    public static final int ALERTING = 50;
    public static final int CONNECTED = 51;
    public static final int DISCONNECTED = 52;
    // call control connection states
    public static final int CC_ALERTING = 83;
    public static final int CC_INITIATED = 84;
    public static final int CC_NETWORK_ALERTING = 87;
    public static final int CC_ESTABLISHED = 88;
    public static final int CC_DISCONNECTED = 89;

    private final UcmSwitch ucmSwitch;
    private final UcmCall call;
    private final UcmAddress address;
    private final ConnectionId connectionId;
    private final int reason;
    final List<UcmTerminalConnection> terminalConnections = new CopyOnWriteArrayList<>();
    volatile int state;
    volatile int callControlState;

    UcmConnection(UcmSwitch ucmSwitch, UcmCall call, UcmAddress address, int id, int reason) {
        this.ucmSwitch = ucmSwitch;
        this.call = call;
        this.address = address;
        this.connectionId = new ConnectionId(id);
        this.reason = reason;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public int getCallControlState() {
        return callControlState;
    }

    @Override
    public Call getCall() {
        return call;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public TerminalConnection[] getTerminalConnections() {
        // Gives an empty array when the connection holds no terminal connection, unlike JTAPI,
        // whose Connection.getTerminalConnections returns null when there are none.
        return terminalConnections.toArray(new TerminalConnection[0]);
    }

    @Override
    public CiscoConnectionID getConnectionID() {
        return connectionId;
    }

    /**
     * Why the switch made this connection (UcmSwitch.REASON_*).
     */
    @Override
    public int getReason() {
        return reason;
    }

    /**
     * The party on this connection.
     */
    @Override
    public CiscoPartyInfo[] getPartyInfo() {
        return new CiscoPartyInfo[] {new PartyInfo(address)};
    }

    @Override
    public void disconnect() throws PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException, InvalidStateException {
        ucmSwitch.disconnect(this);
    }

    @Override
    public void disconnect(CiscoPartyInfo partyInfo) throws PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException, InvalidStateException {
        ucmSwitch.disconnect(ucmSwitch.connectionOfParty(this, partyInfo));
    }

    @Override
    public Connection redirect(String destinationAddress) throws InvalidStateException, InvalidPartyException,
            MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException {
        return ucmSwitch.redirect(this, destinationAddress);
    }

    @Override
    public String toString() {
        return address + "-" + connectionId;
    }

    public static class ConnectionId implements CiscoConnectionID {
        private final int id;

        ConnectionId(int id) {
            this.id = id;
        }

        @Override
        public int intValue() {
            return id;
        }

        @Override
        public String toString() {
            return String.valueOf(id);
        }
    }

    public static class PartyInfo implements CiscoPartyInfo {
        private final Address address;

        PartyInfo(Address address) {
            this.address = address;
        }

        @Override
        public Address getAddress() {
            return address;
        }

        @Override
        public String toString() {
            return String.valueOf(address);
        }
    }
}
