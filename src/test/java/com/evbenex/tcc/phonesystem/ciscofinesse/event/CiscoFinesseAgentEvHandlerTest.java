/*
 * Feeds a Finesse user-update XML notification through parsing, the FinesseAgentEvent model and
 * CiscoFinesseAgentEvHandler.createAgentEvents, then checks which TCC events each agent state
 * produces. A fresh UserLoginMapper per call pairs the Finesse login id with a TCC user id, which
 * the events then carry. The static application config is set once before all tests.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.UserLoginMapper;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseModelsUtils;

import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CiscoFinesseAgentEvHandlerTest {

    @BeforeAll
    static void appConfig() {
        // appConfig is static, so this empty configuration is shared by every test that runs after
        // it in the same JVM.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject());
    }

    private static Collection<PSEvent> agentEvents(String state) throws Exception {
        UserLoginMapper userLoginMapper = new UserLoginMapper();
        // Pairs the loginId used in the XML with the TCC user id that the assertions expect on the
        // event.
        userLoginMapper.addUserLoginData("agent1", "tcc-agent-1");
        // Only the state varies. Extension 1001 becomes the event's extension number, and the
        // state element drives the resulting status or action.
        String xml = "<item id=\"a1\"><notification xmlns=\"http://jabber.org/protocol/pubsub\"><Update><data><user>"
                + "<extension>1001</extension><loginId>agent1</loginId><loginName>Agent One</loginName>"
                + "<state>" + state + "</state><reasonCodeId>-1</reasonCodeId><uri>/finesse/api/User/agent1</uri>"
                + "</user></data><event>PUT</event><source>/finesse/api/User/agent1</source></Update></notification></item>";
        FinesseAgentEvent agentEvent = new FinesseAgentEvent(FinesseModelsUtils.parseFinesseEventXml(xml));
        // The configuration is only read for reason codes, which -1 leaves out.
        return new CiscoFinesseAgentEvHandler(userLoginMapper, null).createAgentEvents(agentEvent);
    }

    @Test
    void agentStatesBecomeTccStatusesWithReasons() throws Exception {
        // TALKING becomes Busy with a Talking reason. convertFinesseStatusToTccStatus returns
        // empty for TALKING, so this status does not come straight from that method.
        AgentStatusEvent talking = (AgentStatusEvent) agentEvents("TALKING").iterator().next();
        assertThat(talking.getUser().getId()).isEqualTo("tcc-agent-1");
        assertThat(talking.getExtension().getNumber()).isEqualTo("1001");
        assertThat(talking.getStatus()).isEqualTo("Busy");
        assertThat(talking.getReason()).isEqualTo("Talking");

        AgentStatusEvent ready = (AgentStatusEvent) agentEvents("READY").iterator().next();
        assertThat(ready.getStatus()).isEqualTo("Available");
    }

    @Test
    void logoutStateBecomesLogoutAction() throws Exception {
        Collection<PSEvent> events = agentEvents("LOGOUT");
        // LOGOUT yields exactly one event, and it is an action rather than a status event, so no
        // separate Offline status is sent with it.
        assertThat(events).hasSize(1);
        AgentActionEvent logout = (AgentActionEvent) events.iterator().next();
        assertThat(logout.getAction()).isEqualTo(AgentActionEvent.LOGOUT_ACTION);
        assertThat(logout.getStatus()).isEqualTo("success");
    }
}
