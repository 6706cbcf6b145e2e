/*
 * Immutable record that bundles the JTAPI client with the reject and hangup helpers that
 * CiscoUcmInitializer builds around that same client.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoUcmRejectHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.JtapiClient;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;

public record CiscoUcmData(JtapiClient tapiClient, CiscoUcmRejectHelper rejectHelper,
                           CallHangupHelper callHangupHelper) {
}
