package com.evbenex.tcc.phonesystem.ciscoucm.converter.consult;

import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;

import java.util.Optional;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tags the events of a consult call: a call that a party started from another call it is on, with
 * that party as the caller.
 */
public class UCMConsultTagHandler {

    private static final Logger logger = LoggerFactory.getLogger(UCMConsultTagHandler.class);

    public void addConsultTag(CallEvent<?> callEvent, CallCtlCallEv callEv, Address callingAddress) {
        if (!(callEv.getCall() instanceof CiscoConsultCall consultCall) || callingAddress == null) {
            return;
        }
        Optional<String> consultingParty = Optional.ofNullable(consultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .map(Connection::getAddress)
                .map(Address::getName);
        if (consultingParty.isPresent() && consultingParty.get().equals(callingAddress.getName())) {
            logger.debug("Consult call started by {}", callingAddress.getName());
            callEvent.setCallTag(CallTag.Consult);
        }
    }
}
