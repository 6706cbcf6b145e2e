/*
 * Stand-in for com.avaya.csta.device.DeviceServices of the Avaya DMCC Java SDK, which no registry serves:
 * hands out and releases the device IDs of extensions.
 */
package com.avaya.csta.device;

import ch.ecma.csta.errors.CstaException;
import com.avaya.csta.binding.GetDeviceId;
import com.avaya.csta.binding.GetDeviceIdResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.ReleaseDeviceId;

public interface DeviceServices {
    GetDeviceIdResponse getDeviceID(GetDeviceId request) throws CstaException;

    GetThirdPartyDeviceIdResponse getThirdPartyDeviceID(GetThirdPartyDeviceId request) throws CstaException;

    void releaseDeviceID(ReleaseDeviceId request) throws CstaException;
}
