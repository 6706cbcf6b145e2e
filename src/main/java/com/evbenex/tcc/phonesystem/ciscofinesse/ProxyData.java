/*
 * Holds a proxy host, optional credentials and whether the proxy is used; the fields are set once
 * in a constructor and only read afterwards.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

public class ProxyData {

    private final String host;
    private final String username;
    private final char[] password;
    private final boolean proxyEnabled;

    public ProxyData(String host, String username, char[] password, boolean proxyEnabled) {
        this.host = host;
        this.username = username;
        this.password = password;
        this.proxyEnabled = proxyEnabled;
    }

    /**
     * For a proxy without credentials: username and password are left null.
     */
    public ProxyData(String host, boolean proxyEnabled) {
        this(host, null, null, proxyEnabled);
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public char[] getPassword() {
        return password;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }
}
