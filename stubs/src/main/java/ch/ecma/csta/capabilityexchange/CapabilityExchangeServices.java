/*
 * Stand-in for ch.ecma.csta.capabilityexchange.CapabilityExchangeServices of the Avaya DMCC Java SDK, which no registry serves:
 * what a device is and which logical devices (agents) it holds.
 */
package ch.ecma.csta.capabilityexchange;

import ch.ecma.csta.binding.GetPhysicalDeviceInformation;
import ch.ecma.csta.binding.GetPhysicalDeviceInformationResponse;
import ch.ecma.csta.errors.CstaException;
import com.avaya.csta.binding.GetPhysicalDeviceName;
import com.avaya.csta.binding.GetPhysicalDeviceNameResponse;

public interface CapabilityExchangeServices {
    GetPhysicalDeviceInformationResponse getPhysicalDeviceInformation(GetPhysicalDeviceInformation request) throws CstaException;

    GetPhysicalDeviceNameResponse getPhysicalDeviceName(GetPhysicalDeviceName request) throws CstaException;
}
