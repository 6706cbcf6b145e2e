/*
 * Stand-in for com.avaya.cmapi.callinformation.CallInformationServices of the Avaya DMCC Java SDK, which no registry serves:
 * the agent logged in at a station.
 */
package com.avaya.cmapi.callinformation;

import ch.ecma.csta.errors.CstaException;
import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;

public interface CallInformationServices {
    GetCallInformationResponse getCallInformation(GetCallInformation request) throws CstaException;
}
