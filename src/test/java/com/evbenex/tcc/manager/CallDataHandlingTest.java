/*
 * Checks two call-data paths. PSCache reads the per-phone-system allow list from properties, in
 * either JSON-array or semicolon form. UserFieldExtractor copies configured fields of an
 * extension's owner onto a call without overriding data the call already has. The second test sets
 * the static MainVerticle.appConfig and adds to the PhoneSystemManager singleton's extension map,
 * so that state carries over to later tests in the same JVM.
 */
package com.evbenex.tcc.manager;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CallDataHandlingTest {

    @Test
    void allowListInTheJsonFormOfCallDataLoadsBackEqual() {
        List<CallData> allowed = List.of(new CallData("vdn", "7000", CallData.CallDataSource.CUSTOM),
                new CallData("language", "en", CallData.CallDataSource.IVR));
        JsonArray json = new JsonArray();
        allowed.forEach(callData -> json.add(callData.toJson()));
        // This entry's source is not a CallDataSource name. The assertion below expects it to load
        // equal to CallData("x", "1"), built with the two-argument constructor.
        json.add(new JsonObject().put("key", "x").put("value", "1").put("source", "BOGUS"));
        Properties config = new Properties();
        config.setProperty("ciscoucm.userdata.allow.list", json.encode());
        PSCache cache = new PSCache();

        cache.loadAllowedCallData(config, PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        assertThat(cache.getUserDataAllowedList()).startsWith(allowed.toArray(new CallData[0]))
                .last().isEqualTo(new CallData("x", "1"));

        // The same cache is reloaded with a plain key list. The JSON entries are gone, and each
        // key comes with an empty value.
        config.setProperty("ciscoucm.userdata.allow.list", "vdn;language");
        cache.loadAllowedCallData(config, PhoneSystem.PHONE_SYSTEM.CISCO_UCM);
        assertThat(cache.getUserDataAllowedList()).extracting(CallData::getKey, CallData::getValue)
                .containsExactly(tuple("vdn", ""), tuple("language", ""));
    }

    @Test
    void userFieldsOfTheExtensionOwnerAreAddedToTheCallAndSent() {
        // Three fields are requested with spaces after the commas. The user has no missing detail,
        // so that field adds nothing to the call.
        MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
                .put("app.org.id", "main")
                .put("app.calldata.user.fields", "team, firstName, missing"));
        PhoneSystemManager.getInstance().getExtensionUserMap().put("101", Ccm.User.newBuilder().setUsername("ann")
                .setFirstName("Ann").putUserDetailMap("team", "sales").build());
        CallEvent<Object> event = new CallEvent<>(CallEvent.PSCallDirection.Inbound, CallEvent.PSCallType.External, "c1", List.of("101", "5551234"));
        event.setExtension("101");
        event.setStatus(CallEvent.PSCallStatus.Ringing);
        // team is already on the call from the switch. The assertion shows this value is kept and
        // no USER copy of team is added.
        event.addCallData("team", "from-switch", CallData.CallDataSource.CUSTOM);
        TenfoldCall<Object> call = new TenfoldCall<>(event);

        new UserFieldExtractor(MainVerticle.appConfig).addUserCallData(call);

        assertThat(call.getCallData()).containsExactlyInAnyOrder(
                new CallData("team", "from-switch", CallData.CallDataSource.CUSTOM),
                new CallData("firstName", "Ann", CallData.CallDataSource.USER));
        // The USER source must survive serialisation as the string USER under data.callData.
        JsonArray sent = call.toJson().getJsonObject("data").getJsonArray("callData");
        assertThat(sent).contains(new JsonObject().put("key", "firstName").put("value", "Ann").put("source", "USER"));
    }
}
