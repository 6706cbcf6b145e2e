/*
 * Runs transferred-dialog updates through UccxTransferHangupEvHandler and turns every event into
 * "extension<originating number", checking along the way that each one is a Hangup. Each test
 * rebuilds dialog 16777217, from 5551234 to 1001 with call type TRANSFER, from its own method,
 * state and participants. CiscoFinesseAdapter.agentExtensions is a static set shared across tests,
 * so the hooks add 1001 and 1002 before any test and remove them after the last one.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.transfer;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Caller 5551234 called agent 1001, who transferred the call to agent 1002; 3001 is a queue's CTI port. Each
 * layout of a transferred dialog's update chooses its own way of building the hangup events.
 */
class FinesseTransferHangupEvHandlerTest {

    @BeforeAll
    static void agentsAreKnown() {
        CiscoFinesseAdapter.agentExtensions.addAll(List.of("1001", "1002"));
    }

    @AfterAll
    static void forgetAgents() {
        CiscoFinesseAdapter.agentExtensions.removeAll(List.of("1001", "1002"));
    }

    /**
     * stateCause is set per participant. OTHER on the dropped source marks the queue case below.
     */
    private static FinesseParticipant p(String address, State state, String stateCause) {
        return new FinesseParticipant.ParticipantBuilder(address)
                .mediaAddressType(address.startsWith("100") ? "AGENT_DEVICE" : "")
                .state(state).stateCause(stateCause).build();
    }

    private static List<String> hangups(Method method, CallState state, FinesseParticipant... participants) {
        FinesseCallEvent event = new FinesseCallEvent.CallEventBuilder("16777217", "5551234", "1001").state(state)
                .mediaProperties(new FinesseMediaProperties.MediaPropertiesBuilder(FinesseMediaProperties.CallType.TRANSFER)
                        .callVariables(List.of()).build())
                .participants(List.of(participants)).build();
        event.setEvent(method);
        // peek asserts inside the stream, so any non-Hangup event fails the test before the
        // strings are compared.
        return new UccxTransferHangupEvHandler().getCallEvents(event, List.of(participants)).stream().map(e -> (CallEvent<?>) e)
                .peek(e -> assertThat(e.getStatus()).isEqualTo(PSCallStatus.Hangup))
                .map(e -> e.getExtension().getNumber() + "<" + e.getOriginatingPhoneNumber()).toList();
    }

    @Test
    void callerLeavingTheTransferredCallHangsUpTheAgentWhoHasIt() {
        // The caller left and only 1002 still holds the call, so 1002 alone hangs up against
        // 5551234.
        assertThat(hangups(Method.DELETE, CallState.DROPPED,
                p("5551234", State.DROPPED, ""), p("1002", State.ACTIVE, "")))
                .containsExactly("1002<5551234");
    }

    @Test
    void transferSourceLeavingAThreePartyDialogHangsUpEachOfItsLegs() {
        // There are three hangups for two remaining parties. 1001 hangs up against both the caller
        // and 1002, and 1002 gets the reverse leg against 1001, in this exact order.
        assertThat(hangups(Method.DELETE, CallState.ACTIVE,
                p("1001", State.DROPPED, ""), p("5551234", State.ACTIVE, ""), p("1002", State.ALERTING, "")))
                .containsExactly("1001<5551234", "1001<1002", "1002<1001");
    }

    @Test
    void transferToAQueueHangsUpOnlyTheSource() {
        // The source left with cause OTHER while CTI port 3001 is active. Only 1001 hangs up,
        // against the port, and the port itself gets no event.
        assertThat(hangups(Method.DELETE, CallState.ACTIVE,
                p("1001", State.DROPPED, "OTHER"), p("3001", State.ACTIVE, "")))
                .containsExactly("1001<3001");
    }

    @Test
    void lastAgentLeftAloneHangsUpAgainstTheOtherEndOfTheDialog() {
        // With no one else listed, the originating number is 5551234, the dialog's from address.
        assertThat(hangups(Method.DELETE, CallState.DROPPED, p("1001", State.DROPPED, "")))
                .containsExactly("1001<5551234");
        // A PUT of an alerting dialog is not a hangup layout, so it produces no events.
        assertThat(hangups(Method.PUT, CallState.ALERTING,
                p("5551234", State.ACTIVE, ""), p("1002", State.ALERTING, ""))).isEmpty();
    }
}
