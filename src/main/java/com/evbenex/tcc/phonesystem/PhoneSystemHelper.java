/*
 * Detects which phone systems are configured by checking whether any config property name starts
 * with a given prefix. getPhoneSystemProperties takes the property names from the application
 * config, and each predicate scans that set.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.MainVerticle;

import java.util.Properties;
import java.util.Set;

public class PhoneSystemHelper {

    public static Set<String> getPhoneSystemProperties() {
        // MainVerticle.appConfig must be set before this is called.
        final Properties config = MainVerticle.appConfig.toProperties();
        return config.stringPropertyNames();
    }

    /**
     * State support is reported only when some property starts with "avayaaes".
     */
    public static boolean isPhoneSystemStateSupported(Set<String> properties) {
        return isAvayaAes(properties);
    }


    public static boolean isAvayaAes(Set<String> properties) {
        return propertiesContains(properties, "avayaaes");
    }

    public static boolean isCiscoUcm(Set<String> properties) {
        return propertiesContains(properties, "ciscoucm");
    }

    public static boolean isBluewave(Set<String> propertyNames) {
        return PhoneSystemHelper.propertiesContains(propertyNames, "bluewave");
    }

    public static boolean isCiscoFinesse(Set<String> properties) {
        return propertiesContains(properties, "ciscofinesse");
    }

    /**
     * This prefix lies under "ciscofinesse", so a true result here implies isCiscoFinesse is also
     * true.
     */
    public static boolean isCiscoUcce(Set<String> properties) {
        return propertiesContains(properties, "ciscofinesse.server.deploymenttype");
    }

    public static boolean isGenesys(Set<String> propertyNames) {
        return propertiesContains(propertyNames, "genesys");
    }

    /**
     * The match is a case-sensitive prefix test, so "ciscoucm.host" matches "ciscoucm". A null set
     * gives false.
     */
    private static boolean propertiesContains(Set<String> properties, String pbxName) {
        if (properties != null) {
            for (String property : properties) {
                if (property.startsWith(pbxName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
