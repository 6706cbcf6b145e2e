/*
 * Handles a rejected blind transfer into a queue, producing hangup events for the participant that
 * dropped and the party still active. The remaining party is the first ACTIVE participant whose
 * media address matches neither the queue CTI route-point regex nor the queue CTI port regex, so
 * those queue endpoints are never picked. Both lookups must succeed before any event is built.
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
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds hangup events when a blind transfer to a queue is rejected. Once a remaining participant
 * and a dropped participant are found, there is always one outbound event for the dropped participant, plus an inbound event
 * when the remaining participant is internal.
 */
public class OfferedHangupBlindTransferToQueueRejectStrategy implements IOfferedCreateEventsStrategy {

    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupBlindTransferToQueueRejectStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        String queueCtiRoutePointRegex = offeredEvData.queueCtiRoutePointRegex;
        String queueCtiPortsRegex = offeredEvData.queueCtiPortsRegex;
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        // Unlike the other hangup strategies, this uses findParticipantInGivenState rather than
        // findAgentInGivenState for the DROPPED lookup.
        FinesseParticipant droppedAgent = FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        List<FinesseParticipant> activeParticipants = FinesseParticipantUtils.findParticipantsInGivenState(participants, FinesseParticipant.State.ACTIVE);

        // Participants are tried in the order of the ACTIVE list and the first passing both
        // filters wins; for example with ACTIVE addresses [one matching the route-point regex, one
        // matching the port regex, 5551234], the third is chosen, and if only such queue addresses
        // are active the Optional is empty.
        Optional<FinesseParticipant> remainingParticipantOptional = activeParticipants.stream()
                .filter(participant -> !Pattern.matches(queueCtiRoutePointRegex, participant.getMediaAddress())
                        && !Pattern.matches(queueCtiPortsRegex, participant.getMediaAddress())).findFirst();

        // The remaining participant is checked before the dropped one, so when both are missing
        // only the no-remaining message is logged; either case logs at info level and returns an
        // empty list.
        if (remainingParticipantOptional.isEmpty()) {
            logger.info("Cannot create hangup events for reject after queued blind transfer for dialog: {}, because there is no remaining participant in call.",
                    dialogId);
            return Collections.emptyList();
        }

        if (droppedAgent == null) {
            logger.info("Cannot create hangup events for reject after queued blind transfer for dialog: {}, because there is no dropped participant in call.",
                    dialogId);
            return Collections.emptyList();
        }

        FinesseParticipant remainingParticipant = remainingParticipantOptional.get();
        logger.debug("Remaining participant for dialog: {} has been found with address: {}.", dialogId, remainingParticipant.getMediaAddress());

        // This one list, ordered dropped then remaining, is shared by both events even though
        // their parameter order differs.
        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(droppedAgent, remainingParticipant);
        Collection<PSEvent> callEventsList = new LinkedList<>();
        CallEvent<FinesseCall> callEventForDroppedAgent = new CallEvent<>(finesseCall, participantsForCall);
        // The outbound event passes the remaining participant first and the dropped participant
        // second, and is added whenever both lookups succeeded.
        FinesseHandlerUtils.setOutboundCallParameters(callEventForDroppedAgent, remainingParticipant, droppedAgent, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(callEventForDroppedAgent, callVariables);

        logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", droppedAgent.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
        callEventsList.add(callEventForDroppedAgent);

        // The inbound event swaps the pair so the remaining participant is second, and is emitted
        // only when that participant is internal.
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            CallEvent<FinesseCall> callEventForRemainingPart = new CallEvent<>(finesseCall, participantsForCall);
            FinesseHandlerUtils.setInboundCallParameters(callEventForRemainingPart, droppedAgent, remainingParticipant, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEventForRemainingPart, callVariables);

            logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", droppedAgent.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEventForRemainingPart);
        }
        return callEventsList;
    }
}
