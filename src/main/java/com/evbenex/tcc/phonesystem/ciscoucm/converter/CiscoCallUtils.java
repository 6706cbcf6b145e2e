/*
 * Null-safe accessors for JTAPI objects plus a call-direction rule for a given extension. The
 * getAddress overloads follow the chain TerminalConnection to Connection to Address and return ""
 * at the first null link; getCallControlState follows the same chain with 91 as the fallback.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.manager.psevents.CallEvent;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlConnection;

import org.apache.commons.lang3.StringUtils;

public class CiscoCallUtils {


    public static String getAddress(Address address) {
        // Only a null address maps to ""; otherwise the name is passed through as returned.
        return address == null ? "" : address.getName();
    }

    public static String getAddress(Connection connection) {
        return connection == null ? "" : getAddress(connection.getAddress());
    }

    public static String getAddress(TerminalConnection connection) {
        return connection == null ? "" : getAddress(connection.getConnection());
    }

    // 91: unknown call control state
    public static int getCallControlState(TerminalConnection connection) {
        return connection == null ? 91 : getCallControlState(connection.getConnection());
    }

    public static int getCallControlState(Connection connection) {
        // A connection that is not a CallControlConnection reports 91, and so does null, because
        // instanceof is false for null.
        return connection instanceof CallControlConnection ? ((CallControlConnection)connection).getCallControlState() :
                91;
    }

    /**
     * Returns the string form of the ID of the call that owns the consulting terminal connection.
     * It returns "" when the call is not a consult call or has no consulting terminal connection.
     */
    public static String getConsultCallId(Call call) {
        if (call instanceof CiscoConsultCall) {
            CiscoConsultCall ciscoConsultCall = (CiscoConsultCall)call;
            TerminalConnection consultTerminalConnection = ciscoConsultCall.getConsultingTerminalConnection();
            if (consultTerminalConnection != null) {
                return ((CiscoCall) consultTerminalConnection.getConnection().getCall()).getCallID().toString();
            }
        }
        return "";
    }


    /**
     * The extension is inbound when it is the current called party. It is outbound when it is the
     * calling party and the call was either never redirected or last redirected to the original
     * called address; every other case is inbound. Example for 1001: current called 1001 gives
     * Inbound; calling 1001, called 2000, last redirected 2000 gives Outbound; last redirected
     * 3000 instead gives Inbound.
     */
    public static CallEvent.PSCallDirection getCallDirection(CiscoCall call, String extension) {

        String callingExtension = CiscoCallUtils.getAddress(call.getCallingAddress());
        String calledExtension = CiscoCallUtils.getAddress(call.getCalledAddress());
        String currentCalledExtension = CiscoCallUtils.getAddress(call.getCurrentCalledAddress());
        String lastRedirectedExtension = CiscoCallUtils.getAddress(call.getLastRedirectedAddress());

        CallEvent.PSCallDirection direction;
        if(extension.equals(currentCalledExtension)) {
            direction = CallEvent.PSCallDirection.Inbound;

        } else if(extension.equals(callingExtension) && (StringUtils.isEmpty(lastRedirectedExtension) || lastRedirectedExtension.equals(calledExtension))) {
            direction = CallEvent.PSCallDirection.Outbound;

        } else {
            direction = CallEvent.PSCallDirection.Inbound;
        }

        return direction;


    }

}
