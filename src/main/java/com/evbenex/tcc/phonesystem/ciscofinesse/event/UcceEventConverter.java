/*
 * Binds the Finesse event converter to UcceBlindTransferDetails as its blind-transfer data type
 * and adds no behavior of its own; the constructor just passes the converter data to the
 * superclass.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceEventConverter extends FinesseEventConverter<UcceBlindTransferDetails> {

  private static final Logger logger = LoggerFactory.getLogger(UcceEventConverter.class);

  public UcceEventConverter(
      FinesseEventConverterData<UcceBlindTransferDetails> converterData) {
    super(converterData);
  }

}
