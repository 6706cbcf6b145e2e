/*
 * Connects to a Cisco call manager through a JTAPI provider and offers call monitoring, call
 * origination, consult calls and lookups of addresses and terminals. initialize builds one
 * provider per process and keeps it in a static field, so every instance and the static helpers
 * share it. Most instance methods dereference it and need initialize to have run first, while the
 * static lookups return null or empty results when it is absent. Outbound calls pick a terminal on
 * the caller's thread and hand the dial itself to the executor service, so their outcome shows up
 * only in logs. shutdown clears the shared provider so that a later initialize can build a new
 * one.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.ProviderImpl;
import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoJtapiPeer;
import com.cisco.jtapi.extensions.CiscoJtapiProperties;
import com.cisco.jtapi.extensions.CiscoMediaTerminal;
import com.cisco.jtapi.extensions.CiscoTerminalConnection;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.phonesystem.ConnectionStatus;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoUcmInitializerData;
import com.evbenex.tcc.phonesystem.ciscoucm.container.CiscoCallContainer;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.JtapiPeer;
import javax.telephony.JtapiPeerFactory;
import javax.telephony.JtapiPeerUnavailableException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcenter.CallCenterProvider;
import javax.telephony.callcenter.RouteAddress;
import javax.telephony.callcontrol.CallControlCallObserver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps JTAPI calls to expose a simpler API.
 */
public class JtapiClient {
    final private static Logger logger = LoggerFactory.getLogger(JtapiClient.class);

    /**
     * Shared by all instances and static methods; created once under the class lock in initialize
     * and set back to null by shutdown.
     */
    private static Provider provider;

    /**
     * Each entry is parsed as a URL in initialize and only its host part is used; entries that
     * fail to parse are dropped.
     */
    private final String[] hosts;
    private final String user;
    /**
     * Turned into a String only when the provider string is built in initialize.
     */
    private final char[] password;
    /**
     * Keyed by extension number and assigned only by the instance whose initialize call created
     * the provider, so on any other instance it stays null and getPrimaryHardphone returns null.
     */
    private Map<String, Ccm.Device> primaryDeviceMap;

    private final PhoneSystemExecutorService executorService;
    private final ICreateRunnable runnableFactory;
    /**
     * Filled with provider address names during initialize, by the same single instance that
     * creates the provider.
     */
    private final Set<String> availableExtensions = new HashSet<>();

    public JtapiClient(
            String[] hosts,
            String user,
            char[] password,
            final PhoneSystemExecutorService executorService,
            final ICreateRunnable runnableFactory
    ) {
        this.hosts = hosts;
        this.user = user;
        this.password = password;
        this.executorService = executorService;
        this.runnableFactory = runnableFactory;
    }

    /**
     * Wraps the single hostname in an array; it needs a URL scheme, or initialize drops it while
     * building the provider string.
     */
    public JtapiClient(String hostname, final CiscoUcmInitializerData ciscoUcmInitializerData) {
        this(new String[] {hostname},
                ciscoUcmInitializerData.getConfig().getUcmApplicationUserName(),
                ciscoUcmInitializerData.getConfig().getUcmApplicationUserPassword(),
                ciscoUcmInitializerData.getExecutorService(),
                ciscoUcmInitializerData.getRunnableFactory()
        );
    }

    /**
     * Use call and call manager information to retrieve a CiscoCall from JTAPI
     *
     * @param ciscoCallContainer CiscoCallContainer
     */
    public static CiscoCall retrieveCall(CiscoCallContainer ciscoCallContainer) {
        // Without a provider the caller gets null instead of an exception. The cast needs the
        // provider to be the Cisco implementation, and the call is looked up by call ID together
        // with call manager ID.
        if (null != provider) {
            return ((ProviderImpl) provider).getCall(ciscoCallContainer.getCallID(), ciscoCallContainer.getCallManagerID());
        } else {
            logger.warn("Provider is not ready");
            return null;
        }
    }

