/*
 * Authentication handler for UCCX agents. It passes its agent data straight to
 * FinesseAuthenticationHandler and declares itself a FinesseErrorListener, adding no behaviour of
 * its own.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxAuthenticationHandler extends FinesseAuthenticationHandler implements FinesseErrorListener {

    private final static Logger logger = LoggerFactory.getLogger(UccxAuthenticationHandler.class);

    public UccxAuthenticationHandler(FinesseAgentData<?> agentData) {
        super(agentData);
    }

}
