/*
 * Stand-in for the terminals (devices) of Cisco's JTAPI library (com.cisco.jtapi.extensions.CiscoTerminal),
 * as the switch stand-in (UcmSwitch) keeps them: a device of its data file with its lines.
 */
package stubs.ucm;

import com.cisco.jtapi.extensions.CiscoTerminal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.Address;
import javax.telephony.TerminalConnection;

/**
 * Keeps a device's name and its lines, answering getAddresses from that list and
 * getTerminalConnections by asking the switch (UcmSwitch).
 */
public class UcmTerminal implements CiscoTerminal {

    private final UcmSwitch ucmSwitch;
    private final String name;
    final List<UcmAddress> addresses = new CopyOnWriteArrayList<>();

    UcmTerminal(UcmSwitch ucmSwitch, String name) {
        this.ucmSwitch = ucmSwitch;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Address[] getAddresses() {
        return addresses.toArray(new Address[0]);
    }

    @Override
    public TerminalConnection[] getTerminalConnections() {
        return ucmSwitch.terminalConnectionsOf(this);
    }

    /**
     * Every device of the data file counts as registered.
     */
    @Override
    public boolean isRegistered() {
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
