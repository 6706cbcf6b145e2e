/*
 * A UCCX conference hang-up handler that passes the host, the shared conference-details map and
 * the queue CTI route point pattern to the base handler, with no behaviour of its own.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxConfHangupEvHandler extends FinesseConfHangupEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UccxConfHangupEvHandler.class);

    public UccxConfHangupEvHandler(String currentHost, Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex) {
        super(currentHost, conferenceData, queueCtiRoutePointRegex);
    }
}
