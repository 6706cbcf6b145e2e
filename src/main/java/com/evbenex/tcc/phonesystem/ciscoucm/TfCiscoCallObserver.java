/*
 * JTAPI call observer for one extension that turns raw call events into phone-system events. Each
 * event either fails the EventFilter check and is only logged, or is logged, converted by the
 * store-based handler for this extension and forwarded to the listener. Each converted result may
 * hold zero or more events.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.EventFilter;
import com.evbenex.tcc.phonesystem.ciscoucm.logger.CiscoEventLogger;
import com.evbenex.tcc.phonesystem.ciscoucm.login.AxlData;
import com.evbenex.tcc.phonesystem.ciscoucm.store.StoreBasedEventHandler;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;

import javax.telephony.callcontrol.CallControlCallObserver;
import javax.telephony.events.CallEv;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfCiscoCallObserver implements CallControlCallObserver {

    private static final Logger logger = LoggerFactory.getLogger(TfCiscoCallObserver.class);

    private final PSEventListener listener;
    private final CiscoEventLogger ciscoEventLogger;
    private final EventFilter eventFilter = new EventFilter();
    private final StoreBasedEventHandler storeBasedEventHandler;

    /**
     * The logger and the handler are both tied to this extension's number and data, so each
     * extension needs its own observer instance.
     */
    public TfCiscoCallObserver(final Ccm.Extension extension, final PSEventListener listener, final AxlData axlData) {
        this.listener = listener;
        this.ciscoEventLogger = new CiscoEventLogger(extension.getNumber());
        this.storeBasedEventHandler = new StoreBasedEventHandler(extension, axlData);
    }

    @Override
    public void callChangedEvent(final CallEv[] callEvs) {
        try {
            for (final CallEv ciscoEvent : callEvs) {
                // Filtered events go through the full event logger only when trace logging is on,
                // and are never passed to the handler.
                if (eventFilter.shouldFilter(ciscoEvent)) {
                    logger.debug("Filtered {}", ciscoEvent.getClass());
                    if (logger.isTraceEnabled()) {
                        ciscoEventLogger.log(ciscoEvent);
                    }
                } else {
                    ciscoEventLogger.log(ciscoEvent);
                    final Collection<PSEvent> events = storeBasedEventHandler.handle(ciscoEvent);
                    // Events are delivered in the order the handler returned them, one batch after
                    // another, in the order of the incoming array.
                    events.forEach(listener::handleEvent);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to handle Call Changed Event.", e);
        }
    }
}
