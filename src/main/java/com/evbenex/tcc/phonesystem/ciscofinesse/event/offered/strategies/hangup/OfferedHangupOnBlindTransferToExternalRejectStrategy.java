/*
 * Produces the hangup events for a blind transfer to an external party that was rejected. Only the
 * remaining participant and the transfer source are identified, using the current participants and
 * the media addresses cached for the dialog. It emits an inbound event for the remaining
 * participant against the source. When the remaining participant is internal, it also emits an
 * outbound mirror event, so one or two events result, all tagged BlindTransfer. No event is
 * created for the rejected target.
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

public class OfferedHangupOnBlindTransferToExternalRejectStrategy implements IOfferedCreateEventsStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupOnBlindTransferToExternalRejectStrategy.class);

    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        LinkedList<PSEvent> callEventsList = new LinkedList<>();
        // Unlike the non-queued transfer, no target lookup is made. The rejected external target
        // gets no event at all.
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);


        // Both parties must be found. Otherwise the failure is logged and an empty list is
        // returned rather than a single-sided event.
        if (remainingParticipant == null || transferSource == null) {
            logger.error("Failed to create hangup events on blind transfer to external creation for dialog: {}, " +
                    "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // The inbound event lists the remaining participant first and is always emitted when both
        // parties exist.
        Collection<String> participantsForFirstCall = FinesseParticipantUtils.createParticipantsList(remainingParticipant, transferSource);
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForFirstCall);
        FinesseHandlerUtils.setInboundCallParameters(firstCallEvent, remainingParticipant, transferSource, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), transferSource.getMediaAddress(), remainingParticipant.getMediaAddress(), dialogId);
        callEventsList.add(firstCallEvent);

        // The outbound event from the source's side is added only for an internal remaining
        // participant. An external remaining participant yields a one-element list.
        if (FinesseParticipantUtils.isInternal(remainingParticipant)) {
            Collection<String> participantsForSecondCall = FinesseParticipantUtils.createParticipantsList(transferSource, remainingParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForSecondCall);
            FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, transferSource, remainingParticipant, CallEvent.PSCallStatus.Hangup, CallTag.BlindTransfer);
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), remainingParticipant.getMediaAddress(), transferSource.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // The returned list holds the inbound event first and, if present, the outbound mirror
        // second.
        return callEventsList;
    }
}
