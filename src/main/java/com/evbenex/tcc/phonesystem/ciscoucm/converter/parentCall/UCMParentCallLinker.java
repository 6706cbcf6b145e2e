package com.evbenex.tcc.phonesystem.ciscoucm.converter.parentCall;

import com.cisco.jtapi.extensions.CiscoConnection;
import com.cisco.jtapi.extensions.CiscoConnectionID;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Optional;

import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.events.CallCtlCallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links a consult call to the call it was started from: the parent connection id is the id of the
 * consulting party's connection on the original call.
 */
public class UCMParentCallLinker {

    private static final Logger logger = LoggerFactory.getLogger(UCMParentCallLinker.class);

    private final Ccm.Extension extension;

    public UCMParentCallLinker(Ccm.Extension extension) {
        this.extension = extension;
    }

    /**
     * Leaves the event unchanged for a call that is not a consult call.
     */
    public void linkParentCall(CallEvent<?> callEvent, CallCtlCallEv callEv) {
        if (!(callEv.getCall() instanceof CiscoConsultCall consultCall)) {
            return;
        }
        Optional<String> parentConnectionId = Optional.ofNullable(consultCall.getConsultingTerminalConnection())
                .map(TerminalConnection::getConnection)
                .filter(CiscoConnection.class::isInstance)
                .map(CiscoConnection.class::cast)
                .map(CiscoConnection::getConnectionID)
                .map(CiscoConnectionID::intValue)
                .map(String::valueOf);
        parentConnectionId.ifPresent(id -> {
            logger.info("Linked call of {} to parent connection id {}", extension.getNumber(), id);
            callEvent.setParentPhoneSystemConnectionId(id);
        });
    }
}
