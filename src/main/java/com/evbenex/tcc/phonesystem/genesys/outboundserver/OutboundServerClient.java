/*
 * Keeps a warm-standby connection to the outbound server, sends it campaign-control requests, and
 * holds a local map of campaign-group entries whose status and dial mode are refreshed from the
 * server's events. Call order matters: open creates the protocol object every request uses, and
 * registerAllCampaign creates the map that the event handler and the active-campaign queries read.
 * The queries keep entries whose status is Active or Running and, through the config server
 * client, check agent-group or place-group membership. Matching entries become ResourceChangeEvent
 * objects handed to the PSEventListener. T-Server user events carrying preview records are turned
 * into events the same way, and the most recent one is kept.
 */
package com.evbenex.tcc.phonesystem.genesys.outboundserver;

import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaignGroupInfo;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.collections.ValueType;
import com.genesyslab.platform.commons.connection.configuration.ClientADDPOptions;
import com.genesyslab.platform.commons.connection.configuration.PropertyConfiguration;
import com.genesyslab.platform.commons.protocol.ChannelClosedEvent;
import com.genesyslab.platform.commons.protocol.ChannelErrorEvent;
import com.genesyslab.platform.commons.protocol.ChannelListener;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.MessageHandler;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.commons.threading.CompletionHandler;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.genesyslab.platform.outbound.protocol.OutboundServerProtocol;
import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.GroupCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignLoaded;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignRegistered;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignUnloaded;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventCampaignUnregistered;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingModeChanged;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingStarted;
import com.genesyslab.platform.outbound.protocol.outboundserver.events.EventDialingStopped;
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
import com.genesyslab.platform.standby.WarmStandby;
import com.genesyslab.platform.voice.protocol.tserver.RegModeMask;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.genesyslab.platform.voice.protocol.tserver.requests.callmonitoring.RequestStartCallMonitoring;
import com.google.gson.Gson;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.tserver.TServerClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundServerClient {
	private static final Logger logger = LoggerFactory.getLogger(OutboundServerClient.class);

	/**
	 * Names such as CampaignStarted and CampaignUnloaded are the same strings that
	 * getCampaignStatus(String) matches when it maps a status to a ResourceAction.
	 */
	public enum Status {
		CampaignActive, CampaignStarted, CampaignStopped, CampaignModeChanged, CampaignLoaded, CampaignUnloaded,
		CampaignGroupAssigned
	}

	/**
	 * Primary endpoint settings; together with the warm-standby trio below they decide in
	 * initializeStandby whether one or two endpoints are used.
	 */
	private String name;
	private String host;
	private int port;
	private String warmStandyHost;
	private Integer warmStandbyPort;
	private String warmStandyName;
	private WarmStandby ws;
	/**
	 * These initial values are replaced by the config values in the constructor; initializeStandby
	 * passes them to the WarmStandby configuration.
	 */
	private Integer outboundServerBackupDelay = 2000;
	private Integer outboundServerReconnectionRandomDelayRange = 5000;
	private Integer outboundServerRetryDelay = 5000;
	private Integer outboundServerTimeout = 10000;

	private OutboundServerProtocol outboundServer;
	private ConfigServerClient configServerClient;
	/**
	 * Built in open and shared by both endpoints, so it must exist before initializeStandby
	 * constructs them.
	 */
	private PropertyConfiguration propertyConfiguration;
	private boolean ifMuteHold;
	/**
	 * Null until registerAllCampaign runs, which replaces it with a new map each time. Keys are
	 * "campaignDBID:groupDBID", for example campaign 101 with group 7 gives "101:7", matching the
	 * key the event handler builds from campaignId and groupId.
	 */
	private Map<String, Campaign> campaignListMap = null;
	private TServerClient tserverClient = null;
	private PSEventListener listener = null;
	/**
	 * Written only by getPreviewEvent, so it holds the last preview record or no-record event
	 * built.
	 */
	private ResourceChangeEvent lastPreviewEvent;

	/**
	 * Only copies settings and keeps the listener; no connection exists until open is called.
	 */
	public OutboundServerClient(GenesysConfig config, PSEventListener listener) {
		this.name = config.getOutboundServerName();
		this.host = config.getOutboundServerHost();
		this.port = config.getOutboundServerPort();
		this.warmStandyName = config.getOutboundServerWarmName();
		this.warmStandyHost = config.getOutboundServerWarmHost();
		this.warmStandbyPort = config.getOutboundServerWarmPort();
		this.outboundServerBackupDelay = config.getOutboundServerBackupDelay();
		this.outboundServerReconnectionRandomDelayRange = config.getOutboundServerReconnectionRandomDelayRange();
		this.outboundServerRetryDelay = config.getOutboundServerRetryDelay();
		this.outboundServerTimeout = config.getOutboundServerTimeout();
		this.ifMuteHold = config.isIfMuteHold();
		this.listener = listener;
	}

	/* internal */
	private void initializeStandby(OutboundServerProtocol outboundServer) {
		logger.trace("tserver start initializeStandby");
		// A standby endpoint is used only when the standby host is non-empty and the standby port
		// is set. A host with no port, for example, falls back to the primary-only branch.
		if ((warmStandyHost != null && !warmStandyHost.isEmpty()) && warmStandbyPort != null) {
			ws = new WarmStandby(outboundServer, new Endpoint(name, host, port, propertyConfiguration),
					new Endpoint(warmStandyName, warmStandyHost, warmStandbyPort, propertyConfiguration));
			logger.debug(
					"initializeStandby name: {} host: {} port: {} warmStandyName: {} warmStandyHost: {} warmStandbyPort: {}",
					name, host, port, warmStandyName, warmStandyHost, warmStandbyPort);
			logger.info("connect with primary and standby");
		} else {
			ws = new WarmStandby(outboundServer, new Endpoint(name, host, port, propertyConfiguration));
			logger.info("connect with primary only");
		}

		try {
			logger.debug(
					"initializeStandby outboundServerBackupDelay: {} outboundServerReconnectionRandomDelayRange: {} outboundServerRetryDelay: {} outboundServerTimeout: {} ",
					outboundServerBackupDelay, outboundServerReconnectionRandomDelayRange, outboundServerRetryDelay,
					outboundServerTimeout);
			// With auto-restore on, WarmStandby keeps trying to reconnect after the channel is
			// lost, using the delays configured on the next line.
			ws.autoRestore(true);
			ws.getConfig().setBackupDelay(outboundServerBackupDelay)
					.setReconnectionRandomDelayRange(outboundServerReconnectionRandomDelayRange)
					.setRetryDelay(outboundServerRetryDelay).setTimeout(outboundServerTimeout);

			// A failure to open is caught and logged below, so open() returns normally even when
			// no connection was made; later requests then fail inside their own try blocks.
			ws.open();
		} catch (Exception e) {
			logger.error("error initializeStandby reason", e);
		}
		logger.trace("tserver initializeStandby exit");
	}

	/**
	 * Sends a call-monitoring request with the default registration mode and an empty extensions
	 * collection, without waiting. The completion and failure callbacks only log, so the caller
	 * learns nothing about the outcome.
	 */
	public void startCallMonitoring() throws ProtocolException {
		RequestStartCallMonitoring req = RequestStartCallMonitoring.create(RegModeMask.Default);
		req.setExtensions(new KeyValueCollection());

		outboundServer.requestAsync(req, this, new CompletionHandler<Message, OutboundServerClient>() {

			@Override
			public void completed(Message message, OutboundServerClient outboundServer) {
				logger.debug("startCallMonitoring Completed: ", message.messageName());

			}

			@Override
			public void failed(Throwable throwable, OutboundServerClient outboundServer) {
				logger.error("startCallMonitoring failed: {}", throwable);
			}
		});

	}

	/* external */
	public void open() throws InterruptedException, ProtocolException {
		// ADDP keep-alive is turned on with client and server timeouts of 60 and full local
		// tracing; this configuration goes into both endpoints created in initializeStandby.
		propertyConfiguration = new PropertyConfiguration();
		propertyConfiguration.setUseAddp(true);
		propertyConfiguration.setAddpClientTimeout(60);
		propertyConfiguration.setAddpServerTimeout(60);
		propertyConfiguration.setAddpTraceMode(ClientADDPOptions.AddpTraceMode.Local);
		propertyConfiguration.setOption("addp-trace", "full");

		// 1. create client protocol
		outboundServer = new OutboundServerProtocol();

		outboundServer.addChannelListener(new ChannelListener() {
			@Override
			public void onChannelOpened(EventObject eventObject) {
				logger.debug("Channel opened");
			}

			@Override
			public void onChannelClosed(ChannelClosedEvent channelClosedEvent) {

			}

			@Override
			public void onChannelError(ChannelErrorEvent channelErrorEvent) {

			}

		});

		// 2. prepare handler for incoming messages
		outboundServer.setCopyResponse(true);

		// Tenant password and client name come from static GenesysConfig settings, not from the
		// instance passed to the constructor.
		if (GenesysConfig.isOutboundServerIsUseTenantPassword()) {
			outboundServer.setClientPassword(GenesysConfig.getOutboundServerTenantPassword());
		}
		outboundServer.setClientName(GenesysConfig.getOutboundServerClientName());

		// Every campaign event except EventCampaignUnregistered is keyed as "campaignId:groupId"
		// and copies its group campaign status and dial mode into the matching map entry. For
		// example, EventDialingStarted for campaign 101 and group 7 updates "101:7".
		outboundServer.setMessageHandler(new MessageHandler() {
			@Override
			public void onMessage(Message message) {
				logger.info("Received new OutboundServer Message: {}", message);
				try {
					String key = "";
					if (message instanceof EventCampaignRegistered) {
						EventCampaignRegistered event = (EventCampaignRegistered) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventCampaignLoaded) {
						EventCampaignLoaded event = (EventCampaignLoaded) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventCampaignStatus) {
						EventCampaignStatus event = (EventCampaignStatus) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventCampaignUnloaded) {

						EventCampaignUnloaded event = (EventCampaignUnloaded) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventCampaignUnregistered) {

						// Unregister events leave the map untouched, so the entry keeps whatever
						// status it last had.
						logger.debug("ignore EventCampaignUnregistered {}");

					} else if (message instanceof EventDialingModeChanged) {
						EventDialingModeChanged event = (EventDialingModeChanged) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventDialingStarted) {
						EventDialingStarted event = (EventDialingStarted) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else if (message instanceof EventDialingStopped) {
						EventDialingStopped event = (EventDialingStopped) message;
						key = event.getCampaignId() + ":" + event.getGroupId();
						setCampaignAttributes(key, event.getGroupCampaignStatus(), event.getDialMode());

					} else {
						logger.info("unknown campaign msg received {}", message);
						
					}
					// For ignored or unknown messages the key is still "", so this lookup logs the
					// value stored under the empty key, normally null.
					logger.debug("CampainStatus {}", campaignListMap.get(key));
				} catch (Exception e) {
					// Catching here keeps an exception from leaving the handler. This includes the
					// failure when an event arrives before registerAllCampaign has created the
					// map.
					logger.error("Error process Campaign event ", e);
				}
			}

		});
		// 3. start by standby
		initializeStandby(outboundServer);

	}

	/**
	 * Updates only entries that registerAllCampaign created; an unknown key is logged and not
	 * added. The map must already exist, because the method calls get on it directly.
	 */
	public void setCampaignAttributes(String key, GroupCampaignStatus groupCampaignStatus, DialMode dialMode) {

		if (campaignListMap.get(key) != null) {
			campaignListMap.get(key).setStatus(groupCampaignStatus);
			campaignListMap.get(key).setDialingMode(dialMode);
		} else {
			logger.error("unknown campaign id {} }", key);
		}

	}

	/**
	 * Blocks on a synchronous request until the server answers or the protocol times out. A
	 * campaignGroupId of zero or less leaves the session id unset. The response is only logged,
	 * and the map is updated by the copied response or later events reaching the message handler.
	 * Exceptions are logged and not rethrown.
	 */
	public boolean requestCompleteCampaign(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestCompleteCampaign enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestCompleteCampaign request = RequestCompleteCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		EventCampaignStatus eventCampaignStatus = null;
		try {
			logger.debug("requestCompleteCampaign sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestCompleteCampaign response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestCompleteCampaign: ", e);
		}

		return false;
	}

	/**
	 * Same request pattern as requestCompleteCampaign, sending a forced unload for the campaign
	 * and group.
	 */
	public boolean requestForceUnloadCampaign(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestForceUnloadCampaign enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestForceUnloadCampaign request = RequestForceUnloadCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestForceUnloadCampaign sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestForceUnloadCampaign response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestForceUnloadCampaign: ", e);
		}

		return false;
	}

	/**
	 * Same request pattern as requestCompleteCampaign, asking the server to load the campaign for
	 * the group; the resulting status arrives as EventCampaignLoaded in the message handler.
	 */
	public boolean requestLoadCampaign(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestLoadCampaign enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestLoadCampaign request = RequestLoadCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestLoadCampaign sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestLoadCampaign response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestLoadCampaign: ", e);
		}

		return false;
	}

	/**
	 * Builds a new map with one entry per campaign-group pair and sends one asynchronous register
	 * request per pair with -1, so no session id is set. Campaign 101 with groups 7 and 9, for
	 * example, yields keys "101:7" and "101:9" and two requests. Each entry is stored before its
	 * request is sent, so the registration event finds its key. Statuses held in the previous map
	 * are dropped.
	 */
	public boolean registerAllCampaign(ArrayList<CfgCampaign> campaignList) {
		logger.info("registerAllCampaign enter with # of campaign {}", campaignList.size());
		campaignListMap = new HashMap<String, Campaign>();
		for (CfgCampaign campaign : campaignList) {
			for (CfgCampaignGroupInfo group : campaign.getCampaignGroups()) {
				Campaign camp = new Campaign(campaign.getName(), campaign.getDBID(), group, "");
				campaignListMap.put(campaign.getDBID() + ":" + group.getGroupDBID(), camp);
				requestRegisterCampaignAsync(campaign.getDBID(), group.getGroupDBID(), -1);

			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the request is handed to the protocol, not when the server confirms
	 * it. Registration results arrive as EventCampaignRegistered in the message handler, and "n/a"
	 * only labels the log lines.
	 */
	public boolean requestRegisterCampaignAsync(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestRegisterCampaignAsync enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestRegisterCampaign request = RequestRegisterCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestRegisterCampaignAsync sending request {}", request);
			executeAsyncRequest(request, "n/a");
			return true;
		} catch (Exception e) {
			logger.error("Failed to requestRegisterCampaignAsync: ", e);
			return false;
		}

	}

	/**
	 * Same pattern as the other synchronous requests, plus the requested dial mode. The new mode
	 * reaches the map through EventDialingModeChanged or a copied response in the message handler.
	 */
	public boolean requestSetDialingMode(int campaignId, int agentgroupID, int campaignGroupId, DialMode dialMode) {
		logger.info("requestSetDialingMode enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestSetDialingMode request = RequestSetDialingMode.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		request.setDialMode(dialMode);
		try {
			logger.debug("requestSetDialingMode sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestSetDialingMode response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestSetDialingMode: ", e);
		}

		return false;
	}

	/**
	 * Synchronous start-dialing request for the campaign and group; the running status is applied
	 * when EventDialingStarted reaches the message handler.
	 */
	public boolean requestStartDialing(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestStartDialing enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestStartDialing request = RequestStartDialing.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestStartDialing sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestStartDialing response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestStartDialing: ", e);
		}

		return false;
	}

	/**
	 * Synchronous stop-dialing request; the stopped status is applied when EventDialingStopped
	 * reaches the message handler.
	 */
	public boolean requestStopDialing(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestStopDialing enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestStopDialing request = RequestStopDialing.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestStopDialing sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestStopDialing response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestStopDialing: ", e);
		}

		return false;
	}

	/**
	 * Synchronous unload request; EventCampaignUnloaded later updates the entry, which stays in
	 * the map.
	 */
	public boolean requestUnloadCampaign(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestUnloadCampaign enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestUnloadCampaign request = RequestUnloadCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestUnloadCampaign sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestUnloadCampaign response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestUnloadCampaign: ", e);
		}

		return false;
	}

	/**
	 * Synchronous unregister request; the message handler ignores EventCampaignUnregistered, so
	 * the map entry keeps its last status.
	 */
	public boolean requestUnregisterCampaign(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("requestUnregisterCampaign enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestUnregisterCampaign request = RequestUnregisterCampaign.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			logger.debug("requestUnregisterCampaign sending request {}", request);
			Message response = outboundServer.request(request);
			logger.debug("requestUnregisterCampaign response received {}", response);
		} catch (Exception e) {
			logger.error("Failed to requestUnregisterCampaign: ", e);
		}

		return false;
	}

	/**
	 * Returns the server's EventCampaignStatus. The result is null when the reply is some other
	 * message type or the request throws.
	 */
	public EventCampaignStatus getCampaignStatus(int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("getCampaignStatus enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		RequestGetCampaignStatus request = RequestGetCampaignStatus.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		EventCampaignStatus eventCampaignStatus = null;
		try {
			logger.debug("getCampaignStatus sending request {}", request);
			Message response = outboundServer.request(request);
			if (response instanceof EventCampaignStatus) {
				eventCampaignStatus = (EventCampaignStatus) response;
				logger.debug("getCampaignStatus response received {}", response);
				logger.debug("eventCampaignStatus getGroupCampaignStatus {}",
						eventCampaignStatus.getGroupCampaignStatus());
			} else {
				logger.error("Failed to getCampaignStatus: {}", response);
			}

		} catch (Exception e) {
			logger.error("Failed to getCampaignStatus: ", e);
		}

		return eventCampaignStatus;
	}

	/**
	 * Sends the status request without waiting. userID appears only in the completion log lines,
	 * and the status itself reaches the map through the message handler.
	 */
	public boolean getCampaignStatusAsync(final String userID, int campaignId, int agentgroupID, int campaignGroupId) {
		logger.info("getCampaignStatus enter with campaignId {} groupID {} campaignGroupId {}", campaignId,
				agentgroupID, campaignGroupId);
		final RequestGetCampaignStatus request = RequestGetCampaignStatus.create();
		request.setCampaignId(campaignId);
		request.setGroupId(agentgroupID);
		if (campaignGroupId > 0) {
			request.setSessionId(campaignGroupId);
		}
		try {
			executeAsyncRequest(request, userID);
			return true;
		} catch (Exception e) {
			logger.error("Failed to getCampaignStatus: ", e);
		}

		return false;
	}

	/**
	 * The callbacks only log the request name and userID. A ProtocolException raised while sending
	 * propagates to the caller, which catches it.
	 */
	private void executeAsyncRequest(final Message request, final String userID) throws ProtocolException {
		outboundServer.requestAsync(request, this, new CompletionHandler<Message, OutboundServerClient>() {
			@Override
			public void completed(Message result, OutboundServerClient client) {
				logger.info("Request successful: Action: {}, userID: {}", request.messageName(), userID);
			}

			@Override
			public void failed(Throwable error, OutboundServerClient client) {
				logger.error("Request failed: Action: {}, userID: {}", request.messageName(), userID);
			}
		});
	}

	public ConfigServerClient getConfigServerClient() {
		return configServerClient;
	}

	public void setConfigServerClient(ConfigServerClient configServerClient) {
		this.configServerClient = configServerClient;
	}

	public boolean isIfMuteHold() {
		return ifMuteHold;
	}

	public void setIfMuteHold(boolean ifMuteHold) {
		this.ifMuteHold = ifMuteHold;
	}

	public void restoreStates() throws ProtocolException {
		logger.info("restoreStates");
		logger.info("restoreStates exit");
	}

	/**
	 * Closes the WarmStandby created by open, so open must have run first. Only an interrupted
	 * close is reported as false.
	 */
	public boolean closeChannel() {
		logger.info("OutboundServer Channel request to close");
		try {
			ws.close();
		} catch (InterruptedException e) {
			logger.error("OutboundServer Channel failed to close, reason: ", e);
			return false;
		}
		logger.info("OutboundServer Channel closed");
		return true;
	}

	public TServerClient getTserverClient() {
		return tserverClient;
	}

	/**
	 * Must be set before getCampaignEvent or getPreviewEvent, which read the place id for a DN
	 * through this client's config server client.
	 */
	public void setTserverClient(TServerClient tserverClient) {
		this.tserverClient = tserverClient;

	}

	/**
	 * An entry matches when its group is an agent group whose DBID is in agentGroupID, or a place
	 * group whose DBID is in placeGroupID. A null list matches nothing of that type, and other
	 * group types never match. Matches are kept only while Active or Running. For example,
	 * agentGroupID [7] returns the entry for group 7 if it is Running.
	 */
	public ArrayList<Campaign> getActiveCampaign(ArrayList<Integer> agentGroupID, ArrayList<Integer> placeGroupID) {
		logger.debug("getActiveCampaignFromAgentGroupAndPlaceGroupID enter with agentGroupID {} ,agentGroupID {} ",
				agentGroupID, placeGroupID);
		ArrayList<Campaign> result = new ArrayList<Campaign>();
		for (Campaign camp : campaignListMap.values()) {
			boolean match = false;
			if (camp.getGroup().getGroupType() == CfgObjectType.CFGAgentGroup) {
				if (agentGroupID != null) {
					if (agentGroupID.contains(camp.getGroup().getGroupDBID())) {
						match = true;
					}
				}
			} else if (camp.getGroup().getGroupType() == CfgObjectType.CFGPlaceGroup) {
				if (placeGroupID != null) {
					if (placeGroupID.contains(camp.getGroup().getGroupDBID())) {
						match = true;
					}
				}
			}
			if (match) {
				if (camp.getStatus() == GroupCampaignStatus.Active || camp.getStatus() == GroupCampaignStatus.Running) {
					result.add(camp);
				}
			}

		}
		logger.debug("getActiveCampaignFromAgentGroupAndPlaceGroupID returnning {} ", result);
		return result;
	}

	/**
	 * Same Active-or-Running filter as getActiveCampaign, without any group check.
	 */
	public ArrayList<Campaign> getAllActiveCampaign() {
		logger.debug("getAllActiveCampaign");
		ArrayList<Campaign> result = new ArrayList<Campaign>();
		for (Campaign camp : campaignListMap.values()) {
			if (camp.getStatus() == GroupCampaignStatus.Active || camp.getStatus() == GroupCampaignStatus.Running) {
				result.add(camp);
			}

		}
		logger.debug("getActiveCampaignFromAgentGroupAndPlaceGroupID returnning {} ", result);
		return result;
	}

	/**
	 * The record id is "campaignName@groupName", for example "Sales@North" for campaign Sales and
	 * group North, with the group name resolved by the config server client. Any failure while
	 * building or sending, such as a missing dial mode, is logged and no event is sent.
	 */
	private void sendCampaignStatus(String dn, String userName, Campaign camp) {
		logger.debug("sendCampaignStatus dn {}, userName {} camp {} ", dn, userName, camp);

		try {
			ResourceChangeEvent event = getCampaignEvent(camp.getStatus().toString(), camp.getName(),
					camp.getDialingMode().toString(),
					camp.getName() + "@"
							+ configServerClient.getGroupName(camp.getGroup().getGroupDBID(), camp.getGroup().getGroupType())
					, dn, userName, camp.getApplicationID());

			Gson gson = new Gson();
			logger.debug("sending ResourceChangeEvent dn {} event {}", dn, gson.toJson(event));
			listener.handleEvent(event);
		} catch (Exception e) {
			logger.error("sendCampaignStatus error reason : ", e);
		}
	}

	/**
	 * For each Active or Running campaign, one event is sent for this DN. Place-group campaigns
	 * require the DN's place to be in the group, and agent-group campaigns require the agent
	 * looked up from sipLoginID to be in the group.
	 */
	public void sendActiveCampaignStatus(String dn, String sipLoginID) {
		logger.debug("sendActiveCampaignStatus enter with dn {}, sipLoginID {}", dn, sipLoginID);
		GenesysAgent agentInfo = configServerClient.getAgentInfo(sipLoginID);
		for (Campaign camp : campaignListMap.values()) {
			if (camp.getStatus() == GroupCampaignStatus.Active || camp.getStatus() == GroupCampaignStatus.Running) {
				logger.debug("activeCamp {} ", camp);
				if (camp.getGroup().getGroupType() == CfgObjectType.CFGPlaceGroup) {
					// check if the place is a member
					if (configServerClient.isInPlaceGroup(dn, camp.getGroup().getGroupDBID())) {
						sendCampaignStatus(dn, agentInfo.getUsername(), camp);
					}
				} else if (camp.getGroup().getGroupType() == CfgObjectType.CFGAgentGroup) {
					// check if the agent is a member
					if (configServerClient.isInAgentGroup(agentInfo.getDBID(), camp.getGroup().getGroupDBID())) {
						sendCampaignStatus(dn, agentInfo.getUsername(), camp);
					}
				}
			}
		}
	}

	/**
	 * Maps campaign statuses and the Status enum names to listener actions, defaulting to
	 * CAMPAIGN_STOPPED. An unknown string falls to the default branch, is logged, and keeps
	 * CAMPAIGN_STOPPED. A null string throws from the switch.
	 */
	public ResourceAction getCampaignStatus(String status) {
		logger.debug("getCampaignStatus enter with status {} ", status);
		ResourceAction resouceAction = ResourceAction.CAMPAIGN_STOPPED;
		switch (status) {
			case "Active":
			case "CampaignGroupAssigned":
			case "CampaignStopped":
			case "CampaignLoaded":
				resouceAction = ResourceAction.CAMPAIGN_STARTED;
				break;
			case "Running":
			case "CampaignStarted":
				resouceAction = ResourceAction.CAMPAIGN_RUNNING;
				break;
			case "InActive":
			case "UnloadInProgress":
			case "WaitingUnload":
			case "NotLoaded":
			case "CampaignUnloaded":
				resouceAction = ResourceAction.CAMPAIGN_STOPPED;
				break;
			case "CampaignModeChanged":
				resouceAction = ResourceAction.CAMPAIGN_MODECHANGE;
				break;
			case "PreviewRecord":
				resouceAction = ResourceAction.PREVIEW_RETURNED;
				break;
			case "PreviewNoRecord":
				resouceAction = ResourceAction.PREVIEW_NO_RECORD;
				break;
			default:
				logger.error("getCampaignStatus unknown status {} ", status);
				break;

		}

		logger.debug("getCampaignStatus exit with mappedStatus {} ", resouceAction);
		return resouceAction;
	}

	/**
	 * Matches campaign names case-insensitively and updates every group entry of that campaign,
	 * since each campaign-group pair is its own map entry.
	 */
	private void setCampaignApplicationID(String campaignName, String applicationID) {
		if (campaignListMap != null) {
			for (Campaign camp : campaignListMap.values()) {
				if (camp.getName().equalsIgnoreCase(campaignName)) {
					camp.setApplicationID(applicationID);
					logger.debug("updateCampaignApplicationID campaignName {}, applicationID {} ", camp.getName(),
							applicationID);
				}
			}
		}
	}

	/**
	 * Takes the first case-insensitive name match. When no entry matches, the map is null, or the
	 * stored ID is null or empty, it falls back to the config server's OCS DBID turned into a
	 * string.
	 */
	public String getCampaignApplicationID(String campaignName) {
		String applicationID = "";
		if (campaignListMap != null) {
			for (Campaign camp : campaignListMap.values()) {
				if (camp.getName().equalsIgnoreCase(campaignName)) {
					applicationID = camp.getApplicationID();
					break;
				}
			}
		}
		if (StringUtils.isEmpty(applicationID)) {
			applicationID = configServerClient.getOCSDBID() + "";
		}

		logger.debug("getCampaignApplicationID returnning {} ", applicationID);
		return applicationID;
	}

	/**
	 * A null or empty mode becomes "". A non-empty applicationID is written back to every map
	 * entry of the campaign so getCampaignApplicationID can return it later. The user id and
	 * username are both agentID, the extension number is the place id for thisDN, and the record
	 * id is campaignGroupName.
	 */
	public ResourceChangeEvent getCampaignEvent(String status, String campaignName, String campaignMode,
			String campaignGroupName, String thisDN, String agentID, String applicationID) {

		if (StringUtils.isEmpty(campaignMode))
			campaignMode = "";

		if (!StringUtils.isEmpty(applicationID)) {
			setCampaignApplicationID(campaignName, applicationID);
		}
		Ccm.User user = Ccm.User.newBuilder().setId(agentID).setUsername(agentID)
				.addExtensions(Ccm.Extension.newBuilder()
						.setNumber(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDN)).build())
				.build();

		Ccm.UserRecord record = Ccm.UserRecord.newBuilder().setId(campaignGroupName).setDisplayName(campaignName)
				.setName(campaignName)
				.putDataMapping("CampaignMode", Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.STRING)
						.setStringValue(campaignMode).build())
				.putDataMapping("ApplicationID", Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.STRING)
						.setStringValue(applicationID).build())
				.build();

		ResourceChangeEvent rEvent = new ResourceChangeEvent(ResourceType.OUTBOUND_CAMPAIGN,
				getCampaignStatus(status), record, user);
		logger.debug("getCampaignEvent exit with rEvent {} ", rEvent);

		return rEvent;
	}

	/**
	 * The extension number comes from the place id of the event's DN, and the action starts as
	 * PREVIEW_RETURNED.
	 */
	public ResourceChangeEvent getPreviewEvent(EventUserEvent eventUserEvent, String agentID) {
		Ccm.User user = Ccm.User.newBuilder().setId(agentID).setUsername(agentID).addExtensions(Ccm.Extension
				.newBuilder()
				.setNumber(tserverClient.getConfigServerClient().getPlaceIdByDn(eventUserEvent.getThisDN())).build())
				.build();
		ResourceChangeEvent rEvent = null;
		Ccm.UserRecord.Builder recordBuilder = Ccm.UserRecord.newBuilder();
		ResourceAction action = getCampaignStatus("PreviewRecord");
		// GSW_ERROR equal to "No Records Available", in any case, yields a placeholder record with
		// id "N/A" and the PREVIEW_NO_RECORD action. Otherwise the record id is the
		// GSW_RECORD_HANDLE value as a string (a handle of 42 gives "42"), and the phone number
		// becomes the name.
		if (eventUserEvent.getUserData().containsKey("GSW_ERROR")
				&& eventUserEvent.getUserData().getString("GSW_ERROR").equalsIgnoreCase("No Records Available")) {
			recordBuilder = Ccm.UserRecord.newBuilder().setId("N/A").setDisplayName("No Records Available")
					.setName("No Records Available");
			action = getCampaignStatus("PreviewNoRecord");
		} else {
			String phoneNumber = eventUserEvent.getUserData().getString("GSW_PHONE");
			String recordID = eventUserEvent.getUserData().getPair("GSW_RECORD_HANDLE").getValue() + "";
			recordBuilder = Ccm.UserRecord.newBuilder().setId(recordID).setDisplayName(phoneNumber).setName(phoneNumber);
		}
		// copy all user data
		Iterator it = eventUserEvent.getUserData().iterator();
		while (it.hasNext()) {
			KeyValuePair next = (KeyValuePair) it.next();
			Ccm.TypedValue.Builder builder = Ccm.TypedValue.newBuilder();
			if (next.getValueType() == ValueType.INT) {
				builder.setType(Ccm.TypedValue.Type.INT);
				builder.setIntValue(next.getIntValue());
			} else {
				builder.setType(Ccm.TypedValue.Type.STRING);
				builder.setStringValue(next.getStringValue());
			}
			recordBuilder.putDataMapping(next.getStringKey(), builder.build());
		}

		rEvent = new ResourceChangeEvent(ResourceType.OUTBOUND_CAMPAIGN_PREVIEW_RECORD, action, recordBuilder.build(),
				user);
		// Stored so getLastPreviewEvent can return it later; each call overwrites the previous
		// event.
		setLastPreviewEvent(rEvent);
		logger.debug("getPreviewEvent exit with rEvent {} ", rEvent);
		return rEvent;
	}

	/**
	 * Null until getPreviewEvent has run at least once.
	 */
	public ResourceChangeEvent getLastPreviewEvent() {
		return lastPreviewEvent;
	}

	public void setLastPreviewEvent(ResourceChangeEvent lastPreviewEvent) {
		this.lastPreviewEvent = lastPreviewEvent;
	}

}
