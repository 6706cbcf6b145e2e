/*
 * Builds the map of phone-system adapters the application runs with. When the given file name is
 * null or empty, it falls back to a single demo PBX. Otherwise it reads the application config as
 * Properties and creates and initializes an adapter for each supported vendor that has at least
 * one property name starting with that vendor's prefix. The file name is only tested for
 * emptiness; the settings come from MainVerticle.appConfig. Several vendors can be detected
 * together, and an empty result is logged as an error but still returned.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscoucm.CiscoUcmAdapter;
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

public class PSConfigReader {

    private static final Logger logger = LoggerFactory.getLogger(PSConfigReader.class);

    public static HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> readConfigFile(String filename){

        HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap = new HashMap<>();
        // Every vendor entry added in the else branch maps to this one list. With both ciscoucm.*
        // and genesys.* keys present, the CISCO_UCM and GENESYS entries each hold both adapters.
        Collection<PhoneSystem> phoneSystems = new ArrayList<>();

        if (StringUtils.isEmpty(filename)) {  // no config file found
            logger.warn("No Phone System configuration found. Initializing with Demo PBX");
            initDemoPbx(phoneSystemMap);
        } else {

            Properties config = MainVerticle.appConfig.toProperties();
            // Only the key names are used for vendor detection, while each adapter's initializePs
            // receives the full Properties object.
            Set<String> properties = config.stringPropertyNames();

            // check which PABX is set in config file and then instantiate the respective phoneSystem class
            if (isCiscoUcm(properties)) {
                CiscoUcmAdapter ciscoUcmAdapter = new CiscoUcmAdapter();
                ciscoUcmAdapter.initializePs(config);
                // Putting the list in the map before adding the adapter still works, because the
                // map holds the list reference and later adds show through it.
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.CISCO_UCM, phoneSystems);
                phoneSystems.add(ciscoUcmAdapter);
            }

            if (isCiscoFinesse(properties)) {
                CiscoFinesseAdapter ciscoFinesseAdapter = new CiscoFinesseAdapter();
                ciscoFinesseAdapter.initializePs(config);
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE, phoneSystems);
                phoneSystems.add(ciscoFinesseAdapter);
            }

            if (isAvayaAes(properties)) {
                AvayaAdapter adaptor = new AvayaAdapter();
                adaptor.initializePs(config);
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.AVAYA_AES, phoneSystems);
                phoneSystems.add(adaptor);
            }

            if (isBluewave(properties)) {
                BluewaveAdapter bluewaveAdapter = new BluewaveAdapter();
                bluewaveAdapter.initializePs(config);
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.IPC_BLUEWAVE, phoneSystems);
                phoneSystems.add(bluewaveAdapter);
            }

            if (isGenesys(properties)) {
                GenesysAdapter adaptor = new GenesysAdapter();
                adaptor.initializePs(config);
                phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.GENESYS, phoneSystems);
                phoneSystems.add(adaptor);
            }
        }

        // The map can be empty only when a file name was given but no key matched a vendor prefix,
        // since the demo branch always adds an entry.
        if (phoneSystemMap.isEmpty()) {
            logger.error("No supported Phone System found. Check the configuration.");
        }

        return phoneSystemMap;

    }

    /**
     * The demo entry gets its own new list, separate from the vendor branch's list.
     */
    private static void initDemoPbx(HashMap<PhoneSystem.PHONE_SYSTEM, Collection<PhoneSystem>> phoneSystemMap) {
        PhoneSystem demoPbx = new DemoPhoneSystem();
        Collection<PhoneSystem> phoneSystems = new ArrayList<>();
        phoneSystems.add(demoPbx);
        phoneSystemMap.put(PhoneSystem.PHONE_SYSTEM.DEMO_PBX, phoneSystems);
    }

    /**
     * This is a case-sensitive prefix test on key names. With pbxName "ciscoucm", the key
     * "ciscoucm.host" matches, and so does "ciscoucmx". A null set counts as no match.
     */
    private static boolean isPropertiesContains(Set<String> properties, String pbxName) {
        if (properties != null) {
            for (String property : properties) {
                if (property.startsWith(pbxName)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isAvayaAes(Set<String> properties) {
        return isPropertiesContains(properties, "avayaaes");
    }

    private static boolean isCiscoUcm(Set<String> properties) {
        return isPropertiesContains(properties, "ciscoucm");
    }

    private static boolean isBluewave(Set<String> propertyNames) {
        return isPropertiesContains(propertyNames, "bluewave");
    }

    private static boolean isCiscoFinesse(Set<String> properties) {
        return isPropertiesContains(properties, "ciscofinesse");
    }

    private static boolean isGenesys(Set<String> propertyNames) {
        return isPropertiesContains(propertyNames, "genesys");
    }

}
