/*
 * Creates an XmppClient for the given config and item event listener.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseConfig;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;

import java.net.MalformedURLException;

public class XmppClientProvider {

    /**
     * MalformedURLException from the XmppClient constructor is passed through to the caller
     * unchanged.
     */
    public XmppClient getXmppClient(CiscoFinesseConfig config, XmppItemEventListener eventListener) throws MalformedURLException {
        return new XmppClient(config, eventListener);
    }

}
