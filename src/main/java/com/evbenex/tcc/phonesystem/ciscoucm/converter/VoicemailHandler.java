/*
 * Redirects a call to the called extension's voicemail number. The voicemail server address is
 * resolved once, in the constructor, from server info fetched over AXL. Each redirect then fetches
 * the extension-to-voicemail pairs again, probes the server with a TCP connect on the configured
 * port and timeout, and only then redirects the JTAPI connection. Failures after construction are
 * logged and turned into null, false or a plain return rather than thrown.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.evbenex.tcc.phonesystem.ciscoucm.VoicemailServerInfo;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlVoicemailInfoRetriever;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Optional;

import javax.telephony.Address;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailHandler {

    private static final Logger log = LoggerFactory.getLogger(VoicemailHandler.class);

    private final AxlVoicemailInfoRetriever axlRetriever;
    private final VoicemailProperties voicemailProperties;
    /**
     * Resolved once at construction and never refreshed; it is null when AXL reports no server or
     * an empty IP, or when the name does not resolve.
     */
    private final InetAddress voicemailServerAddress;

    public VoicemailHandler(AxlVoicemailInfoRetriever axlRetriever, VoicemailProperties voicemailProperties) {
        this.axlRetriever = axlRetriever;
        this.voicemailProperties = voicemailProperties;
        // The AXL server-info lookup runs during construction, so the retriever must be usable
        // before this object is built. Only UnknownHostException is caught there, so any other
        // exception from the lookup propagates out of the constructor.
        this.voicemailServerAddress = getVoicemailServerAddressUsingAxlRetriever();
    }


    /**
     * Returns the voicemail number of the first pair whose address exactly equals the called
     * address name. It returns null if the AXL lookup throws, the name is null or no pair matches;
     * the full list is fetched from AXL on every call.
     */
    public String getVoiceMailNr(Address calledAddress) {
        log.debug("Retrieving voicemail address...");
        String voiceMailAddress = "";
        Collection<AddressVoicemailNrPair> voiceMailDrPairs;
        try {
            voiceMailDrPairs = axlRetriever.getVoicemailDirectoryNumberForAllExtensions();
        }catch(Exception e) {
            log.info("Failed to retrieve voicemail addresses for extensions: {}", e.getMessage());
            return null;
        }
        String calledAddressName = calledAddress.getName();
        if(calledAddressName == null) {
            log.info("Failed to get voiceMail number because calledAddressName is null.");
            return null;
        }

        Optional<AddressVoicemailNrPair> voiceMailNrPairFound = voiceMailDrPairs.stream()
                .filter(extVoicemailPair -> calledAddressName.equals(extVoicemailPair.address))
                .findFirst();
        if(voiceMailNrPairFound.isPresent()) {
            voiceMailAddress = voiceMailNrPairFound.get().voiceMailNr;
            log.debug("Retrieved voicemail address is: {}", voiceMailAddress);
        }else {
            log.debug("Failed to retrieve voicemail address for extension. There will be no redirection.");
            voiceMailAddress = null;
        }

        return voiceMailAddress;
    }

    /**
     * Redirects the call to the voicemail number of the called extension,
     * if a voicemail server is known and reachable.
     * @param callControlCall jtapi CiscoCall
     * @param calledAddress jtapi Address
     * @param calledAddressConnection jtapi CiscoConnection
     * @return true if the redirection was attempted
     */
    public boolean redirectCallToVoicemail(CiscoCall callControlCall,
                                        Address calledAddress,
                                        CiscoConnection calledAddressConnection) {

        // Uses the address cached at construction, while the number lookup below goes to AXL every
        // time.
        InetAddress voicemailServerAddress = getVoicemailServerAddress();
        String voicemailNrForExtension = getVoiceMailNr(calledAddress);
        if(voicemailServerAddress != null && StringUtils.isNotEmpty(voicemailNrForExtension)) {
            log.info("Trying to redirect the call to voicemail. " +
                            "Voicemail server host address: {}, voicemail nr for extension: {}",
                    voicemailServerAddress.getHostAddress(), voicemailNrForExtension);

            // Just check connection to voicemail server whether it works before redirecting
            boolean voicemailConnectionSuccess = checkConnectionToVoicemailServer(voicemailServerAddress);
            log.info("Was connection to voicemail server successful? {}", voicemailConnectionSuccess);

            // Returns true once the redirect overload has been called. That overload catches its
            // own exceptions and also returns normally for a null connection, so true means an
            // attempt was made, not that it succeeded.
            if(StringUtils.isNotEmpty(voicemailNrForExtension) && voicemailConnectionSuccess) {
                redirectCallToVoicemail(callControlCall, calledAddressConnection, voicemailNrForExtension );
                return true;
            }

        }else {
            log.info("voicemailServerAddress is null or voicemailNrForExtension is null or empty, " +
                    "so probably there is no voicemail server. No redirection to the voicemail will be made.");
        }
        return false;
    }
    /**
     * Redirects the connection to the given voicemail address.
     * @param callHandle jtapi CiscoCall
     * @param calledAddressConnection jtapi CiscoConnection
     * @param voiceMailAddress voicemail address
     */
    public void redirectCallToVoicemail(CiscoCall callHandle,
                                        CiscoConnection calledAddressConnection,
                                        String voiceMailAddress) {
        if(calledAddressConnection == null) {
            log.error("Failed to redirect Call: {} to voicemail. Reason: there is no correct connection to redirect.", callHandle);
            return;
        }
        try {
            // Any exception from redirect is caught below and logged only at debug level, so
            // callers get no signal of failure.
            calledAddressConnection.redirect(voiceMailAddress);

            log.debug("Successfully transferred the customer call to voicemail (voicemail address: {}).", voiceMailAddress);

        }catch (Exception e) {
            log.debug("Exception when trying to transfer the customer call to the voicemail: {}", e.getMessage());
        }
    }

    private InetAddress getVoicemailServerAddressUsingAxlRetriever() {
        VoicemailServerInfo voicemailServerInfo = axlRetriever.getVoicemailServerInfo();
        if(voicemailServerInfo != null && !StringUtils.isEmpty(voicemailServerInfo.ipAddress)) {
            InetAddress voicemailServerAddress = null;
            try {
                // Accepts an IP literal or a host name; a host name causes a name lookup here.
                voicemailServerAddress = InetAddress.getByName(voicemailServerInfo.ipAddress);
            } catch (UnknownHostException e) {
                log.info("Exception occurred when trying to get voicemail server address " +
                        "by using InetAddress.getByName with IP: {}. Exception error: {}",
                       voicemailServerInfo.ipAddress, e.getMessage() );

            }
            return voicemailServerAddress;
        }
        return  null;
    }


    /**
     * Tests reachability by opening a TCP connection to the configured port, and
     * try-with-resources closes the socket on both outcomes. Socket.connect takes the timeout in
     * milliseconds and treats 0 as no timeout; any exception during connect or close returns
     * false.
     */
    public boolean checkConnectionToVoicemailServer( InetAddress voicemailServerAddress ) {
        if(voicemailServerAddress == null) {
            return false;
        }
        int voicemailServerPort = voicemailProperties.getVoicemailServerPort();
        int timeout = voicemailProperties.getVoicemailServerTimeout();

        log.info("Checking connection to voicemail server... address: {}, port: {}, timeout: {}",
                voicemailServerAddress.getHostAddress(), voicemailServerPort, timeout );
        InetSocketAddress socketAddress = new InetSocketAddress(voicemailServerAddress, voicemailServerPort);

        try (Socket socket = createSocket()) {
            socket.connect(socketAddress, timeout);
            log.info("Successfully connected to voicemail server.");
            return true;
        } catch (Exception ex) {
            log.info("Exception occurred when trying to connect to voicemail server: {}", ex.getMessage());
            return false;
        }
    }

    /**
     * Socket factory used by the probe; a subclass can override it to supply a different Socket.
     */
    protected Socket createSocket() {
        return new Socket(  );
    }

    public InetAddress getVoicemailServerAddress() {
        return voicemailServerAddress;
    }
}
