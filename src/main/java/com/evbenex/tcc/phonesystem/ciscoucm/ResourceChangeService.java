/*
 * Service facade that reads devices, extensions and users from the phone system through the AXL
 * client and user retriever, then reshapes them into maps and modified device copies. Callers
 * fetch raw data with the get methods and use the helpers to link users, devices and extensions.
 * No helper changes its input device: each builds a new device from a builder copy. The device
 * profile list and blacklisted extension characters come from the config once, in the constructor,
 * and are reused on every call.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.google.common.collect.Iterables;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlUserRetriever;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChangeService {

    private static final Logger logger = LoggerFactory.getLogger(ResourceChangeService.class);

    protected final AxlClient axlClient;
    private final AxlUserRetriever axlUserRetriever;
    protected final CiscoDeviceLabelExtractor ciscoDeviceLabeling;
    /**
     * Passed unchanged to every user lookup, so all user queries use the profile list read at
     * construction.
     */
    protected final List<String> deviceProfiles;
    /**
     * Character set handed to Utilities.cleanExtension for every extension number this service
     * rewrites.
     */
    protected final String extensionBlackChars;

    public ResourceChangeService(final AxlClient axlClient,
                                 final AxlUserRetriever axlUserRetriever,
                                 final CiscoDeviceLabelExtractor ciscoDeviceLabeling,
                                 final CiscoUcmConfig ciscoUcmConfig) {
        this.axlClient = axlClient;
        this.axlUserRetriever = axlUserRetriever;
        this.ciscoDeviceLabeling = ciscoDeviceLabeling;
        this.deviceProfiles = ciscoUcmConfig.getDeviceProfiles();
        this.extensionBlackChars = ciscoUcmConfig.getExtensionBlackChars();
    }

    public Collection<Ccm.Device> getDevices() throws Exception {
        return axlClient.getDevices();
    }

    public Set<Ccm.Extension> getExtensions() throws Exception {
        return axlClient.getExtensions();
    }

    public Collection<Ccm.User> getUsersWithDevices() {
        return axlUserRetriever.getUsersWithDevices(deviceProfiles);
    }

    public List<Ccm.User> getUsersAssociatedWithDevice(final String deviceName) {
        return axlUserRetriever.getUsersAssociatedWithDevice(deviceProfiles, deviceName);
    }

    /**
     * Returns null both when no device matches and when the lookup throws, because the exception
     * is only logged. Callers cannot tell the two cases apart.
     */
    public Ccm.Device findDeviceByName(final String deviceName) {
        Ccm.Device device = null;
        try {
            device = axlClient.findDeviceByName(deviceName);
        } catch (Exception e) {
            logger.error("Failed find device by name", e);
        }
        return device;
    }

    /**
     * Flattens every user's device collection into one map keyed by device name. When two users
     * list a device with the same name, the merge function keeps the later one: with "SEP1" under
     * user A and then user B, B's copy wins, in the map's value order.
     */
    public Map<String, Ccm.Device> createDeviceMap(final Map<String, Collection<Ccm.Device>> usersDeviceMap) {
        return usersDeviceMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(Ccm.Device::getName, d -> d, (da, db) -> db));
    }

    /**
     * Rebuilds the device with a cleaned extension list. Null entries and extensions with an empty
     * number are dropped, and each remaining number is passed through the Extension overload
     * below.
     */
    public Ccm.Device clearDeviceExtensions(final Ccm.Device device) {
        final Ccm.Device.Builder deviceBuilder = device.toBuilder();
        final List<Ccm.Extension> extensionsList = deviceBuilder.getExtensionsList();
        if (extensionsList != null) {
            final List<Ccm.Extension> extensions = extensionsList
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(e -> StringUtils.isNotEmpty(e.getNumber()))
                    .map(this::clearDeviceExtensions)
                    .collect(Collectors.toList());
            // The list is cleared before the cleaned copies are added, so the original entries do
            // not stay next to their cleaned versions.
            deviceBuilder.clearExtensions();
            deviceBuilder.addAllExtensions(extensions);
        }
        return deviceBuilder.build();
    }

    /**
     * Copies one extension with its number replaced by the result of Utilities.cleanExtension,
     * using the configured blacklist characters.
     */
    public Ccm.Extension clearDeviceExtensions(final Ccm.Extension e) {
        final Ccm.Extension.Builder eb = e.toBuilder();
        eb.setNumber(Utilities.cleanExtension(e.getNumber(), extensionBlackChars));
        return eb.build();
    }

    /**
     * Returns null when the username is empty or no user matches exactly. If several users share
     * the name, findAny may return any one of them.
     */
    public Ccm.User findUserByUsername(final Collection<Ccm.User> usersWithDevices, final String username) {
        return usersWithDevices.stream()
                .filter(u -> StringUtils.isNotEmpty(username) && u.getUsername().equals(username))
                .findAny()
                .orElse(null);
    }

    /**
     * Matching uses exact string equality, so an extension differs from the device's number if it
     * has not been cleaned the same way.
     */
    public boolean isDeviceAssociatedWithExtension(final Ccm.Device device, final String extension) {
        return device.getExtensionsList().stream()
                .anyMatch(e -> e.getNumber().equals(extension));
    }

    /**
     * A null user counts as a match, so callers with no resolved user accept every device.
     * Otherwise the result is true only if one of the user's devices has the same id as the given
     * device.
     */
    public boolean isDeviceControlledByUserOrUserIsUndefined(final Ccm.User user, final Ccm.Device device) {
        if (Objects.isNull(user)) {
            return true;
        }
        return Optional.of(user)
                .map(Ccm.User::getDevicesList)
                .filter(devices -> {
                    final Optional<Ccm.Device> userDevice = devices.stream()
                            .filter(d -> d.getId().equals(device.getId()))
                            .findAny();
                    return userDevice.isPresent();
                })
                .isPresent();
    }

    /**
     * Scans users in key order and returns the first whose device list contains a device with the
     * same id. Returns null when there is no match, or when the matching id has no entry in
     * usersMap.
     */
    public Ccm.User findUser(final Map<String, Collection<Ccm.Device>> usersDeviceMap,
                              final Map<String, Ccm.User> usersMap,
                              final Ccm.Device device) {
        for (String userId : usersDeviceMap.keySet()) {
            Collection<Ccm.Device> devices = usersDeviceMap.get(userId);
            if (devices != null) {
                boolean anyMatch = devices.stream().anyMatch(d -> d.getId().equals(device.getId()));
                if (anyMatch) {
                    return usersMap.get(userId);
                }
            }
        }
        return null;
    }

    /**
     * Relabels every device in batches of 1,000 and keeps the input order. For example, 2,500
     * devices are processed as 1,000, 1,000 and 500.
     */
    public Collection<Ccm.Device> updateDeviceLabel(final Collection<Ccm.Device> deviceCollection) {
        final Iterable<List<Ccm.Device>> partition = Iterables.partition(deviceCollection, 1_000);
        final List<Ccm.Device> deviceList = new ArrayList<>();
        partition.forEach(devices -> {
            final Collection<Ccm.Device> devicesWithIp = devices.stream()
                    .map(this::updateDeviceLabel)
                    .collect(Collectors.toList());
            deviceList.addAll(devicesWithIp);
        });
        return deviceList;
    }

    /**
     * The label extractor updates the display name on a builder copy, and only the rebuilt copy
     * carries the new label.
     */
    public Ccm.Device updateDeviceLabel(final Ccm.Device device) {
        return ciscoDeviceLabeling.updateDisplayName(device.toBuilder()).build();
    }

    public Ccm.Device updateDeviceOnlineStatus(final Map<String, Boolean> deviceStatuses,
                                               final Ccm.Device device,
                                               final boolean isOnline) {
        // Records the status in the caller's map before applying it, so later calls to the
        // two-argument overload see the new value.
        deviceStatuses.put(device.getName(), isOnline);
        return updateDeviceOnlineStatus(deviceStatuses, device);
    }

    /**
     * Writes the device's status into its detail map under "isOnline". A device missing from the
     * status map is stored as "false".
     */
    public Ccm.Device updateDeviceOnlineStatus(final Map<String, Boolean> deviceStatuses, final Ccm.Device device) {
        final Boolean isOnline = deviceStatuses.get(device.getName());
        final Ccm.Device.Builder deviceBuilder = device.toBuilder();
        // The existing details are copied first so that putAll keeps every other entry and only
        // replaces the "isOnline" value.
        final Map<String, String> deviceDetailMapMap = new HashMap<>(deviceBuilder.getDeviceDetailMapMap());
        deviceDetailMapMap.put("isOnline", Objects.nonNull(isOnline) ? isOnline.toString() : "false");
        return deviceBuilder
                .putAllDeviceDetailMap(deviceDetailMapMap)
                .build();
    }

}
