/*
 * Ties the shared Finesse authentication handling to UCCX agent data without overriding anything,
 * so all behaviour is inherited from FinesseAuthenticationHandler.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxAuthenticationHandler extends FinesseAuthenticationHandler implements FinesseErrorListener {

    private static final Logger logger = LoggerFactory.getLogger(UccxAuthenticationHandler.class);

    public UccxAuthenticationHandler(FinesseAgentData<?> agentData) {
        super(agentData);
    }
}
