/*
 * Stand-in for the provider of Cisco's JTAPI library (com.cisco.jtapi.ProviderImpl, a CallCenterProvider): the
 * application user's view of the switch stand-in (UcmSwitch), holding the devices in that user's control list
 * and their lines.
 */
package stubs.ucm;

import com.cisco.jtapi.ProviderImpl;
import com.cisco.jtapi.extensions.CiscoCall;

import java.util.List;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.InvalidArgumentException;
import javax.telephony.ProviderObserver;
import javax.telephony.Terminal;
import javax.telephony.callcenter.RouteAddress;

public class UcmProvider extends ProviderImpl {

    public static final int OUT_OF_SERVICE = 17;
    public static final int SHUTDOWN = 18;

    private final UcmSwitch ucmSwitch;
    private final List<UcmTerminal> terminals;
    private final List<UcmAddress> addresses;
    private volatile int state = IN_SERVICE;

    UcmProvider(UcmSwitch ucmSwitch, List<UcmTerminal> terminals) {
        this.ucmSwitch = ucmSwitch;
        this.terminals = terminals;
        this.addresses = terminals.stream().flatMap(terminal -> terminal.addresses.stream()).distinct().toList();
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public void shutdown() {
        state = SHUTDOWN;
        ucmSwitch.removeObservers(addresses);
    }

    @Override
    public Call createCall() {
        // Calls are created here in any provider state, even after shutdown, whereas JTAPI
        // requires an in-service provider.
        return ucmSwitch.createCall();
    }

    @Override
    public Address getAddress(String number) throws InvalidArgumentException {
        return addresses.stream().filter(address -> address.getName().equals(number)).findFirst()
                .orElseThrow(() -> new InvalidArgumentException("Address " + number + " is not in the provider's domain"));
    }

    @Override
    public Address[] getAddresses() {
        return addresses.toArray(new Address[0]);
    }

    @Override
    public Terminal getTerminal(String name) throws InvalidArgumentException {
        return terminals.stream().filter(terminal -> terminal.getName().equals(name)).findFirst()
                .orElseThrow(() -> new InvalidArgumentException("Terminal " + name + " is not in the provider's domain"));
    }

    @Override
    public Terminal[] getTerminals() {
        return terminals.toArray(new Terminal[0]);
    }

    @Override
    public void addObserver(ProviderObserver observer) {
        // The observer is not kept: it gets one in-service event and never a later provider event,
        // such as one on shutdown.
        ucmSwitch.providerInService(observer);
    }

    @Override
    public RouteAddress[] getRouteableAddresses() {
        return addresses.stream().filter(RouteAddress.class::isInstance).map(RouteAddress.class::cast)
                .toArray(RouteAddress[]::new);
    }

    @Override
    public CiscoCall getCall(int callId, int callManagerId) {
        return callManagerId == UcmSwitch.CALL_MANAGER_ID ? ucmSwitch.findCall(callId) : null;
    }
}
