/*
 * Supplies the UCCX versions of the Finesse event handlers by overriding each factory method of
 * FinesseConverterUtils, and every call returns a new handler. The outbound and consult handlers
 * here are built only from the queue regexes in the converter data. Host, admin user, proxy data,
 * extension cache and blind-transfer data are not passed to them. The conference factories take
 * the same direct arguments as the UCCE variant and forward them unchanged.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UccxConsultEvHandlerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHelperBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConferenceEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UccxConfHangupEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UccxConfHangupEvHelper;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UccxConferenceEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.FinesseConsultEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.UccxConsultEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.FinesseOutboundEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.UccxOutboundEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferHangupEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.UccxTransferEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.UccxTransferHangupEvHandler;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxConverterUtils extends FinesseConverterUtils {

    private static final Logger logger = LoggerFactory.getLogger(UccxConverterUtils.class);

    @Override
    public FinesseOutboundEvHandlerBase getFinesseOutboundEvHandler(FinesseEventConverterData<?> converterData) {
        // Only the CTI port regex and the route-point regex are taken from the converter data, and
        // everything else in that bundle is ignored.
        return new UccxOutboundEvHandler(converterData.queueCtiPortsRegex(), converterData.queueCtiRoutePointRegex());
    }

    @Override
    public FinesseTransferEvHandlerBase getFinesseTransferEvHandler() {
        // The transfer handler takes no arguments and is new on each call.
        return new UccxTransferEvHandler();
    }

    @Override
    public FinesseTransferHangupEvHandlerBase getFinesseTransferHangupEvHandler() {
        // The transfer hangup handler is new on each call and takes no arguments.
        return new UccxTransferHangupEvHandler();
    }

    @Override
    public FinesseConsultEvHandlerBase getFinesseConsultEvHandler(FinesseEventConverterData<?> converterData) {
        // The consult settings hold just three regexes: CTI ports, route point and translated
        // dialed number. No blind-transfer map or connection data is set.
        UccxConsultEvHandlerData consultEvHandlerData = UccxConsultEvHandlerData.UccxConsultEvHandlerDataBuilder.getInstance()
                .setCtiPortsRegex(converterData.queueCtiPortsRegex())
                .setCtiRoutePointRegex(converterData.queueCtiRoutePointRegex())
                .setTranslatedDialedNrRegex(converterData.translatedDialedNumberRegex())
                .build();
        return new UccxConsultEvHandler(consultEvHandlerData);
    }

    @Override
    public FinesseConferenceEvHandlerBase getFinesseConferenceEvHandler(String currentHost, Ccm.User adminUser,
                                                                        Map<String, FinesseConferenceDetails> conferenceData,
                                                                        String queueCtiRoutePointRegex,
                                                                        ProxyData proxyData) {
        // The conference handler gets the caller's host, admin user, conference map, route-point
        // regex and proxy data as passed.
        return new UccxConferenceEvHandler(currentHost, adminUser, conferenceData, queueCtiRoutePointRegex, proxyData);
    }

    @Override
    public FinesseConfHangupEvHandlerBase getFinesseConfHangupEvHandler(String currentHost,
                                                                        Map<String, FinesseConferenceDetails> conferenceData,
                                                                        String queueCtiRoutePointRegex) {
        // The conference hangup handler is built from the host, the conference map and the
        // route-point regex.
        return new UccxConfHangupEvHandler(currentHost, conferenceData, queueCtiRoutePointRegex);
    }

    @Override
    public FinesseConfHangupEvHelperBase getFinesseConfHangupEvHelper(Map<String, FinesseConferenceDetails> conferenceData,
                                                                      String queueCtiRoutePointRegex) {
        // The hangup helper is built from the conference map and the route-point regex alone.
        return new UccxConfHangupEvHelper(conferenceData, queueCtiRoutePointRegex);
    }

}
