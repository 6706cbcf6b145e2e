/*
 * Chooses which hangup-event strategy applies to an offered Finesse dialog by testing the event's
 * participants, their states, the dialog call state and the REST method against a fixed sequence
 * of scenario predicates. createOfferedStrategy evaluates the predicates in order, returns a new
 * strategy for the first one that holds, and falls back to OfferedHangupDefaultStrategy. The five
 * predicates that rely on cached media addresses run only when that list is non-null and the call
 * initiator address is non-empty; the two reject-related predicates run either way. The factory
 * keeps no state of its own, so each result depends only on the OfferedEvData passed in.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.ICreateOfferedStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.IOfferedCreateEventsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferFor3AgentsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferToAgentStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferToExternalStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupBlindTransferToQueueRejectStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupDefaultStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupNonQueuedBlindTransferStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupOnBlindTransferToExternalRejectStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupQueuedBlindTransferStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseHandlerUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseParticipantUtils;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.UccxOfferedUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfferedHangupStrategyFactory implements ICreateOfferedStrategy {

    private static final Logger logger = LoggerFactory.getLogger(OfferedHangupStrategyFactory.class);

    /**
     * Returns the first matching strategy, so branch order decides the outcome when an event
     * satisfies more than one predicate. For example, the blind-transfer-to-external-creation
     * check and the after-blind-transfer-to-agent check both accept exactly two participants in an
     * ACTIVE dialog, and the earlier check wins. Each predicate reads the event afresh, so none
     * depends on another having run.
     */
    @Override
    public IOfferedCreateEventsStrategy createOfferedStrategy(OfferedEvData offeredEvData) {

        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;

        String dialogId = finesseCallEvent.getId();
        // This value is used only as a gate below; a null or empty initiator address makes
        // isNotEmpty false and skips all five cache-based checks.
        String callInitiatorAddress = UccxOfferedUtils.getCallInitiatorAddress(finesseCallEvent);
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;

        // This guard is what keeps cachedMediaAddresses non-null inside the later predicates,
        // which call size() and get() on it without a null check of their own.
        if (cachedMediaAddresses != null && StringUtils.isNotEmpty(callInitiatorAddress)) {

            if (shouldCreateHangupEvOnNonQueuedBlindTransferCreation(offeredEvData)) {

                logger.debug("Creating hangup events on non-queued blind transfer creation for dialog: {}.", dialogId);

                return new OfferedHangupNonQueuedBlindTransferStrategy();

            } else if (shouldCreateHangupEvOnQueuedBlindTransferCreation(offeredEvData)) {

                logger.debug("Creating hangup events on queued blind transfer creation for dialog: {}.", dialogId);

                return new OfferedHangupQueuedBlindTransferStrategy();

            } else if (shouldCreateHangupEvOnBlindTransferToExternalCreation(offeredEvData)) {

                logger.debug("Creating hangup events on blind transfer to external creation for dialog: {}.", dialogId);

                return new OfferedHangupOnBlindTransferToExternalRejectStrategy();

            } else if (shouldCreateHangupEvAfterBlindTransferToExternal(offeredEvData)) {

                logger.debug("Creating hangup event after blind transfer to external for dialog: {}.", dialogId);

                return new OfferedHangupAfterBlindTransferToExternalStrategy();

            } else if (shouldCreateHangupEvAfterBlindTransferToAgent(offeredEvData)) {

                logger.debug("Creating hangup events after blind transfer to agent for dialog: {}.", dialogId);

                return new OfferedHangupAfterBlindTransferToAgentStrategy();
            }
        }

        // Reached when the cache is missing, when the initiator address is empty, or when none of
        // the five cache-based checks matched. These two checks look only at participant states
        // and addresses.
        if (areBlindTransferRejectEventParticipants(offeredEvData)) {

            logger.debug("Creating hangup event for reject after non-queued blind transfer between agents for dialog: {}.", dialogId);

            return new OfferedHangupAfterBlindTransferFor3AgentsStrategy();

        } else if (areHangupParticipantsForBlindTransferToTheQueue(offeredEvData)) {

            logger.debug("Creating hangup events for reject after queued blind transfer for dialog: {}.", dialogId);

            return new OfferedHangupBlindTransferToQueueRejectStrategy();
        }

        // Reached when no predicate holds, so an unrecognised participant layout still yields a
        // strategy rather than null.
        logger.debug("Creating default hangup blind transfer related events for dialog: {}.", dialogId);

        return new OfferedHangupDefaultStrategy();
    }

    /**
     * True when exactly two participants are ACTIVE, some participant is DROPPED, and exactly one
     * of the two active ones has a media address matching the queue route point or CTI port regex.
     * Example: A DROPPED, B ACTIVE and a route point ACTIVE give a count of 1, so the result is
     * true; if both active participants matched a queue regex, the count would be 2 and the result
     * false.
     */
    private boolean areHangupParticipantsForBlindTransferToTheQueue(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        String queueCtiRoutePointRegex = offeredEvData.queueCtiRoutePointRegex;
        String queueCtiPortsRegex = offeredEvData.queueCtiPortsRegex;

        FinesseParticipant droppedAgent = FinesseParticipantUtils.findParticipantInGivenState(participants, FinesseParticipant.State.DROPPED);
        List<FinesseParticipant> activeParticipants = FinesseParticipantUtils.findParticipantsInGivenState(participants, FinesseParticipant.State.ACTIVE);

        if (activeParticipants.size() == 2 && droppedAgent != null) {

            // Pattern.matches requires the whole media address to match the regex, not just a
            // substring, and each participant is counted once even if it matches both regexes.
            long activeQueueParticipantsCount =
                    activeParticipants
                            .stream()
                            .filter(participant ->
                                    Pattern.matches(queueCtiRoutePointRegex, participant.getMediaAddress())
                                            || Pattern.matches(queueCtiPortsRegex, participant.getMediaAddress())
                            ).count();

            logger.debug("Checking if hangup events for reject after queued blind transfer should be created for dialog: {} - {}.",
                    dialogId, activeQueueParticipantsCount == 1);

            return activeQueueParticipantsCount == 1;

        } else {

            logger.debug("Cannot proceed with creating hangup events for reject after queued blind transfer for dialog: {} as participants-related requirements have not been met.",
                    dialogId);
            return false;
        }
    }

    /**
     * Recognises the moment a non-queued blind transfer is created. It needs three participants,
     * an ALERTING dialog, a DROPPED source, an ALERTING target, and a remaining party that is
     * ACTIVE or INITIATED with an address different from both source and target. The null checks
     * come first in the && chain, so getMediaAddress is never called on a role that was not found.
     */
    private boolean shouldCreateHangupEvOnNonQueuedBlindTransferCreation(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;

        // All three roles are resolved from the participant list against the cached addresses by
        // the utility methods; the null checks below treat a role that is not found as no match.
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);
        FinesseParticipant transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);

        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.INITIATED);

        boolean shouldCreateHangupEvOnNonQueuedBlindTransferCreation =
                remainingParticipant != null &&
                        transferSource != null &&
                        transferTarget != null &&
                        participants.size() == 3 &&
                        FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ALERTING) &&
                        !remainingParticipant.getMediaAddress().equals(transferSource.getMediaAddress()) &&
                        !remainingParticipant.getMediaAddress().equals(transferTarget.getMediaAddress()) &&
                        FinesseParticipantUtils.isParticipantInOneOfStatuses(remainingParticipant, acceptedParticipantStatuses) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(transferSource, FinesseParticipant.State.DROPPED) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(transferTarget, FinesseParticipant.State.ALERTING);

        logger.debug("Checking if hangup events on non-queued blind transfer creation should be created for dialog: {} - {}.",
                dialogId, shouldCreateHangupEvOnNonQueuedBlindTransferCreation);

        return shouldCreateHangupEvOnNonQueuedBlindTransferCreation;
    }

    /**
     * Queued counterpart of the creation check. It needs three participants, an ACTIVE dialog, an
     * ACTIVE remaining party and an ACTIVE participant matching the CTI ports regex, and a source
     * that is DROPPED or WRAP_UP. The remaining party's address must differ from both the source
     * and the CTI port.
     */
    private boolean shouldCreateHangupEvOnQueuedBlindTransferCreation(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String queueCtiPortsRegex = offeredEvData.queueCtiPortsRegex;

        // The remaining party is located with the CTI ports regex as well as the cache, so the CTI
        // port is kept apart from the party that stays on the call.
        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInQueuedBlindTransfer(participants, cachedMediaAddresses, queueCtiPortsRegex);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);
        FinesseParticipant ctiPort = FinesseParticipantUtils.findQueueParticipant(participants, queueCtiPortsRegex);

        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.DROPPED, FinesseParticipant.State.WRAP_UP);

        boolean shouldCreateHangupEvOnQueuedBlindTransferCreation =
                remainingParticipant != null &&
                        transferSource != null &&
                        ctiPort != null &&
                        participants.size() == 3 &&
                        FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                        !remainingParticipant.getMediaAddress().equals(transferSource.getMediaAddress()) &&
                        !remainingParticipant.getMediaAddress().equals(ctiPort.getMediaAddress()) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.ACTIVE) &&
                        FinesseParticipantUtils.isParticipantInOneOfStatuses(transferSource, acceptedParticipantStatuses) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(ctiPort, FinesseParticipant.State.ACTIVE);

        logger.debug("Checking if hangup events on queued blind transfer creation should be created for dialog: {} - {}.",
                dialogId, shouldCreateHangupEvOnQueuedBlindTransferCreation);

        return shouldCreateHangupEvOnQueuedBlindTransferCreation;
    }

    /**
     * Two-participant form of the creation check, with no target role. It needs an ACTIVE dialog,
     * an ACTIVE remaining party and a DROPPED source whose addresses differ. Because it precedes
     * the after-transfer checks, a matching two-participant event is classified here first.
     */
    private boolean shouldCreateHangupEvOnBlindTransferToExternalCreation(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;

        FinesseParticipant remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
        FinesseParticipant transferSource = FinesseParticipantUtils.findBlindTransferSource(participants, cachedMediaAddresses);

        boolean shouldCreateHangupEvOnBlindTransferToExternalCreation =
                remainingParticipant != null &&
                        transferSource != null &&
                        participants.size() == 2 &&
                        FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                        !remainingParticipant.getMediaAddress().equals(transferSource.getMediaAddress()) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(remainingParticipant, FinesseParticipant.State.ACTIVE) &&
                        FinesseParticipantUtils.isParticipantInGivenStatus(transferSource, FinesseParticipant.State.DROPPED);

        logger.debug("Checking if hangup events on blind transfer to external creation should be created for dialog: {} - {}.",
                dialogId, shouldCreateHangupEvOnBlindTransferToExternalCreation);

        return shouldCreateHangupEvOnBlindTransferToExternalCreation;
    }

    /**
     * Matches a single-participant DELETE event in an ACTIVE dialog whose only participant is a
     * DROPPED agent that is neither the cached transfer initiator nor the cached target. Example:
     * with a cache of [1001, 5551234], a lone dropped agent at 1002 gives true, while a lone
     * dropped agent at 1001 gives false.
     */
    private boolean shouldCreateHangupEvAfterBlindTransferToExternal(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;

        FinesseParticipant droppedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);

        // Guards the get(0) and get(1) reads below; a cache with fewer than two entries would
        // otherwise throw IndexOutOfBoundsException.
        if (cachedMediaAddresses.size() < 2) {
            logger.debug("Cannot proceed with creating hangup event after blind transfer to external for dialog: {} as cached media addresses-related requirements have not been met.", dialogId);
            return false;
        }

        // Position in the cache matters: index 0 is read as the transfer initiator and index 1 as
        // the transfer target.
        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);

        boolean shouldCreateHangupEvAfterBlindTransferToExternal = droppedAgent != null &&
                FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE) &&
                !droppedAgent.getMediaAddress().equals(transferInitiatorNumber) &&
                !droppedAgent.getMediaAddress().equals(transferTargetNumber) &&
                participants.size() == 1;

        logger.debug("Checking if hangup event after blind transfer to external should be created for dialog: {} - {}.",
                dialogId, shouldCreateHangupEvAfterBlindTransferToExternal);

        return shouldCreateHangupEvAfterBlindTransferToExternal;
    }

    /**
     * Matches a two-participant DELETE event in an ACTIVE dialog. Both the remaining party and the
     * target must be ACTIVE, DROPPED or WRAP_UP, and the remaining party's address must be neither
     * cached number.
     */
    private boolean shouldCreateHangupEvAfterBlindTransferToAgent(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();
        List<String> cachedMediaAddresses = offeredEvData.cachedMediaAddresses;
        FinesseCallEvent finesseCallEvent = offeredEvData.finesseCallEvent;
        String queueCtiRoutePointRegex = offeredEvData.queueCtiRoutePointRegex;

        // Same two-entry precondition as the external check, needed before reading indexes 0 and
        // 1.
        if (cachedMediaAddresses.size() < 2) {
            logger.debug("Cannot proceed with creating hangup events after blind transfer to agent for dialog: {} as cached media addresses-related requirements have not been met.", dialogId);
            return false;
        }

        FinesseParticipant remainingParticipant;
        FinesseParticipant transferTarget;

        String transferInitiatorNumber = cachedMediaAddresses.get(0);
        String transferTargetNumber = cachedMediaAddresses.get(1);

        // When the cached target is a queue route point, the two parties are located through the
        // dialog's DNIS rather than the cached addresses. Example: a cache of [1001, 2000] with a
        // route point regex that fully matches 2000 takes the DNIS branch, while a cached target
        // of 1002 that does not match uses the cached-address lookups.
        if (Pattern.matches(queueCtiRoutePointRegex, transferTargetNumber)) {
            remainingParticipant = FinesseParticipantUtils.findParticipantOtherThanDNIS(finesseCallEvent, participants);
            transferTarget = FinesseParticipantUtils.findParticipantAsDNIS(finesseCallEvent, participants);
        } else {
            remainingParticipant = FinesseParticipantUtils.findRemainingParticipantInBlindTransfer(participants, cachedMediaAddresses);
            transferTarget = FinesseParticipantUtils.findBlindTransferTarget(participants, cachedMediaAddresses);
        }

        List<FinesseParticipant.State> acceptedParticipantStatuses = Arrays.asList(FinesseParticipant.State.ACTIVE, FinesseParticipant.State.DROPPED, FinesseParticipant.State.WRAP_UP);

        boolean shouldCreateHangupEvAfterBlindTransferToAgent = remainingParticipant != null &&
                transferTarget != null &&
                FinesseHandlerUtils.isEventWithCallState(finesseCallEvent, FinesseCallEvent.CallState.ACTIVE) &&
                FinesseHandlerUtils.isEventWithRestMethod(finesseCallEvent, FinesseEvent.Method.DELETE) &&
                !remainingParticipant.getMediaAddress().equals(transferInitiatorNumber) &&
                !remainingParticipant.getMediaAddress().equals(transferTargetNumber) &&
                FinesseParticipantUtils.isParticipantInOneOfStatuses(remainingParticipant, acceptedParticipantStatuses) &&
                FinesseParticipantUtils.isParticipantInOneOfStatuses(transferTarget, acceptedParticipantStatuses) &&
                participants.size() == 2;

        logger.debug("Checking if hangup events after blind transfer to agent should be created for dialog: {} - {}.",
                dialogId, shouldCreateHangupEvAfterBlindTransferToAgent);

        return shouldCreateHangupEvAfterBlindTransferToAgent;
    }

    /**
     * Detects a rejected non-queued blind transfer between agents: exactly two participants, one
     * agent DROPPED and another agent INITIATED. Only participant states and the count are
     * checked, so this check needs no cache, call state or REST method.
     */
    private boolean areBlindTransferRejectEventParticipants(OfferedEvData offeredEvData) {

        String dialogId = offeredEvData.finesseCallEvent.getId();
        Collection<FinesseParticipant> participants = offeredEvData.finesseCallEvent.getParticipants();

        int participantsCount = participants.size();
        FinesseParticipant droppedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.DROPPED);
        FinesseParticipant initiatedAgent = FinesseParticipantUtils.findAgentInGivenState(participants, FinesseParticipant.State.INITIATED);

        boolean areBlindTransferRejectEventParticipants = participantsCount == 2 && droppedAgent != null && initiatedAgent != null;

        logger.debug("Checking if hangup event for reject after non-queued blind transfer between agents should be created for dialog: {} - {}.",
                dialogId, areBlindTransferRejectEventParticipants);

        return areBlindTransferRejectEventParticipants;
    }
}
