/*
 * A UCCX conference hang-up helper that hands the shared conference-details map and the queue CTI
 * route point pattern to the base helper, with no behaviour of its own.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxConfHangupEvHelper extends FinesseConfHangupEvHelperBase {

    private static final Logger logger = LoggerFactory.getLogger(UccxConfHangupEvHelper.class);

    public UccxConfHangupEvHelper(Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex) {
        super(conferenceData, queueCtiRoutePointRegex);
    }
}
