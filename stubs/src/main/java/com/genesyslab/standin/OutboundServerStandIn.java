// Stand-in of the Genesys Outbound Contact Server: keeps the status and dial mode of each campaign group of the
// Config Server data, applies the campaign requests (register, load, start/stop dialing, dial mode, unload,
// complete, status), answers each with the campaign event that tells the new state, sends that event to the other
// connected clients too, and tells the agents of the group (their DNs, through the T-Server) with a user event
// whose GSW_USER_EVENT is CampaignLoaded, CampaignStarted, CampaignStopped, CampaignModeChanged or
// CampaignUnloaded. A request that does not fit the group's state is refused with a ProtocolException.
package com.genesyslab.standin;

import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaignGroupInfo;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.GroupCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.CampaignEvent;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignLoaded;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignRegistered;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignUnloaded;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignUnregistered;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingModeChanged;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingStarted;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingStopped;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.CampaignRequest;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestCompleteCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestForceUnloadCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestGetCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestLoadCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestRegisterCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestSetDialingMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestStartDialing;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestStopDialing;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestUnloadCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestUnregisterCampaign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundServerStandIn implements StandInServer {
    private static final Logger logger = LoggerFactory.getLogger(OutboundServerStandIn.class);

    private final ConfigServerStandIn configServer;
    private final GenesysStandIn standIn;
    private final List<ClientChannel> clients = new CopyOnWriteArrayList<>();
    private final Map<String, GroupState> states = new ConcurrentHashMap<>();

    OutboundServerStandIn(ConfigServerStandIn configServer, GenesysStandIn standIn) {
        this.configServer = configServer;
        this.standIn = standIn;
    }

    @Override
    public void connect(ClientChannel client) throws ProtocolException {
        // the campaigns come from the Config Server data
        configServer.connect(client);
        clients.add(client);
        logger.info("Outbound stand-in: client {} connected", client.getClientName());
    }

    @Override
    public void disconnect(ClientChannel client) {
        clients.remove(client);
    }

    @Override
    public Message handle(ClientChannel client, Message request) throws ProtocolException {
        if (!(request instanceof CampaignRequest)) {
            throw new ProtocolException("Unsupported request " + request.messageName());
        }
        CampaignRequest campaignRequest = (CampaignRequest) request;
        DialMode dialMode = request instanceof RequestSetDialingMode ? ((RequestSetDialingMode) request).getDialMode() : null;
        return apply(client, request, campaignRequest.getCampaignId(), campaignRequest.getGroupId(), dialMode);
    }

    /**
     * Applies one campaign request; client is null for a request typed on the control port.
     */
    public synchronized CampaignEvent apply(ClientChannel client, Message request, int campaignId, int groupId,
            DialMode dialMode) throws ProtocolException {
        String key = campaignId + ":" + groupId;
        CfgCampaign campaign = findCampaign(campaignId);
        CfgCampaignGroupInfo group = findGroup(campaign, groupId);
        if (campaign == null || group == null) {
            throw new ProtocolException("Unknown campaign " + campaignId + " or group " + groupId);
        }
        GroupState state = states.computeIfAbsent(key, k -> new GroupState());
        CampaignEvent event;
        String userEvent = null;
        if (request instanceof RequestRegisterCampaign) {
            event = EventCampaignRegistered.create();
        } else if (request instanceof RequestUnregisterCampaign) {
            event = EventCampaignUnregistered.create();
        } else if (request instanceof RequestGetCampaignStatus) {
            event = EventCampaignStatus.create();
        } else if (request instanceof RequestLoadCampaign) {
            require(state, key, GroupCampaignStatus.NotLoaded);
            state.status = GroupCampaignStatus.Active;
            event = EventCampaignLoaded.create();
            userEvent = "CampaignLoaded";
        } else if (request instanceof RequestStartDialing) {
            if (state.status == GroupCampaignStatus.NotLoaded) {
                // starting a group that is not loaded loads it first
                state.status = GroupCampaignStatus.Active;
            }
            require(state, key, GroupCampaignStatus.Active);
            state.status = GroupCampaignStatus.Running;
            event = EventDialingStarted.create();
            userEvent = "CampaignStarted";
        } else if (request instanceof RequestStopDialing) {
            require(state, key, GroupCampaignStatus.Running);
            state.status = GroupCampaignStatus.Active;
            event = EventDialingStopped.create();
            userEvent = "CampaignStopped";
        } else if (request instanceof RequestSetDialingMode) {
            if (dialMode == null) {
                throw new ProtocolException("No dial mode for " + key);
            }
            state.dialMode = dialMode;
            event = EventDialingModeChanged.create();
            userEvent = "CampaignModeChanged";
        } else if (request instanceof RequestUnloadCampaign || request instanceof RequestForceUnloadCampaign
                || request instanceof RequestCompleteCampaign) {
            if (state.status == GroupCampaignStatus.NotLoaded) {
                throw new ProtocolException("Campaign group " + key + " is not loaded");
            }
            if (request instanceof RequestUnloadCampaign && state.status == GroupCampaignStatus.Running) {
                throw new ProtocolException("Campaign group " + key + " is dialing, stop it first");
            }
            // Unload, forced unload and completion all go straight to NotLoaded here, never
            // through UnloadInProgress or WaitingUnload, which the real Outbound Contact Server
            // reports while it winds a group down.
            state.status = GroupCampaignStatus.NotLoaded;
            event = EventCampaignUnloaded.create();
            userEvent = "CampaignUnloaded";
        } else {
            throw new ProtocolException("Unsupported request " + request.messageName());
        }
        event.setCampaignId(campaignId);
        event.setGroupId(groupId);
        event.setGroupCampaignStatus(state.status);
        event.setDialMode(state.dialMode);
        logger.info("Outbound stand-in: {} -> {}", request.messageName(), event);

        for (ClientChannel other : clients) {
            if (other != client) {
                other.deliver(event);
            }
        }
        if (userEvent != null) {
            for (String dn : groupDns(group)) {
                KeyValueCollection userData = new KeyValueCollection();
                userData.addString("GSW_USER_EVENT", userEvent);
                userData.addString("GSW_CAMPAIGN_NAME", campaign.getName());
                userData.addString("GSW_CAMPAIGN_GROUP_NAME", groupName(group));
                userData.addString("GSW_CAMPAIGN_MODE", String.valueOf(state.dialMode));
                userData.addString("GSW_APPLICATION_ID", applicationId());
                standIn.sendUserEvent(dn, userData);
            }
        }
        return event;
    }

    private void require(GroupState state, String key, GroupCampaignStatus expected) throws ProtocolException {
        if (state.status != expected) {
            throw new ProtocolException("Campaign group " + key + " is " + state.status + ", not " + expected);
        }
    }

    private CfgCampaign findCampaign(int campaignId) {
        for (CfgCampaign campaign : configServer.retrieve(CfgCampaign.class)) {
            if (campaign.getDBID() != null && campaign.getDBID() == campaignId) {
                return campaign;
            }
        }
        return null;
    }

    private CfgCampaignGroupInfo findGroup(CfgCampaign campaign, int groupId) {
        if (campaign != null) {
            for (CfgCampaignGroupInfo group : campaign.getCampaignGroups()) {
                if (group.getGroupDBID() != null && group.getGroupDBID() == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    private String groupName(CfgCampaignGroupInfo group) {
        if (group.getGroupType() == CfgObjectType.CFGAgentGroup) {
            for (CfgAgentGroup agentGroup : configServer.retrieve(CfgAgentGroup.class)) {
                if (group.getGroupDBID().equals(agentGroup.getDBID())) {
                    return agentGroup.getName();
                }
            }
        } else {
            for (CfgPlaceGroup placeGroup : configServer.retrieve(CfgPlaceGroup.class)) {
                if (group.getGroupDBID().equals(placeGroup.getDBID())) {
                    return placeGroup.getName();
                }
            }
        }
        return "";
    }

    /**
     * GSW_APPLICATION_ID takes the DBID of the first application in the Config Server data here,
     * whichever application that is, whereas the real Outbound Contact Server sends the DBID of
     * its own application.
     */
    private String applicationId() {
        for (CfgApplication application : configServer.retrieve(CfgApplication.class)) {
            return String.valueOf(application.getDBID());
        }
        return "";
    }

    /**
     * The DNs of the group's places, or of the default places of the group's agents.
     */
    private List<String> groupDns(CfgCampaignGroupInfo group) {
        List<Integer> placeDbids = new ArrayList<>();
        if (group.getGroupType() == CfgObjectType.CFGPlaceGroup) {
            for (CfgPlaceGroup placeGroup : configServer.retrieve(CfgPlaceGroup.class)) {
                if (group.getGroupDBID().equals(placeGroup.getDBID())) {
                    placeDbids.addAll(placeGroup.getPlaceDBIDs());
                }
            }
        } else {
            for (CfgAgentGroup agentGroup : configServer.retrieve(CfgAgentGroup.class)) {
                if (group.getGroupDBID().equals(agentGroup.getDBID())) {
                    for (CfgPerson person : configServer.retrieve(CfgPerson.class)) {
                        if (agentGroup.getAgentDBIDs().contains(person.getDBID()) && person.getPlaceDBID() != null) {
                            placeDbids.add(person.getPlaceDBID());
                        }
                    }
                }
            }
        }
        List<String> dns = new ArrayList<>();
        for (CfgPlace place : configServer.retrieve(CfgPlace.class)) {
            if (placeDbids.contains(place.getDBID())) {
                for (CfgDN dn : place.getDNs()) {
                    dns.add(dn.getNumber());
                }
            }
        }
        return dns;
    }

    private static class GroupState {
        GroupCampaignStatus status = GroupCampaignStatus.NotLoaded;
        /**
         * Each group starts out Predictive here, and no configured dial mode is read, whereas the
         * real Outbound Contact Server runs a group in the dial mode configured for it until a
         * RequestSetDialingMode changes it.
         */
        DialMode dialMode = DialMode.Predictive;
    }
}
