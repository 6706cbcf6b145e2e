/*
 * Stand-in for the JTAPI call control package (javax.telephony.callcontrol) of Cisco's JTAPI library: only the members TCC calls.
 */
package javax.telephony.callcontrol;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.TerminalConnection;

public interface CallControlCall extends Call {

    Address getCallingAddress();

    Address getCalledAddress();

    Address getLastRedirectedAddress();

    void drop() throws PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException,
            InvalidStateException;

    void setTransferController(TerminalConnection terminalConnection) throws InvalidArgumentException,
            InvalidStateException, ResourceUnavailableException, MethodNotSupportedException;

    void transfer(Call otherCall) throws InvalidArgumentException, InvalidPartyException, InvalidStateException,
            PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException;

    Connection transfer(String address) throws InvalidArgumentException, InvalidPartyException, InvalidStateException,
            PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException;

    void conference(Call otherCall) throws InvalidArgumentException, InvalidStateException,
            PrivilegeViolationException, ResourceUnavailableException, MethodNotSupportedException;

    Connection[] consult(TerminalConnection terminalConnection, String address) throws InvalidArgumentException,
            InvalidPartyException, InvalidStateException, PrivilegeViolationException, ResourceUnavailableException,
            MethodNotSupportedException;
}
