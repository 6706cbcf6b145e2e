/*
 * Bundles the collaborators that user login reads, filled in through one of two fluent builders
 * returned by the static factories. The private constructor means instances come only from these
 * builders. Each builder owns one instance, sets fields on it and returns that same instance from
 * build. The basic builder sets only the users retriever, AXL client and JTAPI client, leaving the
 * other fields null. Fields are protected so login code in the same package reads them directly.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.login;

import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmConfig;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.PresenceClient;
import com.evbenex.tcc.phonesystem.ciscoucm.TfCiscoEventInitializer;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.HashMap;

import javax.telephony.CallObserver;

public class CiscoLoginData {

    protected CiscoUsersRetriever ciscoUsersRetriever;
    protected AxlClient axlClient;
    protected PresenceClient presenceClient;
    protected PSEventListener psEventListener;
    protected CiscoUcmConfig ciscoUcmConfig;
    protected TfCiscoEventInitializer ciscoEventInitializer;
    protected JtapiClient jtapiClient;
    protected HashMap<Ccm.User, CallObserver> callObserverMap;
    protected AxlData axlData;

    private CiscoLoginData() {};

    /**
     * The returned builder cannot set the presence client, listener, config, event initializer,
     * observer map or AXL data, so those stay null.
     */
    public static BasicCiscoBuilder ciscoFinesseBuilder() {
        return new BasicCiscoBuilder();
    }

    public static CiscoUCMBuilder ciscoUCMBuilder() {
        return new CiscoUCMBuilder();
    }


    public static class BasicCiscoBuilder {


        /**
         * build hands out this very instance. Setters called after build therefore change the
         * returned object, and repeated build calls return the same object.
         */
        protected final CiscoLoginData ciscoLoginData = new CiscoLoginData();

        public BasicCiscoBuilder buildCiscoUsersRetriever(CiscoUsersRetriever ciscoUsersRetriever) {
            ciscoLoginData.ciscoUsersRetriever = ciscoUsersRetriever;
            return this;
        }

        public BasicCiscoBuilder buildAxlClient(AxlClient axlClient) {
            ciscoLoginData.axlClient = axlClient;
            return this;
        }

        public BasicCiscoBuilder buildJTapiClient(JtapiClient jtapiClient) {
            ciscoLoginData.jtapiClient = jtapiClient;
            return this;
        }

        public CiscoLoginData build() {
            return ciscoLoginData;
        }
    }


    public static class CiscoUCMBuilder {

        protected final CiscoLoginData ciscoLoginData = new CiscoLoginData();

        public CiscoUCMBuilder buildCiscoUsersRetriever(CiscoUsersRetriever ciscoUsersRetriever) {
            ciscoLoginData.ciscoUsersRetriever = ciscoUsersRetriever;
            return this;
        }

        public CiscoUCMBuilder buildAxlClient(AxlClient axlClient) {
            ciscoLoginData.axlClient = axlClient;
            return this;
        }

        public CiscoUCMBuilder buildPresenceClient(PresenceClient presenceClient) {
            ciscoLoginData.presenceClient = presenceClient;
            return this;
        }

        public CiscoUCMBuilder buildPsListener(PSEventListener psEventListener) {
            ciscoLoginData.psEventListener = psEventListener;
            return this;
        }

        public CiscoUCMBuilder buildCiscoUCMConfig(CiscoUcmConfig ciscoUcmConfig) {
            ciscoLoginData.ciscoUcmConfig = ciscoUcmConfig;
            return this;
        }

        public CiscoUCMBuilder buildCiscoEventInitializer(TfCiscoEventInitializer ciscoEventInitializer) {
            ciscoLoginData.ciscoEventInitializer = ciscoEventInitializer;
            return this;
        }

        public CiscoUCMBuilder buildJTapiClient(JtapiClient jtapiClient) {
            ciscoLoginData.jtapiClient = jtapiClient;
            return this;
        }

        /**
         * The map is stored by reference, so observers that login puts into it are visible to
         * whoever supplied the map.
         */
        public CiscoUCMBuilder buildCallObserverMap(HashMap<Ccm.User, CallObserver> callObserverMap) {
            ciscoLoginData.callObserverMap = callObserverMap;
            return this;
        }

        public CiscoUCMBuilder buildAxlData(AxlData axlData) {
            ciscoLoginData.axlData = axlData;
            return this;
        }
        public CiscoLoginData build() {
            return ciscoLoginData;
        }
    }
}
