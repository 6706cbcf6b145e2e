package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

/**
 * Queued by PSEventProcessor.stop(); the processor ends its loop when it takes this event.
 */
public class PSProcessorStopEvent extends PSEvent {
}
