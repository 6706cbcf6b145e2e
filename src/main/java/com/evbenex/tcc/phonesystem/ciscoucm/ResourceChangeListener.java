/*
 * Keeps Cisco UCM extensions and their devices in step with the phone-system event listener. A
 * single-thread scheduler runs the sync task on a fixed period: it downloads all devices, labels
 * and filters them, groups them by extension number, and emits one EXTENSION SET event for each
 * extension the JTAPI side knows. Outside the schedule, callers can rebuild the per-extension
 * device lists for given extensions, or announce a device whose CTI permission changed as a DEVICE
 * ADDED event. The user, device and status caches are replaced as a whole by init, which the
 * constructor calls with an empty list, so the maps are never null.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlClient;
import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlUserRetriever;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.User;

import io.vertx.core.impl.ConcurrentHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceChangeListener {

    private static final Logger logger = LoggerFactory.getLogger(ResourceChangeListener.class);

    private final ScheduledExecutorService scheduler;

    private final Runnable syncTask;

    private final PSEventListener psEventListener;

    private final ResourceChangeService resourceChangeService;

    private final CiscoUcmConfig config;

    /**
     * Supplied by the caller and read on every sync; extensions missing from it never produce SET
     * events.
     */
    private final Set<String> availableExtensionsFromJtapi;

    // user_device mapping on the current server
    protected Map<String, User> usersMap;

    /**
     * Keyed by user id; handed to resourceChangeService for user lookup together with usersMap.
     */
    protected Map<String, Collection<Device>> usersDeviceMap;

    /**
     * Queried by device name in deviceChangeCTIPermission before falling back to a server lookup.
     */
    protected Map<String, Device> deviceMap;

    /**
     * Concurrent because the scheduler thread and callers of run or deviceChangeCTIPermission may
     * pass it to updateDeviceOnlineStatus at the same time.
     */
    protected Map<String, Boolean> deviceStatuses;

    protected Set<String> allExtensionsSet;

    protected CiscoUcmInternalNumbersCollector extensionsCollector;

    public ResourceChangeListener(AxlClient axlClient, AxlUserRetriever axlUserRetriever, PSEventListener psEventListener, CiscoDeviceLabelExtractor ciscoDeviceLabeling, CiscoUcmConfig ciscoUcmConfig, Set<String> availableExtensionsFromJtapi) {
        this.availableExtensionsFromJtapi = availableExtensionsFromJtapi;
        this.resourceChangeService = new ResourceChangeService(axlClient, axlUserRetriever, ciscoDeviceLabeling, ciscoUcmConfig);
        this.psEventListener = psEventListener;
        // One thread, so scheduled sync runs never overlap each other; a direct call to run can
        // still overlap with one.
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.syncTask = createSyncTask();
        extensionsCollector = new CiscoUcmInternalNumbersCollector();
        config = ciscoUcmConfig;
        init(Collections.emptyList());
    }

    public void init(Collection<User> userCollection) {
        // Collectors.toMap throws IllegalStateException if two users share an id, and a null id or
        // device list fails as well.
        usersMap = userCollection.stream().collect(Collectors.toMap(User::getId, user -> user));
        usersDeviceMap = userCollection.stream().collect(Collectors.toMap(User::getId, User::getDevicesList));
        deviceMap = resourceChangeService.createDeviceMap(usersDeviceMap);
        // Status and extension caches are replaced too, so anything gathered earlier is dropped on
        // every init.
        deviceStatuses = new ConcurrentHashMap<>();
        allExtensionsSet = new ConcurrentHashSet<>();
    }

    public ScheduledFuture<?> start() {
        logger.info("Starting Resource Change Listener for Cisco UCM");
        // Both values are in seconds: by default the first sync starts after one second and
        // repeats daily. Each call schedules one more periodic task, and after stop the scheduler
        // rejects new ones.
        int initialDelay = MainVerticle.appConfig.getInt("ciscoucm.resource.listener.initial.delay", 1);
        int period = MainVerticle.appConfig.getInt("ciscoucm.resource.listener.period", 24 * 60 * 60); // 24 hours by default
        return scheduler.scheduleAtFixedRate(syncTask, initialDelay, period, TimeUnit.SECONDS);
    }

    public void stop() {
        logger.info("Stopping Resource Change Listener for Cisco UCM");
        scheduler.shutdown();
    }

    /**
     * Runs one sync on the caller's thread and blocks until it ends.
     */
    public void run() {
        logger.info("Running Resource Change Listener for Cisco UCM");
        syncTask.run();
    }

    private Runnable createSyncTask() {
        return () -> {
            try {
                // Numbers accumulate across runs; the set is emptied only by init.
                allExtensionsSet.addAll(retrieveAllCiscoInternalNumbers());

                logger.info("Downloading list of Cisco devices");
                Collection<Device> devices = resourceChangeService.getDevices();
                logger.info("Downloaded {} devices", devices.size());

                Map<String, List<Device>> extensionDeviceMapping = new HashMap<>();
                // Exclusion patterns use find, so a pattern matching any part of the display name
                // removes the device. Duplicate ids keep the first device seen, and extensions are
                // cleared and the online status refreshed before grouping.
                resourceChangeService.updateDeviceLabel(devices)
                        .stream()
                        .filter(device -> config.getExcludeDeviceNames().stream()
                            .noneMatch(pattern -> pattern.matcher(device.getDisplayName()).find()))
                        .collect(Collectors.toMap(Device::getId,p -> p,(p, q) -> p)).values()
                        .stream()
                        .map(resourceChangeService::clearDeviceExtensions)
                        .map(device -> resourceChangeService.updateDeviceOnlineStatus(deviceStatuses, device))
                        .forEach(device -> device.getExtensionsList()
                                .forEach(extension1 -> {
                                    Collection<Device> devicesForExtension = extensionDeviceMapping.computeIfAbsent(extension1.getNumber(), k -> new ArrayList<>());
                                    // A device listed twice under the same number is added only
                                    // once, checked by id.
                                    if(devicesForExtension.stream().noneMatch(deviceToCheck -> deviceToCheck.getId().equals(device.getId()))) {
                                        devicesForExtension.add(device);
                                    }
                                })      // Finally, we create a flattened group of Number and its associated devices
                );

                logger.info("Created {} extension - device associations", extensionDeviceMapping.size());
                for(Map.Entry<String, List<Device>> devicesForExtension : extensionDeviceMapping.entrySet()) {
                    String extensionNumber = devicesForExtension.getKey();
                    if(!availableExtensionsFromJtapi.contains(extensionNumber)) {
                        logger.info("Ignoring extension: {} because it doesn't belong to the CTI user", extensionNumber);
                        continue;
                    }

                    Map<Extension, List<Device>> extensionDevicesMap = new HashMap<>();
                    Extension extension = Extension.newBuilder().setNumber(extensionNumber).build();
                    extensionDevicesMap.put(extension, devicesForExtension.getValue());

                    ResourceChangeEvent extensionSetEvent = new ResourceChangeEvent.Builder(ResourceType.EXTENSION, ResourceAction.SET)
                            .withExtensionDevicesMap(extensionDevicesMap)
                            .build();
                    psEventListener.handleEvent(extensionSetEvent);
                }

                logger.info("Finished creating Extension SET events");
            } catch (Exception e) {
                logger.error("Failed to get Cisco devices",e);
            }


        };
    }

    /**
     * The "cti" detail is written as the text "true" or "false". The user may be null, and the
     * event is then sent without one.
     */
    public void deviceChangeCTIPermission(String deviceName, boolean hasCTIPermission) {
        Optional<Device> deviceOptional = Optional.ofNullable(deviceMap.get(deviceName));
        if(!deviceOptional.isPresent()) {
            deviceOptional = Optional.ofNullable(resourceChangeService.findDeviceByName(deviceName));
        }

        if(deviceOptional.isPresent()) {
            Device device = deviceOptional.get();
            device = resourceChangeService.updateDeviceOnlineStatus(deviceStatuses, device);
            Device.Builder builder = device.toBuilder();
            builder.putDeviceDetailMap("cti", String.valueOf(hasCTIPermission));
            sendEvent(builder.build(), resourceChangeService.findUser(usersDeviceMap, usersMap, device));
        } else {
            logger.error("Failed find device by name {}", deviceName);
        }
    }

    public void sendEvent(List<String> extensions, User user) throws Exception {
        ResourceChangeEvent resourceChangeEvent = createResourceChangeEventWithExtensionDevices(extensions, user);
        sendEvent(resourceChangeEvent);
    }

    private void sendEvent(Device device, User user) {
        ResourceChangeEvent resourceChangeEvent = createResourceChangeEventDeviceAdded(device, user);
        sendEvent(resourceChangeEvent);
    }

    private void sendEvent(ResourceChangeEvent resourceChangeEvent) {
        psEventListener.handleEvent(resourceChangeEvent);
    }

    protected ResourceChangeEvent createResourceChangeEventDeviceAdded(Device device, User user) {
        device = resourceChangeService.clearDeviceExtensions(device);
        ResourceChangeEvent resourceChangeEvent;
        if(user != null) {
            resourceChangeEvent = new ResourceChangeEvent.Builder(ResourceType.DEVICE, ResourceAction.ADDED)
                    .withUser(user)
                    .withDevice(device)
                    .build();
        } else {
            resourceChangeEvent = new ResourceChangeEvent.Builder(ResourceType.DEVICE, ResourceAction.ADDED)
                    .withDevice(device)
                    .build();
        }
        return resourceChangeEvent;
    }

    /**
     * The user must be non-null, since its username is read at once. The full device list is
     * downloaded on every call, and each requested extension gets its own list, empty when nothing
     * matches.
     */
    protected ResourceChangeEvent createResourceChangeEventWithExtensionDevices(List<String> extensions, User user) throws Exception {
        Map<Extension, List<Device>> extensionDevicesMap = new HashMap<>();

        Collection<Device> devicesCollection = resourceChangeService.getDevices();

        // Stays null when the username is empty, and the ownership filter then receives null.
        User userByUsername = null;
        if(StringUtils.isNotEmpty(user.getUsername())) {
            Collection<User> usersWithDevices = resourceChangeService.getUsersWithDevices();
            userByUsername = resourceChangeService.findUserByUsername(usersWithDevices, user.getUsername());
        }
        for(String extension : extensions) {
            Extension ccmExtension = Extension.newBuilder().setNumber(extension).build();
            // Copied to an effectively final local so the filter lambda can capture it.
            User finalUserByUsername = userByUsername;
            // Same label, exclusion and status steps as the scheduled sync, with duplicate ids
            // collapsed to the first device.
            List<Device> devices = new ArrayList<>(devicesCollection.stream()
                    .filter(device -> resourceChangeService.isDeviceAssociatedWithExtension(device, extension))
                    .filter(device -> resourceChangeService.isDeviceControlledByUserOrUserIsUndefined(finalUserByUsername, device))
                    .map(resourceChangeService::updateDeviceLabel)
                    .filter(device -> config.getExcludeDeviceNames().stream()
                            .noneMatch(pattern -> pattern.matcher(device.getDisplayName()).find()))
                    .map(device -> resourceChangeService.updateDeviceOnlineStatus(deviceStatuses, device))
                    .collect(Collectors.toMap(Device::getId, p -> p, (p, q) -> p)).values());
            extensionDevicesMap.put(ccmExtension, devices);
        }

        return new ResourceChangeEvent.Builder(ResourceType.EXTENSION, ResourceAction.SET)
               .withExtensionDevicesMap(extensionDevicesMap)
               .build();
    }

    /**
     * Any failure is logged and turned into an empty set, so the sync continues with its device
     * download.
     */
    public Set<String> retrieveAllCiscoInternalNumbers() {
        ConcurrentHashSet<String> extensionsStrings = new ConcurrentHashSet<>();
        try{
            Set<Extension> extensions = resourceChangeService.getExtensions();
            return extensionsCollector.getAllCiscoInternalNumbers(extensions);
        } catch (Exception ex) {
            logger.info("Exception occurred when trying to get extensions from Cisco UCM server: {}", ex.getMessage());
            return extensionsStrings;
        }
    }

    /**
     * Returns the live set itself, so later syncs keep changing what the caller holds.
     */
    public Set<String> getAllExtensionsSet() {
        return allExtensionsSet;
    }

}
