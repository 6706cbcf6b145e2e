/*
 * Builds AvayaCall objects for one extension from a single CSTA DeliveredEvent, choosing which
 * devices in the event count as calling and called party. The listener decides whether the event
 * is inbound. setOriginalCall must be called before createAvayaCallForDeliveredEvent for the
 * original call's UCID and initiated connection to be copied.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.ExtendedDeviceID;

import java.util.Optional;

/**
 * Converts Avaya call and event objects into TCC call objects
 *
 */
public class AvayaCallConverter {

	private final DeliveredEvent deliveredEvent;
	private final AvayaCallControlListener avayaCallControlListener;
	private final String extension;
	private AvayaCall originalCall;

	public AvayaCallConverter(DeliveredEvent deliveredEvent, AvayaCallControlListener avayaCallControlListener,
			String extension) {
		this.deliveredEvent = deliveredEvent;
		this.avayaCallControlListener = avayaCallControlListener;
		this.extension = extension;
	}

	public void setOriginalCall(AvayaCall call) {
		this.originalCall = call;
	}

	/**
	 * Inbound with a calling-device extension: the calling device is the caller and the alerting
	 * device the called party. Inbound without one: the network-called device stands in as caller
	 * and the called device as called party. Outbound: the network-called device is the caller and
	 * the alerting device the called party.
	 */
	public AvayaCall createSingleStepTransferCallForDeliveredEvent() {
		String callingParty = null;
		String calledParty = null;
		// The other-parties array has a single slot that is left null.
		final String otherParties[] = new String[1];
		if (avayaCallControlListener.isInbound(deliveredEvent)) {
			boolean isExtensionPresent = Optional
					.ofNullable(deliveredEvent)
					.map(DeliveredEvent::getCallingDevice)
					.map(ExtendedDeviceID::getDeviceIdentifier)
					.map(DeviceID::getExtension)
					.isPresent();
			if (isExtensionPresent) {
				callingParty = deliveredEvent.getCallingDevice().getDeviceIdentifier().getExtension();
				calledParty = deliveredEvent.getAlertingDevice().getDeviceIdentifier().getExtension();
			} else {
				callingParty = deliveredEvent.getNetworkCalledDevice().getDeviceIdentifier().getExtension();
				calledParty = deliveredEvent.getCalledDevice().getDeviceIdentifier().getExtension();
			}
		} else {
			callingParty = deliveredEvent.getNetworkCalledDevice().getDeviceIdentifier().getExtension();
			calledParty = deliveredEvent.getAlertingDevice().getDeviceIdentifier().getExtension();
		}
		return AvayaCall.createFromEvent(deliveredEvent, extension, callingParty, calledParty, otherParties);
	}

	public AvayaCall createAvayaCallForDeliveredEvent() {
		final String otherParties[] = new String[1];
		final String callingParty = deliveredEvent.getCallingDevice().getDeviceIdentifier().getExtension();
		final String calledParty = deliveredEvent.getAlertingDevice().getDeviceIdentifier().getExtension();
		AvayaCall avayaCall = AvayaCall.createFromEvent(deliveredEvent, extension, callingParty, calledParty, otherParties);
		// Without an earlier setOriginalCall, the call keeps the UCID and initiated connection
		// that createFromEvent gave it.
		if (originalCall != null) {
			avayaCall.setUCID(originalCall.getUCID());
			avayaCall.setInitiatedConnection(originalCall.getInitiatedConnection());
		}
		return avayaCall;
	}
}
