/*
 * Records that a main extension moved from one endpoint to another, logging the change at info
 * level when the event is built. The endpoints are fixed at construction, while the main extension
 * can be replaced afterwards through its setter. toString reports all three values.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointChangedEvent extends PSEvent {

    private static final Logger logger = LoggerFactory.getLogger(EndpointChangedEvent.class);

    private String mainExtension;
    private final String oldEndpoint;
    private final String newEndpoint;

    public EndpointChangedEvent(String mainExtension, String oldEndpoint, String newEndpoint) {
        this.mainExtension = mainExtension;
        this.oldEndpoint = oldEndpoint;
        this.newEndpoint = newEndpoint;

        logger.info("Endpoint changed, mainExtension: {}, oldEndpoint: {}, newEndpoint: {}", mainExtension, oldEndpoint, newEndpoint);
    }

    public String getMainExtension() {
        return mainExtension;
    }

    public String getOldEndpoint() {
        return oldEndpoint;
    }

    public String getNewEndpoint() {
        return newEndpoint;
    }

    /**
     * Only mainExtension can change after construction; getMainExtension and toString reflect the
     * latest value.
     */
    public void setMainExtension(String mainExtension) {
        this.mainExtension = mainExtension;
    }

    @Override
    public String toString(){
        return String.format("EndpointChangedEvent: mainExtension: %s, oldEndpoint: %s, newEndpoint: %s", mainExtension, oldEndpoint, newEndpoint);
    }
}
