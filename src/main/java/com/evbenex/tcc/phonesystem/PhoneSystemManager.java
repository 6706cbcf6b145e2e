/*
 * Singleton that holds the configured phone systems, the event queue, and the user and extension
 * lookups. createAndStart builds adapters from config and then initializes them. It then takes the
 * first configured system and builds the organization mapper and the extension maps from that
 * system's users. Producers call addToQueue and consumers call getFromQueue, which blocks. Until
 * startPhoneSystem runs, orgMapper is a demo-PBX mapper and the extension maps are empty.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.OrganizationAffiliationConfigParser;
import com.evbenex.tcc.manager.mapper.OrganizationMapper;
import com.evbenex.tcc.phonesystem.demopbx.DemoPhoneSystem;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneSystemManager {
    private static final Logger logger = LoggerFactory.getLogger(PhoneSystemManager.class);

    private static PhoneSystemManager inst;
    // Set to default value of Demo PBX
    private OrganizationMapper orgMapper = new OrganizationMapper(PhoneSystem.PHONE_SYSTEM.DEMO_PBX);
    /**
     * Static, so it is shared across instances; createPhoneSystem replaces it as a whole.
     */
    private static HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap = new HashMap<>();
    /**
     * The queue is unbounded, so add never blocks, while take waits until an event arrives.
     */
    private final LinkedBlockingQueue<PSEvent> queue = new LinkedBlockingQueue<>();

    /**
     * Creation must come first, because startPhoneSystem reads the map that createPhoneSystem
     * builds.
     */
    public void createAndStart() {
        createPhoneSystem();
        startPhoneSystem();
    }

    public void createPhoneSystem() {
        phoneSystemMap = new HashMap<>();
        // The initializer uses the file name only to check that it is not empty; the settings
        // themselves come from appConfig.
        phoneSystemMap = PhoneSystemsInitializer.createPhoneSystemsFromConfig("config.properties");
    }

    public void startPhoneSystem() {
        if (phoneSystemMap == null) { return; }
        PhoneSystemsInitializer.initPhoneSystemsFromConfig(phoneSystemMap);
        // If the map is empty, this call registers and returns a DemoPhoneSystem.
        final PhoneSystem<?> phoneSystem = getConfiguredPhoneSystems();
        final Collection<Ccm.User> users = phoneSystem.getPsUsers();
        initOrgMapper(phoneSystem.getType(), users);
        initExtensionUserMap(users);
    }

    /* Adds the extension-user mappings of the given user and refreshes its organization mapping. */
    public void refreshUserMappings(final Ccm.User user) {
        // Entries are added or overwritten, never removed, so extensions the user no longer has
        // stay mapped. For a user "alice" with extensions 1001 and 1002, both numbers map to
        // alice, and alice maps to 1002, the last one.
        final Collection<Ccm.Extension> extensions = user.getExtensionsList();
        for (Ccm.Extension extension : extensions) {
            extensionUserMap.put(extension.getNumber(), user);
            userExtensionMap.put(user.getUsername(), extension.getNumber());
        }
        orgMapper.refreshOrgMapping(user);
    }
	
	/* Builds the extension-user and user-extension associations for all users. */
    private void initExtensionUserMap(final Collection<Ccm.User> users) {
        // An extension shared by two users ends up mapped to the user processed later.
        for (Ccm.User user : users) {
            for (Ccm.Extension extension : user.getExtensionsList()) {
                extensionUserMap.put(extension.getNumber(), user);
                userExtensionMap.put(user.getUsername(), extension.getNumber());
            }
        }
    }

    private void initOrgMapper(final PhoneSystem.PHONE_SYSTEM pbx, final Collection<Ccm.User> users) {
        // The organization config maps are refreshed before the new mapper builds its mappings
        // from them.
        OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, pbx);

        this.orgMapper = new OrganizationMapper(pbx);
        orgMapper.refreshOrgMappings(users);
    }

    /**
     * synchronized makes concurrent first calls create only one instance.
     */
    public static synchronized PhoneSystemManager getInstance() {
        if (inst == null) {
            inst = new PhoneSystemManager();
        }
        return inst;
    }

    public OrganizationMapper getOrgMapper() {
        return orgMapper;
    }

    public PhoneSystem getConfiguredPhoneSystems() {
        // HashMap key order is not defined. But every key produced by PhoneSystemsInitializer
        // points at the same collection, so the result is always the first adapter added, in the
        // order UCM, Finesse, Avaya, Bluewave, Genesys.
        if (!phoneSystemMap.isEmpty()) {
            // Only the first configured phone system is used.
            for (PhoneSystem.PHONE_SYSTEM key : phoneSystemMap.keySet()) {
                final Collection<PhoneSystem> phoneSystems = phoneSystemMap.get(key);
                if (phoneSystems != null && !phoneSystems.isEmpty()) {
                    return phoneSystems.iterator().next();
                }
            }
            logger.error("Failed to find any Phone System in the config.");
        }
        logger.warn("Initializing with a Demo PBX as there are no Phone Systems Configured.");

        // Storing the demo system in the map makes later calls return this same instance.
        final PhoneSystem demoPhoneSystem = new DemoPhoneSystem();
        phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.DEMO_PBX,  Arrays.asList(demoPhoneSystem));
        return demoPhoneSystem;
    }

    public void addToQueue(final PSEvent event) {
        logger.info("Adding new Event to the Queue: {}", event);
        queue.add(event);
    }

    public PSEvent getFromQueue() {
        logger.trace("Retrieving event from Queue");
        try {
            // If the thread is interrupted while waiting, the method logs and returns null, so
            // callers must handle null.
            final PSEvent event = queue.take();
            // The delay is the event's age in milliseconds: created at 1000 and taken at 1250
            // gives 250.
            final long delay = System.currentTimeMillis() - event.getCreatedTs();
            logger.info("Retrieved {} from TCC queue event delay: {} ms", event, delay);
            return event;
        } catch (InterruptedException e) {
            logger.error("InterruptedException while taking from queue`.");
        }

        return null;
    }

    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Reinitializes with the current appConfig properties. On success, it refreshes the
     * organization config maps and the existing mapper, but leaves the extension maps as they are.
     */
    public boolean reinitialize() {
        final PhoneSystem ps = getConfiguredPhoneSystems(); // use first (or only) configured Phone System
        boolean status = ps.reinitializePs(MainVerticle.appConfig.toProperties());

        if (status) {
            final Collection<Ccm.User> users = ps.getPsUsers();
            OrganizationAffiliationConfigParser.refreshOrganizationConfigMaps(users, ps.getType());
            orgMapper.refreshOrgMappings(users);
        }

        return status;
    }

    // key - extension number; value - user owning the extension
    private final HashMap<String, Ccm.User> extensionUserMap = new HashMap<>();

    // key - username; value - extension mapped to username
    private final HashMap<String, String> userExtensionMap = new HashMap<>();

    /**
     * Returns the live map itself, so callers see later updates and can change it.
     */
    public HashMap<String, Ccm.User> getExtensionUserMap() {
        return extensionUserMap;
    }

    public String getExtensionByUsername(String username) {
        return userExtensionMap.get(username);
    }

    /**
     * Reports only that the singleton exists, not that any phone system has started.
     */
    public static boolean isPhoneSystemSafeToUse() {
        return inst != null;
    }
}
