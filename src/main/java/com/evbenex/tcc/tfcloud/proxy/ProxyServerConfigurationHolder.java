/*
 * Reads proxy and custom header settings from MainVerticle.appConfig each time it is asked, so
 * config changes reach clients built afterwards. getProxyServers gives the list that
 * TfHttpClientBuilder draws its proxy from.
 */
package com.evbenex.tcc.tfcloud.proxy;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.ConfigurationHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Proxy and extra headers for the connections to the cloud, read from the app config on each call:
 * app.proxy.host, app.proxy.port (default 8080), app.proxy.username, app.proxy.password, and one
 * header for each app.custom.header.NAME key.
 */
public class ProxyServerConfigurationHolder {
    private static final String PROXY_HOST = "app.proxy.host";
    private static final String PROXY_PORT = "app.proxy.port";
    private static final String PROXY_USERNAME = "app.proxy.username";
    private static final String PROXY_PASSWORD = "app.proxy.password";
    private static final String CUSTOM_HEADER_PREFIX = "app.custom.header.";

    public static Collection<ProxyServer> getProxyServers() {
        ConfigurationHolder config = MainVerticle.appConfig;
        // The list holds at most one proxy. An absent or empty app.proxy.host gives an empty list,
        // and then no other proxy key is read.
        List<ProxyServer> proxyServers = new ArrayList<>();
        String host = config.getString(PROXY_HOST);
        if (StringUtils.isNotEmpty(host)) {
            proxyServers.add(new ProxyServer(host,
                    config.getInt(PROXY_PORT, 8080),
                    config.getString(PROXY_USERNAME),
                    config.getString(PROXY_PASSWORD)));
        }
        return proxyServers;
    }

    public static Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Walks the top-level keys of the inner config, so custom headers must be stored as flat
        // dotted keys.
        for (String key : MainVerticle.appConfig.getInnerConfig().fieldNames()) {
            // A key equal to the bare prefix is skipped; app.custom.header.X-Org=abc becomes the
            // header X-Org: abc.
            if (key.startsWith(CUSTOM_HEADER_PREFIX) && key.length() > CUSTOM_HEADER_PREFIX.length()) {
                headers.put(key.substring(CUSTOM_HEADER_PREFIX.length()), MainVerticle.appConfig.getString(key));
            }
        }
        return headers;
    }
}
