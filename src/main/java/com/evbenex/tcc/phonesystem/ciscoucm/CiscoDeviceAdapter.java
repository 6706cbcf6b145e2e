/*
 * Binds to one provider address found by case-insensitive name, listens for its service-state
 * events and places outgoing calls from it. The constructor registers this object as the address's
 * observer, then polls for up to two seconds for the in-service event that addressChangedEvent
 * records in the shared status flag. makeCall consults that flag before creating a call, and close
 * detaches the observer again.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.cisco.jtapi.extensions.CiscoAddrInServiceEv;
import com.cisco.jtapi.extensions.CiscoAddrOutOfServiceEv;

import javax.telephony.Address;
import javax.telephony.AddressObserver;
import javax.telephony.Call;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.Provider;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.events.AddrEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Observes an address and places calls from it once it is in service.
 * </pre>
 */
public class CiscoDeviceAdapter implements AddressObserver, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(CiscoDeviceAdapter.class);

    /**
     * Written by addressChangedEvent and read by the constructor's polling loop and by makeCall;
     * it turns true only after an in-service event.
     */
    private boolean status = false;
    private Address address = null;
    private Provider provider = null;

    /**
     * The address is looked up before registering, so an unknown name throws before any observer
     * is added. If two seconds pass without an in-service event, construction still completes with
     * status false, and makeCall returns false until a later event arrives; only an interrupt
     * during the wait throws.
     */
    public CiscoDeviceAdapter(Provider provider, String name)
            throws ResourceUnavailableException, MethodNotSupportedException {
        this.provider = provider;
        this.address = getAddress(name);
        if (this.address != null) {
            this.address.addObserver(this);
            try {
                waitOnStatusChange(2000);
            } catch (InterruptedException e) {
                logger.error("Failed to initiate call from {}. Reason: Address is not yet online.", name);
                throw new ResourceUnavailableException(1);
            }
        } else {
            logger.error("Failed to initiate call from {}. Reason: Address not found associated to Extension.", name);
            throw new ResourceUnavailableException(1);
        }
    }

    /**
     * Polls every 20 ms until status turns true or timeout milliseconds have passed; with a
     * timeout of 2000 that is at most about 100 checks.
     */
    private void waitOnStatusChange(int timeout) throws InterruptedException {
        long currTime = System.currentTimeMillis();
        while (!this.status && System.currentTimeMillis() - currTime < timeout) {
            Thread.sleep(20);
        }
    }

    @Override
    public void addressChangedEvent(AddrEv[] addrEvs) {
        if (addrEvs.length > 0) {
            AddrEv addressEvent = addrEvs[0];
            logger.info("Address Changed: {}", addressEvent);
            if (addressEvent instanceof CiscoAddrInServiceEv) {
                this.status = true;
            } else if (addressEvent instanceof CiscoAddrOutOfServiceEv) {
                logger.error("User is not logged in. Extension is out of service.");
                this.status = false;
            }
        } else {
            logger.error("Empty Address events received.");
        }
    }

    /**
     * Returns false without touching the provider when the address is not in service; otherwise
     * connect places the call from the given terminal and this address to dest, and JTAPI failures
     * propagate as the declared exceptions.
     */
    public boolean makeCall(Terminal terminal, String dest)
            throws ResourceUnavailableException, MethodNotSupportedException, InvalidStateException,
            PrivilegeViolationException, InvalidPartyException, InvalidArgumentException {
        if (this.status) {
            logger.info("Initiating call. Address change successful. Call via Terminal: {}", terminal.getName());
            Call call = this.provider.createCall();
            call.connect(terminal, this.address, dest);
            return true;
        }

        logger.info("Failed to make call via Terminal: {}. Reason: Device is out of service or user is not logged in.",
                terminal);
        return false;
    }

    /**
     * Finds the provider address whose name matches the given one, ignoring case.
     *
     * @return {@link Address}, or null if none matches
     */
    private Address getAddress(String addr) throws ResourceUnavailableException {
        // Linear scan in which the first case-insensitive match wins; a null address array or a
        // null name yields null.
        Address[] addresses = this.provider.getAddresses();
        if (addresses != null && addr != null) {
            for (int i = 0; i < addresses.length; i++) {
                if (addresses[i].getName().equalsIgnoreCase(addr)) {
                    return addresses[i];
                }
            }
        }
        return null;
    }

    @Override
    public void close() throws Exception {
        this.address.removeObserver(this);
    }
}
