/*
 * Picks the terminal connection a user should act through on a JTAPI call. It gathers the user's
 * non-empty extension numbers and collects the call's connections. If the call lists none, it
 * collects the connections reached through the JtapiClient's address lookup that point at this
 * same call object. From those it keeps the first terminal connection whose connection address
 * name is one of the numbers and whose state passes the caller's predicate. The helper keeps no
 * state between calls apart from the client it was built with.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.TerminalConnection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the terminal connection through which a user acts on a call (answer, hold, retrieve).
 */
public class TerminalConnectionHelper {

    private static final Logger logger = LoggerFactory.getLogger(TerminalConnectionHelper.class);

    private final JtapiClient tapiClient;

    public TerminalConnectionHelper(JtapiClient tapiClient) {
        this.tapiClient = tapiClient;
    }

    /**
     * The first terminal connection on one of the user's extensions whose JTAPI state passes the
     * predicate. The call's own connections are searched first; when the call lists none, the
     * connections of the extensions' addresses that belong to this call are used. Null if none.
     */
    public TerminalConnection getTerminalConnectionFromCall(Call call, Ccm.User user, Predicate<Integer> statePredicate) {
        // A set, so an extension listed twice is looked up only once; empty numbers are dropped so
        // they can never match an address name.
        Set<String> numbers = user.getExtensionsList().stream()
                .map(Ccm.Extension::getNumber)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());

        List<Connection> connections = new ArrayList<>();
        if (call.getConnections() != null) {
            connections.addAll(Arrays.asList(call.getConnections()));
        }
        // The fallback runs only when the call itself lists no connections; a lookup failure for
        // one extension is logged and the remaining extensions are still tried.
        if (connections.isEmpty()) {
            for (String number : numbers) {
                try {
                    Address address = tapiClient.getAddressByExtension(number);
                    if (address != null && address.getConnections() != null) {
                        // Compares by identity, so only connections on this exact Call object are
                        // kept, not connections of other calls on the same address.
                        Arrays.stream(address.getConnections())
                                .filter(connection -> connection.getCall() == call)
                                .forEach(connections::add);
                    }
                } catch (InvalidArgumentException e) {
                    logger.error("Failed to get address for extension {}", number, e);
                }
            }
        }

        // Order follows the connection list, so with several matches the first connection and its
        // first passing terminal connection win; nulls at each level are skipped. For example, a
        // predicate accepting only TerminalConnection.RINGING passes over a held terminal
        // connection on the same line and returns the ringing one, or null if there is none.
        TerminalConnection terminalConnection = connections.stream()
                .filter(Objects::nonNull)
                .filter(connection -> connection.getAddress() != null && numbers.contains(connection.getAddress().getName()))
                .map(Connection::getTerminalConnections)
                .filter(Objects::nonNull)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .filter(tc -> statePredicate.test(tc.getState()))
                .findFirst()
                .orElse(null);
        logger.debug("Terminal connection for user {} on call {}: {}", user.getUsername(), call, terminalConnection);
        return terminalConnection;
    }
}
