/*
 * Concrete conference hangup handler with no behaviour of its own: it only hands its constructor
 * arguments to FinesseConfHangupEvHandlerBase, which supplies all the handling.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceConfHangupEvHandler extends FinesseConfHangupEvHandlerBase {

    private static final Logger logger = LoggerFactory.getLogger(UcceConfHangupEvHandler.class);

    public UcceConfHangupEvHandler(String currentHost,
                                   Map<String, FinesseConferenceDetails> conferenceData,
                                   String queueCtiRoutePointRegex) {
        // Arguments pass through unchanged, in the same order they were received.
        super(currentHost, conferenceData, queueCtiRoutePointRegex);
    }
}
