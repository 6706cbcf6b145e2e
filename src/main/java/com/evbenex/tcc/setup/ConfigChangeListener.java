/*
 * Callback that receives the reloaded application configuration after the config file changes.
 */
package com.evbenex.tcc.setup;

import com.evbenex.tcc.config.ConfigurationHolder;

/**
 * Told by ConfigMonitor when config.properties has changed, with the new application config.
 */
public interface ConfigChangeListener {

    void onConfigChange(ConfigurationHolder appConfig);
}
