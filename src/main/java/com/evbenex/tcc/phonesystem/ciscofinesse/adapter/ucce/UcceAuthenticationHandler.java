/*
 * Clears the cached state of a UCCE agent at logout, building on the base Finesse authentication
 * handler that is given the agent's data. The XMPP client, extension cache, blind-transfer entry
 * and shared agent-extension entry are all removed by the agent's extension number, while the
 * login data is removed by username.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.adapter.ucce;

import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.FinesseAgentData;
import com.evbenex.tcc.phonesystem.ciscofinesse.adapter.finesse.FinesseAuthenticationHandler;
import com.evbenex.tcc.phonesystem.ciscofinesse.utils.FinesseErrorListener;
import com.evbenex.tcc.tfcloud.Ccm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UcceAuthenticationHandler extends FinesseAuthenticationHandler implements FinesseErrorListener {
    private static final Logger logger = LoggerFactory.getLogger(UcceAuthenticationHandler.class);

    public UcceAuthenticationHandler(final FinesseAgentData<?> agentData) {
        super(agentData);
    }

    @Override
    protected void removeCachedAgentData(final Ccm.User user) {

        // The message is logged before the removals run, so it appears even if a later removal
        // throws.
        logger.debug("logoutAgent(): cached data of agent: {} with extension: {} has been removed from xmppClientMap, " +
                        "extensionCache, blindTransferData, userLoginData and agentExtensions list.",
                user.getUsername(), agentData.getExtensionNr());

        agentData.getXmppClientMap().remove(agentData.getExtensionNr());
        agentData.getExtensionCache().remove(agentData.getExtensionNr());
        // Uses the UCCE-typed blind-transfer map from the agent data, keyed by the same extension
        // number as the other caches.
        agentData.getFinesseBlindTransferData().remove(agentData.getExtensionNr());
        // Unlike the other removals, login data is keyed by username rather than by extension.
        agentData.getUserLoginMapper().removeUserLoginData(user.getUsername());
        // This collection is static on the adapter class, so the removal is seen by every user of
        // it, not just this agent's data.
        CiscoFinesseAdapter.agentExtensions.remove(agentData.getExtensionNr());
    }
}
