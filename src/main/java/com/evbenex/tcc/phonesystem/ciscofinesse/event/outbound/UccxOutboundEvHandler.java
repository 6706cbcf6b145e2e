/*
 * UCCX outbound handler whose constructor forwards the CTI port pattern and the route point
 * pattern unchanged, in that order, to FinesseOutboundEvHandlerBase, which does all the work.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UCCX variant of the outbound handler. Unlike the UCCE handler it overrides nothing, so every
 * UCCX outbound event is handled by FinesseOutboundEvHandlerBase.
 */
public class UccxOutboundEvHandler extends FinesseOutboundEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UccxOutboundEvHandler.class);

    public UccxOutboundEvHandler(String queueCtiPortsRegex, String queueCtiRoutePointRegex) {
        super(queueCtiPortsRegex, queueCtiRoutePointRegex);
    }
}
