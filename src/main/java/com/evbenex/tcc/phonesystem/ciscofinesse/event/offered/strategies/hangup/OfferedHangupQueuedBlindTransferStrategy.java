/*
 * Builds the hangup events for a blind transfer routed through a queue, where a CTI port matched
 * by a configured regex sits in the call. It finds three parties: the remaining participant (found
 * with the regex as well as the cached media addresses), the transfer source, and the queue port.
 * Events are produced for source/remaining and source/port. Mirror events remaining/source and
 * remaining/port are added only when the remaining participant is internal, giving two or four
 * events. Every event is built by one helper that chooses direction from the dialog's from address
 * and tags it BlindTransfer.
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

public class OfferedHangupQueuedBlindTransferStrategy implements IOfferedCreateEventsStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupQueuedBlindTransferStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        // The regex is passed to both the remaining-participant lookup and the queue-port lookup,
        // so the same pattern decides which participant counts as the queue.
        String queueCtiPortsRegex = offeredEvData.queueCtiPortsRegex;

        LinkedList<PSEvent> callEventsList = new LinkedList<>();
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(participants, cachedMediaAddresses, queueCtiPortsRegex);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        // A missing port fails the whole set, just as a missing source or remaining participant
        // does. Nothing is returned except an empty list.
        if (remainingParticipant == null || transferSource == null || ctiPort == null) {
            logger.error("Failed to create hangup events on queued blind transfer creation for dialog: {}, " +
                    "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }


        // 1-2
        CallEvent<FinesseCall> firstCallEvent = createCallEventForInternalParticipant(finesseCallEvent, transferSource, remainingParticipant);
        // The log names the source first, matching the participant order used by the helper for
        // this event.
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), transferSource.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        // 2-1
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            // This mirror swaps the roles, so the helper judges direction by whether the remaining
            // participant is the from address.
            CallEvent<FinesseCall> secondCallEvent = createCallEventForInternalParticipant(finesseCallEvent, remainingParticipant, transferSource);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), remainingParticipant.getMediaAddress(), transferSource.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // 1 - cti
        CallEvent<FinesseCall> thirdCallEvent = createCallEventForInternalParticipant(finesseCallEvent, transferSource, ctiPort);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", thirdCallEvent.getDirection(), transferSource.getMediaAddress(), ctiPort.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        // cti - 2
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            // The port-side mirror is tied to the same internal check as the remaining/source
            // mirror. Both are present or both are absent, never just one.
            CallEvent<FinesseCall> fourthCallEvent = createCallEventForInternalParticipant(finesseCallEvent, remainingParticipant, ctiPort);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", fourthCallEvent.getDirection(), remainingParticipant.getMediaAddress(), ctiPort.getMediaAddress(), dialogId);
            callEventsList.add(fourthCallEvent);
        }

        // The order is source/remaining, remaining/source, source/port, remaining/port, with the
        // two remaining-side mirrors left out when the remaining participant is external.
        return callEventsList;
    }

    /**
     * The internal argument goes first in the participant list but second in the parameter calls.
     * It is outbound when that participant is the dialog's from address and inbound otherwise. For
     * example, a source that placed the original call gives an outbound event against the
     * remaining participant.
     */
    private CallEvent<FinesseCall> createCallEventForInternalParticipant(FinesseCallEvent finesseCallEvent, FinesseParticipant internal, FinesseParticipant secondParticipant) {
        // A fresh FinesseCall is built for each event here, whereas the other hangup strategies
        // share one instance across all their events. The call variables are re-read from the
        // dialog on every call.
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(internal, secondParticipant);
        CallEvent<FinesseCall> callEvent = new CallEvent<>(finesseCall, participantsForCall);
        if(FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, internal)) {
            FinesseHandlerUtils.setOutboundCallParameters(callEvent, secondParticipant, internal, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        } else {
            FinesseHandlerUtils.setInboundCallParameters(callEvent, secondParticipant, internal, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        }
        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        return callEvent;
    }
}
