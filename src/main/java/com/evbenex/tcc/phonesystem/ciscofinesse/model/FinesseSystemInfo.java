/*
 * Jackson reads system info into this record and skips unknown JSON properties; primary and
 * secondary nodes arrive as nested host objects.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record FinesseSystemInfo(
        String deploymentType,
        String xmppDomain,
        String xmppPubSubDomain,
        String status,
        String authMode,
        FinesseHostNode primaryNode,
        FinesseHostNode secondaryNode,
        String ctiVersion,
        String ctiHeartbeatInterval
) {

}
