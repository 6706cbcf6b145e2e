/*
 * Rebuilds the extension-to-devices map of a ResourceChangeEvent with the configured prefix
 * removed from every key and from every device extension. The rebuilt map then replaces the old
 * one on the event.
 */
package com.evbenex.tcc.phonesystem.transformers;

import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceChangeEventTransformer implements EventTransformer {

	private final ExtensionTransformer extensionTransformer = new ExtensionTransformer();

	@Override
	public PSEvent transformEvent(PSEvent psEvent) {
		if (!(psEvent instanceof ResourceChangeEvent)) {
			return psEvent;
		}
		if (!extensionTransformer.isTransformingNeeded()) {
			return psEvent;
		}
		ResourceChangeEvent resourceChangeEvent = (ResourceChangeEvent) psEvent;
		Map<Ccm.Extension, List<Ccm.Device>> oldMap = resourceChangeEvent.getExtensionDevicesMap();
		// A new map is needed because the keys themselves change. If two keys become equal after
		// stripping, the later entry in iteration order overwrites the earlier one.
		Map<Ccm.Extension, List<Ccm.Device>> newMap = new HashMap<>();

		for (Map.Entry<Ccm.Extension, List<Ccm.Device>> entry : oldMap.entrySet()) {
			String oldExtensionKey = entry.getKey().getNumber();
			String newExtensionKey = extensionTransformer.removePrefix(oldExtensionKey);
			ArrayList<Ccm.Device> newDevices = new ArrayList<>();
			for (Ccm.Device device : entry.getValue()) {
				ArrayList<Ccm.Extension> newExtensions = new ArrayList<>();
				for (Ccm.Extension deviceExtension : device.getExtensionsList()) {
					String newExtension = extensionTransformer.removePrefix(deviceExtension.getNumber());
					newExtensions.add(deviceExtension.toBuilder().setNumber(newExtension).build());
				}
				// The old extensions are cleared before the rewritten ones are added, so a device
				// never holds both the prefixed and stripped numbers.
				newDevices.add(device.toBuilder().clearExtensions().addAllExtensions(newExtensions).build());
			}
			newMap.put(entry.getKey().toBuilder().setNumber(newExtensionKey).build(), newDevices);
		}

		resourceChangeEvent.setExtensionDevicesMap(newMap);
		return resourceChangeEvent;
	}
}
