/*
 * Drives the demo phone system and DemoCallManager.INSTANCE, and reads the resulting events back
 * one at a time from the PhoneSystemManager singleton queue. The call manager and the queue are
 * shared singletons, so setUp drains the queue before each test, and each test consumes exactly
 * the events it triggers in queue order. Calls start either from emulateCallEvent with a JSON
 * description or from createCall, which queues no event of its own: the first event after it
 * always comes from the next action. MainVerticle.appConfig is set once with an org id, and one
 * test swaps it only while building a synthetic call manager.
 */
package com.evbenex.tcc.phonesystem.demopbx;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DemoPhoneSystemTest {

    /**
     * Logging this user in yields extension 1001, as the login test shows.
     */
    private static final Ccm.User AGENT1 = Ccm.User.newBuilder().setUsername("agent1").build();

    private DemoPhoneSystem demoPbx;

    @BeforeAll
    static void setUpConfig() {
        // Set once for all tests; the synthetic-call test replaces it only while constructing its
        // manager and then puts this same object back.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject().put("app.org.id", "demo-org"));
    }

    @BeforeEach
    void setUp() {
        demoPbx = new DemoPhoneSystem();
        // Leftover events from an earlier test would be read by the next nextCallEvent and break
        // every order check.
        while (PhoneSystemManager.getInstance().getQueueSize() > 0) {
            PhoneSystemManager.getInstance().getFromQueue();
        }
    }

    @SuppressWarnings("unchecked")
    private static CallEvent<DemoCall> nextCallEvent() {
        // Unchecked cast: call events carry DemoCall handles, while the agent tests read other
        // event types from the same queue and therefore call getFromQueue directly.
        return (CallEvent<DemoCall>) PhoneSystemManager.getInstance().getFromQueue();
    }

    private static JsonObject emulated(String extension, String phoneNumber, String status) {
        // A null status is stored as a JSON null, which emulateCallEvent rejects with
        // NullPointerException.
        return new JsonObject().put("extension", extension).put("phoneNumber", phoneNumber).put("status", status);
    }

    @Test
    void answerConnectsTheRingingCallAndSendsItsEvent() {
        // Without a callId the emulated event starts a new call; its participants list the
        // extension first, then the phone number.
        DemoCallManager.INSTANCE.emulateCallEvent(emulated("1001", "5550001", "Ringing"));
        CallEvent<DemoCall> ringing = nextCallEvent();
        assertThat(ringing.getStatus()).isEqualTo(PSCallStatus.Ringing);
        assertThat(ringing.getDirection()).isEqualTo(CallEvent.PSCallDirection.Inbound);
        assertThat(ringing.getParticipantsStrings()).containsExactly("1001", "5550001");

        // TenfoldCall wraps the ringing event, and answering changes the same DemoCall, so the
        // earlier event's handle already reads Connected.
        demoPbx.answerPsCall(new TenfoldCall<>(ringing), AGENT1);

        CallEvent<DemoCall> connected = nextCallEvent();
        assertThat(connected.getStatus()).isEqualTo(PSCallStatus.Connected);
        assertThat(connected.getCallId()).isEqualTo(ringing.getCallId());
        assertThat(ringing.getCallHandle().getStatus()).isEqualTo(PSCallStatus.Connected);
    }

    @Test
    void emulatedEventsNameKnownCallsOrStartNewOnes() {
        // Without a callId, a Hangup names no existing call and is rejected with
        // IllegalArgumentException; a callId that no call has is rejected the same way.
        assertThatThrownBy(() -> DemoCallManager.INSTANCE.emulateCallEvent(emulated("1001", "5550002", "Hangup")))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> DemoCallManager.INSTANCE.emulateCallEvent(
                new JsonObject().put("callId", "no-such-call").put("status", "Connected")))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> DemoCallManager.INSTANCE.emulateCallEvent(emulated("1001", "5550002", null)))
                .isInstanceOf(NullPointerException.class);

        DemoCallManager.INSTANCE.emulateCallEvent(emulated("1001", "5550002", "Ringing"));
        String callId = nextCallEvent().getCallId();
        DemoCallManager.INSTANCE.emulateCallEvent(new JsonObject().put("callId", callId).put("status", "Hangup"));
        CallEvent<DemoCall> hangup = nextCallEvent();
        assertThat(hangup.getCallId()).isEqualTo(callId);
        // After the Hangup the call is gone from the manager, so findCall returns null.
        assertThat(DemoCallManager.INSTANCE.findCall(callId)).isNull();
    }

    @Test
    void consultThenCompleteTransferHandsTheCallerToTheConsultedExtension() {
        DemoCall call = DemoCallManager.INSTANCE.createCall("1001", "5550003", CallEvent.PSCallDirection.Inbound);
        Ccm.Extension agentExtension = Ccm.Extension.newBuilder().setNumber("1001").build();

        // Consulting 1002 from 1001 first holds the original call, then rings a new call between
        // the two extensions whose parent id is the original call's id.
        demoPbx.conferenceCall(call, agentExtension, Ccm.Endpoint.newBuilder().setName("1002").build());
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Held);
        CallEvent<DemoCall> consult = nextCallEvent();
        assertThat(consult.getParticipantsStrings()).containsExactly("1001", "1002");
        assertThat(consult.getParentPhoneSystemConnectionId()).isEqualTo(call.getId());

        // Completing the transfer queues three events: the original call Connected between 1002
        // and the caller, an event of the consult call, and then a Hangup.
        demoPbx.completeTransferCall(call, agentExtension, Ccm.Extension.newBuilder().setNumber("1002").build());
        CallEvent<DemoCall> transferred = nextCallEvent();
        assertThat(transferred.getParticipantsStrings()).containsExactly("1002", "5550003");
        assertThat(transferred.getStatus()).isEqualTo(PSCallStatus.Connected);
        assertThat(nextCallEvent().getCallId()).isEqualTo(consult.getCallId());
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Hangup);

        // Once the transfer is complete, completeConferenceCall on the same call throws
        // IllegalStateException.
        assertThatThrownBy(() -> demoPbx.completeConferenceCall(call, agentExtension, agentExtension))
                .isInstanceOf(IllegalStateException.class);
    }

    @Test
    void blindTransferRingsOnlyDemoExtensions() {
        Ccm.Extension agentExtension = Ccm.Extension.newBuilder().setNumber("1001").build();
        DemoCall internal = DemoCallManager.INSTANCE.createCall("1001", "5550004", CallEvent.PSCallDirection.Inbound);
        // Blind transfer to demo extension 1003 rings it with the caller and then queues a Hangup.
        demoPbx.transferCall(internal, agentExtension, Ccm.Endpoint.newBuilder().setName("1003").build());
        CallEvent<DemoCall> ringing = nextCallEvent();
        assertThat(ringing.getParticipantsStrings()).containsExactly("1003", "5550004");
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Hangup);

        DemoCall external = DemoCallManager.INSTANCE.createCall("1001", "5550005", CallEvent.PSCallDirection.Inbound);
        // 5559999 is no demo extension, so the call only gets a Hangup and nothing else is queued.
        demoPbx.transferCall(external, agentExtension, Ccm.Endpoint.newBuilder().setName("5559999").build());
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Hangup);
        assertThat(PhoneSystemManager.getInstance().getQueueSize()).isZero();
    }

    @Test
    void originateNeedsADemoExtension() throws Exception {
        // Originating from 2001 fails with TccException, while 1002 gets an Outbound Ringing
        // event.
        assertThatThrownBy(() -> demoPbx.originateCall(Ccm.Extension.newBuilder().setNumber("2001").build(), "5550006"))
                .isInstanceOf(TccException.class);

        demoPbx.originateCall(Ccm.Extension.newBuilder().setNumber("1002").build(), "5550006");
        CallEvent<DemoCall> ringing = nextCallEvent();
        assertThat(ringing.getDirection()).isEqualTo(CallEvent.PSCallDirection.Outbound);
        assertThat(ringing.getStatus()).isEqualTo(PSCallStatus.Ringing);
    }

    @Test
    void syntheticCallPlaysOnlyWhenConfigured() {
        // A manager built without the synthetic settings must queue nothing here; any event it
        // queued would be read below in place of the 1003 ringing.
        new SyntheticCallManager().initiateSyntheticEvents();
        ConfigurationHolder config = MainVerticle.appConfig;
        // The copy keeps app.org.id and adds the synthetic extension and number; appConfig is
        // restored right after construction, so the test relies on the manager taking these
        // settings when it is built.
        MainVerticle.appConfig = new ConfigurationHolder(config.getInnerConfig().copy()
                .put("demopbx.synthetic.call.extension", "1003").put("demopbx.synthetic.call.phonenumber", "5550007"));
        SyntheticCallManager syntheticCallManager = new SyntheticCallManager();
        MainVerticle.appConfig = config;

        // One synthetic call queues Ringing, Connected and Hangup, in that order.
        syntheticCallManager.initiateSyntheticEvents();

        CallEvent<DemoCall> ringing = nextCallEvent();
        assertThat(ringing.getParticipantsStrings()).containsExactly("1003", "5550007");
        assertThat(ringing.getStatus()).isEqualTo(PSCallStatus.Ringing);
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Connected);
        assertThat(nextCallEvent().getStatus()).isEqualTo(PSCallStatus.Hangup);
    }

    @Test
    void agentsLogInAvailableChangeStatusAndLogOutOffline() throws Exception {
        // A user who never logged in reports offline.
        assertThat(demoPbx.getPsUserStatus(AGENT1)).isEqualTo("offline");

        // Login queues an AgentActionEvent carrying the user's extension, then an
        // AgentStatusEvent, after which the status reads available.
        assertThat(demoPbx.loginPsUser(AGENT1, false)).isEqualTo("success");
        PSEvent login = PhoneSystemManager.getInstance().getFromQueue();
        assertThat(((AgentActionEvent) login).getAction()).isEqualTo(AgentActionEvent.LOGIN_ACTION);
        assertThat(((AgentActionEvent) login).getUser().getExtensions(0).getNumber()).isEqualTo("1001");
        assertThat(PhoneSystemManager.getInstance().getFromQueue()).isInstanceOf(AgentStatusEvent.class);
        assertThat(demoPbx.getPsUserStatus(AGENT1)).isEqualTo("available");

        // The status change queues one AgentStatusEvent carrying the reason code, and getPsUsers
        // then reports the new status.
        demoPbx.setPsUserStatus(AGENT1, Ccm.UserStatus.newBuilder().setStatus("busy").setReasonCode("lunch").build());
        assertThat(((AgentStatusEvent) PhoneSystemManager.getInstance().getFromQueue()).getUser().getStatus().getReasonCode())
                .isEqualTo("lunch");
        assertThat(demoPbx.getPsUsers()).filteredOn(user -> user.getUsername().equals("agent1"))
                .extracting(user -> user.getStatus().getStatus()).containsExactly("busy");

        assertThat(demoPbx.logoutPsUser(AGENT1)).isTrue();
        assertThat(demoPbx.getPsUserStatus(AGENT1)).isEqualTo("offline");

        // A user unknown to the demo system cannot log in.
        assertThatThrownBy(() -> demoPbx.loginPsUser(Ccm.User.newBuilder().setUsername("nobody").build(), false))
                .isInstanceOf(TccException.class);
    }
}
