/*
 * Adapts the shared Finesse authentication handler to UCCE agents by replacing its cached-data
 * cleanup with one that clears every per-agent entry this code tracks.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter;

import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;
import com.evbenex.tcc.tfcloud.Ccm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceAuthenticationHandler extends FinesseAuthenticationHandler implements FinesseErrorListener {

    private static final Logger logger = LoggerFactory.getLogger(UcceAuthenticationHandler.class);

    public UcceAuthenticationHandler(FinesseAgentData<?> agentData) {
        super(agentData);
    }

    /**
     * Logs first, then removes the entries keyed by the agent's extension number from the XMPP
     * client map, the extension cache, the blind-transfer map and the static
     * CiscoFinesseAdapter.agentExtensions. It also removes the login data keyed by the user's
     * username rather than by the extension.
     */
    @Override
    protected void removeCachedAgentData(Ccm.User user) {
        logger.debug("Cached data of agent: {} with extension: {} has been removed.", user
                                                                                             .getUsername(),
                     agentData.getExtensionNr());
        agentData.getXmppClientMap()
                 .remove(agentData.getExtensionNr());
        agentData.getExtensionCache()
                 .remove(agentData.getExtensionNr());
        agentData.getFinesseBlindTransferData()
                 .remove(agentData.getExtensionNr());
        agentData.getUserLoginMapper()
                 .removeUserLoginData(user.getUsername());

        CiscoFinesseAdapter.agentExtensions.remove(agentData.getExtensionNr());
    }
}
