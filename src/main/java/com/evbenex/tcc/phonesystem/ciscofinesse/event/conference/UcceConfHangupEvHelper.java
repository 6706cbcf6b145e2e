/*
 * Concrete helper that adds nothing; every hangup check and the conference stage update come from
 * FinesseConfHangupEvHelperBase.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.conference;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseConferenceDetails;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceConfHangupEvHelper extends FinesseConfHangupEvHelperBase {

    private static final Logger logger = LoggerFactory.getLogger(UcceConfHangupEvHelper.class);

    public UcceConfHangupEvHelper(Map<String, FinesseConferenceDetails> conferenceData, String queueCtiRoutePointRegex) {
        // The base stores this map as is, and changeConferenceStage later writes ENDED details
        // into it, keyed by controller address.
        super(conferenceData, queueCtiRoutePointRegex);
    }
}
