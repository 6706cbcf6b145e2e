/*
 * Appends settings to a database URL after a semicolon, and leaves the URL unchanged when the
 * settings are null or empty.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import org.apache.commons.lang3.StringUtils;

public class DbUrlTools {

    public static String createUrlWithSettings(String url, String urlSettings) {
        if (StringUtils.isNotEmpty(urlSettings)) {
            url = url + ";" + urlSettings;
        }
        return url;
    }

}
