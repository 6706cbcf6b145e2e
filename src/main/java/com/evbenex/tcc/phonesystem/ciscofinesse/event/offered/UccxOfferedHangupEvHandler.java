/*
 * Turns one offered Finesse call event into phone-system events for hangup scenarios.
 * getCallEvents records the event's dialog id, participants, call variables and initiator address
 * on the instance. It then packs the event, the cached addresses and the configured queue regexes
 * into an OfferedEvData, asks OfferedHangupStrategyFactory for a strategy, and returns what that
 * strategy's createCallEvents produces from the same data. The two regexes are fixed at
 * construction, while the other fields are overwritten on every call and describe only the most
 * recent event.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.IOfferedCreateEventsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.UccxOfferedUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UccxOfferedHangupEvHandler
{
    protected Collection<PSEvent> callEventsList;

    protected FinesseCall finesseCall;

    protected String dialogId;

    protected Collection<FinesseParticipant> participants;

    protected Collection<FinesseCallVariable> callVariables;

    protected String queueCtiPortsRegex;

    protected String queueCtiRoutePointRegex;

    protected String callInitiatorAddress;

    protected List<String> cachedMediaAddresses;

    private static final Logger logger = LoggerFactory.getLogger(UccxOfferedHangupEvHandler.class);

    public UccxOfferedHangupEvHandler(String queueCtiPortsRegex, String queueCtiRoutePointRegex)
    {
        this.queueCtiPortsRegex = queueCtiPortsRegex;
        this.queueCtiRoutePointRegex = queueCtiRoutePointRegex;
    }

    /**
     * cachedMediaAddresses may be null; the factory then skips its cache-based checks and still
     * returns a strategy. A fresh factory is created per call, which is harmless because it holds
     * no state.
     */
    public Collection<? extends PSEvent> getCallEvents(FinesseCallEvent finesseCallEvent, List<String> cachedMediaAddresses)
    {
        callEventsList = new ArrayList<>();

        finesseCall = new FinesseCall(finesseCallEvent);

        dialogId = finesseCallEvent.getId();
        callVariables = finesseCallEvent.getMediaProperties().getCallVariables();
        participants = finesseCallEvent.getParticipants();
        callInitiatorAddress = UccxOfferedUtils.getCallInitiatorAddress(finesseCallEvent);

        logger.debug("Received cached blind transfer participants: {} and call initiator address: {} for dialog: {}.",
                cachedMediaAddresses, callInitiatorAddress, dialogId);

        this.cachedMediaAddresses = cachedMediaAddresses;

        OfferedEvData offeredEvData = new OfferedEvData();
        offeredEvData.finesseCallEvent = finesseCallEvent;
        offeredEvData.cachedMediaAddresses = cachedMediaAddresses;
        offeredEvData.queueCtiPortsRegex = queueCtiPortsRegex;
        offeredEvData.queueCtiRoutePointRegex = queueCtiRoutePointRegex;

        OfferedHangupStrategyFactory offeredHangupStrategyFactory = new OfferedHangupStrategyFactory();
        IOfferedCreateEventsStrategy offeredStrategy = offeredHangupStrategyFactory.createOfferedStrategy(offeredEvData);

        return offeredStrategy.createCallEvents(offeredEvData);
    }
}
