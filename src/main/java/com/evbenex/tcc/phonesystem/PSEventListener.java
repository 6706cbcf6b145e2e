package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.phonesystem.transformers.EventTransformer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener that propagates call event to the Tcc Queue.
 */
public class PSEventListener {

    private static final Logger logger = LoggerFactory.getLogger(PSEventListener.class);

    /**
     * Both lists are applied in registration order and are plain ArrayLists with no locking.
     */
    private final List<EventTransformer> eventTransformers = new ArrayList<>();
    private final List<EventFilter> eventFilters = new ArrayList<>();
    private final PhoneSystem.PHONE_SYSTEM phoneSystem;

    public PSEventListener(final PhoneSystem.PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    /**
     * Called once the {@link PSEvent} is ready to be put on Tcc event queue.
     * <p>
     * Runs each event through a list of {@link EventTransformer} that can modify the event. The transformed event
     * is then run through all the filters in the list of filters. If any of the filters returns true, then this
     * method will not put the filtered event onto the queue to be processed.
     *
     * @param event the event of type {@link PSEvent}.
     */
    public void handleEvent(PSEvent event) {
        if (event != null) {
            // The phone system is stamped before the transformers run, so they can already read
            // it.
            event.setPhoneSystem(this.phoneSystem);
            for (EventTransformer middleware : this.eventTransformers) {
                // Each transformer receives the previous one's result, and the filters see only
                // the final event.
                event = middleware.transformEvent(event);
            }

            // The first filter that returns true ends the loop. Later filters are not consulted
            // and the event is never queued.
            for (EventFilter eventFilter : this.eventFilters) {
                if (eventFilter.filter(event)) {
                    logger.info("Event filtered");
                    return;
                }
            }

            // Events from every listener go to the one shared queue of the PhoneSystemManager
            // singleton.
            PhoneSystemManager.getInstance().addToQueue(event);
        } else {
            logger.warn("Received a null event. Ignoring this event");
        }
    }

    public void addEventTransformer(EventTransformer eventTransformer) {
        if (eventTransformer != null) {
            logger.info("Adding new EventTransformer: {}", eventTransformer.getClass().getSimpleName());
            this.eventTransformers.add(eventTransformer);
            logger.debug("EventTransformer {} after add", this.eventTransformers.size());
        } else {
            logger.warn("Failed add new EventTransformer. Reason: EventTransformer is null");
        }
    }

    /**
     * Removes the first equal entry. Unlike the add methods, a null argument is ignored without a
     * warning.
     */
    public void removeEventTransformer(EventTransformer eventTransformer) {
        if (eventTransformer != null) {
            logger.info("Removing EventTransformer: {}", eventTransformer.getClass().getSimpleName());
            this.eventTransformers.remove(eventTransformer);
            logger.debug("EventTransformers {} after remove", this.eventTransformers.size());
        }
    }

    public void addEventFilter(EventFilter eventFilter) {
        if (eventFilter != null) {
            logger.info("Adding new EventFilter: {}", eventFilter.getClass().getSimpleName());
            this.eventFilters.add(eventFilter);
            logger.debug("EventFilter {} after add", this.eventFilters.size());
        } else {
            logger.warn("Failed add new EventFilter. Reason: EventFilter is null");
        }
    }
}
