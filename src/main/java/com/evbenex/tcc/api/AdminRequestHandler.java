/*
 * Answers the setup page's admin routes from the live config and the phone system chosen at
 * construction. Reads go to MainVerticle's static appConfig and haState. Edits go through
 * ConfigurationWriter to config.properties and do not touch appConfig directly. Every successful
 * answer is a 200 JSON body built by respond.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.config.ConfigurationWriter;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.setup.ConfigProperty;

import io.vertx.core.http.HttpHeaders;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The admin API of the setup page: the phone system in use, the config (passwords and secrets
 * masked), the config keys to fill for the phone system and the changes to config.properties.
 */
public class AdminRequestHandler {
    /**
     * Always offered by getPropertiesToConfig, whatever the phone system, alongside the phone
     * system's own prefixed keys.
     */
    private static final List<String> BASIC_PROPERTIES = Arrays.asList("app.org.id", "app.port", "ccm.url", "http.producer.url");

    private final RoutingContext rc;
    /**
     * May be null when no phone system is configured; each method then falls back to the basic
     * fields.
     */
    private final PhoneSystem<?> phoneSystem;

    public AdminRequestHandler(RoutingContext rc, PhoneSystem<?> phoneSystem) {
        this.rc = rc;
        this.phoneSystem = phoneSystem;
    }

    public void getPhoneSystemSetup() {
        JsonObject setup = new JsonObject()
                .put("version", MainVerticle.VERSION)
                .put("status", TccStatus.status.getName())
                .put("haState", String.valueOf(MainVerticle.getHaState()));
        // Without a phone system the answer has only version, status and haState.
        if (phoneSystem != null) {
            setup.put("phoneSystem", phoneSystem.getType().name())
                    .put("details", new JsonObject(new HashMap<String, Object>(phoneSystem.getPsDetailsMap())));
        }
        respond(setup);
    }

    public void getPhoneSystemConfiguration() {
        respond(toJson(MainVerticle.appConfig.getAllConfig()));
    }

    /**
     * Writes each key of the JSON body to config.properties; ConfigMonitor applies them.
     */
    public void editPhoneSystemConfiguration() {
        JsonObject body = rc.body().asJsonObject();
        // Refuses an empty or missing object with 400 before anything is written.
        if (body == null || body.isEmpty()) {
            rc.response().setStatusCode(400).end(new JsonObject().put("error", "Body is required.").encode());
            return;
        }
        JsonArray written = new JsonArray();
        for (String key : body.fieldNames()) {
            // Each value is stored as text: a number 8080 becomes "8080" and a JSON null becomes
            // "null". Keys are written one at a time, so if a write throws, earlier keys stay
            // written and no answer is sent here.
            ConfigurationWriter.writeToFile(new ConfigProperty(key, String.valueOf(body.getValue(key))));
            written.add(key);
        }
        respond(new JsonObject().put("updated", written));
    }

    public void getPhoneSystems() {
        JsonArray phoneSystems = new JsonArray();
        for (PhoneSystem.PHONE_SYSTEM type : PhoneSystem.PHONE_SYSTEM.values()) {
            phoneSystems.add(new JsonObject()
                    .put("name", type.name())
                    .put("configurationPrefix", type.getConfigurationPrefix()));
        }
        respond(new JsonObject().put("phoneSystems", phoneSystems));
    }

    /**
     * The keys a configuration needs: the basic ones and those of the phone system in use, with
     * their present values (masked).
     */
    public void getPropertiesToConfig() {
        Properties allConfig = MainVerticle.appConfig.getAllConfig();
        String prefix = phoneSystem != null ? phoneSystem.getType().getConfigurationPrefix() : "";
        // The TreeSet sorts the keys and drops a basic key that the prefix match adds again.
        TreeSet<String> keys = new TreeSet<>(BASIC_PROPERTIES);
        if (StringUtils.isNotEmpty(prefix)) {
            allConfig.stringPropertyNames().stream()
                    .filter(key -> key.startsWith(prefix + "."))
                    .forEach(keys::add);
        }
        JsonObject properties = new JsonObject();
        // A basic key missing from the config is shown with an empty value.
        keys.forEach(key -> properties.put(key, allConfig.getProperty(key, "")));
        respond(new JsonObject().put("properties", properties));
    }

    private JsonObject toJson(Properties properties) {
        JsonObject json = new JsonObject();
        // Keys are sorted so the answer always lists them in the same order.
        new TreeSet<>(properties.stringPropertyNames()).forEach(key -> json.put(key, properties.getProperty(key)));
        return json;
    }

    private void respond(JsonObject json) {
        rc.response().setStatusCode(200)
                .putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json")
                .end(json.encode());
    }
}
