/*
 * Bundles a Finesse call event, its cached media addresses and the queue CTI regexes so that
 * strategy selection and event creation share one input.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;

import java.util.List;

public class OfferedEvData {
    public FinesseCallEvent finesseCallEvent;
    public List<String> cachedMediaAddresses;
    public String queueCtiPortsRegex;
    public String queueCtiRoutePointRegex;
}
