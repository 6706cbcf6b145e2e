/*
 * Builds the one hangup event left after a blind transfer to an external number. The external side
 * is not looked up among the dialog's participants but rebuilt from the second cached media
 * address with an empty media address type, then paired with the agent in DROPPED state. If no
 * such agent is found the result is an empty list.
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedHangupAfterBlindTransferToExternalStrategy implements IOfferedCreateEventsStrategy {

    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupAfterBlindTransferToExternalStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        Collection<PSEvent> callEventsList = new LinkedList<>();

        FinesseParticipant droppedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        // The external participant is built before the null check below, so a cached list shorter
        // than two entries throws IndexOutOfBoundsException even when the dropped agent is
        // missing.
        final FinesseParticipant external = new FinesseParticipant.ParticipantBuilder(cachedMediaAddresses.get(1)).mediaAddressType("").build();

        if (droppedAgent == null) {
            logger.error("Failed to create hangup event after blind transfer to external for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Both the participant list and the outbound parameters put the external party first and
        // the dropped agent second.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(external, droppedAgent);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        FinesseHandlerUtils.setOutboundCallParameters(callEvent, external, droppedAgent, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);

        logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", external.getMediaAddress(), droppedAgent.getMediaAddress(), dialogId);
        callEventsList.add(callEvent);
        // No isInternal check guards this event, so it is emitted whenever a dropped agent is
        // found.
        return callEventsList;
    }
}
