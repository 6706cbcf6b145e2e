/*
 * Specialises RestClient for UCCE by answering getUserID with the user's own id; both
 * constructors, with and without an admin user, forward unchanged to the base.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.evbenex.tcc.phonesystem.ciscofinesse.ProxyData;
import com.evbenex.tcc.tfcloud.Ccm;

public class UcceRestClient extends RestClient {

    public UcceRestClient(String url, ProxyData proxyData) {
        super(url, proxyData);
    }

    public UcceRestClient(String url, Ccm.User adminUser, ProxyData proxyData) {
        super(url, adminUser, proxyData);
    }

    @Override
    public String getUserID(Ccm.User user) {
        return user.getId();
    }
}
