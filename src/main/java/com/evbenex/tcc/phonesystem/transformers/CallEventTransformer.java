/*
 * Labels each call event as Internal or External, then strips the configured extension prefix from
 * the event's own extension and from the first participant string. Classification runs before the
 * prefix is removed, so PhoneSystem.isInternal sees the numbers as they arrived. Any other event
 * type is returned as it is.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallEventTransformer implements EventTransformer {
	private static final Logger logger = LoggerFactory.getLogger(CallEventTransformer.class);

	private final PhoneSystem<?> phoneSystem;
	private final ExtensionTransformer extensionTransformer = new ExtensionTransformer();

	public CallEventTransformer(PhoneSystem<?> phoneSystem) {
		this.phoneSystem = phoneSystem;
	}

	@Override
	public PSEvent transformEvent(PSEvent psEvent) {
		if (psEvent instanceof CallEvent<?>) {
			CallEvent<?> callEvent = (CallEvent<?>) psEvent;

			Collection<Ccm.Extension> participants = callEvent.getParticipants();
			// Counts participants that are non-null, have a non-empty number and are judged
			// internal by the phone system.
			long matchedInternalExtensions = participants.stream()
			                                             .filter(Objects::nonNull)
			                                             .map(Ccm.Extension::getNumber)
			                                             .filter(StringUtils::isNotEmpty)
			                                             .filter(phoneSystem::isInternal)
			                                             .count();

			// A call is Internal only when every participant was counted. For example, with 3
			// participants of which 2 are internal, 2 != 3 gives External. A single null
			// participant also makes the call External, while an empty participant collection
			// gives 0 == 0 and counts as Internal.
			if (matchedInternalExtensions == participants.size()) {
				logger.info("Matched event {} as Internal", callEvent);
				callEvent.setCallType(CallEvent.PSCallType.Internal);
			} else {
				logger.info("Matched event {} as External", callEvent);
				callEvent.setCallType(CallEvent.PSCallType.External);
			}

			cleanExtension(callEvent);
			return callEvent;
		} else {
			logger.trace("Ignore event. Reason: event is not CallEvent");
			return psEvent;
		}
	}

	/**
	 * Needs at least one participant string. Only index 0 is overwritten with the stripped
	 * extension, and the other participants keep their numbers.
	 */
	private void cleanExtension(CallEvent<?> callEvent) {
		if (extensionTransformer.isTransformingNeeded()) {
			String oldExtension = callEvent.getExtension().getNumber();
			String newExtension = extensionTransformer.removePrefix(oldExtension);
			Ccm.Extension extension = callEvent.getExtension().toBuilder().setNumber(newExtension).build();

			callEvent.setExtension(extension);

			String[] participants = callEvent.getParticipantsStrings().toArray(new String[0]);
			participants[0] = newExtension;
			callEvent.setParticipants(Arrays.asList(participants));
		}

	}

	/**
	 * Equality and the hash use only phoneSystem. The extension transformer is left out because
	 * every instance builds it from the same global configuration.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CallEventTransformer)) return false;
		CallEventTransformer that = (CallEventTransformer) o;
		return Objects.equals(phoneSystem, that.phoneSystem);
	}

	@Override
	public int hashCode() {
		return Objects.hash(phoneSystem);
	}
}
