/*
 * Declares factory methods through which Finesse event conversion obtains its handlers for
 * outbound, transfer, transfer hangup, consult, conference and conference hangup events, plus a
 * conference hangup helper. Subclasses decide which concrete handler each method returns. The
 * conference factories all take a map from string keys to FinesseConferenceDetails, so the map the
 * caller passes is what those handlers and the helper get.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHelperBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConferenceEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.FinesseConsultEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.FinesseOutboundEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferHangupEvHandlerBase;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FinesseConverterUtils
{
    private static final Logger logger = LoggerFactory.getLogger( FinesseConverterUtils.class );


    public abstract FinesseOutboundEvHandlerBase getFinesseOutboundEvHandler( FinesseEventConverterData<?> eventConverterData );


    /**
     * Transfer and transfer hangup handlers are requested without arguments, so any data they need
     * has to come from the implementing subclass.
     */
    public abstract FinesseTransferEvHandlerBase getFinesseTransferEvHandler();


    public abstract FinesseTransferHangupEvHandlerBase getFinesseTransferHangupEvHandler();


    /**
     * Like the outbound factory, this receives the event converter data, so the returned handler
     * can be tied to that conversion.
     */
    public abstract FinesseConsultEvHandlerBase getFinesseConsultEvHandler( FinesseEventConverterData<?> eventConverterData );


    public abstract FinesseConferenceEvHandlerBase getFinesseConferenceEvHandler( String fullExtension, Ccm.User user, Map<String, FinesseConferenceDetails> conferenceDictionary,
                                                                                  String agentExtension, ProxyData proxyData );


    public abstract FinesseConfHangupEvHandlerBase getFinesseConfHangupEvHandler( String conferenceId, Map<String, FinesseConferenceDetails> conferenceDictionary,
                                                                                  String mediaAddress );


    /**
     * Takes the same conference map and media address as the hangup handler factory, but no
     * conference id.
     */
    public abstract FinesseConfHangupEvHelperBase getFinesseConfHangupEvHelper( Map<String, FinesseConferenceDetails> conferenceDictionary, String mediaAddress );

}
