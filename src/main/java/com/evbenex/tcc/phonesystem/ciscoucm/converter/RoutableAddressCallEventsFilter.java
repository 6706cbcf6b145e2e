package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoMediaTerminal;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;

import java.util.Arrays;
import java.util.Objects;

import javax.telephony.Address;
import javax.telephony.Terminal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells the addresses of routing points (CTI route points, hunt pilots) and of media terminals
 * (CTI ports, queues) apart from the addresses of people, asking the provider each time.
 */
public class RoutableAddressCallEventsFilter {

    private static final Logger logger = LoggerFactory.getLogger(RoutableAddressCallEventsFilter.class);

    public boolean isRouteAddress(String addressName) {
        if (StringUtils.isEmpty(addressName)) {
            return false;
        }
        try {
            return Arrays.stream(JtapiClient.getRoutableAddresses())
                    .filter(Objects::nonNull)
                    .map(Address::getName)
                    .anyMatch(addressName::equals);
        } catch (Exception e) {
            logger.error("Failed to check route address {}", addressName, e);
            return false;
        }
    }

    public boolean isMediaTerminalAddress(String addressName) {
        if (StringUtils.isEmpty(addressName)) {
            return false;
        }
        return JtapiClient.getAllTerminals().stream()
                .filter(terminal -> terminal instanceof CiscoMediaTerminal)
                .map(Terminal::getAddresses)
                .filter(Objects::nonNull)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .map(Address::getName)
                .anyMatch(addressName::equals);
    }
}
