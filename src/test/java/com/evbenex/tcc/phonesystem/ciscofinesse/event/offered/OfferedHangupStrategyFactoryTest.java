/*
 * Checks which hangup strategy OfferedHangupStrategyFactory chooses for an offered dialog by
 * filling OfferedEvData with the dialog, the cached media addresses and the queue patterns. The
 * dialog always has id 16777217 and runs from 5551234 to 1001. The method, dialog state,
 * participants and cache vary between cases. The factory is only asked to choose, and no strategy
 * is run, so each assertion checks the returned class alone.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.offered;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferFor3AgentsStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferToAgentStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupAfterBlindTransferToExternalStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupBlindTransferToQueueRejectStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupDefaultStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupNonQueuedBlindTransferStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.offered.strategies.hangup.OfferedHangupQueuedBlindTransferStrategy;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Caller 5551234 reached agent 1001 (source), who blind transfers it to 1002 (target); 3000 is a
 * CTI port, 4000 the route point.
 */
class OfferedHangupStrategyFactoryTest {

    /**
     * Both agents of the transfer. The transfer cases pass this list, while null stands for no
     * cached transfer.
     */
    private static final List<String> CACHED = List.of("1001", "1002");

    /**
     * Any address starting with 1 counts as an agent device, so 1003 below is one too. The caller
     * and 3000 get an empty type.
     */
    private static FinesseParticipant p(String address, State state) {
        return new FinesseParticipant.ParticipantBuilder(address)
                .mediaAddressType(address.startsWith("1") ? "AGENT_DEVICE" : "")
                .state(state).stateCause("").build();
    }

    /**
     * Returns Object because the tests only inspect the class of the chosen strategy.
     */
    private static Object choose(Method method, CallState state, List<String> cached, FinesseParticipant... participants) {
        FinesseCallEvent event = new FinesseCallEvent.CallEventBuilder("16777217", "5551234", "1001")
                .state(state).participants(List.of(participants)).build();
        event.setEvent(method);
        OfferedEvData data = new OfferedEvData();
        data.finesseCallEvent = event;
        data.cachedMediaAddresses = cached;
        // These patterns match 3000 as a CTI port and 4000 as the route point.
        data.queueCtiPortsRegex = "3\\d{3}";
        data.queueCtiRoutePointRegex = "4\\d{3}";
        return new OfferedHangupStrategyFactory().createOfferedStrategy(data);
    }

    @Test
    void blindTransferLayoutsChooseTheirStrategies() {
        // The source is dropped and the target alerting while the caller stays active, with no CTI
        // port involved, so this is a transfer straight to an agent.
        assertThat(choose(Method.PUT, CallState.ALERTING, CACHED,
                p("5551234", State.ACTIVE), p("1001", State.DROPPED), p("1002", State.ALERTING)))
                .isInstanceOf(OfferedHangupNonQueuedBlindTransferStrategy.class);
        // The cache holds route point 4000 instead of the target, and the caller is joined by CTI
        // port 3000, so the queued variant is chosen.
        assertThat(choose(Method.PUT, CallState.ACTIVE, List.of("1001", "4000"),
                p("5551234", State.ACTIVE), p("1001", State.WRAP_UP), p("3000", State.ACTIVE)))
                .isInstanceOf(OfferedHangupQueuedBlindTransferStrategy.class);
        // A DELETE whose only participant, 1003, is absent from the cache selects the
        // external-transfer strategy, even though 1003 is marked as an agent device.
        assertThat(choose(Method.DELETE, CallState.ACTIVE, CACHED, p("1003", State.DROPPED)))
                .isInstanceOf(OfferedHangupAfterBlindTransferToExternalStrategy.class);
        // The caller dropped while target 1002 is active, which ends a call that has already moved
        // to the agent.
        assertThat(choose(Method.DELETE, CallState.ACTIVE, CACHED,
                p("5551234", State.DROPPED), p("1002", State.ACTIVE)))
                .isInstanceOf(OfferedHangupAfterBlindTransferToAgentStrategy.class);
    }

    @Test
    void rejectLayoutsAreChosenWithoutCachedTransferAndOthersGetTheDefault() {
        // With no cache and no caller among the participants, a dropped source and an initiated
        // target select the 3-agents strategy.
        assertThat(choose(Method.PUT, CallState.ACTIVE, null, p("1001", State.DROPPED), p("1002", State.INITIATED)))
                .isInstanceOf(OfferedHangupAfterBlindTransferFor3AgentsStrategy.class);
        // With no cache, the caller on CTI port 3000 and the target dropped, the queue-reject
        // strategy is chosen.
        assertThat(choose(Method.PUT, CallState.ACTIVE, null,
                p("5551234", State.ACTIVE), p("3000", State.ACTIVE), p("1002", State.DROPPED)))
                .isInstanceOf(OfferedHangupBlindTransferToQueueRejectStrategy.class);
        // The caller and source are both active and nobody has dropped, so no special layout
        // applies and the default is returned even with the cache present.
        assertThat(choose(Method.PUT, CallState.ACTIVE, CACHED, p("5551234", State.ACTIVE), p("1001", State.ACTIVE)))
                .isInstanceOf(OfferedHangupDefaultStrategy.class);
    }
}
