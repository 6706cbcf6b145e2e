/*
 * Stand-in for the JTAPI core API (javax.telephony) that Cisco ships with its JTAPI library: only the members TCC calls.
 */
package javax.telephony;

import stubs.ucm.UcmJtapiPeer;

/**
 * Hands out the peer of the in-process stand-in of the switch (stubs.ucm.UcmSwitch), whatever name is asked for.
 */
public class JtapiPeerFactory {

    private JtapiPeerFactory() {
    }

    /**
     * Never throws JtapiPeerUnavailableException, unlike JTAPI's factory, which instantiates the
     * named peer class and throws it when that fails.
     */
    public static JtapiPeer getJtapiPeer(String jtapiPeerName) throws JtapiPeerUnavailableException {
        return new UcmJtapiPeer();
    }
}
