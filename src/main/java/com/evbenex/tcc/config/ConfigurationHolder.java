/*
 * Holds the application configuration as a normalized JsonObject and serves typed reads from it.
 * The constructor decrypts ".password" entries, strips trailing whitespace, rewrites keys into
 * lower-case dotted form and adds a default port. Snapshots carry the configuration between
 * high-availability nodes as JSON text, while the node-specific keys in HAConfig stay local.
 * Applying a snapshot also publishes this holder as MainVerticle.appConfig. Two property views
 * exist, one masked and one raw.
 */
package com.evbenex.tcc.config;

import com.google.common.base.Preconditions;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.api.EncryptionUtils;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

public class ConfigurationHolder implements Cloneable {

    /**
     * Map key under which getSnapshot writes, and setSnapshot reads, the configuration text.
     */
    private static final String SNAPSHOT_CONFIG_KEY = "config";
    private static final String APP_PORT = "app.port";

    public JsonObject getInnerConfig() {
        return innerConfig;
    }

    /**
     * Replaced wholesale by setSnapshot; the other methods read it or change it in place.
     */
    private JsonObject innerConfig;

    public ConfigurationHolder(JsonObject config) {
        Preconditions.checkNotNull(config, "Config JSON Cannot be null.");
        initConfig(config);
    }

    private void initConfig(JsonObject config) {
        // Entries go into a new object; the JsonObject passed in is not modified.
        innerConfig =  new JsonObject();
        Iterator<Map.Entry<String, Object>> it = config.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> cfg = it.next();
            String key = cfg.getKey();
            Object value = cfg.getValue();
            // The suffix test runs on the key as received, before lower-casing, and the value is
            // cast to String.
            if (key.endsWith(".password")) {
                value = EncryptionUtils.decrypt((String)value);
            }
            // Only trailing whitespace is stripped, so "8080 \t" becomes "8080"; a non-string
            // value such as an Integer keeps its type unless its text form ended in whitespace.
            String valueTrimmed = value.toString().replaceAll("(\\s)+$", "");
            if (!value.toString().equals(valueTrimmed)) {
                value = valueTrimmed;
            }
            // Keys are normalized, so "APP_HA_STATE" becomes "app.ha.state"; when two source keys
            // normalize alike, the later one overwrites the earlier.
            innerConfig.put(key.toLowerCase().replaceAll("_", "."), value);
        }

