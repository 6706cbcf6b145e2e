/*
 * Stand-in for Cisco's JTAPI implementation classes (com.cisco.jtapi): only the members TCC calls.
 */
package com.cisco.jtapi;

import com.cisco.jtapi.extensions.CiscoCall;
import javax.telephony.callcenter.CallCenterProvider;

/**
 * The provider the peer hands out; the in-process stand-in of the switch (stubs.ucm.UcmProvider) completes it.
 */
public abstract class ProviderImpl implements CallCenterProvider {

    public abstract CiscoCall getCall(int callId, int callManagerId);
}
