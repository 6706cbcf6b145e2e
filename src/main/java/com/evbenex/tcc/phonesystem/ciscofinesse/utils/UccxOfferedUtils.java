/*
 * Reads the call initiator of a Finesse call event as its from-address.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxOfferedUtils {

    private static final Logger logger = LoggerFactory.getLogger(UccxOfferedUtils.class);

    public static String getCallInitiatorAddress(FinesseCallEvent finesseCallEvent) {
        String dialogId = finesseCallEvent.getId();
        String callInitiatorAddress = finesseCallEvent.getFromAddress();

        // A null or empty from-address is logged as an error with the dialog ID, but it is still
        // returned as is. Callers may therefore receive null or "".
        if (StringUtils.isEmpty(callInitiatorAddress)) {
            logger.error("FromAddress property in Finesse call event is empty for dialog ID: {}.", dialogId);
        }

        logger.debug("Retrieved call initiator address based on Finesse call event: {} for dialog ID: {}.", callInitiatorAddress, dialogId);

        return callInitiatorAddress;
    }

}
