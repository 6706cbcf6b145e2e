/*
 * IVR data source that never fetches anything.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The source for avayaaes.ivrdatasource=Simple, and for no or an unknown source: the only IVR data
 * of a call is the UUI it carries, which the call's events already hold, so nothing is fetched and
 * nothing is added.
 */
public class IVRDataSimple implements IVRDataExchange {

    private static final Logger logger = LoggerFactory.getLogger(IVRDataSimple.class);

    public IVRDataSimple(Properties config) {
        logger.info("IVR data comes from the call's UUI only");
    }

    @Override
    public boolean shouldInvokeIvr(AvayaCall call) {
        // Always false, so this source never marks a call for an IVR data lookup.
        return false;
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        // A new empty map on every call, so a caller that adds to it changes nothing shared.
        return new HashMap<>();
    }
}
