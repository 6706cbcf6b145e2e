/*
 * Keeps a WebSocket command channel open to the CCM server, turns incoming text frames into
 * commands, and sends call-home messages and acknowledgements back over the same socket. init
 * builds a TLS-restricted async HTTP client and opens the socket, and the socket's event listeners
 * update socketOpened and lastHeartbeatTimestamp. The connection watchdog thread reads those two
 * fields and drives reconnection through callHomeAction, which rebuilds the channel with deinit
 * followed by init when the link looks dead. The watchdog sleeps on this object's monitor while
 * the socket is open, and the CLOSE and ERROR listeners wake it. callHome and the watchdog share
 * the callHomeInProgress flag so that a scheduled call home is skipped while a reconnection is
 * running.
 */
package com.evbenex.tcc.tfcloud.ccm.ws;

import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.metrics.StateTracker;
import com.evbenex.tcc.metrics.TccEvent;
import com.evbenex.tcc.metrics.TfMetrics;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.ccm.CcmChannel;
import com.evbenex.tcc.tfcloud.ccm.CcmMessage;
import com.evbenex.tcc.tfcloud.ccm.CommandHandler;
import com.evbenex.tcc.tfcloud.proxy.ProxyServer;
import com.evbenex.tcc.tfcloud.proxy.ProxyServerConfigurationHolder;
import com.evbenex.tcc.tfcloud.utils.SleepUtil;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.ConnectException;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.atmosphere.wasync.Client;
import org.atmosphere.wasync.ClientFactory;
import org.atmosphere.wasync.Event;
import org.atmosphere.wasync.Function;
import org.atmosphere.wasync.Options;
import org.atmosphere.wasync.Request;
import org.atmosphere.wasync.RequestBuilder;
import org.atmosphere.wasync.Socket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CcmWsChannel extends CcmChannel {
    private static final Logger logger = LoggerFactory.getLogger(CcmWsChannel.class);

    /**
     * Milliseconds of silence after which the channel counts as dead, both in isConnected and in
     * verifyAndFixWsChannel.
     */
    private final int heartbeatTimeout;
    private final int heartbeatWatchdogStartDelay = MainVerticle.appConfig.getInt(
            "ccm.heartbeat.watchdog.start.delay",
            5000
    );
    private final int heartbeatWatchdogCheckDelay = MainVerticle.appConfig.getInt(
            "ccm.heartbeat.watchdog.check.delay",
            5000
    );

    private Client client;
    private Socket socket;
    private String uri;
    /**
     * Refreshed only by OPEN, REOPENED and received CcmResponse messages; the 'X' keep-alive
     * frames do not refresh it.
     */
    private long lastHeartbeatTimestamp = System.currentTimeMillis();
    /**
     * Written by the socket listeners and by init, read by the watchdog loop; false is what makes
     * the watchdog attempt a reconnect.
     */
    private boolean socketOpened = false;

    private Thread connectionWatchdogThread;
    private boolean stopConnectionWatchdogThread = false;

    /**
     * Set while callHomeAction runs, so a callHome arriving from elsewhere at that time is dropped
     * rather than queued behind the lock.
     */
    private final AtomicBoolean callHomeInProgress = new AtomicBoolean(false);

    private AsyncHttpClient asyncClient;

    public CcmWsChannel(String uri, String organizationId){
        super(organizationId);
        // The default treats heartbeatInterval as seconds and adds ten seconds of grace, so an
        // interval of 30 gives 30000 + 10000 = 40000 ms.
        this.heartbeatTimeout = MainVerticle.appConfig.getInt(
                "ccm.heartbeat.timeout",
                (int) (this.heartbeatInterval * 1000L) + 10000
        );
        client = ClientFactory.getDefault().newClient();
        this.uri = cleanUri(uri);
    }

    private String cleanUri(String uri) {
        if(uri.endsWith("8080")){
            return "ws://" + uri + "/.ws";
        }
        return "wss://" + uri + "/.ws";
    }

    /**
     * Commands run synchronously on the socket's listener thread inside a timer metric, with a
     * fresh handler per command so each handler's stored response belongs to that command only.
     */
    private void handleMessage(CcmMessage ccmMessage) {
        final Message message = ccmMessage.getMessage();
        if(message instanceof Ccm.Command) {
            final Ccm.Command command = (Ccm.Command)ccmMessage.getMessage();
            WsCommandHandler handler = new WsCommandHandler(socket, organizationId);

            TfMetrics.recTimer("tcc.app.commands", () -> {
                try {
                    handler.handle(command);
                    Ccm.CcmResponse response = handler.getResponse();
                    // The handler records whatever it last sent, so the outcome is read from that
                    // response; a null response counts as a failure.
                    if (response != null && response.getSuccess()) {
                        TfMetrics.incCounter("tcc.app.commands.success", organizationId);
                    } else {
                        TfMetrics.incCounter("tcc.app.commands.fail", organizationId);
                    }
                    // Returning here skips the shared failure counter below, which is reached only
                    // after one of the exception handlers has sent its own failure
                    // acknowledgement.
                    return;
                } catch (NotImplementedException ex) {
                    handleNotImplementedException(handler, command);
                } catch (TccException ex) {
                    handleTccException(ex, handler, command);
                } catch (Exception ex) {
                    handleUnknownException(ex, handler, command);
                }
                TfMetrics.incCounter("tcc.app.commands.fail", organizationId);
            });
        } else if(message instanceof Ccm.CcmResponse) {
            logger.info("Received CCM response: {}", message);
            // A response from the server is treated as proof of life and feeds both isConnected
            // and the watchdog's timeout check.
            lastHeartbeatTimestamp = System.currentTimeMillis();
        } else {
            logger.warn("Invalid Message received from Tenfold Cloud. It is not a command: {}", message);
        }
    }

    /**
     * Replies with a NOT_SUPPORTED failure that echoes the original command, so the server can
     * match the reply to its request.
     */
    private void handleNotImplementedException(WsCommandHandler handler, Ccm.Command command) {
        logger.error("Command not supported");
        TfMetrics.incCounter("tcc.app.commands.fail");
        Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
                .setSuccess(false)
                .setError(CommandResult.Message.NOT_SUPPORTED.toString())
                .setCommand(command)
                .build();
        handler.sendResponse(response);
    }

    /**
     * Sends both the error code's string form and its enum name, giving the server a
     * machine-readable errorCode field alongside the text.
     */
    private void handleTccException(TccException exception, WsCommandHandler handler, Ccm.Command command) {
        logger.error("Error while handling the command", exception);
        TfMetrics.incCounter("tcc.app.commands.fail");
        TccException.ErrorCode errorCode = exception.getCode();
        Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
                .setSuccess(false)
                .setError(errorCode.toString())
                .setErrorCode(errorCode.name())
                .setCommand(command)
                .build();
        handler.sendResponse(response);
    }

    /**
     * Without a known error code, the exception's toString becomes the error text of the failure
     * acknowledgement.
     */
    private void handleUnknownException(Exception exception, WsCommandHandler handler, Ccm.Command command) {
        logger.error("Error while handling the command", exception);
        TfMetrics.incCounter("tcc.app.commands.fail");
        Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
                .setSuccess(false)
                .setError(exception.toString())
                .setCommand(command)
                .build();
        handler.sendResponse(response);
    }

    private void closeClient() {
        try {
            logger.debug("Closing CCM async client");
            asyncClient.close();
            logger.debug("Closed CCM async client");
        } catch (Exception exception) {
            logger.error("Closing CCM async client failed", exception);
        }
    }

    @Override
    public void deinit() {
        logger.info("Command channel: Connection to {} closing out.", uri);

        try {
            // Running the close on another thread and waiting at most 30 seconds keeps a hung
            // close from blocking reconnection; a timeout lands in the catch below and is only
            // logged.
            CompletableFuture.runAsync(this::closeClient).get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            logger.error("Closing async http client failed", e);
        }

        logger.info("Command channel: Connection to {} closed.",uri);
    }

    private SSLContext createSslContext() throws Exception {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null keystore makes the factory fall back to the JVM's default trust store.
        trustManagerFactory.init((KeyStore) null);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }

    private Request getWebSocketRequest() {
        RequestBuilder requestBuilder = client.newRequestBuilder()
                .method(Request.METHOD.GET)
                .uri(uri)
                .transport(Request.TRANSPORT.WEBSOCKET);

        // Any custom headers configured for the proxy are copied onto the WebSocket upgrade
        // request.
        for(Map.Entry<String, String> header : ProxyServerConfigurationHolder.getCustomHeaders().entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }

        return requestBuilder.build();
    }

    @Override
    public void init() throws Exception {
        Request request = getWebSocketRequest();

        // Resetting the flag lets the next callHome proceed after a rebuild; runningCallHome comes
        // from the superclass and is only switched on here.
        callHomeInProgress.set(false);
        runningCallHome.set(true);
        AsyncHttpClientConfig.Builder config = new AsyncHttpClientConfig.Builder();
        // The client offers only TLS 1.2 with one ECDHE-RSA AES-256-GCM suite, so a server that
        // accepts neither will refuse the handshake.
        config.setEnabledCipherSuites(
            new String[] { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" }
        );
        config.setEnabledProtocols(
            new String[] { "TLSv1.2" }
        );
        if (MainVerticle.appConfig.getBoolean("ccm.ws.ssl.cert.errors.ignore", false)) {
            logger.warn("Using platform default SSL trust settings for Command Channel.");
            config.setSSLContext(createSslContext());
        }
        
        if (!ProxyServerConfigurationHolder.getProxyServers().isEmpty()) {
            setUpProxyServer(config);
        }
        this.asyncClient = new AsyncHttpClient(config.build());
        Options options = client.newOptionsBuilder()
                .runtime(asyncClient, false)
                .reconnect(false)
                .build();

        socket = client.create(options);

        socket.on(Event.MESSAGE, new Function<String>() {

            @Override
            public void on(final String msg) {
                if (StringUtils.isEmpty(msg)) {
                    logger.info("Socket on method - received empty message. Ignore.");
                } else if (msg.equalsIgnoreCase("X")) {
                    // Atmosphere heartbeat messages sent from CCM are 'X'
                    logger.debug("Received atmosphere heartbeat X from CCM for Org ID: {}. Tcc Instance Id: {}",organizationId, tccIdentifier);
                } else {
                    // The frame is parsed before the try so that jo is still in scope in the
                    // catch, where it supplies the id for the failure reply.
                    JsonObject jo = new JsonObject(msg);
                    try {
                        final CcmMessage message;
                        // Frames with a "type" field are full CcmMessage envelopes; anything else
                        // is read as a bare protobuf Command in JSON form, ignoring unknown
                        // fields.
                        if(jo.getString("type")!=null) {
                            message = new CcmMessage(jo);
                        } else {
                            Ccm.Command.Builder cmdBuilder = Ccm.Command.newBuilder();
                            JsonFormat.parser().ignoringUnknownFields().merge(msg, cmdBuilder);
                            message = new CcmMessage("command", cmdBuilder.build());
                        }
                        handleMessage(message);
                    } catch (Exception e) {
                        logger.error("Failed to process message from CCM for Org ID: {}. Tcc Instance Id: {}",
                        organizationId, tccIdentifier, e);
                        // The failure acknowledgement uses command type Unknown, because the
                        // original command may not have been parsed, but keeps the incoming id so
                        // the server can correlate it.
                        Ccm.CcmResponse response = Ccm.CcmResponse.newBuilder()
                            .setSuccess(false)
                            .setError(e.toString())
                            .setCommand(Ccm.Command.newBuilder().setCommand(Ccm.Command.Type.Unknown).setId(jo.getString("id")))
                            .build();
                        CommandHandler handler = new WsCommandHandler(socket, organizationId);
                        handler.sendResponse(response);
                    }
                }
            }
        })
        .on(Event.OPEN, (Object o) -> {
            logger.info("Command channel - Connection to {} established successfully", uri);
            socketOpened = true;
            lastHeartbeatTimestamp = System.currentTimeMillis();
            StateTracker.addEvent("cloud.command.channel", TccEvent.Type.INFO);
        })
        .on(Event.REOPENED, (Object o) -> {
            logger.info("Command channel - Connection to {} reestablished successfully", uri);
            socketOpened = true;
            lastHeartbeatTimestamp = System.currentTimeMillis();
            StateTracker.addEvent("cloud.command.channel", TccEvent.Type.INFO);
        })
        .on(Event.CLOSE, (Object o) -> {
            logger.info("Command channel - Connection to {} closed", uri);
            socketOpened = false;
            StateTracker.addEvent("cloud.command.channel", "Channel closed", TccEvent.Type.ERROR);
            // Inside a lambda, this is the channel itself, so the notify wakes the watchdog
            // waiting on the same monitor.
            synchronized (this) {
                notify();
            }
        })
        .on(Event.ERROR, (Object o) -> {
            logger.info("Command channel - Connection to {} errored out. This will lead to loss of call controls: {}", uri, o);
            socketOpened = false;
            StateTracker.addEvent("cloud.command.channel", "Channel error", TccEvent.Type.ERROR);
            synchronized (this) {
                notify();
            }
        })
        .on(new Function<ConnectException>() {

            @Override
            public void on(ConnectException e) {
                logger.error("Failed reconnect to CCM.", e);
            }
        })
        .on(new Function<IOException>() {

            @Override
            public void on(IOException ioe) {
                logger.error("Exception encountered when reading response from CCM.", ioe);
            }
        })
        .open(request);

        // Set right after open is requested rather than waiting for the OPEN event, so the
        // watchdog will start by waiting instead of immediately calling home.
        socketOpened = true;
    }

    @Override
    public void startConnectionWatchdog() {
        // The flag is cleared before the thread starts so that a previous stop request does not
        // end the new loop at once.
        stopConnectionWatchdogThread = false;
        connectionWatchdogThread = new Thread(this::connectionWatchdog);
        connectionWatchdogThread.start();
    }

    @Override
    public void stopConnectionWatchdog() {
        // Only checked at the top of each loop pass, so a watchdog that is sleeping or waiting
        // exits only after it wakes.
        stopConnectionWatchdogThread = true;
    }

    private void connectionWatchdog() {
        // Waiting before the first check gives init's connection time to finish opening.
        SleepUtil.sleep(heartbeatWatchdogStartDelay);

        while(!stopConnectionWatchdogThread) {
            if(!socketOpened) {
                // A reconnect attempt: callHomeAction rebuilds the channel if needed and then
                // sends a call-home message.
                callHomeAction();
            }
            if(socketOpened) {
                try {
                    // Woken up by the close and error socket events
                    synchronized (this) {
                        // Rechecking under the lock closes the gap where a close arriving between
                        // the outer check and wait would otherwise leave the watchdog waiting with
                        // no notify to come, because the close listener clears the flag before
                        // taking the lock.
                        if (socketOpened) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    logger.error("InterruptedException in connectionWatchdogThread", e);
                }
            } else {
                // While the socket stays down, retries are spaced by the check delay, 5000 ms by
                // default.
                SleepUtil.sleep(heartbeatWatchdogCheckDelay);
            }
        }
    }

    private void setUpProxyServer(AsyncHttpClientConfig.Builder config) {
        // Only the first configured proxy is used, always with the HTTPS protocol and the
        // configured credentials.
        ProxyServer tccProxyServer = ProxyServerConfigurationHolder.getProxyServers().iterator().next();
        com.ning.http.client.ProxyServer proxyServer = new com.ning.http.client.ProxyServer(com.ning.http.client.ProxyServer.Protocol.HTTPS, 
                tccProxyServer.getHost(), 
                tccProxyServer.getPort(), 
                tccProxyServer.getUsername(),
                tccProxyServer.getPassword());
        config.setProxyServer(proxyServer);
    }

    private void verifyAndFixWsChannel() {
        // With the default 40000 ms timeout, a gap of 45000 ms since the last response or open
        // event triggers a rebuild even if the socket reports OPEN.
        long timeDifference = System.currentTimeMillis() - lastHeartbeatTimestamp;
        logger.debug("Last message from CCM was received {} ms ago", timeDifference);
        Socket.STATUS socketStatus =  socket.status();
        // Any one of the three conditions is enough: the flag says closed, the heartbeat is stale,
        // or the library reports a status other than OPEN or REOPENED.
        if (!socketOpened ||
                timeDifference > heartbeatTimeout ||
                (!socketStatus.equals(Socket.STATUS.OPEN) && !socketStatus.equals(Socket.STATUS.REOPENED))) {
            logger.error("Detected loss of CCM heartbeat, socket status: {}", socketStatus);
            // The old async client is closed before init builds a new client and socket; an init
            // failure is logged and left for the next watchdog pass or callHome.
            deinit();
            try {
                logger.info("Recreating CCM channel");
                init();
                logger.info("Recreated CCM channel");
            } catch (Exception exception) {
                logger.error("Recreating CCM channel failed", exception);
            }
        }
    }

    /**
     * Synchronized on the channel's monitor, the same one the watchdog waits on, so reconnection
     * and the waiting never overlap.
     */
    private synchronized void callHomeAction() {
        try {
            callHomeInProgress.set(true);
            verifyAndFixWsChannel();
            Ccm.CloudConnectInfo ccInfo = getCcInfo();
            logger.debug("Calling Home for Org: {} to Tenfold CCM: {}", ccInfo.getOrganizationId(), uri);
            CcmMessage callHome = new CcmMessage("callHome", ccInfo);
            // Also sends in INIT status, so a socket that init has just created can carry the call
            // home before it reports OPEN.
            if (socket.status().equals(Socket.STATUS.OPEN) || socket.status().equals(Socket.STATUS.REOPENED) || socket.status().equals(Socket.STATUS.INIT)) {
                socket.fire(callHome.toJson().toString());
            } else {
                logger.error("ERROR: Failed to send heartbeat as connection to CCM lost. Possibly CCM was restarted in cloud.");
            }
        } catch (Exception e) {
            logger.error("Failed to call home", e);
        } finally {
            // Cleared in finally so that a failed rebuild or send does not block later call-home
            // attempts.
            callHomeInProgress.set(false);
        }
    }

    @Override
    public void callHome() {
        // getAndSet makes the check and the claim one atomic step, so two concurrent callers
        // cannot both start a call home.
        if (!callHomeInProgress.getAndSet(true)) {
            callHomeAction();
        } else {
            logger.warn("Ignoring scheduled CCM call home because reconnection is in progress");
        }
    }

    @Override
    public boolean isConnected() {
        // A channel counts as connected only while the last response, open or reopen is newer than
        // heartbeatTimeout; the socket's own status is not consulted.
        return System.currentTimeMillis() - lastHeartbeatTimestamp < heartbeatTimeout;
    }

}
