/*
 * Maintains one CM API socket connection for agent state polling. It sends length-framed XML
 * requests and receives replies on a background reader thread. A session is opened during init.
 * Agent state replies are matched to agents by their four-digit invoke id and turned into login,
 * logout and status events plus cache updates. Session replies are parked in a map that
 * readResponse polls. Setup, refresh, restore and agent requests share one static lock. A failed
 * send or refresh triggers restoreConnection, and an invalidSessionID reply marks the session for
 * renewal on the next agent request.
 */
package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.avaya.AvayaAESServer;
import com.evbenex.tcc.phonesystem.avaya.CMApiXmlMessages;
import com.evbenex.tcc.phonesystem.avaya.CmapiConnectorParameters;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AgentStatusPollPriorityModifier;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.AvayaStatusMapping;
import com.evbenex.tcc.phonesystem.cache.AgentStatusCacheEvent;
import com.evbenex.tcc.phonesystem.cache.PSCache;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cmapi XML connector for getting monitor information (agent status)
 */
public class SmartCmapiXMLConnector {

    private static final Logger logger = LoggerFactory.getLogger(SmartCmapiXMLConnector.class);

    /**
     * Serializes session setup, session refresh, connection restore and agent
     * state requests on the shared connection.
     */
    private static final ReentrantLock aesSessionLock = new ReentrantLock();

    // Socket variables
    private String session_id = null;
    /**
     * Plain or TLS socket created by init and closed by cleanUp; it is replaced on every restore.
     */
    private Socket sock;
    private DataInputStream dis;
    private DataOutputStream dos;
    private Thread readerThread;
    private ReaderRunnable readerRunnable;
    /**
     * Set by the reader thread when a reply reports invalidSessionID; sendGetAgentStateRequest
     * checks it and rebuilds the connection. It is cleared only when startSession succeeds.
     */
    private boolean createNewSession = false;    //Create a new session
    //TODO: do we really need a 4-digit invokeID?
    private int agentInvokeIDBase = 1001;

    // Agent status map
    private final Map<String, StatusReasonCodePair> lastAgentStatus = new HashMap<>();
    private final PSEventListener psEventListener;

    // InvokedID - to agentid map
    private final Map<Integer, String> invokeIdAgentId = new HashMap<>();

    //Standard objects for easy usage
    private final WorkFinishedNotifier workFinishedNotifier;
    private final AvayaStatusMapping statusMapping = new AvayaStatusMapping();

    private final AgentStatusPollPriorityModifier agentStatusPollPriorityModifier;
    private final CMApiXmlMessages cmApiXmlMessages;
    private final PSCache cache;
    private final CmapiConnectorParameters cmapiConnectorParameters;

    /**
     * Config key for the reason text shown when a busy agent's talk state is onCall.
     */
    private static final String PROP_FILE_AGENT_STATUS_NOT_READY_ON_CALL_NAME = "avayaaes.agentstatus.notready.oncall.displayname";

    /**
     * Constructor for the CMAPI connection
     */
    public SmartCmapiXMLConnector(
            WorkFinishedNotifier workFinishedNotifier,
            AgentStatusPollPriorityModifier agentStatusPollPriorityModifier,
            CmapiConnectorParameters cmapiConnectorParameters) {
        // The listener and cache are read once here and kept for the connector's lifetime, while
        // the parameters object stays mutable so changeServer can alter it.
        this.psEventListener = cmapiConnectorParameters.getPsEventListener();
        this.cache = cmapiConnectorParameters.getPsCache();
        this.cmapiConnectorParameters = cmapiConnectorParameters;
        this.cmApiXmlMessages = new CMApiXmlMessages(cmapiConnectorParameters);

        this.workFinishedNotifier = workFinishedNotifier;
        this.agentStatusPollPriorityModifier = agentStatusPollPriorityModifier;

        // The connection is opened in the constructor under the shared lock. A failure is logged
        // and cleaned up inside init, so construction itself does not throw for connection errors.
        try {
            aesSessionLock.lock();
            init();
        } finally {
            aesSessionLock.unlock();
        }

    }

