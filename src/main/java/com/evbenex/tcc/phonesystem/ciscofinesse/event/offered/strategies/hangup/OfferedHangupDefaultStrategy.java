/*
 * Turns a hangup on an offered dialog into exactly two hangup call events, one for each side of a
 * two-party call, once an agent participant is found. The agent comes from a dropped or wrap-up
 * lookup. The other party is the external participant, else the active one in a two-party call,
 * else a participant built from the dialog's from or to address. Both events share one FinesseCall
 * built from the dialog and carry the dialog's call variables. Which address is the dialog's from
 * address decides each event's direction and the order of its participant list.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.OfferedEvData;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.IOfferedCreateEventsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseCallEventUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedHangupDefaultStrategy implements IOfferedCreateEventsStrategy {
    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupDefaultStrategy.class);

    /**
     * Returns an empty list when no agent is found. Otherwise it returns the agent-side event
     * first and the other party's event second.
     */
    @Override
    public Collection<PSEvent> createCallEvents(OfferedEvData offeredEvData) {
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String dialogId = finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        FinesseCall finesseCall = new FinesseCall(finesseCallEvent);
        Collection<FinesseCallVariable> callVariables = finesseCallEvent.getMediaProperties().getCallVariables();

        LinkedList<PSEvent> callEventsList = new LinkedList<>();
        // Both lookups run before any null check, so a missing agent is only reported after the
        // second party has been resolved.
        FinesseParticipant firstParticipant = FinesseParticipantUtils.findParticipantAsAgentInDroppedOrWrapUpState(participants);
        FinesseParticipant secondParticipant = FinesseParticipantUtils.findExternalParticipant(participants);

        // Without an external participant in a two-party call, fall back to the active one
        if (secondParticipant == null && participants.size() == 2) {
            secondParticipant = FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.ACTIVE);
        }

        // Only the agent is required at this point. A missing second party is not an error,
        // because the next block always supplies one.
        if (firstParticipant == null) {
            logger.error("Failed to create default hangup blind transfer related events for dialog: {}, " +
                    "because of insufficient participants.", dialogId);
            return Collections.emptyList();
        }

        // Because && binds tighter than ||, this reads as "no second party, or a voicemail dialog
        // in which the agent is the from address". In the voicemail case a participant found above
        // is discarded and replaced.
        if (secondParticipant == null || FinesseCallEventUtils.isVoicemail(finesseCallEvent) && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
            // The synthetic party takes the dialog address the agent does not hold. For example,
            // an agent on the to address gets the from address as its counterpart. In every other
            // case, including an agent on neither address, the to address is used.
            if (FinesseParticipantUtils.isParticipantAsToAddress(finesseCallEvent, firstParticipant)) {
                secondParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getFromAddress()).build();
            } else {
                secondParticipant = new FinesseParticipant.ParticipantBuilder(finesseCallEvent.getToAddress()).build();
            }
        }

        Collection<String> participantsForCall = FinesseParticipantUtils.createParticipantsList(firstParticipant, secondParticipant);
        // The participant list puts the agent first, matching the agent-side role of this event.
        CallEvent<FinesseCall> firstCallEvent = new CallEvent<>(finesseCall, participantsForCall);
        // The outbound parameters are set with the second party in the first argument slot. The
        // originating number is then pinned to the dialog's from address.
        FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
        firstCallEvent.setOriginatingPhoneNumber(finesseCallEvent.getFromAddress());
        FinesseHandlerUtils.setCallVariables(firstCallEvent, callVariables);
        // When the agent placed the call, setOutboundCallParameters is called again with the two
        // participants swapped. Otherwise only the direction is forced to Inbound.
        if(FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
            FinesseHandlerUtils.setOutboundCallParameters(firstCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
        } else {
            firstCallEvent.setDirection(CallEvent.PSCallDirection.Inbound);
        }
        logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", firstCallEvent.getDirection(), firstCallEvent.getOriginatingPhoneNumber(), firstCallEvent.getExtension(), dialogId);
        callEventsList.add(firstCallEvent);


        // The branch depends on whether the second party is the dialog's from address. The
        // participant list is ordered so that the party whose side this event describes comes
        // first.
        if (!FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
            participantsForCall = FinesseParticipantUtils.createParticipantsList(secondParticipant, firstParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
            // An outbound second event happens only on a single-participant dialog that the agent
            // originated. For example, a synthetic second party on an agent-placed call with one
            // listed participant gives an outbound event.
            if(participants.size() == 1 && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
                FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
            } else {
                FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Hangup);
            }
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), secondParticipant.getMediaAddress(), firstParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        } else {
            participantsForCall = FinesseParticipantUtils.createParticipantsList(firstParticipant, secondParticipant);
            CallEvent<FinesseCall> secondCallEvent = new CallEvent<>(finesseCall, participantsForCall);
            // Inside this branch the second party is already known to be the from address, so the
            // from-address test here is always true. The participant count of one alone decides
            // outbound versus inbound.
            if(participants.size() == 1 && FinesseParticipantUtils.isParticipantAsFromAddress(finesseCallEvent, secondParticipant)) {
                FinesseHandlerUtils.setOutboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
            } else {
                FinesseHandlerUtils.setInboundCallParameters(secondCallEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Hangup);
            }
            FinesseHandlerUtils.setCallVariables(secondCallEvent, callVariables);
            logger.debug("Hangup {} event for {} and {} has been created for dialog: {}.", secondCallEvent.getDirection(), firstParticipant.getMediaAddress(), secondParticipant.getMediaAddress(), dialogId);
            callEventsList.add(secondCallEvent);
        }

        // The list always holds exactly two events on this path, in agent-then-other order.
        return callEventsList;
    }
}
