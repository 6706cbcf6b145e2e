/*
 * Callback called once per data monitor update, with the update's runtime class to dispatch on.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Update;

/**
 * Receives each update of a data monitor notification, with its runtime class.
 */
public interface DataMonitorListener {

    void processUpdate(Class<? extends Update> updateClass, Update update);
}
