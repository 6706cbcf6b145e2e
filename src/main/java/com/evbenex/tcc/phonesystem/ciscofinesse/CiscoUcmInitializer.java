/*
 * Builds the Cisco UCM side of the Finesse integration and returns its JTAPI client with reject
 * and hangup helpers, or null when setup cannot go on. The single method first checks validation
 * results. It then builds a SOAP/AXL stack in which one message sender, paginator and index finder
 * are shared by the user retriever, the AXL client and the voicemail info retriever. The JTAPI
 * client is initialized before auto-login so that the login data carries it, and the same client
 * later feeds both the hangup helper and the reject helper. Failures in JTAPI initialization and
 * in auto-login are only logged, so a result can still be returned after them.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoUcmRejectHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlProperties;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlUserRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlVoicemailInfoRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.IndexFinder;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.QueryPaginator;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailProperties;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoLoginData;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoLoginMethod;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoUserLogin;
import com.evbenex.tcc.phonesystem.ciscoucm.login.CiscoUsersRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SOAPMessageSender;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapClient;
import com.evbenex.tcc.phonesystem.ciscoucm.soap.SoapNodePrinter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.telephony.JtapiPeerUnavailableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoUcmInitializer {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmInitializer.class);

    private final CiscoUcmInitializerData ciscoUcmInitializerData;

    public CiscoUcmInitializer(CiscoUcmInitializerData ciscoUcmInitializerData) {
        this.ciscoUcmInitializerData = ciscoUcmInitializerData;
    }

    /**
     * Returns null in two cases: the call-rejection fields failed validation, or the configured
     * UCM host is not a well-formed URL. Callers must handle a null result.
     */
    public CiscoUcmData initializeCiscoUCMModule() {
        ValidationResults validationResults = ciscoUcmInitializerData.getValidator().getValidationResults();
        if (!validationResults.ciscoUcmRejectFieldsValid) {
            logger.error("Omitting initialization of Cisco UCM properties, because properties connected to call rejection are missing and/or invalid.");
            return null;
        }

        // Both exclusion lists are created empty, and nothing is added to them here before they
        // reach AxlUserRetriever.
        List<String> excludeDeviceTypes = new ArrayList<>();
        List<Pattern> excludeDeviceNames = new ArrayList<>();

        SoapNodePrinter soapNodePrinter = new SoapNodePrinter();
        // The certificate validation flag is true only when the Finesse security option is exactly
        // SSL_CERTIFICATE_VALIDATION_ENABLED; any other value, including null, gives false.
        SoapClient soapClient = new SoapClient(ciscoUcmInitializerData.getProxyData(),
                ciscoUcmInitializerData.getConfig().getFinesseSecurityOption() == FinesseSecurityOption.SSL_CERTIFICATE_VALIDATION_ENABLED);
        AxlProperties axlProperties = new AxlProperties(ciscoUcmInitializerData);
        SOAPMessageSender messageSender = new SOAPMessageSender(axlProperties, soapClient);
        // Page size handed to QueryPaginator for AXL queries.
        int axlRowsPerPage = 900;
        QueryPaginator queryPaginator = new QueryPaginator(axlRowsPerPage, messageSender, soapNodePrinter);
        IndexFinder indexFinder = new IndexFinder();
        AxlUserRetriever axlUserRetriever = new AxlUserRetriever(ciscoUcmInitializerData.getConfig().getUcmApplicationUserName(), indexFinder, queryPaginator, excludeDeviceNames, excludeDeviceTypes);
        CiscoUsersRetriever ciscoUsersRetriever = new CiscoUsersRetriever(axlUserRetriever);
        AxlClient axlClient = new AxlClient(indexFinder, queryPaginator);

        // The URL object serves only as a format check: a MalformedURLException leaves it null,
        // which ends initialization below, while JtapiClient receives the raw host string.
        URL url = null;
        try {
            url = new URL(ciscoUcmInitializerData.getConfig().getCurrentUcmHost());
        } catch (MalformedURLException e) {
            logger.error("Exception occurred when trying to create URL from primary host: ", e);
        }
        if (url == null) {
            logger.warn("Could not create URL object from Cisco UCM Host passed via config ({}). Cisco UCM Module will not be initialized.", ciscoUcmInitializerData.getConfig().getCurrentUcmHost());
            return null;
        }

        JtapiClient tapiClient = new JtapiClient(ciscoUcmInitializerData.getConfig().getCurrentUcmHost(), ciscoUcmInitializerData);
        // If the JTAPI peer is unavailable, the error is logged and setup continues with the same
        // client object.
        try {
            tapiClient.initialize(null);
        } catch (JtapiPeerUnavailableException e) {
            logger.error("Exception when trying to initialize TAPI client: ", e);
        }

        CiscoLoginData ciscoLoginData = CiscoLoginData.ciscoFinesseBuilder()
                .buildCiscoUsersRetriever(ciscoUsersRetriever)
                .buildAxlClient(axlClient)
                .buildJTapiClient(tapiClient)
                .build();
        CiscoUserLogin ciscoUserLogin = new CiscoUserLogin(ciscoLoginData);

        // Any exception from auto-login is logged and swallowed, so the voicemail and hangup
        // helpers are still built.
        try {
            ciscoUserLogin.autoLoginUsers("*", CiscoLoginMethod.CISCO_UCM_LOGIN_FOR_FINESSE);
        } catch (Exception e) {
            logger.error("Error during autologin users for Cisco UCM in Finesse integration: ", e);
        }

        // Timeout and port are read as boxed Integer values and handed to VoicemailProperties
        // without checks here.
        Integer voicemailTimeout = ciscoUcmInitializerData.getConfig().getUcmVoicemailServerTimeout();
        Integer voicemailPort = ciscoUcmInitializerData.getConfig().getUcmVoicemailServerPort();
        VoicemailProperties voicemailProperties = new VoicemailProperties(voicemailTimeout, voicemailPort);
        AxlVoicemailInfoRetriever voicemailInfoRetriever = new AxlVoicemailInfoRetriever(messageSender, queryPaginator);
        VoicemailHandler voicemailHandler = new VoicemailHandler(voicemailInfoRetriever, voicemailProperties);
        CallHangupHelper callHangupHelper = new CallHangupHelper(tapiClient, voicemailHandler, ciscoUcmInitializerData.getExecutorService(), ciscoUcmInitializerData.getRunnableFactory());
        // The reject helper gets the same JTAPI client and hangup helper, so rejection and hangup
        // share one client instance.
        CiscoUcmRejectHelper rejectHelper = new CiscoUcmRejectHelper(tapiClient, callHangupHelper);

        return new CiscoUcmData(tapiClient, rejectHelper, callHangupHelper);
    }
}
