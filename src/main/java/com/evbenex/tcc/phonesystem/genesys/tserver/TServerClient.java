/*
 * Opens a T-Server connection whose messages all arrive at onMessage, where only user events are
 * acted on. handleUserEvent resolves the event's DN to an agent through ConfigServerClient. It
 * then asks OutboundServerClient to build the matching event and passes that to the
 * PSEventListener. The OutboundServerClient is supplied after construction through
 * setOutboundServerClient. It must be in place before any preview or status event arrives, because
 * handleUserEvent calls it without a null check.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.outboundserver.OutboundServerClient;

import org.apache.commons.lang3.EnumUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The T-Server link. It carries the user events that the Outbound Contact Server sends to the agents' DNs
 * (GSW_USER_EVENT): a campaign status (one of OutboundServerClient.Status) becomes an OUTBOUND_CAMPAIGN event,
 * a preview record (or a GSW_ERROR) an OUTBOUND_CAMPAIGN_PREVIEW_RECORD event, both for the agent whose place
 * holds the DN.
 */
public class TServerClient {

    private static final Logger logger = LoggerFactory.getLogger(TServerClient.class);

    private final GenesysConfig config;
    private final ConfigServerClient configServerClient;
    private final PSEventListener listener;
    private OutboundServerClient outboundServerClient;
    private TServerProtocol protocol;

    public TServerClient(GenesysConfig config, ConfigServerClient configServerClient, PSEventListener listener) {
        this.config = config;
        this.configServerClient = configServerClient;
        this.listener = listener;
    }

    public void open() throws ProtocolException {
        protocol = new TServerProtocol(new Endpoint(config.getTserverName(), config.getTserverHost(),
                config.getTserverPort()));
        protocol.setClientName(config.getTserverClientName());
        // The handler is set before open() so that messages from the very start of the connection
        // reach onMessage.
        protocol.setMessageHandler(this::onMessage);
        protocol.open();
    }

    public void close() {
        if (protocol != null) {
            protocol.close();
        }
    }

    /**
     * Any exception from handling is logged here and not rethrown, so one bad message does not
     * escape the protocol's message handler. Messages other than EventUserEvent are only logged at
     * debug level.
     */
    private void onMessage(Message message) {
        logger.debug("Received T-Server message: {}", message);
        try {
            if (message instanceof EventUserEvent) {
                handleUserEvent((EventUserEvent) message);
            }
        } catch (Exception e) {
            logger.error("Error processing T-Server message {}", message, e);
        }
    }

    /**
     * Events on a DN that no place holds, or on a place that no person has as default, are dropped
     * before their kind is checked.
     */
    void handleUserEvent(EventUserEvent event) {
        KeyValueCollection userData = event.getUserData();
        String userEvent = userData.getString("GSW_USER_EVENT");
        GenesysAgent agent = configServerClient.getAgentInfoByDn(event.getThisDN());
        if (agent == null) {
            logger.warn("No agent for DN {}, user event {} ignored", event.getThisDN(), userEvent);
            return;
        }
        // The preview test comes first, so an event carrying GSW_ERROR goes to getPreviewEvent
        // even if its GSW_USER_EVENT names a campaign status.
        if ("PreviewRecord".equals(userEvent) || userData.containsKey("GSW_ERROR")) {
            listener.handleEvent(outboundServerClient.getPreviewEvent(event, agent.getUsername()));
        } else if (EnumUtils.isValidEnum(OutboundServerClient.Status.class, userEvent)) {
            String campaignName = userData.getString("GSW_CAMPAIGN_NAME");
            listener.handleEvent(outboundServerClient.getCampaignEvent(userEvent, campaignName,
                    userData.getString("GSW_CAMPAIGN_MODE"),
                    campaignName + "@" + userData.getString("GSW_CAMPAIGN_GROUP_NAME"), event.getThisDN(),
                    agent.getUsername(), userData.getString("GSW_APPLICATION_ID")));
        } else {
            logger.debug("Ignored user event {} for DN {}", userEvent, event.getThisDN());
        }
    }

    public ConfigServerClient getConfigServerClient() {
        return configServerClient;
    }

    public void setOutboundServerClient(OutboundServerClient outboundServerClient) {
        this.outboundServerClient = outboundServerClient;
    }
}
