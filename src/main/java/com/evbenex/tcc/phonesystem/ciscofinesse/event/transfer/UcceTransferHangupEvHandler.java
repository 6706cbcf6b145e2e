/*
 * Gives UCCE its own transfer hangup handler type, built through the implicit no-argument
 * constructor, with a logger named after this class.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UCCE variant of the transfer hangup handler. It adds no behaviour, so every transfer hangup
 * event is handled by FinesseTransferHangupEvHandlerBase.
 */
public class UcceTransferHangupEvHandler extends FinesseTransferHangupEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UcceTransferHangupEvHandler.class);
}
