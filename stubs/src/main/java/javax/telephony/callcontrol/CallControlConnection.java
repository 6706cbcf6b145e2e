/*
 * Stand-in for the JTAPI call control package (javax.telephony.callcontrol) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol;

import javax.telephony.Connection;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;

public interface CallControlConnection extends Connection {

    int getCallControlState();

    Connection redirect(String destinationAddress) throws InvalidStateException, InvalidPartyException,
            MethodNotSupportedException, PrivilegeViolationException, ResourceUnavailableException;
}
