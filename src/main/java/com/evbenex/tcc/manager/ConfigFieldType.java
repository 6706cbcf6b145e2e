/*
 * Each constant holds the last segment of a mapping key. OrganizationAffiliationConfigParser
 * compares that segment against it to tell user lists from extension lists.
 */
package com.evbenex.tcc.manager;

/**
 * The identifier lists of an organization mapping in the config:
 * "[prefix.]app.org.&lt;orgId&gt;.users" and "[prefix.]app.org.&lt;orgId&gt;.extensions".
 */
public enum ConfigFieldType {
    USERS("users"),
    EXTENSIONS("extensions");

    private final String keySuffix;

    ConfigFieldType(String keySuffix) {
        this.keySuffix = keySuffix;
    }

    public String getKeySuffix() {
        return keySuffix;
    }
}
