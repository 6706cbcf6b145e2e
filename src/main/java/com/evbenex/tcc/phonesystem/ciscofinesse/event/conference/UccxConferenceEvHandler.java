/*
 * A UCCX conference event handler that passes the host, admin user, shared conference-details map,
 * queue CTI route point pattern and proxy data straight to the base class. It overrides nothing,
 * so every participant check and cache lookup follows the base behaviour.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxConferenceEvHandler extends FinesseConferenceEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UccxConferenceEvHandler.class);

    public UccxConferenceEvHandler(String currentHost, Ccm.User adminUser, Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex, ProxyData proxyData) {
        super(currentHost, adminUser, conferenceData, queueCtiRoutePointRegex, proxyData);
    }
}
