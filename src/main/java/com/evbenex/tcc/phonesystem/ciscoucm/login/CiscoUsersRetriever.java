package com.evbenex.tcc.phonesystem.ciscoucm.login;

import com.evbenex.tcc.phonesystem.ciscoucm.axl.AxlUserRetriever;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Picks the users to log in from app.users.autologin: "*" means every user with an extension,
 * otherwise a comma separated list of usernames.
 */
public class CiscoUsersRetriever {

    private final AxlUserRetriever axlUserRetriever;

    public CiscoUsersRetriever(AxlUserRetriever axlUserRetriever) {
        this.axlUserRetriever = axlUserRetriever;
    }

    public Collection<Ccm.User> getUsersToLogin(String autologin) throws Exception {
        if (StringUtils.isBlank(autologin)) {
            return Collections.emptyList();
        }
        Collection<Ccm.User> users = axlUserRetriever.getUsersWithExtensions();
        if (autologin.trim().equals("*")) {
            return users;
        }
        Set<String> usernames = Arrays.stream(autologin.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        return users.stream()
                .filter(user -> usernames.contains(user.getUsername()))
                .collect(Collectors.toList());
    }
}
