/*
 * Loads config.properties from the location PropertiesLoader resolves and turns every property
 * into an entry of the Ccm.TccInfo properties map. toTypedValue gives each entry its type.
 */
package com.evbenex.tcc.setup;

import com.evbenex.tcc.config.PropertiesLoader;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads config.properties for the cloud (CmdGetTCCConfig). Whole numbers go as INT, all else as
 * STRING.
 */
public class PropertiesManager {
    private static final String CONFIG_PROPERTIES = "config.properties";

    public static Ccm.TccInfo getConfigPropertiesInCcmFormat() throws IOException {
        File file = PropertiesLoader.getConfigPropertiesFile(CONFIG_PROPERTIES);
        Properties properties = new Properties();
        // try-with-resources closes the stream even if load fails; a missing file throws
        // FileNotFoundException, an IOException, to the caller.
        try (InputStream inputStream = new FileInputStream(file)) {
            properties.load(inputStream);
        }

        Ccm.TccInfo.Builder tccInfo = Ccm.TccInfo.newBuilder();
        for (String name : properties.stringPropertyNames()) {
            tccInfo.putProperties(name, toTypedValue(properties.getProperty(name)));
        }
        return tccInfo.build();
    }

    /**
     * Whitespace is trimmed only for the number test. " 42 " becomes INT 42, while "3.5", "true"
     * or a value beyond int range such as "3000000000" fail parseInt and stay STRING with the text
     * untouched.
     */
    private static Ccm.TypedValue toTypedValue(String value) {
        try {
            return Ccm.TypedValue.newBuilder()
                    .setType(Ccm.TypedValue.Type.INT)
                    .setIntValue(Integer.parseInt(value.trim()))
                    .build();
        } catch (NumberFormatException e) {
            return Ccm.TypedValue.newBuilder()
                    .setType(Ccm.TypedValue.Type.STRING)
                    .setStringValue(value)
                    .build();
        }
    }
}
