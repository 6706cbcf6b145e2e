/*
 * Record bundling the host, admin user, proxy settings, three number-matching regexes and shared
 * caches used during event conversion; T is the value type of the blind-transfer map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.tfcloud.Ccm.User;

import java.util.Map;

public record FinesseEventConverterData<T>(
        String currentHost,
        User adminUser,
        Map<String, FinesseConferenceDetails> conferenceData,
        Map<String, T> finesseBlindTransferData,
        String queueCtiPortsRegex,
        String queueCtiRoutePointRegex,
        String translatedDialedNumberRegex,
        ProxyData proxyData,
        Map<String, User> extensionCache) {
}
