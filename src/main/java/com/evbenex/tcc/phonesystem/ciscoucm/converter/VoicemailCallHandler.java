/*
 * Looks up the voicemail directory number configured for a called extension through the AXL
 * client, and redirects a call's connection to a given number. The lookup returns null when the
 * AXL query fails, the address has no name, or no extension matches. Redirect failures are only
 * logged.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.evbenex.tcc.phonesystem.ciscoucm.AxlClient;

import java.util.Collection;
import java.util.Optional;

import javax.telephony.Address;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailCallHandler {
    private static final Logger logger = LoggerFactory.getLogger(VoicemailCallHandler.class);
    private final AxlClient axlClient;

    public VoicemailCallHandler(AxlClient axlClient) {
        this.axlClient = axlClient;
    }

    public String getVoiceMailNr(Optional<Address> calledAddress) {
        logger.debug("Retrieving voicemail address...");
        String voiceMailAddress = "";
        Collection<AddressVoicemailNrPair> voiceMailDrPairs;
        try {
            // Fetches the pairs for every extension on each lookup; any exception becomes a null
            // result rather than propagating.
            voiceMailDrPairs = axlClient.getVoicemailDirectoryNumberForAllExtensions();
        } catch (Exception e) {
            logger.info("Failed to retrieve voicemail addresses for extensions: {}", e.getMessage());
            return null;
        }
        // Empty when the Optional is empty, and also when getName returns null, since Optional.map
        // treats a null result as empty.
        Optional<String> calledAddressName = calledAddress.map(Address::getName);
        if (!calledAddressName.isPresent()) {
            logger.info("Failed to get voiceMail number because calledAddressName is null.");
            return null;
        }
        // Exact, case-sensitive match: name "1001" matches only a pair whose address is "1001". If
        // an address appears twice, the first pair in stream order wins.
        Optional<AddressVoicemailNrPair> voiceMailNrPairFound = voiceMailDrPairs.stream()
                .filter(extVoicemailPair -> calledAddressName.get().equals(extVoicemailPair.address)).findFirst();

        if (voiceMailNrPairFound.isPresent()) {
            voiceMailAddress = voiceMailNrPairFound.get().voiceMailNr;
            logger.debug("Retrieved voicemail address is: {}", voiceMailAddress);
            return voiceMailAddress;
        } else {
            logger.debug("Failed to retrieve voicemail address for extension. There will be no redirection.");
            return null;
        }
    }

    public void redirectCallToVoicemail(CiscoCall callHandle, Optional<CiscoConnection> calledAddressConnection,
            String voiceMailAddress) {

        // With no connection nothing is redirected and the call is only logged.
        if (calledAddressConnection.isPresent()) {
            CiscoConnection ciscoConnection = calledAddressConnection.get();
            // Exceptions from redirect are logged and swallowed, so the caller gets no signal of
            // failure.
            try {
                ciscoConnection.redirect(voiceMailAddress);
                logger.debug("Successfully transferred the customer call to voicemail.");
            } catch (Exception e) {
                logger.debug("Exception when trying to transfer the customer call to the voicemail: {}", e.getMessage());
                e.printStackTrace();
            }
        } else {
            logger.error("Failed to redirect Call: {} to voicemail. Reason: there is no correct connection to redirect.", callHandle);
        }
    }
}
