/*
 * Forwards events to the shared TfEventPublisher, logging each one first.
 */
package com.evbenex.tcc.tfcloud.producer;

import com.evbenex.tcc.tfcloud.model.TfEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the events of PSEventProcessor to the publisher, one after the other in the order they
 * come.
 */
public class TfPublisherManager {
    private static final Logger logger = LoggerFactory.getLogger(TfPublisherManager.class);

    private final TfEventPublisher publisher = TfEventPublisher.getInstance();

    public void sendEventToTenfoldCloud(TfEvent event) {
        logger.info("Sending event to cloud: {}", event);
        // The call is synchronous, so the caller waits for the POST. The returned result is not
        // checked, so a failed event is only logged by the publisher.
        publisher.publish(event);
    }
}
