/*
 * shouldInvokeIvr decides whether a call's IVR data is to be fetched; getIvrData fetches it as a
 * key/value map.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import java.util.HashMap;

/**
 * A source of the data an IVR collected for a call (avayaaes.ivrdatasource). The values are added
 * to the call as IVR call data; a JsonObject value is kept as the call's IVR error instead.
 */
public interface IVRDataExchange {

    boolean shouldInvokeIvr(AvayaCall call);

    HashMap<Object, Object> getIvrData(AvayaCall call);
}
