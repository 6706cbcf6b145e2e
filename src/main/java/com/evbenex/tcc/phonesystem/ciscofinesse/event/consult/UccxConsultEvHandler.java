/*
 * Supplies the UCCX consult event handler, which passes its handler data to the shared base class
 * and adds no handling of its own.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.consult;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConsultEvHandlerData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxConsultEvHandler extends FinesseConsultEvHandlerBase {
    private static final Logger logger = LoggerFactory.getLogger(UccxConsultEvHandler.class);

    public UccxConsultEvHandler(FinesseConsultEvHandlerData consultEvHandlerData) {
        super(consultEvHandlerData);
    }
}
