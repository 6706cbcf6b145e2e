/*
 * Stand-in for the JTAPI call center package (javax.telephony.callcenter) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcenter;

import javax.telephony.MethodNotSupportedException;
import javax.telephony.Provider;

public interface CallCenterProvider extends Provider {

    RouteAddress[] getRouteableAddresses() throws MethodNotSupportedException;
}
