/*
 * Converts Finesse call events into phone-system events. Offered events go to a dedicated handler;
 * every other event goes through the inherited conversion. The handler is built from the converter
 * data's queue CTI port regex, queue CTI route point regex and blind-transfer data, which here is
 * a list of strings.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.UccxOfferedEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class UccxEventConverter extends FinesseEventConverter<List<String>> {

  private static final Logger logger = LoggerFactory.getLogger(UccxEventConverter.class);

  private final UccxOfferedEvHandler uccxOfferedEvHandler;

  public UccxEventConverter(FinesseEventConverterData<List<String>> converterData) {
    super(converterData);

    // The handler is built once in the constructor and reused for every offered event, using the
    // same converter data given to the superclass.
    this.uccxOfferedEvHandler = new UccxOfferedEvHandler(converterData.queueCtiPortsRegex(),
        converterData.queueCtiRoutePointRegex(),
        converterData.finesseBlindTransferData());
  }

  @Override
  public Collection<? extends PSEvent> createCallEvents(FinesseCallEvent finesseCallEvent)
      throws ParserConfigurationException, IOException, SAXException {
    // Only the offered check picks the route.
    if (FinesseCallEventUtils.isOffered(finesseCallEvent)) {
      return uccxOfferedEvHandler.getCallEvents(finesseCallEvent);
    } else {
      return super.createCallEvents(finesseCallEvent);
    }
  }
}
