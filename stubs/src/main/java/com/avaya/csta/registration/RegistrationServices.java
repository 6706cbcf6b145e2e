/*
 * Stand-in for com.avaya.csta.registration.RegistrationServices of the Avaya DMCC Java SDK, which no registry serves:
 * the registration state of a station.
 */
package com.avaya.csta.registration;

import ch.ecma.csta.errors.CstaException;
import com.avaya.csta.binding.EndpointRegistrationInfoRequest;
import com.avaya.csta.binding.EndpointRegistrationInfoResponse;
import com.avaya.csta.binding.GetRegistrationState;
import com.avaya.csta.binding.GetRegistrationStateResponse;
import com.avaya.csta.binding.UnregisterTerminalRequest;

public interface RegistrationServices {
    GetRegistrationStateResponse getRegistrationState(GetRegistrationState request) throws CstaException;

    EndpointRegistrationInfoResponse getRegistrationInfo(EndpointRegistrationInfoRequest request) throws CstaException;

    void unregisterTerminal(UnregisterTerminalRequest request) throws CstaException;
}
