// Stand-in of a Genesys T-Server: delivers user events (EventUserEvent) for DNs to its connected clients. Outside
// happenings come in on a loopback control port, the T-Server endpoint's own port (setting genesys.tserver.port)
// on 127.0.0.1, opened when the first client connects; one command a line, answered "OK ..." or "ERR ...":
//   userevent DN KEY=VALUE ...            a user event to DN (values URL-encoded, '+' for a space; digits-only
//                                         values are sent as INT), e.g.
//                                         userevent 5001 GSW_USER_EVENT=PreviewRecord GSW_PHONE=5551234 GSW_RECORD_HANDLE=42
//                                         userevent 5001 GSW_USER_EVENT=PreviewRecord GSW_ERROR=No+Records+Available
//   load|start|stop|unload|forceunload|complete|status CAMPAIGN_DBID GROUP_DBID
//   mode CAMPAIGN_DBID GROUP_DBID DIALMODE  campaign control on the stand-in Outbound Contact Server
package com.genesyslab.standin;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.protocol.ClientChannel;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.outbound.protocol.outboundserver.DialMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestCompleteCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestForceUnloadCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestGetCampaignStatus;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestLoadCampaign;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestSetDialingMode;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestStartDialing;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestStopDialing;
import com.genesyslab.platform.outbound.protocol.outboundserver.requests.RequestUnloadCampaign;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TServerStandIn implements StandInServer {
    private static final Logger logger = LoggerFactory.getLogger(TServerStandIn.class);

    private final int controlPort;
    private final OutboundServerStandIn outboundServer;
    private final List<ClientChannel> clients = new CopyOnWriteArrayList<>();
    private ServerSocket controlSocket;

    TServerStandIn(int controlPort, OutboundServerStandIn outboundServer) {
        this.controlPort = controlPort;
        this.outboundServer = outboundServer;
    }

    @Override
    public synchronized void connect(ClientChannel client) throws ProtocolException {
        clients.add(client);
        if (controlSocket == null) {
            try {
                controlSocket = new ServerSocket(controlPort, 5, InetAddress.getLoopbackAddress());
                Thread thread = new Thread(this::acceptControl, "TServerStandIn-control-" + controlPort);
                thread.setDaemon(true);
                thread.start();
                logger.info("T-Server stand-in control port listening on 127.0.0.1:{}", controlSocket.getLocalPort());
            } catch (Exception e) {
                logger.warn("T-Server stand-in can't open its control port {}: {}", controlPort, e.getMessage());
            }
        }
    }

    @Override
    public void disconnect(ClientChannel client) {
        clients.remove(client);
    }

    @Override
    public Message handle(ClientChannel client, Message request) throws ProtocolException {
        // Every request, RequestRegisterAddress included, fails here with ProtocolException,
        // whereas a real T-Server answers requests such as RequestRegisterAddress with events like
        // EventRegistered.
        throw new ProtocolException("Unsupported request " + request.messageName());
    }

    void sendUserEvent(String dn, KeyValueCollection userData) {
        EventUserEvent event = EventUserEvent.create();
        event.setThisDN(dn);
        event.setUserData(userData);
        logger.info("T-Server stand-in: {}", event);
        // The event goes to every connected client, whether or not it registered the DN, unlike a
        // real T-Server, which sends a DN's events only to clients that registered that DN.
        clients.forEach(client -> client.deliver(event));
    }

    private void acceptControl() {
        while (!controlSocket.isClosed()) {
            try (Socket socket = controlSocket.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isBlank()) {
                        out.println(command(line.trim().split("\\s+")));
                    }
                }
            } catch (Exception e) {
                logger.warn("T-Server stand-in control connection ended: {}", e.getMessage());
            }
        }
    }

    private String command(String[] words) {
        try {
            String name = words[0].toLowerCase();
            if (name.equals("userevent") && words.length >= 2) {
                KeyValueCollection userData = new KeyValueCollection();
                for (int i = 2; i < words.length; i++) {
                    String[] pair = words[i].split("=", 2);
                    String value = pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "";
                    if (value.matches("\\d{1,9}")) {
                        userData.addInt(pair[0], Integer.parseInt(value));
                    } else {
                        userData.addString(pair[0], value);
                    }
                }
                GenesysStandIn.get().sendUserEvent(words[1], userData);
                return "OK userevent " + words[1] + " " + userData;
            }
            if (words.length < 3) {
                return "ERR usage: userevent DN KEY=VALUE... | load|start|stop|unload|forceunload|complete|status C G | mode C G DIALMODE";
            }
            int campaignId = Integer.parseInt(words[1]);
            int groupId = Integer.parseInt(words[2]);
            Message request;
            DialMode dialMode = null;
            switch (name) {
                case "load": request = RequestLoadCampaign.create(); break;
                case "start": request = RequestStartDialing.create(); break;
                case "stop": request = RequestStopDialing.create(); break;
                case "unload": request = RequestUnloadCampaign.create(); break;
                case "forceunload": request = RequestForceUnloadCampaign.create(); break;
                case "complete": request = RequestCompleteCampaign.create(); break;
                case "status": request = RequestGetCampaignStatus.create(); break;
                case "mode":
                    request = RequestSetDialingMode.create();
                    dialMode = DialMode.valueOf(words[3]);
                    break;
                default:
                    return "ERR unknown command " + words[0];
            }
            return "OK " + outboundServer.apply(null, request, campaignId, groupId, dialMode);
        } catch (ProtocolException | RuntimeException e) {
            return "ERR " + e.getMessage();
        }
    }
}
