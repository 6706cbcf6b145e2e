/*
 * Assembles the capability tree that toJson reports under supportedCapabilities. On construction,
 * each builder reads a per-capability enabled flag from MainVerticle.appConfig.
 * addSupported(Capability) and addBuilder filter out disabled capabilities, while addNotSupported,
 * addSupported(SupportedCapability) and add append without that check. Nested builders are
 * registered with addBuilder and fetched with getBuilder; the parent's nested Capability holds the
 * child builder's live list, so later thenAddSupported calls on a fetched child still show in the
 * parent's JSON. The usual sequence is createDefaultCapabilityBuilder, which marks nearly
 * everything unsupported, then thenAddSupported or addOptionalCapability to upgrade entries.
 */
package com.evbenex.tcc.config.capability;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilitiesBuilder {
    private static final Logger logger = LoggerFactory.getLogger(CapabilitiesBuilder.class);

    /**
     * Ordered top-level entries; getCapabilities hands out this same list object, and it becomes a
     * parent's children list when this builder is nested.
     */
    protected final List<Capability> capabilities = new ArrayList<>();

    /**
     * Nested builders keyed by the capability they represent; a later addBuilder for the same key
     * replaces the earlier builder.
     */
    private final Map<SupportedCapability, CapabilitiesBuilder> capabilityBuilderMap = new HashMap<>();

    /**
     * Filled once per builder from config; only constants from the Call, Extension and Agent enums
     * can appear here.
     */
    protected Collection<SupportedCapability> disabledCapabilities;
    /**
     * The capability this builder stands for when nested; null for a top-level builder made with
     * the no-argument constructor.
     */
    private SupportedCapability supportedCapability;

    public CapabilitiesBuilder() {
        initDisabledCapabilities();
    }

    public CapabilitiesBuilder(SupportedCapability supportedCapability) {
        this();
        this.supportedCapability = supportedCapability;
    }

    /**
     * Result: callControls supported, with all other call capabilities as unsupported children;
     * agentLeg unsupported with option allowDisconnect=false; every other agent capability
     * unsupported at top level; extensionManagement unsupported, with the remaining extension
     * capabilities as unsupported children. Both nested builders stay reachable through
     * getBuilder.
     */
    public static CapabilitiesBuilder createDefaultCapabilityBuilder() {
        CapabilitiesBuilder mainBuilder = new CapabilitiesBuilder();
        CapabilitiesBuilder callControlsBuilder = new CapabilitiesBuilder(CallSupportedCapability.CALL_CONTROLS);
        Arrays.stream(CallSupportedCapability.values()).filter(c-> !c.equals(CallSupportedCapability.CALL_CONTROLS)).forEach(callControlsBuilder::addNotSupported);
        // If callControls is disabled in config, addSupported drops its entry, yet the builder is
        // still registered in the map.
        mainBuilder.addBuilder(callControlsBuilder, true);

        mainBuilder.add(AgentSupportedCapability.AGENT_LEG, false, Collections.singletonMap("allowDisconnect", false));
        Arrays.stream(AgentSupportedCapability.values()).filter(c-> !c.equals(AgentSupportedCapability.AGENT_LEG)).forEach(mainBuilder::addNotSupported);

        CapabilitiesBuilder extensionManagementBuilder = new CapabilitiesBuilder(ExtensionSupportedCapability.EXTENSION_MANAGEMENT);
        Arrays.stream(ExtensionSupportedCapability.values()).filter(c-> !c.equals(ExtensionSupportedCapability.EXTENSION_MANAGEMENT)).forEach(extensionManagementBuilder::addNotSupported);
        mainBuilder.addBuilder(extensionManagementBuilder, false);

        return mainBuilder;
    }

    /**
     * On a miss this logs a warning and returns the builder itself, so chained calls act on the
     * parent instead of failing.
     */
    public CapabilitiesBuilder getBuilder(SupportedCapability capability) {
        if (capabilityBuilderMap.containsKey(capability)) {
            return capabilityBuilderMap.get(capability);
        }

        logger.warn("Builder: {} not found", capability);
        return this;
    }

    /**
     * Only upgrades an entry that exists and is unsupported: the entry is removed and a supported
     * copy with the given children is appended, so it moves to the end of the list. An entry that
     * is already supported keeps its old children. If the capability is disabled, the old entry is
     * removed and addSupported skips the new one, so it vanishes from the output.
     */
    public CapabilitiesBuilder thenAddSupported(SupportedCapability supportedCapability, List<Capability> children) {
        Optional<Capability> rootCapabilityOpt = findCapability(supportedCapability);

        if (rootCapabilityOpt.isPresent()) {
            Capability capability = rootCapabilityOpt.get();

            if (!capability.isSupported()) {
                capabilities.remove(capability);
                addSupported(new Capability(supportedCapability, true, children));
            }
        } else {
            logger.warn("Capability is not added.  Capability: {}", supportedCapability);
        }

        return this;
    }

    /**
     * Same as the overload above, except the new entry starts with empty children and options;
     * options on the old entry, such as agentLeg's allowDisconnect, are not carried over.
     */
    public CapabilitiesBuilder thenAddSupported(SupportedCapability supportedCapability) {
        Optional<Capability> rootCapabilityOpt = findCapability(supportedCapability);
        if (rootCapabilityOpt.isPresent()) {
            Capability capability = rootCapabilityOpt.get();

            if (!capability.isSupported()) {
                capabilities.remove(capability);
                addSupported(new Capability(supportedCapability, true));
            }
        } else {
            logger.warn("Capability is not added.  Capability: {}", supportedCapability);
        }

        return this;
    }

    private Optional<Capability> findCapability(SupportedCapability capability) {
        // Matches on the toString name rather than on the enum constant.
        return capabilities.stream().filter(c -> c.getName().equals(capability.toString())).findAny();
    }

    private void initDisabledCapabilities() {
        this.disabledCapabilities = new ArrayList<>();

        List<SupportedCapability> supportedCapabilities = new ArrayList<>();
        supportedCapabilities.addAll(Arrays.asList(CallSupportedCapability.values()));
        supportedCapabilities.addAll(Arrays.asList(ExtensionSupportedCapability.values()));
        supportedCapabilities.addAll(Arrays.asList(AgentSupportedCapability.values()));

        supportedCapabilities.forEach(supportedCapability -> {
            // Example: AGENT_STATUS gives phonesystem.capability.agentstatus.enabled.
            String capabilityEnabledString = String.format("phonesystem.capability.%s.enabled", supportedCapability.toString().toLowerCase());
            // An absent key defaults to true, so a capability is disabled only by an explicit
            // false.
            Boolean isEnabled = MainVerticle.appConfig.getBoolean(capabilityEnabledString, true);

            if (BooleanUtils.isFalse(isEnabled)) {
                this.disabledCapabilities.add(supportedCapability);
            }
        });
    }

    // In this context an optional capability is a feature that is implemented as a capability but not necessarily
    // available for all phone systems; it is only marked supported when its config flag is explicitly true.
    public void addOptionalCapability(SupportedCapability supportedCapability) {
        String supportedCapabilityString = String.format("phonesystem.capability.%s.enabled", supportedCapability.toString().toLowerCase());
        Boolean supportedCapabilityEnabled = MainVerticle.appConfig.getBoolean(supportedCapabilityString);

        if (BooleanUtils.isTrue(supportedCapabilityEnabled)) {
            // thenAddSupported only upgrades an existing entry, so the capability must already be
            // in this builder's list, typically added as not supported.
            this.thenAddSupported(supportedCapability);
        }
    }

    public void addSupported(Capability capability) {
        if (!this.disabledCapabilities.contains(capability.getSupportedCapability())) {
            this.capabilities.add(capability);
        } else {
            logger.warn("Capability disabled despite phone system supporting it. Capability name: {}", capability.getName());
        }
    }

    public void addBuilder(CapabilitiesBuilder capabilityBuilder, boolean supports) {
        SupportedCapability supportedCapability = capabilityBuilder.getSupportedCapability();
        // Removing any entry for the same capability first keeps re-nesting from leaving
        // duplicates.
        this.capabilities.removeIf(e -> e.getSupportedCapability().equals(supportedCapability));
        this.addSupported(new Capability.Builder(supportedCapability, supports)
                .withChildren(capabilityBuilder.getCapabilities()).build());
        this.capabilityBuilderMap.put(supportedCapability, capabilityBuilder);
    }

    /**
     * Unlike addSupported(Capability), this adder and those below skip the disabled check and do
     * not remove earlier entries, so adding the same capability twice creates duplicates.
     */
    public void addNotSupported(SupportedCapability capability) {
        this.capabilities.add(new Capability(capability, false));
    }

    public void addSupported(SupportedCapability capability) {
        this.capabilities.add(new Capability(capability, true));
    }

    public void add(SupportedCapability capability, boolean supports, List<Capability> children) {
        this.capabilities.add(new Capability.Builder(capability, supports)
                .withChildren(children).build());
    }
    public void add(SupportedCapability capability, boolean supports, Map<String, Object> options) {
        this.capabilities.add(new Capability.Builder(capability, supports)
                .withOptions(options).build());
    }

    public List<Capability> getCapabilities() {
        return this.capabilities;
    }

    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        // An empty list serialises as an empty JSON object rather than an array (see
        // Capability.listToJson).
        return jsonObject.put("supportedCapabilities", Capability.listToJson(this.capabilities));
    }

    public SupportedCapability getSupportedCapability() {
        return supportedCapability;
    }
}
