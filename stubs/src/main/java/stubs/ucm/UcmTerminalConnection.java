/*
 * Stand-in for the terminal connections of Cisco's JTAPI library
 * (com.cisco.jtapi.extensions.CiscoTerminalConnection): a device's part in a connection of the switch
 * stand-in (UcmSwitch).
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoTerminalConnection;

import javax.telephony.Connection;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;

/**
 * Records a device's part in one of the switch's connections, with both states held in fields the
 * switch sets. Answer, hold and unhold are handed straight to the switch (UcmSwitch), and this
 * class checks no state before doing so.
 */
public class UcmTerminalConnection implements CiscoTerminalConnection {

    // core terminal connection states
    public static final int RINGING = 65;
    public static final int PASSIVE = 66;
    public static final int ACTIVE = 67;
    public static final int DROPPED = 68;
    // call control terminal connection states
    public static final int CC_RINGING = 97;
    public static final int CC_TALKING = 98;
    public static final int CC_HELD = 99;
    public static final int CC_BRIDGED = 100;
    public static final int CC_DROPPED = 102;

    private final UcmSwitch ucmSwitch;
    private final UcmConnection connection;
    private final UcmTerminal terminal;
    volatile int state;
    volatile int callControlState;

    UcmTerminalConnection(UcmSwitch ucmSwitch, UcmConnection connection, UcmTerminal terminal) {
        this.ucmSwitch = ucmSwitch;
        this.connection = connection;
        this.terminal = terminal;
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
    public Connection getConnection() {
        return connection;
    }

    public Terminal getTerminal() {
        return terminal;
    }

    @Override
    public void answer() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
            InvalidStateException {
        ucmSwitch.answer(this);
    }

    @Override
    public void hold() throws InvalidStateException, MethodNotSupportedException, PrivilegeViolationException,
            ResourceUnavailableException {
        ucmSwitch.hold(this);
    }

    @Override
    public void unhold() throws InvalidStateException, MethodNotSupportedException, PrivilegeViolationException,
            ResourceUnavailableException {
        ucmSwitch.unhold(this);
    }

    @Override
    public String toString() {
        return terminal + "/" + connection;
    }
}