    /**
     * Needs initialize to have created the provider. The observer built here carries the
     * extension, listener and AXL data, so events for this address reach psEventListener.
     */
    public void monitorExtension(String extension, PSEventListener psEventListener, AxlData axlData) throws MethodNotSupportedException, ResourceUnavailableException {
        Address src = null;
        try {
            // An InvalidArgumentException is logged and leaves src null, so the method ends with
            // an error log instead of throwing.
            src = provider.getAddress(extension);
        } catch (InvalidArgumentException e) {
            logger.error("Failed to get Address for extension: {}", extension, e);
        }

        Ccm.Extension ccmExtension = Ccm.Extension.newBuilder().setNumber(extension).build();
        if (src != null) {
            logger.info("Adding Call listener for Extension: {}", extension);
            CallControlCallObserver observer = new TfCiscoCallObserver(ccmExtension, psEventListener, axlData);
            src.addCallObserver(observer);
            // The extension is recorded for metrics only after the observer is attached.
            StateTracker.addMonitoredExtension(extension);
        }
        else {
            logger.error("Failed to add observer for {}", extension);
        }
    }

    /**
     * Same flow as monitorExtension but with an observer supplied by the caller; the user is used
     * only in log messages.
     */
    public void onCallListener(Ccm.User user,
                              Ccm.Extension extension,
                              CallObserver observer) throws MethodNotSupportedException, ResourceUnavailableException {
        final String extNumber = extension.getNumber();
        Address src = null;
        try {
            src = provider.getAddress(extNumber);
        } catch (InvalidArgumentException e) {
            logger.error("Failed to get Address for extension: {}", extNumber, e);
        }

        if (src != null) {
            logger.info("Adding Call listener for user: {}, for Extension: {}", user.getUsername(), extNumber);
            src.addCallObserver(observer);
            logger.info("Adding call listener for user: {}, for extension: {} was successful -> so adding the extension to the metrics.", user.getUsername(), extNumber);
            StateTracker.addMonitoredExtension(extNumber);
        } else {
            logger.error("Unable to add Call Listener. Call Events will not be processed. Reason: Failed to find address for user: {}", user.getUsername());
        }
    }

    /**
     * Tells a null array apart from an empty one in the logs, and logs a placeholder for null
     * elements instead of failing on them.
     */
    public void logAllAddresses() throws ResourceUnavailableException {
        logger.debug("Start debug addresses in JTAPI");
        final Address[] addresses = provider.getAddresses();
        if (addresses == null) {
            logger.error("Addresses array form JTAPI is null");
        }
        if (addresses != null && addresses.length < 1) {
            logger.error("Addresses array is empty");
        }
        if (addresses != null) {
            for (final Address address : addresses) {
                final String name = Optional.ofNullable(address).map(Address::getName).orElse("Can't get address name");
                logger.debug("Found address with name: {}", name);
            }
        }
        logger.debug("End debug addresses in JTAPI");
    }

    public enum Status {
        UNKNOWN,
        IN_SERVICE,
        OUT_OF_SERVICE,
        SHUTDOWN,
    }

