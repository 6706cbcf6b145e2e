/*
 * Supplies the UCCE versions of the Finesse event handlers by overriding each factory method of
 * FinesseConverterUtils. Every call builds a new handler. Most inputs come either from a
 * FinesseEventConverterData bundle or from direct arguments such as the conference map and the
 * route-point regex. Compared with the UCCX factory, the outbound and consult handlers here also
 * get the host, admin user, proxy data and extension cache, so they can look things up on the
 * server.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEventConverterData;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceBlindTransferDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.UcceConsultEvHandlerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConfHangupEvHelperBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.FinesseConferenceEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UcceConfHangupEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UcceConfHangupEvHelper;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.conference.UcceConferenceEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.FinesseConsultEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.consult.UcceConsultEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.FinesseOutboundEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.outbound.UcceOutboundEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.FinesseTransferHangupEvHandlerBase;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.UcceTransferEvHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer.UcceTransferHangupEvHandler;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceConverterUtils extends FinesseConverterUtils {

    private static final Logger logger = LoggerFactory.getLogger(UcceConverterUtils.class);

    @Override
    public FinesseOutboundEvHandlerBase getFinesseOutboundEvHandler(FinesseEventConverterData<?> converterData) {
        // The outbound handler gets the CTI port regex, the route-point regex, the host connection
        // details and the extension cache, all taken from the same converter data bundle.
        return new UcceOutboundEvHandler(
                converterData.queueCtiPortsRegex(), converterData.queueCtiRoutePointRegex(),
                converterData.currentHost(), converterData.adminUser(), converterData.proxyData(),
                converterData.extensionCache());
    }

    @Override
    public FinesseTransferEvHandlerBase getFinesseTransferEvHandler() {
        // The transfer handler takes no arguments and a new one is created per call.
        return new UcceTransferEvHandler();
    }

    @Override
    public FinesseTransferHangupEvHandlerBase getFinesseTransferHangupEvHandler() {
        // The transfer hangup handler is also created per call and takes no arguments.
        return new UcceTransferHangupEvHandler();
    }

    @Override
    public FinesseConsultEvHandlerBase getFinesseConsultEvHandler(FinesseEventConverterData<?> converterData) {
        // Consult handler settings are gathered in a builder before construction. The
        // blind-transfer map arrives through a wildcard type and is cast to
        // UcceBlindTransferDetails values. Because that generic cast is unchecked, a map holding
        // other value types only fails with ClassCastException when its entries are read later.
        UcceConsultEvHandlerData consultEvHandlerData = UcceConsultEvHandlerData.UcceConsultEvHandlerDataBuilder.getInstance()
                .setCtiPortsRegex(converterData.queueCtiPortsRegex())
                .setCtiRoutePointRegex(converterData.queueCtiRoutePointRegex())
                .setTranslatedDialedNrRegex(converterData.translatedDialedNumberRegex())
                .setBlindTransferData((Map<String, UcceBlindTransferDetails>) converterData.finesseBlindTransferData())
                .setCurrentHost(converterData.currentHost())
                .setAdminUser(converterData.adminUser())
                .setProxyData(converterData.proxyData())
                .setExtensionCache(converterData.extensionCache())
                .build();
        return new UcceConsultEvHandler(consultEvHandlerData);
    }

    @Override
    public FinesseConferenceEvHandlerBase getFinesseConferenceEvHandler(String currentHost, Ccm.User adminUser,
                                                                        Map<String, FinesseConferenceDetails> conferenceData,
                                                                        String queueCtiRoutePointRegex,
                                                                        ProxyData proxyData) {
        // The same conference map passed in here is handed to the handler along with the host,
        // admin user, route-point regex and proxy data.
        return new UcceConferenceEvHandler(currentHost, adminUser, conferenceData, queueCtiRoutePointRegex, proxyData);
    }

    @Override
    public FinesseConfHangupEvHandlerBase getFinesseConfHangupEvHandler(String currentHost,
                                                                        Map<String, FinesseConferenceDetails> conferenceData,
                                                                        String queueCtiRoutePointRegex) {
        // The conference hangup handler receives the host, the conference map and the route-point
        // regex, but no admin user or proxy data.
        return new UcceConfHangupEvHandler(currentHost, conferenceData, queueCtiRoutePointRegex);
    }

    @Override
    public FinesseConfHangupEvHelperBase getFinesseConfHangupEvHelper(Map<String, FinesseConferenceDetails> conferenceData,
                                                                      String queueCtiRoutePointRegex) {
        // The hangup helper needs only the conference map and the route-point regex.
        return new UcceConfHangupEvHelper(conferenceData, queueCtiRoutePointRegex);
    }

}
