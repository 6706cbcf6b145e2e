/*
 * Rewrites config.properties one key at a time through Commons Configuration's layout, which loads
 * the file's comments and order and writes them back around the changed value.
 */
package com.evbenex.tcc.config;

import com.evbenex.tcc.setup.ConfigProperty;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets one property in config.properties, keeping the rest of the file and its comments.
 * ConfigMonitor then sees the change and applies it.
 */
public class ConfigurationWriter {
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationWriter.class);
    private static final String CONFIG_PROPERTIES = "config.properties";

    /**
     * Static and synchronized, so two writes within this JVM never read and rewrite the file at
     * the same time and lose one another's change.
     */
    public static synchronized void writeToFile(ConfigProperty property) {
        File file = PropertiesLoader.getConfigPropertiesFile(CONFIG_PROPERTIES);
        logger.info("Writing property {} to {}", property.getName(), file);
        try {
            PropertiesConfiguration config = new PropertiesConfiguration();
            PropertiesConfigurationLayout layout = config.getLayout();
            try (Reader reader = new FileReader(file)) {
                layout.load(config, reader);
            }
            // Replaces the key's value if the key is present, and otherwise adds the key.
            config.setProperty(property.getName(), property.getValue());
            try (Writer writer = new FileWriter(file)) {
                layout.save(config, writer);
            }
        } catch (Exception e) {
            // Any read or write failure surfaces as IllegalStateException naming the property and
            // the file.
            throw new IllegalStateException(String.format("Failed to write property %s to %s", property.getName(), file), e);
        }
    }
}
