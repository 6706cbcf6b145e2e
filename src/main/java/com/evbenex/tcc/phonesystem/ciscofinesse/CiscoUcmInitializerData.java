/*
 * Holds the configuration, validator, executor, runnable factory and proxy settings that
 * CiscoUcmInitializer reads while building the Cisco UCM module, plus a fixed default AXL version
 * string. All references are final and set once in the constructor.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.phonesystem.utils.ICreateRunnable;
import com.evbenex.tcc.phonesystem.utils.PhoneSystemExecutorService;

public class CiscoUcmInitializerData {

    /**
     * Fixed per-instance value with no setter; getDefaultAxlVersion always returns it.
     */
    private final String DEFAULT_AXL_VERSION = "11.5";

    private final CiscoFinesseConfig config;
    private final CiscoFinesseConfigValidator validator;
    private final PhoneSystemExecutorService executorService;
    private final ICreateRunnable runnableFactory;
    private final ProxyData proxyData;

    /**
     * Stores each argument by reference without null checks. CiscoUcmInitializer calls
     * getValidator, getConfig, getProxyData, getExecutorService and getRunnableFactory on the
     * result.
     */
    public CiscoUcmInitializerData(final CiscoFinesseConfig config,
                                   final CiscoFinesseConfigValidator validator,
                                   final PhoneSystemExecutorService executorService,
                                   final ICreateRunnable runnableFactory,
                                   final ProxyData proxyData) {
        this.config = config;
        this.validator = validator;
        this.executorService = executorService;
        this.runnableFactory = runnableFactory;
        this.proxyData = proxyData;
    }

    public String getDefaultAxlVersion() {
        return DEFAULT_AXL_VERSION;
    }

    public CiscoFinesseConfig getConfig() {
        return config;
    }

    public CiscoFinesseConfigValidator getValidator() {
        return validator;
    }

    public PhoneSystemExecutorService getExecutorService() {
        return executorService;
    }

    public ICreateRunnable getRunnableFactory() {
        return runnableFactory;
    }

    public ProxyData getProxyData() {
        return proxyData;
    }
}
