/*
 * Maps the body of an incoming CTI monitor request into a MonitorEvents object with the BlueWave
 * mapper and passes each contained event to every registered CTIMonitorListener. Listeners must be
 * added through addListener before a request arrives in order to see its events, since handle only
 * reads the list. A body that fails to map, or maps to another type, is logged as an error and
 * dropped without reaching any listener.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti;

import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Event;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.MonitorEvents;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveObjectMapper;
import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTIMonitorRequestParser implements RequestEventHandler {

    private static final Logger logger = LoggerFactory.getLogger(CTIMonitorRequestParser.class);

    private final BlueWaveObjectMapper objectMapper;

    /**
     * Listeners are called in registration order, and a listener added twice is called twice for
     * each event.
     */
    private final List<CTIMonitorListener> ctiMonitorListeners = new ArrayList<>();

    public CTIMonitorRequestParser(BlueWaveObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public void handle(Request request) {
        logger.debug("Handle CTI monitor request: {}", request);

        String body = request.getBody();
        Optional<Object> objectOptional = objectMapper.mapToObject(body);

        if(objectOptional.isPresent()) {

            Object object = objectOptional.get();

            if (object instanceof MonitorEvents monitorEvents) {
                List<Event> eventList = monitorEvents.getEventList();
                if(eventList != null) {
                    for (Event event : eventList) {
                        // Each event goes to all listeners before the next event is sent. The
                        // event's runtime class is passed along so a listener can branch on the
                        // concrete event type.
                        ctiMonitorListeners.forEach(ctiMonitorListener -> ctiMonitorListener.onEvent(event.getClass(), event));
                    }
                }
            } else {
                logger.error("Unknown type object {}", object.getClass().getSimpleName());
            }
        } else {
            logger.error("Failed parse request body: {}", body);
        }

    }

    public void addListener(CTIMonitorListener ctiMonitorListener) {
        ctiMonitorListeners.add(ctiMonitorListener);
    }
}
