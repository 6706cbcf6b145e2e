/*
 * Carries one change to a phone-system resource as a resource type and an action, plus whichever
 * of device, user, user record, extension list and extension-to-devices map apply to that change.
 * Each constructor fills its own subset of fields and leaves the rest null. The Builder can set
 * any subset. Only the user-and-device and device-only constructors derive the extension list; the
 * others take it from the Builder or leave it null. Every field but the extension list can be
 * changed later through a setter.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserRecord;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ResourceChangeEvent extends PSEvent {

    private ResourceType resourceType;
    private ResourceAction action;
    private Device device;

    private Map<Extension, List<Device>> extensionDevicesMap;
    private UserRecord userRecord;
    private User user;
    private Collection<Extension> extensions;

    /**
     * The device must be non-null because its extension list is read at once.
     */
    public ResourceChangeEvent(ResourceType resourceType, ResourceAction action, User user, Device device) {
        this.resourceType = resourceType;
        this.action = action;
        this.user = user;
        this.device = device;

        // use extension from device if available, user otherwise
        List<Extension> extensionsList = device.getExtensionsList();
        // CollectionUtils.isNotEmpty treats null and empty alike, so a device list that is null or
        // empty both fall back to the user's list. The user must then be non-null. For example, a
        // device with no extensions and a user with extensions 101 and 102 gives extensions [101,
        // 102].
        this.extensions = CollectionUtils.isNotEmpty(extensionsList) ? extensionsList : user.getExtensionsList();
    }

    /**
     * The device must be non-null. Its extension list is stored as returned, with no fallback, so
     * it may be empty or null.
     */
    public ResourceChangeEvent(ResourceType resourceType, ResourceAction action, Device device) {
        this.resourceType = resourceType;
        this.action = action;
        this.device = device;
        this.extensions = device.getExtensionsList();
    }
    /**
     * The resource type is fixed to USER. The device, extensions and extension-to-devices map stay
     * null.
     */
    public ResourceChangeEvent(ResourceAction action, User user) {
        this.resourceType = ResourceType.USER;
        this.action = action;
        this.user = user;
    }
    /**
     * No extensions are derived here, so getExtensions returns null for events built this way.
     */
    public ResourceChangeEvent(ResourceType resourceType, ResourceAction action, UserRecord userRecord, User user) {
        this.resourceType = resourceType;
        this.action = action;
        this.userRecord = userRecord;
        this.user = user;
    }

    /**
     * Fields are copied from the Builder unchanged, with no fallback between device and user
     * extensions. Anything not set on the Builder is null.
     */
    public ResourceChangeEvent(Builder builder) {
        this.resourceType = builder.resourceType;
        this.action = builder.action;
        this.device = builder.device;
        this.extensionDevicesMap = builder.extensionDevicesMap;
        this.userRecord = builder.userRecord;
        this.user = builder.user;
        this.extensions = builder.extensions;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceAction getAction() {
        return action;
    }

    public void setAction(ResourceAction action) {
        this.action = action;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public UserRecord getUserRecord() {
        return userRecord;
    }

    public void setUserRecord(UserRecord userRecord) {
        this.userRecord = userRecord;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * There is no setter, so the extension list is fixed once the constructor has run.
     */
    public Collection<Extension> getExtensions() {
        return extensions;
    }

    public Map<Extension, List<Device>> getExtensionDevicesMap() {
        return extensionDevicesMap;
    }

    public void setExtensionDevicesMap(Map<Extension, List<Device>> extensionDevicesMap) {
        this.extensionDevicesMap = extensionDevicesMap;
    }

    /**
     * Type and action are required and final; every other part is optional. build does no checks
     * and can be called again, giving events that share the same object references.
     */
    public static class Builder {
        private final ResourceType resourceType;
        private final ResourceAction action;
        private Device device;
        private Map<Extension, List<Device>> extensionDevicesMap;
        private UserRecord userRecord;
        private User user;
        private Collection<Extension> extensions;

        public Builder(ResourceType resourceType, ResourceAction action) {
            this.resourceType = resourceType;
            this.action = action;
        }

        public Builder withDevice(Device device) {
            this.device = device;
            return this;
        }

        public Builder withUser(User user) {
            this.user = user;
            return this;
        }

        public Builder withUserRecord(UserRecord userRecord) {
            this.userRecord = userRecord;
            return this;
        }

        public Builder withExtensions(Collection<Extension> extensions) {
            this.extensions = extensions;
            return this;
        }

        public Builder withExtensionDevicesMap(Map<Extension, List<Device>> extensionDevicesMap) {
            this.extensionDevicesMap = extensionDevicesMap;
            return this;
        }

        public ResourceChangeEvent build() {
            return new ResourceChangeEvent(this);
        }
    }

    @Override
    public String toString() {
        // The leading empty string makes this string concatenation, so a null type or action
        // prints as "null". A USER event prints as "USER::" followed by the action.
        return "" + resourceType + "::" + action;
    }
}
