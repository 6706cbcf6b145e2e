/*
 * Stand-in for the AES's DMCC XML socket as SmartCmapiXMLConnector speaks it (the agent status poll): frames of
 * short tag, short length (body + 8), 4-character invoke id, XML body. It answers StartApplicationSession,
 * ResetApplicationSessionTimer, StopApplicationSession and GetAgentState (device agent:switch:ip:0) from the agent
 * states of the switch stand-in (AvayaSwitch), checking the AES user and the session id.
 */
package stubs.avaya;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesXmlServer {

    private static final Logger logger = LoggerFactory.getLogger(AesXmlServer.class);
    private static final String SESSION_NS = "http://www.ecma-international.org/standards/ecma-354/appl_session";
    private static final String CSTA_NS = "http://www.ecma-international.org/standards/ecma-323/csta/ed3";

    private final AvayaSwitch avayaSwitch;
    private final int port;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    AesXmlServer(AvayaSwitch avayaSwitch, int port) {
        this.avayaSwitch = avayaSwitch;
        this.port = port;
    }

    void start() throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread client = new Thread(() -> serve(socket), "aes-xml-client");
                    client.setDaemon(true);
                    client.start();
                } catch (IOException e) {
                    logger.warn("AES XML accept failed", e);
                }
            }
        }, "aes-xml");
        thread.setDaemon(true);
        thread.start();
        logger.info("AES XML socket stand-in on 127.0.0.1:{}", port);
    }

    private void serve(Socket socket) {
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream());
             DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
            while (true) {
                in.readShort();
                int length = in.readShort();
                byte[] invokeId = new byte[4];
                in.readFully(invokeId);
                byte[] body = new byte[length - 8];
                in.readFully(body);
                String reply = answer(new String(body, StandardCharsets.UTF_8));
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                synchronized (out) {
                    out.writeShort(0);
                    out.writeShort(bytes.length + 8);
                    out.write(invokeId);
                    out.write(bytes);
                    out.flush();
                }
            }
        } catch (IOException e) {
            logger.info("AES XML client left: {}", e.toString());
        }
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private String answer(String request) {
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        if (request.contains("<StartApplicationSession")) {
            if (!avayaSwitch.aesUser(value(request, "userName"), value(request, "password"))) {
                return head + "<StartApplicationSessionNegResponse xmlns=\"" + SESSION_NS + "\"><errorCode>"
                        + "<definedError>invalidUserNameOrPassword</definedError></errorCode></StartApplicationSessionNegResponse>";
            }
            String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.add(sessionId);
            // The requested duration is echoed unchanged and no timer runs, so a session here
            // never lapses, unlike AES, which ends a session whose timer is not reset in time.
            return head + "<StartApplicationSessionPosResponse xmlns=\"" + SESSION_NS + "\"><sessionID>" + sessionId
                    + "</sessionID><actualProtocolVersion>http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3"
                    + "</actualProtocolVersion><actualSessionDuration>" + value(request, "requestedSessionDuration")
                    + "</actualSessionDuration></StartApplicationSessionPosResponse>";
        }
        if (request.contains("<ResetApplicationSessionTimer")) {
            if (!sessions.contains(value(request, "sessionID"))) {
                return head + "<ResetApplicationSessionTimerNegResponse xmlns=\"" + SESSION_NS + "\"><errorCode>"
                        + "<definedError>invalidSessionID</definedError></errorCode></ResetApplicationSessionTimerNegResponse>";
            }
            return head + "<ResetApplicationSessionTimerPosResponse xmlns=\"" + SESSION_NS + "\"><actualSessionDuration>"
                    + value(request, "requestedSessionDuration") + "</actualSessionDuration></ResetApplicationSessionTimerPosResponse>";
        }
        if (request.contains("<StopApplicationSession")) {
            sessions.remove(value(request, "sessionID"));
            return head + "<StopApplicationSessionPosResponse xmlns=\"" + SESSION_NS + "\"/>";
        }
        if (request.contains("<GetAgentState")) {
            // Any open session, even one started on another connection, lets the request through,
            // whereas AES answers requests only on a connection whose own session is active.
            if (sessions.isEmpty()) {
                return head + "<CSTAErrorCode xmlns=\"" + CSTA_NS + "\"><operation>invalidSessionID</operation></CSTAErrorCode>";
            }
            String device = value(request, "device");
            String[] parts = device == null ? new String[0] : device.split(":");
            AvayaSwitch.Agent agent = parts.length == 4 && parts[1].equals(avayaSwitch.switchName)
                    ? avayaSwitch.agents.get(parts[0]) : null;
            if (agent == null) {
                return head + "<CSTAErrorCode xmlns=\"" + CSTA_NS + "\"><operation>invalidDeviceID</operation></CSTAErrorCode>";
            }
            String state;
            String talkState;
            synchronized (avayaSwitch) {
                state = avayaSwitch.reportedState(agent).toString();
                talkState = agent.station != null && !avayaSwitch.callsAt(agent.station).isEmpty() ? "onCall" : "idle";
            }
            return head + "<GetAgentStateResponse xmlns=\"" + CSTA_NS + "\"><agentStateList><agentStateEntry><agentID>"
                    + agent.loginId + "</agentID><loggedOnState>" + (agent.station != null) + "</loggedOnState>"
                    + "<agentInfo><agentInfoItem><agentState>" + state + "</agentState></agentInfoItem></agentInfo>"
                    + "</agentStateEntry></agentStateList><extensions><privateData><private>"
                    + "<ns1:GetAgentStatePrivateData xmlns:ns1=\"http://www.avaya.com/csta\"><ns1:workMode>"
                    + ("agentNotReady".equals(agent.state.toString()) ? "AUX_WORK" : "MANUAL_IN") + "</ns1:workMode><ns1:reasonCode>"
                    + agent.reasonCode + "</ns1:reasonCode><ns1:talkState>" + talkState + "</ns1:talkState>"
                    + "</ns1:GetAgentStatePrivateData></private></privateData></extensions></GetAgentStateResponse>";
        }
        return head + "<CSTAErrorCode xmlns=\"" + CSTA_NS + "\"><operation>requestIncompatibleWithObject</operation></CSTAErrorCode>";
    }
}
