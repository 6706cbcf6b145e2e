/*
 * Builds hangup events after a blind transfer to an agent, finding the remaining party and the
 * transfer target in one of two ways and then emitting up to two events. The second cached media
 * address decides the lookup: when it matches the queue CTI route-point regex, participants are
 * resolved against the dialog's DNIS, otherwise against the cached addresses. Each event is added
 * only when the participant passed second to it is internal, so the result holds zero, one or two
 * events in outbound-then-inbound order.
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
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedHangupAfterBlindTransferToAgentStrategy implements IOfferedCreateEventsStrategy {

    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupAfterBlindTransferToAgentStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        String queueCtiRoutePointRegex = offeredEvData.queueCtiRoutePointRegex;
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        Collection<PSEvent> callEventsList = new LinkedList<>();

        FinesseParticipant remainingParticipant;
        FinesseParticipant transferTarget;
        // Index 1 of the cached addresses is read as the transfer target's number; the list needs
        // at least two entries or get throws IndexOutOfBoundsException.
        String transferTargetNumber = cachedMediaAddresses.get(1);
        // Pattern.matches needs the whole number to match, so with a regex such as 7\d{3} the
        // number 7001 takes the DNIS branch while 17001 does not.
        if (Pattern.matches(queueCtiRoutePointRegex, transferTargetNumber)) {
            remainingParticipant = FinesseParticipantUtils.findParticipantOtherThanDNIS(finesseCallEvent, participants);
            transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, participants);
        } else {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
            transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        }

        // Either lookup may return null, so both are checked before any event is built; a failure
        // gives an empty list rather than an exception.
        if (remainingParticipant == null || transferTarget == null) {
            logger.error("Failed to create hangup events after blind transfer to agent for dialog: {}, because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The outbound event names the remaining participant second and is emitted only when that
        // participant is internal.
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(transferTarget, remainingParticipant);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, transferTarget, remainingParticipant, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, callVariables);

            logger.debug("Hangup outbound event for {} and {} has been created for dialog: {}.", transferTarget.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }

        // The inbound event reverses the pair, with the transfer target second, and is emitted
        // only when the target is internal; for example an internal remaining agent and an
        // external target give one outbound event and no inbound one.
        if (FinesseParticipantUtils.isInternal(transferTarget)) {
            Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferTarget);
            CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
            FinesseHandlerUtils.setInboundCallParameters(callEvent, remainingParticipant, transferTarget, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(callEvent, callVariables);

            logger.debug("Hangup inbound event for {} and {} has been created for dialog: {}.", remainingParticipant.getMediaAddress(), transferTarget.getMediaAddress(), dialogId);
            callEventsList.add(callEvent);
        }
        return callEventsList;
    }
}
