/*
 * Builds phone-system adapters according to which property-name prefixes appear in the application
 * config, then calls initializePs on each one with the config properties. Every detected type is
 * mapped to one shared collection, filled in the order UCM, Finesse, Avaya, Bluewave, Genesys, so
 * each key lists all the adapters. An empty file name gives a demo PBX. When no prefix matches,
 * the result is an empty map with an error logged, and PhoneSystemManager then falls back to a
 * demo system.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoUcceAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoUccxAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.adapter.CiscoUcmAdapter;
import com.evbenex.tcc.phonesystem.demopbx.DemoPhoneSystem;
import com.evbenex.tcc.phonesystem.genesys.GenesysAdapter;
import com.evbenex.tcc.phonesystem.ipcbluewave.BluewaveAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneSystemsInitializer {
    private static final Logger logger = LoggerFactory.getLogger(PhoneSystemsInitializer.class);

    /**
     * The file name is used only for the emptiness check; detection reads appConfig's property
     * names.
     */
    public static HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> createPhoneSystemsFromConfig(String filename) {
        final HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap = new HashMap<>();
        final Collection<PhoneSystem> phoneSystems = new ArrayList<>();

        if (StringUtils.isEmpty(filename)) {
            logger.warn("No Phone System configuration found. Initializing with Demo PBX");
            createDemoPbx(phoneSystemMap);

        } else {
            final Set<String> properties = PhoneSystemHelper.getPhoneSystemProperties();

            if (PhoneSystemHelper.isCiscoUcm(properties)) {
                final CiscoUcmAdapter ciscoUcmAdapter = new CiscoUcmAdapter();
                // The shared collection is put in the map before the adapter is added. Because the
                // map holds the same object, the later add shows up under this key and under every
                // other key.
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.CISCO_UCM, phoneSystems);
                phoneSystems.add(ciscoUcmAdapter);
            }

            CiscoFinesseAdapter ciscoFinesseAdapter = null;

            // Cisco Finesse: UCCE when a deployment type is configured, UCCX otherwise
            if (PhoneSystemHelper.isCiscoFinesse(properties)) {
                if (PhoneSystemHelper.isCiscoUcce(properties)) {
                    ciscoFinesseAdapter = new CiscoUcceAdapter();
                } else {
                    ciscoFinesseAdapter = new CiscoUccxAdapter();
                }
            }

            // This is non-null only when some property starts with "ciscofinesse".
            if (ciscoFinesseAdapter != null) {
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE, phoneSystems);
                phoneSystems.add(ciscoFinesseAdapter);
            }

            if (PhoneSystemHelper.isAvayaAes(properties)) {
                final AvayaAdapter adaptor = new AvayaAdapter();

                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.AVAYA_AES, phoneSystems);
                phoneSystems.add(adaptor);
            }

            if (PhoneSystemHelper.isBluewave(properties)) {
                final BluewaveAdapter bluewaveAdapter = new BluewaveAdapter();

                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.IPC_BLUEWAVE, phoneSystems);
                phoneSystems.add(bluewaveAdapter);
            }

            if (PhoneSystemHelper.isGenesys(properties)) {
                final GenesysAdapter adaptor = new GenesysAdapter();

                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.GENESYS, phoneSystems);
                phoneSystems.add(adaptor);
            }
        }

        // The map is returned empty rather than null.
        if (phoneSystemMap.isEmpty()) {
            logger.error("No supported Phone System found. Check the configuration.");
        }
        return phoneSystemMap;
    }

    /**
     * For example, with UCM and Avaya configured, two keys point at [ucm, avaya]. flatMap yields
     * four elements and distinct keeps two, which are initialized in that order with one
     * Properties snapshot.
     */
    public static void initPhoneSystemsFromConfig(HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemsMap) {
        final Properties config = MainVerticle.appConfig.toProperties();
        // The keys share one collection, so each adapter is taken once.
        phoneSystemsMap.values().stream().flatMap(Collection::stream).distinct()
                .forEach(phoneSystem -> phoneSystem.initializePs(config));
    }

    private static void createDemoPbx(HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap) {
        // The demo path uses its own new list, holding only the demo system.
        PhoneSystem demoPbx = new DemoPhoneSystem();
        Collection<PhoneSystem> phoneSystems = new ArrayList<>();
        phoneSystems.add(demoPbx);
        phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.DEMO_PBX, phoneSystems);
    }
}