    /**
     * Initialize/Start JTAPI
     *
     * @param primaryDeviceMap
     * @throws JtapiPeerUnavailableException
     */
    public void initialize(final Map<String, Ccm.Device> primaryDeviceMap) throws JtapiPeerUnavailableException {
        // The lock is on the class because provider is static. A second instance that calls
        // initialize later sees a non-null provider and skips everything, including storing its
        // own primaryDeviceMap.
        synchronized (JtapiClient.class) {
            if (provider == null) {
                // Passing null asks the factory for its default peer.
                JtapiPeer peer = JtapiPeerFactory.getJtapiPeer(null);

                // Enables Hunt Group (Hunt List) support.
                if (peer instanceof CiscoJtapiPeer) {
                    CiscoJtapiProperties jProps = ((CiscoJtapiPeer) peer).getJtapiProperties();
                    jProps.setHuntListEnabled(true);
                }

                // Example: "cucm1" has no scheme, so new URL throws MalformedURLException; the
                // entry is logged, mapped to null and filtered out. If every entry fails, the host
                // part of the provider string is empty.
                List<String> ipAddresses = Arrays.stream(hosts)
                        .map(host -> {
                            try {
                                return new URL(host).getHost();
                            } catch (Exception e) {
                                logger.error("{} url check exception", host, e);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // Result has the form "hostA,hostB;login=<user>;passwd=<password>", with the hosts
                // comma-joined and the fields separated by semicolons.
                String providerString = String.join(",", ipAddresses) +
                        ";login=" + user +
                        ";passwd=" + new String(password);
                provider = peer.getProvider(providerString);
                this.primaryDeviceMap = primaryDeviceMap;

                try {
                    // Only the first event of each delivered batch is logged.
                    provider.addObserver(provEvs -> {
                        logger.info("Received a provider Change: {}", provEvs[0]);
                    });
                } catch (Exception e) {
                    logger.error("Exception while adding provider status observer", e);
                }

                // Failures here are logged and swallowed, so initialize still returns normally
                // with an empty or partial availableExtensions set.
                try {
                    Address addresses[] = provider.getAddresses();
                    logger.info("getAddresses count: {}", addresses.length);
                    for (Address address: addresses) {
                        logger.info("Active address from getAddresses: {}", address.getName());
                        availableExtensions.add(address.getName());
                    }
                } catch (Exception e) {
                    logger.error("getAddresses error", e);
                }
            }
        }
    }

    /**
     * Shutdown from the JTAPI
     */
    public void shutdown() {
        // Once the field is null, the static helpers return empty results and getStatus reports
        // DISCONNECTED until initialize runs again.
        if (provider != null) {
            logger.info("ShutDown Jtapi");
            provider.shutdown();
            provider = null;
        }
    }

    public static Provider getProvider() {
        return provider;
    }

    public ConnectionStatus getStatus() {

        // CONNECTED only when a provider exists and its state equals Provider.IN_SERVICE; every
        // other state, or no provider, maps to DISCONNECTED.
        if (provider != null) {
            int pStatus = provider.getState();
            if (pStatus == Provider.IN_SERVICE) {
                return ConnectionStatus.CONNECTED;
            }
        }

        return ConnectionStatus.DISCONNECTED;
    }

    public void originateCall(Ccm.Extension extension, Ccm.Device device, String dest) throws ResourceUnavailableException, MethodNotSupportedException, InterruptedException, InvalidArgumentException, InvalidStateException, PrivilegeViolationException, InvalidPartyException {

        // getAddress returns null instead of throwing for an unknown extension, which leads to the
        // early return below.
        Address src = getAddress(extension.getNumber());

        if (src == null) {
            logger.error("Source address is null for extension: {}", extension);
            return;
        }

        Terminal[] terminals = src.getTerminals();
        // Exact device name match ignoring case; the first matching terminal in array order wins.
        Terminal terminal = getTerminalToUse(terminals, term -> term.getName().equalsIgnoreCase(device.getName()));

        if (terminal != null) {
           // The dial runs later on the executor, so this method returns before the call is
           // attempted and never sees makeCall's result.
           Runnable originateCallRunnable = runnableFactory.createRunnable(() -> makeCall(extension, terminal, dest));
           executorService.submitRunnable(originateCallRunnable);
        }
        else {
            logger.error("Failed to make call, not found terminal for device {}", device);
        }
    }

    /**
     * Runs on the executor thread. Every failure is logged, nothing is rethrown, so callers of
     * originateCall learn nothing about the outcome.
     */
    private void makeCall(Ccm.Extension extension, Terminal terminal, String dest) {

        boolean status = false;
        // try-with-resources closes the adapter after the attempt; the outer catch handles
        // exceptions from constructing or closing it.
        try (CiscoDeviceAdapter adapter = new CiscoDeviceAdapter(provider, extension.getNumber())) {

            try {
                // status stays false if makeCall throws, so a thrown exception is logged twice,
                // once as the exception and once as a failed initiation.
                status = adapter.makeCall(terminal, dest);
            } catch (Exception e) {
                logger.error("Exception occurred when trying to make a call.", e);
            }

            if (status) {
                logger.info("Successfully initiated call from {} to {}.", extension.getNumber(), dest);
            } else {
                logger.error("Failed to initiate call from {} to {}.", extension.getNumber(), dest);
            }
        } catch (Exception e) {
            logger.error("Exception while using CiscoDeviceAdapter", e);
        }
    }

    /**
     * Picks a terminal without a named device. One terminal is used whatever its name. With
     * several, the extension's primary hardphone is matched by name; only when no primary device
     * is known is a softphone whose name starts with "CSF" used. With none, an error is logged.
     */
    public void originateCall(Ccm.Extension extension, String dest) throws MethodNotSupportedException, ResourceUnavailableException, InterruptedException, InvalidArgumentException, InvalidStateException, InvalidPartyException, PrivilegeViolationException {

        Address src = getAddress(extension.getNumber());

        if (src == null) {
            logger.error("Source address is null for extension: {}", extension);
            return;
        }

        Terminal[] terminals = src.getTerminals();

        logger.info("Terminals available: {}", terminals.length);

        // Logs every terminal and its addresses for diagnostics only; the selection below does not
        // use this loop.
        for (int i = 0; i < terminals.length; ++i) {
            Terminal term = terminals[i];

            Address[] addresses = term.getAddresses();
            logger.info("Total Addresses for Terminal: {}, Length: {}", term.getName(), addresses.length);
            for(int j=0; j < addresses.length; j++) {
                logger.info("Address information: {}",addresses[j].getName());
            }
            logger.info("Terminal Details: name: {}, addresses: {}", term.getName(), term.getAddresses());
        }

        Terminal terminalToUse;
        if(terminals.length == 1) {
            logger.info("Only single device found. Using: {} for making call", terminals[0].getName());
            originateCall(extension, dest, terminals[0]);
        } else if(terminals.length > 1) {
            logger.info("Found multiple Devices for the extension. ");
            // Returns null both when this instance has no device map and when the map has no entry
            // for the extension.
            Ccm.Device primaryHardphone = getPrimaryHardphone(extension);
            if(primaryHardphone != null) {
                logger.info("Using primary Hardphone: {} for making outbound Call from Extension: {} to Phone: {}",primaryHardphone.getName(), extension, dest);

                // If a primary device is known but no terminal has its name, no CSF fallback is
                // tried and the call is not placed.
                terminalToUse = getTerminalToUse(terminals, term -> term.getName().equalsIgnoreCase(primaryHardphone.getName()));

                if (terminalToUse == null) {
                    logger.error("Failed to make call as No device found for Primary Hardphone: {}. Note: Outbound Call Extension: {} to Phone: {} failed.", primaryHardphone, extension, dest);
                }

            } else {
                logger.warn("No Primary Hardphone found. Note: Outbound Call Extension: {} to Phone: {} will try to use Cisco Softphone/Jabber.", extension, dest);

                // Case-sensitive prefix check. Example: terminals "PHONE1" and "CSFUSER1" with no
                // map entry select "CSFUSER1"; with "csfuser1" nothing matches.
                terminalToUse = getTerminalToUse(terminals, term -> term.getName().startsWith("CSF"));

                if (terminalToUse == null) {
                    logger.error("Failed to make call as No device found for Jabber Softphone. Note: Outbound Call Extension: {} to Phone: {} failed.", extension, dest);
                }
            }

            if (terminalToUse != null) {
                originateCall(extension, dest, terminalToUse);
            } else {
                logger.error("Failed to make call. Note: Outbound Call Extension: {} to Phone: {} will try to use Cisco Softphone.", extension, dest);
            }
        } else {
            logger.error("Failed to make call as No terminal found for Jabber Softphone. Note: Outbound Call Extension: {} to Phone: {} failed.", extension, dest);
        }
    }

    /**
     * Looks up the device by extension number and logs why when it can't be found; the caller
     * treats null as "fall back to a softphone".
     */
    private Ccm.Device getPrimaryHardphone(Ccm.Extension extension) {
        if(primaryDeviceMap != null){
            Ccm.Device device = primaryDeviceMap.get(extension.getNumber());
            if(device != null){
                return device;
            } else {
                logger.error("Outbound calls may fail. Reason: Failed to find a device for the Extension: {}", extension.getNumber());
            }
        } else {
            logger.error("Outbound calls may fail. Reason: Failed to get Primary Extension Device map.");
        }

        return null;
    }

    /**
     * Find the first terminal matching terminalFilter
     */
    private Terminal getTerminalToUse(Terminal[] terminals,
                                      Predicate<Terminal> terminalFilter) {
        // Returns the first terminal accepted by the filter, or null when none matches or the
        // array is empty.
        for (int i = 0; i < terminals.length; ++i) {
            Terminal term = terminals[i];
            if(terminalFilter.test(term)) {
               return term;
            }
        }
        return null;
    }

    /**
     * Shared by both public originateCall paths once a terminal has been chosen; the dial itself
     * happens asynchronously.
     */
    private void originateCall(Ccm.Extension extension, String dest, final Terminal terminal) {
        logger.debug("Originate call from {} to {}", extension.getNumber(), dest);

        Runnable originateCallRunnable = runnableFactory.createRunnable(() -> makeCall(extension, terminal, dest));
        executorService.submitRunnable(originateCallRunnable);
    }


    public void createConsultCall(
            final Call callHandle,
            final Ccm.Extension extension,
            final String target
    )
            throws ResourceUnavailableException,
            MethodNotSupportedException,
            InvalidStateException,
            PrivilegeViolationException,
            InvalidArgumentException,
            InvalidPartyException {

        // The new call is created before any input is checked. Each failed check below throws an
        // unchecked RuntimeException, not one of the declared JTAPI exceptions.
        final Call call = provider.createCall();
        if (extension == null) {
            throw new RuntimeException("Failed to create consult call. Reason: Extension is null");
        }
        if (StringUtils.isEmpty(target)) {
            throw new RuntimeException("Failed to create consult call. Reason: target is null or empty");
        }
        final String number = extension.getNumber();
        if (StringUtils.isEmpty(number)) {
            throw new RuntimeException("Failed to create consult call. Reason: Extension number is null or empty");
        }
        final Address address = getAddress(number);
        if (address == null) {
            throw new RuntimeException(
                    String.format(
                            "Failed to create consult call. Reason: Unable to find Address for extension=%s",
                            number
                    )
            );
        }

        TerminalConnection terminalConnection = null;
        CiscoCall ciscoCall = null;
        // Cisco connections match on call control state 98, others on state 67 or 66
        final Function<Connection[], TerminalConnection> findTerminalConnection = connections -> Optional.ofNullable(connections)
                .map(Arrays::asList)
                .orElse(Collections.emptyList())
                .stream()
                .filter(Objects::nonNull)
                .filter(c -> c.getAddress() != null && number.equalsIgnoreCase(c.getAddress().getName()))
                .map(Connection::getTerminalConnections)
                .filter(Objects::nonNull)
                .flatMap(Arrays::stream)
                .filter(Objects::nonNull)
                .filter(tc -> {
                    // Cisco terminal connections are tested on their call control state, all
                    // others on their core state.
                    if (tc instanceof CiscoTerminalConnection ctc) {
                        return ctc.getCallControlState() == 98;
                    }
                    return tc.getState() == 67 || tc.getState() == 66;
                })
                .findFirst()
                .orElse(null);

        // The search looks first at the connections of the original call handle, then falls back to
        // every connection on the extension's address.
        terminalConnection = findTerminalConnection.apply(callHandle != null ? callHandle.getConnections() : null);
        // Example: with a null callHandle the first search runs over an empty list and returns
        // null, so only the address's connections are searched.
        if (terminalConnection == null) {
            logger.debug("Not found TerminalConnections in callHandle. Try find in address");
            terminalConnection = findTerminalConnection.apply(address.getConnections());
        }
        // The consult needs the Cisco call type; a plain JTAPI call leaves ciscoCall null and
        // triggers the exception below.
        if (call instanceof CiscoCall) {
            ciscoCall = (CiscoCall) call;
        }

        if (terminalConnection == null) {
            throw new RuntimeException("Failed to create consult call. Reason: Not found TerminalConnection, TerminalConnection is null");
        }

        if (ciscoCall == null) {
            throw new RuntimeException("Failed to create consult call. Reason: Not found CiscoCall, CiscoCall is null");
        }
        // Starts the consult from the found terminal connection, which belongs to the extension's
        // address, toward the target number.
        ciscoCall.consult(terminalConnection, target);
    }

    /**
     * Thin delegate to the provider; JTAPI providers throw InvalidArgumentException for names they
     * do not know.
     */
    public Terminal getTerminal(String name) throws InvalidArgumentException {
        return provider.getTerminal(name);
    }

    /**
     * Unlike the private getAddress, an unknown extension here surfaces as
     * InvalidArgumentException instead of null.
     */
    public Address getAddressByExtension(String address) throws InvalidArgumentException {
        return provider.getAddress(address);
    }

    /**
     * Linear scan of every provider address with a case-insensitive name match; returns null for a
     * null name or when nothing matches.
     */
    private Address getAddress(String addr) throws ResourceUnavailableException {
        Address[] addresses = provider.getAddresses();
        if (addresses != null && addr != null) {
            for (int i = 0; i < addresses.length; ++i) {
                if (addresses[i].getName().equalsIgnoreCase(addr)) {
                    return addresses[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty array when there is no provider, when the provider is not a
     * CallCenterProvider, or when the lookup throws; exceptions are logged by message only.
     */
    public static RouteAddress[] getRoutableAddresses() throws MethodNotSupportedException {
        if (provider == null) {
            return new RouteAddress[]{};
        }

        try {
            if (provider instanceof CallCenterProvider) {
                return ((CallCenterProvider) provider).getRouteableAddresses();
            } else {
                logger.warn("Unable to getRouteableAddresses for provider because it is not CallCenterProvider.");
            }
        } catch (Exception ex) {
            logger.error("Exception when trying to run provider.getRouteableAddresses: {}", ex.getMessage());
        }

        return new RouteAddress[]{};
    }

    public List<Address> getQueueAddresses() {
        try {
            final List<CiscoMediaTerminal> mediaTerminals = getMediaTerminals();
            // Flattens the addresses of every media terminal into one list, in terminal order.
            final List<Address> queueAddresses = mediaTerminals.stream()
                    .map(CiscoMediaTerminal::getAddresses)
                    .map(Arrays::asList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            logger.info("queueAddresses: {}", queueAddresses);
            return queueAddresses;
        } catch (MethodNotSupportedException e) {
            logger.error("Exception occurred when trying to get routable addresses.", e);
            return new LinkedList<>();
        }
    }

    /**
     * Keeps only terminals of the Cisco media terminal type; returns an empty list when there is
     * no provider or the terminal lookup fails.
     */
    private List<CiscoMediaTerminal> getMediaTerminals() throws MethodNotSupportedException {
        List<CiscoMediaTerminal> mediaTerminals = new LinkedList<>();

        if (provider == null) {
            return mediaTerminals;
        }

        try {
            final Terminal terminals[] = provider.getTerminals();
            mediaTerminals = Arrays.stream(terminals)
                    .filter(terminal -> terminal instanceof CiscoMediaTerminal)
                    .map(terminal -> (CiscoMediaTerminal) terminal)
                    .collect(Collectors.toList());
            return mediaTerminals;

        } catch (ResourceUnavailableException e) {
            logger.error("Exception when trying to get terminals", e);
            return mediaTerminals;
        }
    }

    public static List<Terminal> getAllTerminals() {
        if (provider == null) {
            return new LinkedList<>();
        }

        // Starts as an empty array so that a failed lookup still yields an empty list.
        Terminal terminals[] = new Terminal[]{};
        try {
            terminals = provider.getTerminals();
        } catch (ResourceUnavailableException e) {
            logger.debug("ResourceUnavailableException: {}", e.getMessage());
        }
        // Arrays.asList gives a fixed-size list backed by the array, so adding or removing
        // elements throws.
        return Arrays.asList(terminals);
    }

    /**
     * Returns the field itself, not a copy, so changes by callers affect this instance; it is
     * filled only by the instance that created the provider.
     */
    public Set<String> getAvailableExtensions() {
        return availableExtensions;
    }
}
