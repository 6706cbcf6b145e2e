package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.OfferedEvData;

import java.util.Collection;

/**
 * An interface for strategy which describes how events should be created for given number of participants and their actions in call.
 */
public interface IOfferedCreateEventsStrategy {

    /**
     * Creates call events for an incoming call based on actions and state of participants.
     * @param offeredEvData an order to create events
     * @return collection of PSEvents
     */
    Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData);
}
