/*
 * Wraps a generic FinesseEvent as an agent event whose agent comes from
 * FinesseModelsUtils.buildAgent; the argument's own event fields are not copied here.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseModelsUtils;

public class FinesseAgentEvent extends FinesseEvent {

    private final FinesseAgent user;

    public FinesseAgentEvent(FinesseEvent finesseEvent) {
        this.user = FinesseModelsUtils.buildAgent(finesseEvent);
    }

    public FinesseAgent getUser() {
        return user;
    }
}
