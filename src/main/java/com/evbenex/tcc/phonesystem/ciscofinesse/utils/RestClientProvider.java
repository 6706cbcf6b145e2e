/*
 * Picks the REST client type for a host from the static CiscoFinesseAdapter.environmentVersion,
 * which is read again on every call. That field must be set before either method runs, because
 * startsWith on a null string throws NullPointerException.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.utils;

import com.evbenex.tcc.phonesystem.ciscofinesse.FinesseEnvironmentVersion;
import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.RestClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.UcceRestClient;
import com.evbenex.tcc.tfcloud.Ccm;

public class RestClientProvider {

    public RestClient getRestClient(String currentHost, ProxyData proxyData) {
        // This is a prefix match, so any version string that begins with the UCCE environment name
        // selects UcceRestClient, and every other value falls back to the plain RestClient.
        if (CiscoFinesseAdapter.environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName())) {
            return new UcceRestClient(currentHost, proxyData);
        } else {
            return new RestClient(currentHost, proxyData);
        }
    }

    /**
     * This overload uses the same selection rule and also passes an admin user into the client.
     */
    public RestClient getRestClient(String currentHost, Ccm.User adminUser, ProxyData proxyData) {
        if (CiscoFinesseAdapter.environmentVersion.startsWith(FinesseEnvironmentVersion.UCCE_ENV.getName())) {
            return new UcceRestClient(currentHost, adminUser, proxyData);
        } else {
            return new RestClient(currentHost, adminUser, proxyData);
        }
    }

}
