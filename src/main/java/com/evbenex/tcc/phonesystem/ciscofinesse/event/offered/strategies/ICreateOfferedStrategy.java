/*
 * Declares a factory that picks an event-creation strategy from the offered-event data.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies;

import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.OfferedEvData;

public interface ICreateOfferedStrategy {

    IOfferedCreateEventsStrategy createOfferedStrategy(OfferedEvData offeredEvData);
}
