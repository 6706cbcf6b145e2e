/*
 * Callback called once per CTI monitor event, with the event's runtime class to dispatch on.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Event;

/**
 * Receives each event of a CTI monitor notification, with its runtime class.
 */
public interface CTIMonitorListener {

    void onEvent(Class<? extends Event> eventClass, Event event);
}
