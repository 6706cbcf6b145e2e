/*
 * Builds the single hangup event for a blind transfer among three agents, pairing the agent in
 * DROPPED state with the agent in INITIATED state. It reads participants and call variables from
 * the dialog event inside OfferedEvData, wraps the dialog in a FinesseCall, and returns a
 * one-element list.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.OfferedEvData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.IOfferedCreateEventsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.util.Collection;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedHangupAfterBlindTransferFor3AgentsStrategy implements IOfferedCreateEventsStrategy {

    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupAfterBlindTransferFor3AgentsStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        Collection<PSEvent> callEventsList = new LinkedList<>();

        // Both lookups go by participant state only, so the result does not depend on the cached
        // media addresses or the queue regexes.
        FinesseParticipant droppedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant initiatedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);

        // The list order is dropped then initiated, while the outbound parameters below take
        // initiated first and dropped second.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(droppedAgent, initiatedAgent);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        FinesseHandlerUtils.setOutboundCallParameters(callEvent, initiatedAgent, droppedAgent, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        // Call variables are copied onto the event only after its call parameters are set.
        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);

        logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", droppedAgent.getMediaAddress(), initiatedAgent.getMediaAddress(), offeredEvData.finesseCallEvent.getId());
        callEventsList.add(callEvent);

        // The list holds exactly one event; there is no empty-list path here.
        return callEventsList;
    }
}
