/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

import javax.telephony.events.ProvEv;

public interface ProviderObserver {

    void providerChangedEvent(ProvEv[] eventList);
}
