/*
 * Represents one node of the capability tree: an identifier, a supports flag, child nodes and
 * free-form options, which toJson serialises into a single-key object named after the capability.
 * Builder lets callers set children or options separately. Both are stored by reference, not
 * copied, so later changes to a passed list or map show up in the JSON.
 */
package com.evbenex.tcc.config.capability;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

public class Capability {
    private final SupportedCapability supportedCapability;
    private final boolean supported;

    /**
     * Replaced wholesale by the three-argument and Builder constructors; the default empty list
     * only survives the two-argument constructor.
     */
    private List<Capability> children = new ArrayList<>();
    private Map<String, Object> options = new HashMap<>();

    private enum JsonField {
        NAME("name"),
        SUPPORTS("supports"),
        CHILDREN("children"),
        OPTIONS("options");

        private final String name;

        JsonField(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public Capability(SupportedCapability supportedCapability, boolean supported) {
        this.supportedCapability = supportedCapability;
        this.supported = supported;
    }

    public Capability(SupportedCapability supportedCapability, boolean supported, List<Capability> children) {
        this(supportedCapability, supported);
        this.children = children;
    }

    public Capability(Capability.Builder builder) {
        this.supportedCapability = builder.supportedCapability;
        this.supported = builder.supports;
        this.children = builder.children;
        this.options = builder.options;
    }

    public JsonObject toJson() {
        JsonObject data = new JsonObject();
        data.put(JsonField.NAME.toString(), supportedCapability.toString());
        data.put(JsonField.SUPPORTS.toString(), supported);
        data.put(JsonField.CHILDREN.toString(), listToJson(children));
        data.put(JsonField.OPTIONS.toString(), pairValuesToJson(options));

        // Example: an unsupported hold with nothing set gives {hold: {name: hold, supports: false,
        // children: {}, options: {}}}.
        return new JsonObject().put(supportedCapability.toString(), data);
    }

    /**
     * Returns a List of single-key JsonObjects, or an empty JsonObject when the list is empty, so
     * consumers see either an array or an object.
     */
    public static Object listToJson(List<Capability> capabilities) {
        if (capabilities.size() > 0) {
            return capabilities.stream().map(Capability::toJson).collect(Collectors.toList());
        }

        return new JsonObject();
    }

    public JsonObject pairValuesToJson(Map<String, Object> options) {
        JsonObject optionsJson = new JsonObject();

        // MapUtils.isNotEmpty also treats a null map as empty, giving an empty object.
        if (MapUtils.isNotEmpty(options)) {
            options.forEach(optionsJson::put);
        }

        return optionsJson;
    }

    public String getName() {
        return supportedCapability.toString();
    }

    public boolean isSupported() {
        return supported;
    }

    public List<Capability> getChildren() {
        return children;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    public SupportedCapability getSupportedCapability() {
        return supportedCapability;
    }

    public static class Builder {
        private final SupportedCapability supportedCapability;
        private final boolean supports;

        /**
         * Defaults used when withChildren or withOptions is not called.
         */
        private List<Capability> children = new ArrayList<>();
        private Map<String, Object> options = new HashMap<>();

        public Builder(SupportedCapability supportedCapability, boolean supports) {
            this.supportedCapability = supportedCapability;
            this.supports = supports;
        }

        public Builder withChildren(List<Capability> children) {
            this.children = children;
            return this;
        }

        public Builder withOptions(Map<String, Object> options) {
            this.options = options;
            return this;
        }

        public Capability build() {
            return new Capability(this);
        }
    }
}
