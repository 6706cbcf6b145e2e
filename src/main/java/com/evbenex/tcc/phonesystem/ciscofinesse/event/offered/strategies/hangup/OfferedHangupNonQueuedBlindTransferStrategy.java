/*
 * Builds the hangup events for a blind transfer that did not pass through a queue. It uses the
 * current participants together with the media addresses cached for the dialog to identify three
 * parties: the remaining participant, the transfer source, and the transfer target. Two legs are
 * modelled, remaining-to-source and source-to-target. Each leg gets one event from the source's
 * counterpart side, plus a mirror event when that counterpart is internal. The result is two to
 * four events, all tagged BlindTransfer and sharing one FinesseCall and the dialog's call
 * variables.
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

public class OfferedHangupNonQueuedBlindTransferStrategy implements IOfferedCreateEventsStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupNonQueuedBlindTransferStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        // The cached addresses let the lookups below tell the parties apart, since the current
        // participant collection alone is what the helpers receive besides this list.
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        LinkedList<PSEvent> callEventsList = new LinkedList<>();
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);


        // All three parties are required. If any lookup fails, no partial set of events is
        // produced and the caller gets an empty list.
        if (remainingParticipant == null || transferSource == null || transferTarget == null) {
            logger.error("Failed to create hangup events on non-queued blind transfer creation for dialog: {}, " +
                    "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // First leg, remaining-to-source. This inbound event lists the remaining participant first
        // and is always emitted.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferSource);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, remainingParticipant, transferSource, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), transferSource.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        // The mirror event for the first leg is added only when the remaining participant is
        // internal. An external remaining participant leaves the list at one event for this leg.
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(transferSource, remainingParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, transferSource, remainingParticipant, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), remainingParticipant.getMediaAddress(), transferSource.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // Second leg, source-to-target. This outbound event lists the target first and is always
        // emitted, even when the target is external.
        Collection<String> participantsForThirdCall = FinesseParticipantUtils.createParticipantsList(transferTarget, transferSource);
        CallEvent<FinesseCall> thirdCallEvent = new CallEvent<>(finesseCall, participantsForThirdCall);
        FinesseHandlerUtils.setOutboundCallParameters(thirdCallEvent, transferTarget, transferSource, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(thirdCallEvent, callVariables);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", thirdCallEvent.getDirection(), transferSource.getMediaAddress(), transferTarget.getMediaAddress(), dialogId);
        callEventsList.add(thirdCallEvent);

        // The inbound mirror for the second leg exists only for an internal target. For example,
        // an internal remaining participant with an external target gives three events: first,
        // second, and third.
        if (FinesseParticipantUtils.isInternal(transferTarget)) {
            Collection<String> participantsForFourthCall = FinesseParticipantUtils.createParticipantsList(transferSource, transferTarget);
            CallEvent<FinesseCall> fourthCallEvent = new CallEvent<>(finesseCall, participantsForFourthCall);
            FinesseHandlerUtils.setInboundCallParameters(fourthCallEvent, transferSource, transferTarget, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(fourthCallEvent, callVariables);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", fourthCallEvent.getDirection(), transferTarget.getMediaAddress(), transferSource.getMediaAddress(), dialogId);
            callEventsList.add(fourthCallEvent);
        }

        // The list keeps insertion order: remaining/source, its mirror, target/source, its mirror.
        // Any mirrors that are skipped simply leave a gap.
        return callEventsList;
    }
}