    /**
     * @param aesServer the AesServer to set
     */
    public void changeServer(AvayaAESServer aesServer) {
        // The parameters are changed before restoreConnection, so the rebuilt socket and session
        // use the new server. A non-numeric port throws NumberFormatException here, before any
        // reconnect.
        cmapiConnectorParameters.setCmIp(aesServer.getServerIp());
        cmapiConnectorParameters.setCmHost(aesServer.getServerHostname());
        cmapiConnectorParameters.setUsername(aesServer.getUsername());
        cmapiConnectorParameters.setPassword(aesServer.getPassword());
        cmapiConnectorParameters.setCmPort(Integer.parseInt(aesServer.getServerPort()));
        restoreConnection();
    }

    /**
     * Initialise the connection
     */
    private void init() {
        // Any failure from socket creation to reader start is caught below and followed by
        // cleanUp, so init never propagates exceptions.
        try {
            logger.debug("[CMAPI] Connecting to IP: {}", cmapiConnectorParameters.getCmIp());
            //Secure or non-secure connection
            if (cmapiConnectorParameters.isSecureConnection()) {
                // Uses the JVM default SSL socket factory and its default trust settings. The
                // certificate is checked against the configured host name, else the IP.
                SSLSocket sslSock = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                        new Socket(cmapiConnectorParameters.getCmIp(), cmapiConnectorParameters.getCmPort()),
                        StringUtils.defaultIfEmpty(cmapiConnectorParameters.getCmHost(), cmapiConnectorParameters.getCmIp()),
                        cmapiConnectorParameters.getCmPort(), true);
                // Setting the endpoint identification algorithm to HTTPS makes the TLS handshake
                // verify the certificate's host name, not just its chain.
                SSLParameters sslParams = sslSock.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                sslSock.setSSLParameters(sslParams);
                sock = sslSock;
            } else {
                // A plain TCP socket is used when a secure connection is not configured.
                sock = new Socket(cmapiConnectorParameters.getCmIp(), cmapiConnectorParameters.getCmPort());
            }
            // Set socket parameters
            sock.setKeepAlive(true);

            //Set a read timeout of 90 seconds to the socket.
            sock.setSoTimeout(90000);

            // Get socket streams
            dos = new DataOutputStream(sock.getOutputStream());
            // The reader thread is the only consumer of this input stream; request methods never
            // read it directly.
            dis = new DataInputStream(sock.getInputStream());

            // Create the background thread
            this.readerRunnable = new ReaderRunnable(dis);
            // The reader is started before startSession because startSession waits for its reply
            // in the reader's response map.
            readerThread = new Thread(this.readerRunnable);
            // Daemon, so the reader thread does not keep the JVM alive on shutdown.
            readerThread.setDaemon(true);
            readerThread.start();

            // Resetting to 1000 makes the first getInvokeId call return 1001 after every
            // (re)connect.
            agentInvokeIDBase = 1000;
            // A session start that fails (no send, no reply within 5 s, or no session id in the
            // reply) leaves the connector cleaned up and disconnected.
            boolean sessionStarted = startSession();
            if (!sessionStarted) {
                logger.error("Refreshing session failed - doing a cleanup");
                cleanUp();
            }
        } catch (Exception e) {
            logger.error("error starting cmapi connector reason :", e);
            cleanUp();
        }
    }


    /**
     * Extends the AES session timer using the fixed invoke id "0002". Any failure to send or to
     * get the positive response rebuilds the whole connection.
     */
    public void refreshSession() {
        // The lock is reentrant, so the nested restoreConnection calls below can take it again on
        // the same thread.
        try {
            aesSessionLock.lock();
            // Uses the current session_id, which is null if no session was ever established.
            String request = cmApiXmlMessages.getRefreshSessionMessage(session_id);
            logger.info("Sending request for Refresh session: {}", request);

            // Send request
            boolean status = sendRequest(dos, request, "0002");
            // false only when writing to the socket threw, which means the connection is gone.
            if (status) {
                // Read response
                String response = readResponse("0002", 5);
                logger.info("AES Response to refresh Session request: {}", response);
                // A null reply after the 5-second wait also fails this check, so a timeout
                // triggers a restore as well.
                if (StringUtils.contains(response, "ResetApplicationSessionTimerPosResponse")) {
                    logger.info("Session: {} has been refreshed.", session_id);
                } else {
                    logger.error("Session: {} failed to refresh.", session_id);
                    this.restoreConnection();
                }
            } else {
                logger.error("Connection dropped, Creating new connection and session");
                this.restoreConnection();
            }
        } catch (Exception ex) {
            // Exceptions here are only logged; the session then lapses once its timer expires.
            logger.error("Failed to refresh AES Session. This will cause AES session to drop after session timeout.", ex);
        } finally {
            aesSessionLock.unlock();
        }
    }

    /**
     * Start Cti session
     */
    private boolean startSession() {

        // Opens the application session with the fixed invoke id "0001" and waits up to 5 seconds
        // for the reader to deliver the reply.
        String request = cmApiXmlMessages.getStartAppSession();
        boolean sendResult = sendRequest(dos, request, "0001");
        if (!sendResult) {
            logger.error("Sending start session request failed");
            return false;
        }
        String response = readResponse("0001", 5);
        if (response == null) {
            logger.error("There was no response for start session request");
            return false;
        }
        // The session id is taken from the reply; a reply without one counts as failure.
        session_id = cmApiXmlMessages.parseSessionId(response);
        if (session_id != null) {
            logger.info("Session established " + session_id);
            // A new session clears any pending renewal request raised by an invalidSessionID
            // reply.
            createNewSession = false;
            return true;
        } else {
            logger.error("Session not established: {}", response);
            return false;
        }
    }

    /**
     * Returns the next agent request id, always in the range 1001 to 8999, so it stays exactly
     * four characters as the frame format needs and never clashes with the session ids 0001, 0002
     * and 0007.
     */
    public int getInvokeId() {
        agentInvokeIDBase += 1; // Invoke id must be a running number starting from 1001 which is incremented everytime per request
        // Wrap-around example: a base of 8999 becomes 9000, which is reset to 1001.
        if (agentInvokeIDBase >= 9000) {
            agentInvokeIDBase = 1001;
        }
        return agentInvokeIDBase;
    }

    // Sends XML data through the socket
    public void sendGetAgentStateRequest(int invokeId, String agentId) {
        // Sends one agent state request. The invoke id is recorded against the agent so that the
        // reader can route the reply to processAgentStateResponse.
        try {
            logger.trace("Acquiring lock to send XML data for thread id: {}", Thread.currentThread().getId());
            // Taken before the session check so that a restore cannot run in the middle of this
            // send.
            aesSessionLock.lock();
            logger.trace("Lock acquired to send XML data for thread id: {}", Thread.currentThread().getId());

            // Check if CM API needs a new session created
            if (createNewSession) {
                logger.info("Session ended, Creating new connection and session");
                // A renewal request raised by an invalidSessionID reply is handled here, before
                // the request is written to the new connection.
                this.restoreConnection();
            }

            // Send request
            this.invokeIdAgentId.put(invokeId, agentId);
            // The invoke id is written as its decimal text, which is four bytes for ids from
            // getInvokeId.
            boolean sendResult = sendRequest(dos, cmApiXmlMessages.getAgentState(agentId), "" + invokeId);
            if (!sendResult) {
                logger.info("Connection dropped, Creating new connection and session");
                // After a failed send the connection is rebuilt, but this request is not sent
                // again.
                this.restoreConnection();
            }
        } finally {
            logger.trace("Releasing lock after sending data for thread id: {}", Thread.currentThread().getId());
            // Released in finally so that an exception during restore cannot leave the static lock
            // held.
            aesSessionLock.unlock();
            logger.trace("Lock released after sending data for thread id: {}", Thread.currentThread().getId());
        }
    }

    /**
     * Stops the reader and closes the streams and the socket. Closing the socket makes a blocked
     * read fail; with the stop flag set, the reader loop then ends after its one-second pause.
     */
    void cleanUp() {
        //TODO Is this truly needed as the reader stops after a socket exception?
        if (readerRunnable != null) {
            // Sets only the stop flag; the thread itself is not joined.
            readerRunnable.stop();
        }
        // Each close is independent. A failure, including a resource that was never opened, is
        // logged and does not stop the other closes.
        tryToCloseCloseable(dos);
        tryToCloseCloseable(dis);
        tryToCloseCloseable(sock);
    }


    /**
     * Rebuilds the socket, reader thread and session from the current parameters, then tells the
     * poller through onRecovery. init handles its own failures, so onRecovery runs even when the
     * new session could not be started.
     */
    public void restoreConnection() {
        try {
            // Holding the lock keeps agent requests and refreshes from writing to streams that are
            // being replaced.
            aesSessionLock.lock();
            logger.info("Restoring connection - cleanUp");
            // cleanUp runs before init so the old reader stops before a new one is created.
            cleanUp();
            logger.info("Restoring connection - init");
            init();
            //Notify the poller that the connection was restored
            workFinishedNotifier.onRecovery();
            logger.info("Restoring connection - finished");
        } catch (Exception ex) {
            // Catches only what cleanUp or onRecovery might throw, since init already catches its
            // own exceptions.
            logger.error("Exception while restoring connection", ex);
        } finally {
            aesSessionLock.unlock();
        }
    }

    // Inner class for listening to server's response
    public class ReaderRunnable implements Runnable {
        /**
         * Stream of the connection this reader was created for; a restore creates a new reader
         * rather than reusing this one.
         */
        private final DataInputStream dis;
        /**
         * Stop flag set by stop(); the loop checks it before each frame.
         */
        private boolean allDone = false;
        /**
         * Session-level replies keyed by their four-character invoke id text. readResponse removes
         * each entry once it has read it.
         */
        private final ConcurrentHashMap<String, String> responseMap = new ConcurrentHashMap<>();

        public ReaderRunnable(DataInputStream inputStream) {
            this.dis = inputStream;
        }

        /**
         * Reads frames until stopped: a 2-byte tag, a 2-byte length that includes the 8 header
         * bytes, a 4-byte ASCII invoke id, then the XML body.
         */
        public void run() {

            // Loop thru to continue receiving responses
            while (!allDone) {

                // Declared inside the loop, so each frame starts with empty values.
                String response;
                String invokeID;

                // One iteration handles exactly one frame; any exception abandons the current
                // frame.
                try {
                    // Skip the tag
                    dis.readShort();
                    // Total frame length; for example, 108 means a 100-byte body after the 8
                    // header bytes.
                    short length = dis.readShort();

                    // Get InvokeID
                    byte[] invokeIdBytes = new byte[4];
                    // readFully blocks until all 4 bytes arrive or the stream fails.
                    dis.readFully(invokeIdBytes);

                    // Get Response data
                    byte[] bodyBytes = new byte[length - 8];
                    // The body size is the frame length minus the 8 header bytes.
                    dis.readFully(bodyBytes);
                    // Decoded with the platform default charset.
                    response = new String(bodyBytes);
                    invokeID = new String(invokeIdBytes);

                    // Session ids such as "0001" parse to 1, which stays below the 1001 agent
                    // range.
                    int invokeIDInt = Integer.parseInt(invokeID);

                    // Every parsed frame is reported as finished work before it is dispatched,
                    // whether it is an agent reply or a session reply.
                    workFinishedNotifier.onWorkFinished(invokeIDInt);

                    //Agent status response
                    if (invokeIdAgentId.containsKey(invokeIDInt)) {
                        // Agent replies are handled on this reader thread. Map entries are kept,
                        // so a reused id after wrap-around overwrites the older agent mapping.
                        SmartCmapiXMLConnector.this.processAgentStateResponse(response, invokeIdAgentId.get(invokeIDInt));
                    }

                    //Other responses (e.g. session requests) are picked up by readResponse
                    else {
                        // Stored under the original four-character text, because readResponse
                        // looks entries up by strings such as "0002".
                        responseMap.put(invokeID, response);
                        logger.info(response);
                    }
                } catch (java.net.SocketTimeoutException socketTimeoutException) {
                    // Thrown after 90 seconds without data, because of the socket read timeout set
                    // in init.
                    logger.error("Agent status polling timed out on reading from the socket", socketTimeoutException);
                    //Close the socket and stop reading
                    try {
                        // Closing the socket makes later agent sends fail, and those failures
                        // trigger restoreConnection.
                        sock.close();
                        logger.info("Agent status polling socket closed");
                        // The reader thread ends here; a new one is created only by init.
                        return;
                    } catch (IOException ioException) {
                        logger.error("Socket closing failed");
                    }

                } catch (Exception e) {
                    // Other errors, including a read on a closed socket or a non-numeric invoke
                    // id, cause a one-second pause before the loop checks the stop flag again.
                    logger.error("Error reading response from CM api: ", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        logger.error("Error waiting");
                    }
                }
            }
        }

        /**
         * Sets the flag only; a thread blocked in a read ends after that read fails.
         */
        public void stop() {
            allDone = true;
        }
    }

    /**
     * Turns one agent state reply into priority changes, login and logout events, a cache update
     * and a status event. A reply equal to the agent's last stored status produces nothing.
     */
    private void processAgentStateResponse(String response, String agentId) {
        // Both values are parsed before the null check, so an error reply also yields a reason
        // code, which is then unused.
        String reasonCode = cmApiXmlMessages.parseAgentReasonCode(response);
        String agentState = cmApiXmlMessages.parseAgentState(response);

        // No agent state means an error reply. It produces no status or cache update.
        if (agentState == null) {
            if (response.contains("invalidSessionID")) {
                logger.info("invalidSessionID: {}, will create a new one", response);
                // Only flags the session; the rebuild happens on the next
                // sendGetAgentStateRequest.
                createNewSession = true;
            } else if (response.contains("invalidDeviceID")) {
                //Agents with an unknown device are removed from the monitoring list.
                logger.info("invalidDeviceID: {}, removing agent from the monitoring list", agentId);
                // The agent is removed from the poll lists, but its entry in lastAgentStatus is
                // kept.
                agentStatusPollPriorityModifier.deleteAgent(agentId);
            }
            // Logged for every error reply, including the two handled cases above.
            logger.warn("Agent: {} status response error: {}", agentId, response);
            return;
        }

        // Example: notReady is shown when agent is busy, and we'd like to display onCall instead
        if (agentState.equals("agentBusy")) {
            // Only busy agents have their talk state examined.
            String talkState = cmApiXmlMessages.parseAgentTalkState(response);
            String onCall = "onCall";
            //Only talkState "onCall" is taken as the indication that the agent is on call.
            if (StringUtils.isNotEmpty(talkState) && talkState.equals(onCall)) {
                // Replaces the reason code with the configured display name, defaulting to
                // "onCall". The replaced code then passes through the same reason lookup as any
                // other code.
                reasonCode = MainVerticle.appConfig.getString(PROP_FILE_AGENT_STATUS_NOT_READY_ON_CALL_NAME, onCall);
            }
        }

        // Pairs state and reason code so that a change in either one counts as a new status.
        StatusReasonCodePair currentStatus = new StatusReasonCodePair(agentState, reasonCode);

        StatusReasonCodePair lastStatus = lastAgentStatus.get(agentId);

        // Duplicate suppression: for example, two successive agentBusy replies with the same
        // reason code leave the second one silent.
        if (lastStatus != null && lastStatus.equals(currentStatus)) {
            return;
        }

        // Looked up only once the status has changed. It is needed only for the login event.
        String extension = cache.getExtensionByUsername(agentId);

        // Login transition: a non-null state after agentNull or after no earlier reply. The agent
        // is raised to high priority whether or not an extension is known.
        if (!agentState.equals("agentNull") && (lastStatus == null || lastStatus.getStatus().equals("agentNull"))) {
            agentStatusPollPriorityModifier.moveToHighPriority(agentId);
            if (extension != null) {
                psEventListener.handleEvent(AgentActionEvent.buildLoginSuccessEvent(agentId, extension));
            } else {
                logger.debug("Skipping event with missing extension for agent: {}", agentId);
            }
        } else if (agentState.equals("agentNull") && (lastStatus == null || !lastStatus.getStatus().equals("agentNull"))) {
            // Logout transition: agentNull after any other state, or as the very first reply for
            // the agent, which also yields a logout event.
            agentStatusPollPriorityModifier.moveToLowPriority(agentId);
            psEventListener.handleEvent(AgentActionEvent.buildLogoutSuccessEvent(agentId));
        }

        //Save the last status for new events
        lastAgentStatus.put(agentId, currentStatus);

        //Update the cache
        StatusReasonCodePair tenfoldStatus = statusMapping.getTenfoldStatus(agentState);
        // The reason stays null for every mapped status except BUSY.
        String reason = null;
        // For BUSY, the reason code is translated through the cache, falling back to the raw code
        // when it has no entry.
        if (tenfoldStatus.getStatus().equals(AgentStatusType.BUSY.getName())) {
            reason = cache.getReasonByReasonCode(reasonCode);
            if (reason == null) {
                reason = reasonCode;
            }
        }
        // The cache is updated before listeners receive the status event.
        cache.handleCacheEvent(new AgentStatusCacheEvent(agentId, tenfoldStatus.getStatus(), reason));

        //For listeners:
        psEventListener.handleEvent(new AgentStatusEvent(agentId, tenfoldStatus.getStatus(), reason));
    }

    // Sends a CM request to the API
    private boolean sendRequest(DataOutputStream dos, String request, String invokeID) {
        // Writes one frame and flushes it. Any write failure is reported as false rather than
        // thrown, and callers treat false as a dropped connection.
        try {
            dos.writeShort(0); // 'Tag' of each request or response
            // Length of response includes: tag, length, invokeID (8 bytes)
            dos.writeShort(request.length() + 8); // Length of message
            // The invoke id must be exactly 4 characters, since the reader on the other side of
            // the protocol splits frames on that fixed size.
            dos.write(invokeID.getBytes());
            // The length field above was computed from request.length(), while the bytes written
            // here use the default charset.
            dos.write(request.getBytes());
            // Flushing sends the frame at once instead of leaving it in the stream's buffer.
            dos.flush();
            return true;
        } catch (Exception exception) {
            logger.error("Exception in sendRequest", exception);
            return false;
        }
    }

    // Reads CM response to a request
    private String readResponse(String invokeId, long timeToWait) {
        // Waits for the reader to store a reply under this invoke id and returns it, or null if
        // none arrives within timeToWait seconds.
        String response = null;
        // Steps of 10 ms over timeToWait seconds; for example, 5 seconds gives 500 checks, for i =
        // 0, 10, …, 4990.
        for (long i = 0; i < (timeToWait * 1000); i += 10) {
            // remove consumes the reply, so it is returned to one caller only.
            response = readerRunnable.responseMap.remove(invokeId);
            if (response != null) {
                break;
            }
            try {
                // An interrupt is logged and the wait continues, so it does not end early.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                logger.error("readResponse: Error sleeping", ex);
            }
            // Logs progress once per second, at i = 0, 1000, 2000 and so on.
            if (i % 1000 == 0) {
                logger.info("invokeId " + invokeId + "Waiting for response: " + (i / 1000) + " secs");
            }
        }
        // The caller receives null and decides what to do; for example, startSession fails and
        // refreshSession restores.
        if (response == null) {
            logger.error("Timed out waiting for response");
        }
        return response;
    }

    /**
     * Ends the application session with the fixed invoke id "0007", waiting at most 2 seconds. The
     * outcome is only logged, and session_id is left set.
     */
    public void sendStopSession() {
        // Nothing is sent if no session was ever established.
        if (session_id == null) {
            return;
        }

        logger.info("Stopping polling session");

        String invokeId = "0007";
        int timeoutInSeconds = 2;
        String request = cmApiXmlMessages.getStopAppSession(session_id);
        // The send result is ignored; a failed send simply leads to a null reply after the wait.
        sendRequest(dos, request, invokeId);
        String response = readResponse(invokeId, timeoutInSeconds);
        logger.info("Stopped polling session: {}", response);
    }

    /**
     * Closes one resource and logs any exception instead of rethrowing it, so cleanUp always
     * attempts every close.
     */
    private void tryToCloseCloseable(Closeable closable) {
        try {
            closable.close();
        } catch (Exception exception) {
            logger.error("Exception during closing resource: ", exception);
        }
    }
}
