/*
 * Reads the caller's address from a Finesse call event and logs it, adding an error log when the
 * address is missing.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseOfferedUtils {
	private static final Logger logger = LoggerFactory.getLogger(FinesseOfferedUtils.class);

	public static String getCallInitiatorAddress(final FinesseCallEvent finesseCallEvent) {
		final String callInitiatorAddress = finesseCallEvent.getFromAddress();

		// isEmpty is true for both null and "", and the value is returned unchanged, so callers
		// can get either one back.
		if (StringUtils.isEmpty(callInitiatorAddress)) {
			logger.error(
					"getCallInitiatorAddress: fromAddress property in Finesse call event is empty, returning empty string.");
		}

		logger.debug("getCallInitiatorAddress: retrieved call initiator address based on Finesse call event: {}.",
				callInitiatorAddress);

		return callInitiatorAddress;
	}
}
