/*
 * Stand-in for the addresses (directory numbers) of Cisco's JTAPI library (javax.telephony.Address),
 * as the switch stand-in (UcmSwitch) keeps them: a line of its devices, or a number outside the switch.
 */
package stubs.ucm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.telephony.Address;
import javax.telephony.AddressObserver;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.Terminal;

public class UcmAddress implements Address {

    private final UcmSwitch ucmSwitch;
    private final String name;
    /**
     * Set for the lines of the switch's devices, false for numbers outside it.
     */
    private final boolean internal;
    final List<UcmTerminal> terminals = new CopyOnWriteArrayList<>();
    final List<AddressObserver> addressObservers = new CopyOnWriteArrayList<>();
    final List<CallObserver> callObservers = new CopyOnWriteArrayList<>();

    UcmAddress(UcmSwitch ucmSwitch, String name, boolean internal) {
        this.ucmSwitch = ucmSwitch;
        this.name = name;
        this.internal = internal;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isInternal() {
        return internal;
    }

    @Override
    public Terminal[] getTerminals() {
        return terminals.toArray(new Terminal[0]);
    }

    @Override
    public Connection[] getConnections() {
        return ucmSwitch.connectionsOf(this);
    }

    @Override
    public void addObserver(AddressObserver observer) {
        // An observer added twice is listed twice and announced to the switch again; in JTAPI,
        // adding an observer that is already present has no effect.
        addressObservers.add(observer);
        ucmSwitch.addressInService(this, observer);
    }

    @Override
    public void removeObserver(AddressObserver observer) {
        // Only drops the observer from the list; unlike JTAPI, which sends a removed address
        // observer a final AddrObservationEndedEv, this stub sends it nothing here.
        addressObservers.remove(observer);
    }

    @Override
    public void addCallObserver(CallObserver observer) {
        if (!callObservers.contains(observer)) {
            callObservers.add(observer);
            ucmSwitch.callObserverAdded(this, observer);
        }
    }

    /**
     * The directory number, as Cisco's addresses print themselves.
     */
    @Override
    public String toString() {
        return name;
    }
}
