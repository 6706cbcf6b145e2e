/*
 * Gives UCCX its own transfer handler type, built through the implicit no-argument constructor,
 * with a logger named after this class.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UCCX variant of the transfer handler. It adds no behaviour, so every transfer event is
 * handled by FinesseTransferEvHandlerBase.
 */
public class UccxTransferEvHandler extends FinesseTransferEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UccxTransferEvHandler.class);
}
