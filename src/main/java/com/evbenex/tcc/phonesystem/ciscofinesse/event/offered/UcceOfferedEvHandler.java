/*
 * Turns a Finesse dialog event into call events for offered calls. getCallEvents first resets the
 * per-event fields inherited from FinesseOfferedEvHandlerBase. It then checks for the case of a
 * PUT with call type CONSULT_OFFERED that has both an ACTIVE and a HELD participant. In that case
 * it builds a single Held call event itself; otherwise the base class handles the event.
 * createOfferedHeldEvents reads the participants, ciscoFinesseCall and callVariables fields, so
 * they must be set before it runs.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.MediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceOfferedEvHandler extends FinesseOfferedEvHandlerBase {

  private static final Logger logger = LoggerFactory.getLogger(UcceOfferedEvHandler.class);

  public UcceOfferedEvHandler(String queueCtiPortsRegex) {
    super(queueCtiPortsRegex);
  }

  @Override
  public Collection<? extends PSEvent> getCallEvents(
      FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
    // These inherited fields are overwritten on every event so that state from a previous event
    // cannot reach createOfferedHeldEvents or the base handler; the base call at the end receives
    // the same values.
    callEventsList = new ArrayList<>();
    ciscoFinesseCall = new CiscoFinesseCall(finesseCallEvent);
    callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
    this.participants = participants;

    if (shouldHeldEventsBeCreated(finesseCallEvent, participants)) {
      logger.debug("UcceOfferedEvHandlerBase: createOfferedHeldEvents()");
      return createOfferedHeldEvents(finesseCallEvent);
    } else {
      return super.getCallEvents(finesseCallEvent, participants);
    }
  }

  /**
   * All four conditions must hold. For example, a PUT whose call type is CONSULT_OFFERED, with one
   * participant ACTIVE and another HELD, returns true; the same PUT with no HELD participant
   * returns false and falls through to the base handler.
   */
  private boolean shouldHeldEventsBeCreated(
      FinesseCallEvent finesseCallEvent, Collection<Participant> participants) {
    Participant firstParticipant =
        FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.ACTIVE);
    Participant secondParticipant =
        FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.HELD);

    boolean shouldHeldEventsBeCreated =
        firstParticipant != null
            && secondParticipant != null
            && FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.PUT)
            && FinesseHandlerUtils.checkIfEventHasGivenCallType(
                finesseCallEvent, MediaProperties.CallType.CONSULT_OFFERED);

    logger.debug(
        "FinesseConsultEvHandler: shouldHeldEventsBeCreated() returning {}.",
        shouldHeldEventsBeCreated);
    return shouldHeldEventsBeCreated;
  }

  /**
   * The HELD participant becomes the first party and any participant not HELD becomes the second.
   * An event is only produced when the held party is internal. The result is an empty list, never
   * null, when no event is built; it is a new local list, separate from the callEventsList field.
   */
  private Collection<PSEvent> createOfferedHeldEvents(FinesseCallEvent finesseCallEvent) {
    Collection<PSEvent> callEventsList = new ArrayList<>();
    Participant firstParticipant =
        FinesseHandlerUtils.findParticipantInGivenState(participants, Participant.State.HELD);
    Participant secondParticipant =
        FinesseHandlerUtils.findParticipantNotInGivenState(participants, Participant.State.HELD);

    if (firstParticipant != null) {
      if (firstParticipant.isInternal()) {
        Collection<String> participantsForCall =
            FinesseHandlerUtils.createParticipantsList(firstParticipant, secondParticipant);

        CallEvent<CiscoFinesseCall> callEvent =
            new CallEvent<CiscoFinesseCall>(ciscoFinesseCall, participantsForCall);
        // Direction comes from the dialog's from address. If the held party placed the call, the
        // event is outbound with the held party as caller; otherwise it is inbound with the other
        // party as caller. Both are marked Held.
        if (FinesseHandlerUtils.isParticipantAsFromAddress(finesseCallEvent, firstParticipant)) {
          FinesseHandlerUtils.setOutboundCallParameters(
              callEvent, firstParticipant, secondParticipant, CallEvent.PSCallStatus.Held, null);
          logger.debug(
              "createOfferedHeldEvents: held outbound event for {} and {} has been created.",
              firstParticipant.getMediaAddress(),
              secondParticipant.getMediaAddress());
        } else {
          FinesseHandlerUtils.setInboundCallParameters(
              callEvent, secondParticipant, firstParticipant, CallEvent.PSCallStatus.Held, null);
          logger.debug(
              "createOfferedHeldEvents: held inbound event for {} and {} has been created.",
              secondParticipant.getMediaAddress(),
              firstParticipant.getMediaAddress());
        }

        // Call variables are copied after the direction parameters so the event carries the
        // dialog's variables whichever branch ran.
        FinesseHandlerUtils.setCallVariables(callEvent, callVariables);
        callEventsList.add(callEvent);
      } else {
        logger.info(
            "createOfferedHeldEvents: failed to create call event for call for held, "
                + "because first participant is external.");
      }
    } else {
      logger.info(
          "createOfferedHeldEvents: failed to create call event for call for held, "
              + "because of insufficient participants");
    }
    return callEventsList;
  }
}
