package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.manager.PhoneNumberComparer;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CiscoCallUtils;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CiscoUCMUtils {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUCMUtils.class);

    private CiscoUCMUtils() {
        // this class is not supposed to be instantiated
    }

    /**
     * Finds calls that need to be completed in order to realize transfer functionality.
     *
     * @param tapiClient          JTAPI client
     * @param extension           Monitored extension (A) which started a transfer
     * @param extensionToTransfer Extension (B) to which the monitored extension started transfer
     * @return {@link Pair} containing a {@link CiscoConsultCall} and its parent {@link CallControlCall}
     * @throws InvalidArgumentException if the address lookup by {@link JtapiClient} fails
     */
    public static Pair<CiscoConsultCall, CallControlCall> findCallsToComplete(JtapiClient tapiClient,
                                                                              Ccm.Extension extension, Ccm.Extension extensionToTransfer)
            throws InvalidArgumentException {
        // Either side of the pair may be null. With no consult call, both are null. The parent is
        // also null when the consulting connection's call is not a CallControlCall.
        Optional<CiscoConsultCall> consultCallOptional = findConsultCall(tapiClient, extension, extensionToTransfer);
        CiscoConsultCall ciscoConsultCall = consultCallOptional.orElse(null);
        // The parent is reached by going from the consult call to its consulting terminal
        // connection, then to that connection's call. This is the call the transfer was started
        // from.
        CallControlCall parentCall = (CallControlCall) consultCallOptional
                .map(CiscoConsultCall::getConsultingTerminalConnection)
                .map(TerminalConnection::getConnection)
                .map(Connection::getCall)
                .filter((call) -> call instanceof CallControlCall)
                .orElse(null);

        return Pair.of(ciscoConsultCall, parentCall);
    }

    /**
     * Finds consult call.
     *
     * @param tapiClient          JTAPI client
     * @param extension           Monitored extension (A) which started a transfer
     * @param extensionToTransfer Extension (B) to which the monitored extension started transfer
     * @return {@link Optional} containing a {@link CiscoConsultCall}
     * @throws InvalidArgumentException if the address lookup by {@link JtapiClient} fails
     */
    public static Optional<CiscoConsultCall> findConsultCall(JtapiClient tapiClient, Ccm.Extension extension,
                                                             Ccm.Extension extensionToTransfer) throws InvalidArgumentException {
        String extensionNumber = extension.getNumber();
        Collection<CallControlCall> calls = getCallsByAddress(tapiClient, extensionNumber);

        logger.debug("Found {} calls for extension: {}", calls.size(), extensionNumber);
        // Diagnostic logging of the four calling and called addresses of every call. It does not
        // change the result.
        calls.forEach((call) -> {
            CiscoCall ciscoCall = (CiscoCall) call;
            logger.debug("{} - called {}", ciscoCall, CiscoCallUtils.getAddress(ciscoCall.getCalledAddress()));
            logger.debug("{} - currentCalled {}", ciscoCall, CiscoCallUtils.getAddress(ciscoCall.getCurrentCalledAddress()));
            logger.debug("{} - calling {}", ciscoCall, CiscoCallUtils.getAddress(ciscoCall.getCallingAddress()));
            logger.debug("{} - currentCalling {}", ciscoCall, CiscoCallUtils.getAddress(ciscoCall.getCurrentCallingAddress()));
        });

        return calls.stream()
                .filter((call) -> call instanceof CiscoConsultCall)
                .map((call) -> (CiscoConsultCall) call)
                .filter((call) -> {
                    String calling = CiscoCallUtils.getAddress(call.getCallingAddress());
                    String currentCalling = CiscoCallUtils.getAddress(call.getCurrentCallingAddress());
                    String called = CiscoCallUtils.getAddress(call.getCalledAddress());
                    String currentCalled = CiscoCallUtils.getAddress(call.getCurrentCalledAddress());
                    // The calling side must equal the extension exactly, both originally and
                    // currently. The target is matched through PhoneNumberComparer against either
                    // the original or the current called address, so a consult call whose called
                    // party was redirected still matches by its original number.
                    return calling.equals(extensionNumber) && currentCalling.equals(extensionNumber) && (
                            PhoneNumberComparer.areNumbersMatching(called, extensionToTransfer.getNumber()) ||
                                    PhoneNumberComparer.areNumbersMatching(currentCalled, extensionToTransfer.getNumber()));
                })
                .findFirst();
    }

    /**
     * Gets calls associated to an extension (because of connections and their addresses).
     *
     * @param tapiClient {@link JtapiClient}
     * @param address    Extension number
     * @return Collection of {@link CallControlCall}
     * @throws InvalidArgumentException if the address lookup by {@link JtapiClient} fails
     */
    public static Collection<CallControlCall> getCallsByAddress(JtapiClient tapiClient, String address)
            throws InvalidArgumentException {
        // An extension without an address, or an address without connections, gives an empty list
        // rather than null. Connections with no call, or with a call that is not a
        // CallControlCall, are dropped.
        return Optional.ofNullable(tapiClient.getAddressByExtension(address))
                .map(Address::getConnections)
                .map(Arrays::asList)
                .orElse(Collections.emptyList())
                .stream()
                .map(Connection::getCall)
                .filter(Objects::nonNull)
                .filter((call) -> call instanceof CallControlCall)
                .map((call) -> (CallControlCall) call)
                .collect(Collectors.toList());
    }

}
