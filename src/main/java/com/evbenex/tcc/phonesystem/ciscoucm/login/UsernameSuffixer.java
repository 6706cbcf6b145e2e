package com.evbenex.tcc.phonesystem.ciscoucm.login;

import com.evbenex.tcc.tfcloud.Ccm;

import org.apache.commons.lang3.StringUtils;

/**
 * The presence server knows users as user@domain. With a custom domain configured, a username
 * without a domain gets "@domain" appended; otherwise the username is used as it is.
 */
public class UsernameSuffixer {

    public String suffixUsernameIfNeeded(Ccm.User user, String customPresenceDomain) {
        String username = user.getUsername();
        if (StringUtils.isEmpty(customPresenceDomain) || StringUtils.isEmpty(username) || username.contains("@")) {
            return username;
        }
        return username + "@" + customPresenceDomain;
    }
}
