/*
 * Feeds one CONSULT dialog, id "16777218", from 1001 to 1002, into UccxConsultEvHandler with a
 * chosen method, state and participant set, and checks the call events it produces. The handler is
 * configured with 3\d{3} for CTI ports, 4\d{3} for route points and an empty translated dialed
 * number pattern. Most tests render each event as "extension status direction" and compare the
 * resulting list.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.consult;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.UccxConsultEvHandlerData;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent.CallState;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent.Method;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant.State;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Agent 1001 consults agent 1002 (dialog from 1001 to 1002); 3001 is a queue's CTI port. */
class FinesseConsultEvHandlerTest {

    /**
     * Addresses starting with "100" get the AGENT_DEVICE media type and others get an empty type,
     * so the outside number 5551234 is not an agent device.
     */
    private static FinesseParticipant p(String address, State state) {
        return new FinesseParticipant.ParticipantBuilder(address)
                .mediaAddressType(address.startsWith("100") ? "AGENT_DEVICE" : "").state(state).stateCause("").build();
    }

    /** The events as "extension status direction", in order. */
    private static List<String> events(Method method, CallState state, FinesseParticipant... participants) {
        return callEvents(method, state, participants).stream()
                .map(e -> e.getExtension().getNumber() + " " + e.getStatus() + " " + e.getDirection()).toList();
    }

    private static List<CallEvent<?>> callEvents(Method method, CallState state, FinesseParticipant... participants) {
        // The event carries the participants in an immutable List.of, while the handler receives a
        // separate ArrayList holding the same participants.
        FinesseCallEvent event = new FinesseCallEvent.CallEventBuilder("16777218", "1001", "1002").state(state)
                .mediaProperties(new FinesseMediaProperties.MediaPropertiesBuilder(FinesseMediaProperties.CallType.CONSULT)
                        .callVariables(List.of()).build())
                .participants(List.of(participants)).build();
        event.setEvent(method);
        UccxConsultEvHandler handler = new UccxConsultEvHandler(UccxConsultEvHandlerData.UccxConsultEvHandlerDataBuilder
                .getInstance().setCtiPortsRegex("3\\d{3}").setCtiRoutePointRegex("4\\d{3}").setTranslatedDialedNrRegex("").build());
        return handler.getCallEvents(event, new ArrayList<>(List.of(participants))).stream().<CallEvent<?>>map(e -> (CallEvent<?>) e).toList();
    }

    @Test
    void newConsultDialogRingsBothAgents() {
        // A new consult rings both legs but in no fixed order, hence the in-any-order check; the
        // remaining tests fix the order.
        assertThat(events(Method.POST, CallState.ALERTING, p("1001", State.INITIATED), p("1002", State.ALERTING)))
                .containsExactlyInAnyOrder("1001 Ringing Outbound", "1002 Ringing Inbound");
    }

    @Test
    void consultTargetHangingUpEndsBothLegsDroppedPartyFirst() {
        // The dropped target's leg is reported first, then the consulting agent's leg.
        assertThat(events(Method.DELETE, CallState.ACTIVE, p("1001", State.ACTIVE), p("1002", State.DROPPED)))
                .containsExactly("1002 Hangup Inbound", "1001 Hangup Outbound");
    }

    @Test
    void consultingAgentLeftAloneEndsTheCallToTheTargetBothWays() {
        // With only the dropped consulting agent listed, both legs end as Outbound.
        assertThat(events(Method.DELETE, CallState.DROPPED, p("1001", State.DROPPED)))
                .containsExactly("1002 Hangup Outbound", "1001 Hangup Outbound");
    }

    @Test
    void consultTargetHangingUpWhileTheCallerStaysEndsTheConsult() {
        // An active outside party in the dialog leaves the outcome the same as the two-agent case.
        assertThat(events(Method.DELETE, CallState.ACTIVE, p("1001", State.ACTIVE), p("1002", State.DROPPED),
                p("5551234", State.ACTIVE)))
                .containsExactly("1002 Hangup Inbound", "1001 Hangup Outbound");
    }

    @Test
    void consultDroppedByBothAgentsEndsWithTheTargetAsTheConsultingAgentsCounterparty() {
        // Every event names 1002 as the originating number, including the one on 1001's leg.
        assertThat(callEvents(Method.DELETE, CallState.DROPPED, p("1001", State.DROPPED), p("1002", State.DROPPED)))
                .extracting(CallEvent::getOriginatingPhoneNumber).containsOnly("1002");
    }
}
