/*
 * Strips the configured prefix from the main extension of EndpointChangedEvent instances in place.
 * Any other event passes through untouched.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.phonesystem.PSEvent;

public class EndpointChangedEventTransformer implements EventTransformer{
	private final ExtensionTransformer extensionTransformer = new ExtensionTransformer();

	public EndpointChangedEventTransformer() {
	}

	@Override
	public PSEvent transformEvent(PSEvent psEvent) {
		// When no prefix is configured, even matching events are returned unchanged.
		if (psEvent instanceof EndpointChangedEvent
				    && extensionTransformer.isTransformingNeeded()) {
			EndpointChangedEvent endpointChangedEvent = (EndpointChangedEvent) psEvent;
			endpointChangedEvent.setMainExtension(extensionTransformer.removePrefix(endpointChangedEvent.getMainExtension()));
		}
		return psEvent;
	}
}
