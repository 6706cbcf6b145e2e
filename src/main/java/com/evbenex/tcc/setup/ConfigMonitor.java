/*
 * Watches config.properties and, after each change, rebuilds the application configuration and
 * notifies listeners. monitor must run first. It records the full current config, the values read
 * from the file, and as "system" values every config key the file lacks, then starts a poller on
 * the file's directory. When the file changes, the listener rereads it and lays the recorded
 * system values over it. It then stores the result as the config snapshot and calls the phone
 * number formatter and then the configured phone system. The system values are captured only once,
 * in monitor.
 */
package com.evbenex.tcc.setup;

import com.google.common.collect.Maps;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.config.PropertiesLoader;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMonitor {
    private static final Logger logger = LoggerFactory.getLogger(ConfigMonitor.class);
    private static final String CONFIG_PROPERTIES = "config.properties";
    private static final String CONFIG = "config";
    /**
     * Poll period, in milliseconds, of the file monitor thread.
     */
    private static final long TIME_INTERVAL = 500;

    private List<ConfigChangeListener> configChangeListeners;
    private Properties allProperties;
    private Properties fileProperties;
    private Properties systemProperties;
    private File file;

    public void monitor() {
        logger.info("Start monitoring configuration file");
        file = PropertiesLoader.getConfigPropertiesFile(CONFIG_PROPERTIES);
        // Without the file nothing is watched and the fields stay null, so no change handling is
        // ever set up.
        if (!file.exists()) {
            logger.error("File: {} not found and will not be monitored", CONFIG_PROPERTIES);
            return;
        }
        logger.info("File: {} was found.", CONFIG_PROPERTIES);

        // Any failure in these steps is logged by message only and leaves no monitor running.
        try {
            allProperties = MainVerticle.appConfig.toProperties();
            fileProperties = fileProperties(file);
            systemProperties = systemProperties();
            configChangeListeners = configChangeListeners();
            startMonitor(file, createListener());
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
    }

    private Properties fileProperties(File file) throws Exception {
        PropertiesConfiguration config = new PropertiesConfiguration();
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        Properties properties = new Properties();

        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            // wait till the BufferedReader is ready, unless the file is empty
            while (!bufferedReader.ready() && file.length() > 0) {
                Thread.sleep(10);
            }

            // Values are copied as getProperty returns them, so they are not guaranteed to be
            // Strings.
            layout.load(config, bufferedReader); // comments are lost now

            Iterator<String> keys = config.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = config.getProperty(key);
                properties.put(key, value);
            }

            return properties;
        } catch (ConfigurationException e) {
            throw new ConfigurationException(String.format("Failed to load configuration file %s", CONFIG_PROPERTIES));
        } catch (SecurityException e) {
            throw new SecurityException(String.format("Access denied to the file %s", CONFIG_PROPERTIES));
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException(String.format("File %s not found", CONFIG_PROPERTIES));
        }
    }

    private Properties systemProperties() {
        Set<String> allPropertyKeys = allProperties.stringPropertyNames();
        // Example: config keys {a, b, c} with a file holding {a, b} give system properties {c}.
        Map<String, String> systemPropertyMap =
                allPropertyKeys.stream()
                        .filter(key -> !fileProperties.containsKey(key))
                        .collect(
                                Collectors.toMap(
                                        key -> key, key -> allProperties.getProperty(key)));
        Properties systemProperties = new Properties();
        systemProperties.putAll(systemPropertyMap);
        return systemProperties;
    }

    private List<ConfigChangeListener> configChangeListeners() {
        return Arrays.asList(PhoneNumberFormatter.instance,
                PhoneSystemManager.getInstance().getConfiguredPhoneSystems());
    }

    protected void startMonitor(File file, FileAlterationListenerAdaptor listener) throws Exception {
        IOFileFilter fileFilter = FileFilterUtils.nameFileFilter(CONFIG_PROPERTIES);
        FileAlterationObserver observer =
                new FileAlterationObserver(file.getParentFile().getPath(), fileFilter);
        FileAlterationMonitor monitor = new FileAlterationMonitor(TIME_INTERVAL);
        observer.addListener(listener);
        monitor.addObserver(observer);
        monitor.start();
    }

    private FileAlterationListenerAdaptor createListener() {
        return new FileAlterationListenerAdaptor() {
            @Override
            public void onFileChange(File changedFile) {
                logger.info("ConfigMonitor onFileChange triggered! For file: {}", changedFile.getName());
                try {
                    // Checks the name again before reloading. A failure in any of the three steps
                    // is logged, and the steps after it do not run.
                    if (changedFile.getName().equals(file.getName())) {
                        Map<String, Object> newPropertiesMap = prepareConfiguration();
                        updateConfiguration(newPropertiesMap);
                        onConfigChange();
                    }
                } catch (Exception e) {
                    logger.error("Unable to overwrite configuration file", e);
                }
            }
        };
    }

    private Map<String, Object> prepareConfiguration() throws Exception {
        logConfig("Old configuration: ");
        Properties newFileProperties = fileProperties(file);
        // System values overwrite file values with the same key. Continuing the example, if the
        // file now holds {a, b, c=2}, c keeps its recorded system value.
        newFileProperties.putAll(toMap(systemProperties));

        return toMap(newFileProperties);
    }

    protected void updateConfiguration(Map<String, Object> allPropertiesMap) {
        // The whole merged map becomes one JSON string, stored under the "config" key of the
        // snapshot.
        String jsonAsString = new JsonObject(allPropertiesMap).toString();
        Map<String, Object> snapshotMap = Collections.singletonMap(CONFIG, jsonAsString);
        MainVerticle.appConfig.setSnapshot(snapshotMap);
        logConfig("New configuration: ");
    }

    protected void onConfigChange() {
        logger.info("on Config Change");
        ConfigurationHolder appConfig = MainVerticle.appConfig;
        // Listeners receive the holder after the new snapshot is set. allProperties is refreshed
        // afterwards, but systemProperties is not recomputed.
        configChangeListeners.forEach(c -> c.onConfigChange(appConfig));
        allProperties = appConfig.toProperties();
    }

    private void logConfig(String text) {
        logger.info(text + MainVerticle.appConfig);
    }

    private Map<String, Object> toMap(Properties properties) {
        // Copies the Guava view into a mutable HashMap; the raw cast changes the value type from
        // String to Object.
        return new HashMap<String, Object>((Map) Maps.fromProperties(properties));
    }
}
