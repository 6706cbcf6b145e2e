/*
 * UCCE offered-hangup handler that adds only a logger field; all handling comes from
 * FinesseOfferedHangupEvHandlerBase.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceOfferedHangupEvHandler extends FinesseOfferedHangupEvHandlerBase {

  private static final Logger logger = LoggerFactory
      .getLogger(UcceOfferedHangupEvHandler.class);

}
