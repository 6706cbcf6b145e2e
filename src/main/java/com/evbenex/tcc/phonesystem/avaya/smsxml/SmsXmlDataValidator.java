/*
 * Checks that smsXML can be used: at least one skill must be configured, and the CM call server
 * address, user name and password must all be set in the properties. Nothing is contacted; it only
 * inspects the configuration.
 */
package com.evbenex.tcc.phonesystem.avaya.smsxml;

import com.evbenex.tcc.phonesystem.avaya.AvayaSkillInfo;

import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class SmsXmlDataValidator {

    private final Properties config;
    private final List<AvayaSkillInfo> skillExtensions;

    public SmsXmlDataValidator(Properties config, List<AvayaSkillInfo> skillExtensions) {
        this.config = config;
        this.skillExtensions = skillExtensions;
    }

    public boolean validateSmlXmlData() {

        // An empty skill list fails at once, before the properties are read.
        Optional<AvayaSkillInfo> anySkill = this.skillExtensions.stream().findAny();

        if (!anySkill.isPresent()) {
            return false;
        }

        //CM
        String callServer = config.getProperty("avayaaes.callserver");
        String callServerUsername = config.getProperty("avayaaes.callserver.username");
        String callServerPassword = config.getProperty("avayaaes.callserver.password");

        // isNotEmpty rejects both a missing property (null) and an empty string, so any of the
        // three absent gives false.
        return StringUtils.isNotEmpty(callServerUsername) &&
                StringUtils.isNotEmpty(callServerPassword) &&
                StringUtils.isNotEmpty(callServer);
    }
}