        // The default port is stored as the string "8080", which getInt parses.
        if (!innerConfig.containsKey(APP_PORT)) {
            //default
            innerConfig.put(APP_PORT, "8080");
        }
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String def) {
        // getValue returns the default only when the key is absent.
        Object object = innerConfig.getValue(key, def);
        // Doubles go through String.valueOf, so 5.0 becomes "5.0".
        if (object instanceof Double d) {
            return String.valueOf(d);
        }
        else if (object != null) {
            return object.toString();
        } else {
            return null;
        }
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    /**
     * Strings are parsed and may throw NumberFormatException; Doubles are truncated, so 3.9
     * becomes 3.
     */
    public Integer getInt(String key, Integer def) {
        Object val = innerConfig.getValue(key, def);
        if (val instanceof String) {
            return Integer.parseInt((String) val);
        } else if (val instanceof Double) {
            return ((Double) val).intValue();
        }
        return (Integer) val;
    }

    public Long getLong(String key) {
        return getLong(key, null);
    }

    /**
     * Same conversions as getInt, producing a Long.
     */
    public Long getLong(String key, Long def) {
        Object val = innerConfig.getValue(key, def);
        if (val instanceof String) {
            return Long.parseLong((String) val);
        } else if (val instanceof Double) {
            return ((Double) val).longValue();
        } else {
            return (Long) val;
        }
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * The default is turned into a string, so an absent key also goes through Boolean.valueOf,
     * which accepts "true" in any case and maps every other string, such as "yes", to false.
     */
    public Boolean getBoolean(String key, Boolean def) {
        Object val = innerConfig.getValue(key, def.toString());
        if (val instanceof String) {
            return Boolean.valueOf((String) val);
        } else {
            return (Boolean) val;
        }
    }

    /**
     * Unlike the constructor, this stores the key as given, without lower-casing or underscore
     * replacement, and does not trim or decrypt the value; a null key or value changes nothing.
     */
    public void addPropertyWithValue(String key, Object value) {
        if (key == null || value == null) {
            return;
        }
        innerConfig.put(key, value);
    }

    public void removeString(String key) {
        if (key == null) {
            return;
        }
        innerConfig.remove(key);
    }

    @Override
    public String toString() {
        // Builds one "key: value" line per entry from the masked view, after a leading newline.
        StringBuffer buff = new StringBuffer("\n");
        Properties props = getAllConfig();
        Enumeration<String> enums = (Enumeration<String>) props.propertyNames();
        while (enums.hasMoreElements()) {
            String key = enums.nextElement();
            String value = props.getProperty(key);
            buff.append(key).append(": ").append(value).append("\n");
        }
        return buff.toString();
    }


    /**
     * Masks values whose key contains "password", "secret" or "token". toString relies on this mask, while
     * toProperties returns raw values.
     */
    public Properties getAllConfig() {
        Properties props = new Properties();
        Iterator<Map.Entry<String, Object>> it = innerConfig.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> cfg = it.next();
            String key = cfg.getKey();
            Object value = cfg.getValue();
            if (key.contains("password") || key.contains("secret") || key.contains("token")) {
                value = "<REDACTED>";
            }
            props.setProperty(key, value.toString());
        }
        return props;
    }

    public Properties toProperties() {
        Properties props = new Properties();
        Iterator<Map.Entry<String, Object>> it = innerConfig.iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> cfg = it.next();
            String key = cfg.getKey();
            Object value = cfg.getValue();
            props.setProperty(key, value.toString());
        }
        return props;
    }

    /**
     * Counts a value as encrypted when it decrypts under the shared key from EncryptionUtils, and
     * as plaintext when the library reports the operation impossible.
     */
    public boolean isEncrypted(String password) {
        StandardPBEStringEncryptor standardPBEStringEncryptor = new StandardPBEStringEncryptor();
        standardPBEStringEncryptor.setPassword(EncryptionUtils.getCryptoPassword());
        try {
            standardPBEStringEncryptor.decrypt(password);
            return true;
        } catch (EncryptionOperationNotPossibleException e) {
            return false;
        }
    }

    public Map<String, Object> getSnapshot() {
        Map<String, Object> container = new HashMap<>();
        JsonObject copyInnerConfig = innerConfig.copy();
        // The node-local HAConfig keys are removed from a copy only, so the live configuration
        // keeps them.
        Arrays.stream(HAConfig.values())
                .map(HAConfig::toString)
                .forEach(copyInnerConfig::remove);
        // Nested values travel inside this JSON text.
        container.put(SNAPSHOT_CONFIG_KEY, copyInnerConfig.toString());
        return container;
    }

    public void setSnapshot(Map<String, Object> data) {
        // Expects the layout getSnapshot produces: JSON text under the "config" key.
        String json = (String) data.get(SNAPSHOT_CONFIG_KEY);

        JsonObject jsonObject = new JsonObject(json);
        // Only non-empty string values survive, so numbers, booleans, nested objects and empty
        // strings are dropped; values are not decrypted or key-normalized as in the constructor.
        Map<String, Object> configMap = jsonObject.stream()
                .filter(e -> e.getValue() instanceof String)
                .filter(e -> StringUtils.isNotEmpty((String) e.getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

        // This copy must be taken before innerConfig is replaced, so the local HA values can be
        // put back below.
        JsonObject copyInnerConfig = innerConfig.copy();
        Map<String, Object> map = copyInnerConfig.getMap();

        innerConfig = new JsonObject(configMap);

        // Restores each local HA key that existed before; a key absent locally stays absent.
        Arrays.stream(HAConfig.values())
                .map(HAConfig::toString)
                .filter(map::containsKey)
                .forEach(key -> innerConfig.put(key, map.get(key)));

        // Publishes this holder through the static MainVerticle.appConfig field as a side effect.
        MainVerticle.appConfig = this;
    }

    @Override
    public ConfigurationHolder clone() throws CloneNotSupportedException {
        // Rebuilds through the constructor from JSON text, so the clone shares no state with this
        // holder; values under keys ending in ".password" go through decryption again.
        return new ConfigurationHolder(new JsonObject(innerConfig.toString()));
    }

    /**
     * Keys local to one node of a high-availability pair, left out of outgoing snapshots and kept
     * when a snapshot is applied; toString yields the config key.
     */
    private enum HAConfig {
        PRIMARY_PORT("app.port"),
        SECONDARY_HOST("app.ha.secondary.host.ip"),
        SECONDARY_PORT("app.ha.secondary.host.rest.api.port"),
        SECONDARY_STATE("app.ha.state"),
        STATE_PERSIST("app.state.persist");

        private final String name;

        HAConfig (String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
