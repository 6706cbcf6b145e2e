package com.evbenex.tcc.phonesystem;

/**
 * Returning true drops the event; PSEventListener stops at the first filter that does.
 */
public interface EventFilter {

    /**
     * Decides whether the event should be filtered out.
     *
     * @param event the transformed event
     * @return true if the event should be filtered out, false if it is allowed.
     */
    boolean filter(PSEvent event);
}
