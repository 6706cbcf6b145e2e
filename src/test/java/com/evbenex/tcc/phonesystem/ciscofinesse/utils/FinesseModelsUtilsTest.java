/*
 * Feeds hand-built Finesse pubsub XML through FinesseModelsUtils.parseFinesseEventXml and then
 * into FinesseCallEventUtils.build or the agent and API-error builders, checking the typed models
 * that come out. The helpers item and participant assemble the wrapper and participant fragments,
 * so each test writes only its payload. Parsing comes first because the builders take the parsed
 * FinesseEvent; the build(String) overload is the exception and takes the raw item XML. Each test
 * builds its own strings, so no state is shared and test order does not matter.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import static org.assertj.core.api.Assertions.assertThat;

import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseApiErrorNotification;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseCallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseMediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.FinesseParticipant;

import org.junit.jupiter.api.Test;

class FinesseModelsUtilsTest {

    /** A pubsub item as XmppItemEventListener gets it from PayloadItem.toXML(). */
    static String item(String update) {
        // The update text is concatenated without escaping, so callers pass XML fragments that
        // become children of the Update element.
        return "<item id=\"a1\"><notification xmlns=\"http://jabber.org/protocol/pubsub\"><Update>" + update
                + "</Update></notification></item>";
    }

    /**
     * Every participant gets the same DROP action, fixed start and state-change times and an empty
     * stateCause, so tests vary only address, address type and state. An empty type string yields
     * an empty mediaAddressType element.
     */
    static String participant(String address, String type, String state) {
        return "<Participant><actions><action>DROP</action></actions><mediaAddress>" + address + "</mediaAddress>"
                + "<mediaAddressType>" + type + "</mediaAddressType><startTime>2026-12-14T10:00:00Z</startTime>"
                + "<state>" + state + "</state><stateCause/><stateChangeTime>2026-12-14T10:00:01Z</stateChangeTime></Participant>";
    }

    @Test
    void dialogEventXmlBecomesCallEvent() throws Exception {
        // A dialogs list holding one Dialog, sent as a PUT from the user's Dialogs source. It
        // carries two call variables and two participants, listed caller first.
        String xml = item("<data><dialogs><Dialog><associatedDialogUri/><fromAddress>5551234</fromAddress><id>16777217</id>"
                + "<mediaProperties><DNIS>1001</DNIS><callType>ACD_IN</callType><dialedNumber>1001</dialedNumber>"
                + "<outboundClassification/><callvariables>"
                + "<CallVariable><name>callVariable1</name><value>order-42</value></CallVariable>"
                + "<CallVariable><name>callVariable2</name><value>gold</value></CallVariable>"
                + "</callvariables></mediaProperties><mediaType>Voice</mediaType><participants>"
                + participant("5551234", "", "ACTIVE") + participant("1001", "AGENT_DEVICE", "ACTIVE")
                + "</participants><state>ACTIVE</state><toAddress>1001</toAddress><uri>/finesse/api/Dialog/16777217</uri>"
                + "</Dialog></dialogs></data><event>PUT</event><requestId/><source>/finesse/api/User/1001/Dialogs</source>");

        // Parsing classifies the payload before any model is built, and a Dialog payload yields
        // EventType.CALL.
        FinesseEvent finesseEvent = FinesseModelsUtils.parseFinesseEventXml(xml);
        assertThat(finesseEvent.getType()).isEqualTo(FinesseEvent.EventType.CALL);

        FinesseCallEvent callEvent = FinesseCallEventUtils.build(finesseEvent);
        assertThat(callEvent.getId()).isEqualTo("16777217");
        assertThat(callEvent.getEvent()).isEqualTo(FinesseEvent.Method.PUT);
        assertThat(callEvent.getState()).isEqualTo(FinesseCallEvent.CallState.ACTIVE);
        assertThat(callEvent.getMediaProperties().getCallType()).isEqualTo(FinesseMediaProperties.CallType.ACD_IN);
        assertThat(callEvent.getMediaProperties().getDNIS()).isEqualTo("1001");
        // Compared with equals, so this relies on FinesseCallVariable matching on its name and
        // value pair; the order in the XML is not checked.
        assertThat(callEvent.getMediaProperties().getCallVariables()).containsExactlyInAnyOrder(
                new FinesseCallVariable("callVariable1", "order-42"), new FinesseCallVariable("callVariable2", "gold"));
        // The agent's own extension (toAddress of an inbound call) is put first.
        assertThat(callEvent.getParticipants()).extracting(FinesseParticipant::getMediaAddress).containsExactly("1001", "5551234");
        assertThat(callEvent.getParticipants()).extracting(FinesseParticipant::getState)
                .containsOnly(FinesseParticipant.State.ACTIVE);
        // The address type moves with its participant: in the XML the caller with the empty type
        // comes first, and after reordering AGENT_DEVICE leads.
        assertThat(callEvent.getParticipants()).extracting(FinesseParticipant::getMediaAddressType)
                .containsExactly("AGENT_DEVICE", "");
    }

    @Test
    void singleParticipantAndUserEventsAreParsed() throws Exception {
        // Uses a single lowercase dialog element instead of the dialogs list, with one participant
        // and no callvariables element, to cover the single-item shapes.
        String dialogXml = item("<data><dialog><fromAddress>1001</fromAddress><id>7</id><mediaProperties><DNIS/>"
                + "<callType>OUT</callType><dialedNumber>5551234</dialedNumber></mediaProperties><participants>"
                + participant("1001", "AGENT_DEVICE", "INITIATED") + "</participants><state>INITIATED</state>"
                + "<toAddress>5551234</toAddress></dialog></data><event>POST</event><source>/finesse/api/Dialog/7</source>");
        // The String overload takes the raw item XML and builds the call event in one step.
        FinesseCallEvent callEvent = FinesseCallEventUtils.build(dialogXml);
        assertThat(callEvent.getParticipants()).extracting(FinesseParticipant::getState)
                .containsExactly(FinesseParticipant.State.INITIATED);
        // With no callvariables element the list stays null rather than empty, so callers must
        // null-check it.
        assertThat(callEvent.getMediaProperties().getCallVariables()).isNull();

        // A user payload carrying a state, a reason code and one team.
        String userXml = item("<data><user><extension>1001</extension><loginId>agent1</loginId><loginName>Agent One</loginName>"
                + "<state>NOT_READY</state><reasonCodeId>12</reasonCodeId><uri>/finesse/api/User/agent1</uri>"
                + "<teams><Team><id>3</id><name>Sales</name><uri>/finesse/api/Team/3</uri></Team></teams></user></data>"
                + "<event>PUT</event><source>/finesse/api/User/agent1</source>");
        FinesseEvent userEvent = FinesseModelsUtils.parseFinesseEventXml(userXml);
        assertThat(userEvent.getType()).isEqualTo(FinesseEvent.EventType.AGENT);
        // A non-call event gives null from build instead of throwing, so callers can try build on
        // every parsed event.
        assertThat(FinesseCallEventUtils.build(userEvent)).isNull();
        var agent = FinesseModelsUtils.buildAgent(userEvent);
        assertThat(agent.loginId()).isEqualTo("agent1");
        assertThat(agent.state()).isEqualTo("NOT_READY");
        assertThat(agent.reasonCodeId()).isEqualTo("12");
        assertThat(agent.teams()).hasSize(1);
    }

    @Test
    void agentOfTwoTeamsKeepsBoth() throws Exception {
        // Two Team elements must give a list of two; a parser that collapsed repeated elements
        // into one would fail here.
        FinesseEvent userEvent = FinesseModelsUtils.parseFinesseEventXml(item("<data><user><extension>1001</extension>"
                + "<loginId>agent1</loginId><state>READY</state><teams>"
                + "<Team><id>3</id><name>Sales</name><uri>/finesse/api/Team/3</uri></Team>"
                + "<Team><id>4</id><name>Support</name><uri>/finesse/api/Team/4</uri></Team>"
                + "</teams></user></data><event>PUT</event><source>/finesse/api/User/agent1</source>"));

        assertThat(FinesseModelsUtils.buildAgent(userEvent).teams()).hasSize(2);
    }

    @Test
    void apiErrorEventIsRecognised() throws Exception {
        // An apiErrors payload whose errorMessage code is what the classification below is checked
        // against.
        FinesseEvent errorEvent = FinesseModelsUtils.parseFinesseEventXml(item("<data><apiErrors><apiError>"
                + "<errorData>1001</errorData><errorMessage>CF_INVALID_LOGON_DEVICE_SPECIFIED</errorMessage>"
                + "<errorType>Invalid Device</errorType></apiError></apiErrors></data><event>PUT</event>"
                + "<source>/finesse/api/User/agent1</source>"));

        // isValidErrorEvent is the check before buildApiError. The invalid-device code must not
        // also count as a rejected login.
        assertThat(FinesseModelsUtils.isValidErrorEvent(errorEvent)).isTrue();
        FinesseApiErrorNotification apiError = FinesseModelsUtils.buildApiError(errorEvent);
        assertThat(FinesseModelsUtils.isInvalidDeviceError(apiError)).isTrue();
        assertThat(FinesseModelsUtils.isLoginRejectedError(apiError)).isFalse();
    }
}
