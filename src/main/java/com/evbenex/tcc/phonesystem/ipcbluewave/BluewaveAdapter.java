/*
 * initialize() reads the bluewave.* properties and builds one BlueWaveRequestExecutor for all REST
 * calls. It then makes sure a TfWebServer runs on the monitor port, registers the CTI and data
 * parsers on their paths, and subscribes both monitors with callback URLs that point back at that
 * server. Pushed CTI events reach onEvent and data updates reach processUpdate, and both only log.
 * The two subscription flags are the shared state: initialize sets them, shutdown clears them and
 * getPhoneSystemStatus reports them.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.metrics.PsStatus;
import com.evbenex.tcc.metrics.ServerStatus;
import com.evbenex.tcc.phonesystem.NoCallControlPhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemState;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.DataStatusUpdate;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Event;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.MonitorEvents;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.Update;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti.CTIMonitorListener;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti.CTIMonitorRequestParser;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data.DataMonitorListener;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data.DataMonitorRequestParser;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveHttpClient;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveHttpRequest;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveObjectMapper;
import com.evbenex.tcc.phonesystem.ipcbluewave.rest.BlueWaveRequestExecutor;
import com.evbenex.tcc.rest.TfWebServer;
import com.evbenex.tcc.rest.TfWebServerFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IPC BlueWave: subscribes a CTI monitor and a data monitor on the BlueWave REST API (through
 * BlueWaveRequestExecutor) with callback URLs on a TfWebServer, where the monitor parsers hand each pushed
 * event and update to this adapter. There is no BlueWave call control, agent state or directory in this
 * adapter: those operations throw NotImplementedException, and the capabilities say they are not supported.
 */
public class BluewaveAdapter extends NoCallControlPhoneSystem implements CTIMonitorListener, DataMonitorListener {

    private static final Logger logger = LoggerFactory.getLogger(BluewaveAdapter.class);

    /**
     * Passed to the superclass and used as the message of every unsupported operation.
     */
    private static final String NOT_SUPPORTED = "Not supported for IPC BlueWave";

    private String url;
    private String login;
    private String password;
    /**
     * When non-empty, buildRequest uses it instead of login and password.
     */
    private String token;
    private String apiVersion;
    private BlueWaveObjectMapper objectMapper;
    private BlueWaveRequestExecutor requestExecutor;
    private TfWebServer webServer;
    /**
     * True only when the last subscribe POST returned a parsed body; shutdown resets both flags to
     * false.
     */
    private boolean ctiMonitorSubscribed;
    private boolean dataMonitorSubscribed;

    public BluewaveAdapter() {
        super(PhoneSystem.PHONE_SYSTEM.IPC_BLUEWAVE, NOT_SUPPORTED);
        this.phoneSystemState = PhoneSystemState.CREATED;
    }

    @Override
    protected boolean initialize(Properties config) {
        try {
            logger.info("Initializing IPC BlueWave adapter ....");
            // Dropping one trailing slash lets resource paths that start with "/" be appended
            // directly. For example, a base ending in "/api/" becomes "/api", so "/monitors/cti"
            // gives "/api/monitors/cti".
            url = StringUtils.removeEnd(config.getProperty("bluewave.url"), "/");
            login = config.getProperty("bluewave.login");
            password = config.getProperty("bluewave.password");
            token = config.getProperty("bluewave.token");
            apiVersion = config.getProperty("bluewave.api.version", "3");
            // BooleanUtils.toBoolean also accepts values such as "yes" or "on"; anything it does
            // not recognise means false.
            boolean prettyLogs = BooleanUtils.toBoolean(config.getProperty("bluewave.logs.pretty", "false"));
            // A non-numeric timeout or port throws NumberFormatException, which the catch below
            // turns into a false result.
            int connectTimeout = Integer.parseInt(config.getProperty("bluewave.connect.timeout", "10000"));
            int socketTimeout = Integer.parseInt(config.getProperty("bluewave.socket.timeout", "30000"));

            int monitorPort = Integer.parseInt(config.getProperty("bluewave.monitor.server.port", "8091"));
            // The callback host and port go into the URLs that BlueWave calls back on, so the host
            // must be reachable from BlueWave. The default host only works when both run on one
            // machine.
            String callbackHost = config.getProperty("bluewave.monitor.callback.host", "localhost");
            String ctiPath = config.getProperty("bluewave.monitor.cti.path", "/bluewave/monitor/cti");
            String dataPath = config.getProperty("bluewave.monitor.data.path", "/bluewave/monitor/data");

            objectMapper = new BlueWaveObjectMapper();
            requestExecutor = new BlueWaveRequestExecutor(new BlueWaveHttpClient(connectTimeout, socketTimeout),
                    objectMapper, prettyLogs);

            // The server may already be running on this port from an earlier initialize. run() is
            // called only when it is not, and get() blocks until it reports whether the server
            // started.
            webServer = TfWebServerFactory.INSTANCE.createServer(monitorPort);
            boolean webServerRunning = webServer.isRunning();
            if (!webServerRunning) {
                webServerRunning = webServer.run().get();
            }
            if (!webServerRunning) {
                logger.error("Failed to start the monitor server on port {}", monitorPort);
                return false;
            }
            // Handlers are registered before subscribing, so callbacks that BlueWave sends right
            // after a subscription already find their parser.
            CTIMonitorRequestParser ctiMonitorRequestParser = new CTIMonitorRequestParser(objectMapper);
            ctiMonitorRequestParser.addListener(this);
            webServer.registerHandler(ctiPath, ctiMonitorRequestParser);
            webServer.registerHandler(dataPath, new DataMonitorRequestParser(objectMapper, this));

            String callbackBase = "http://" + callbackHost + ":" + monitorPort;
            ctiMonitorSubscribed = subscribeCtiMonitor(callbackBase + ctiPath);
            dataMonitorSubscribed = subscribeDataMonitor(callbackBase + dataPath);
            logger.info("Finished initializing IPC BlueWave adapter. CTI monitor subscribed: {}, data monitor subscribed: {}",
                    ctiMonitorSubscribed, dataMonitorSubscribed);
            // Reached even when a subscription failed; the flags record that instead.
            return true;
        } catch (Exception e) {
            logger.error("Failed to initialize IPC BlueWave adapter.", e);
            return false;
        }
    }

    /**
     * Subscribes the CTI monitor; BlueWave answers with the events it holds for it, handed on like pushed ones.
     */
    private boolean subscribeCtiMonitor(String callbackUrl) {
        // The callback URL travels as a query parameter value, so it is encoded and its ":" and
        // "/" are escaped.
        Optional<MonitorEvents> monitorEvents = requestExecutor.executePOST(
                buildRequest("/monitors/cti?callbackUrl=" + URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8)),
                MonitorEvents.class);
        // A missing body and a null event list both leave nothing to replay, but only a missing
        // body makes the result false. Each event is passed on with its runtime class.
        monitorEvents.map(MonitorEvents::getEventList)
                .ifPresent(events -> events.forEach(event -> onEvent(event.getClass(), event)));
        return monitorEvents.isPresent();
    }

    /**
     * Subscribes the data monitor; BlueWave answers with the current status, handed on like pushed updates.
     */
    private boolean subscribeDataMonitor(String callbackUrl) {
        Optional<DataStatusUpdate> dataStatusUpdate = requestExecutor.executePOST(
                buildRequest("/monitors/data?callbackUrl=" + URLEncoder.encode(callbackUrl, StandardCharsets.UTF_8)),
                DataStatusUpdate.class);
        // Each map step stops on null, so a body without an UpdateList, or with a null update
        // list, replays nothing but still counts as subscribed.
        dataStatusUpdate.map(DataStatusUpdate::getUpdateList)
                .map(updateList -> updateList.getUpdate())
                .ifPresent(updates -> updates.forEach(update -> processUpdate(update.getClass(), update)));
        return dataStatusUpdate.isPresent();
    }

    /**
     * Authenticates with the token when one is set, else with login and password.
     */
    private BlueWaveHttpRequest buildRequest(String resource) {
        // isNotEmpty is false for both null and "", so either one falls back to login and
        // password.
        if (StringUtils.isNotEmpty(token)) {
            return new BlueWaveHttpRequest.Builder(url + resource, token, apiVersion).build();
        }
        return new BlueWaveHttpRequest.Builder(url + resource, login, password, apiVersion).build();
    }

    /**
     * Only the event's simple class name is logged; the event itself is not passed further here.
     */
    @Override
    public void onEvent(Class<? extends Event> eventClass, Event event) {
        logger.info("Received BlueWave CTI monitor event {}", eventClass.getSimpleName());
    }

    @Override
    public void processUpdate(Class<? extends Update> updateClass, Update update) {
        logger.info("Received BlueWave data monitor update {}", updateClass.getSimpleName());
    }

    @Override
    protected boolean reinitialize(Properties config) {
        throw new NotImplementedException("");
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * No users or extensions are read from BlueWave, so both collections are always empty.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        return Collections.emptyList();
    }

    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    @Override
    protected void logoutUser(Ccm.User user) {
        throw new NotImplementedException(NOT_SUPPORTED);
    }

    /**
     * The monitor server stays up: the factory keeps one server per port for the whole process.
     */
    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        // Only the flags change here. The server, its handlers and the executor are kept, and true
        // is always returned.
        logger.info("Shutting down IPC BlueWave");
        ctiMonitorSubscribed = false;
        dataMonitorSubscribed = false;
        return true;
    }

    @Override
    public PsStatus getPhoneSystemStatus() {
        // One entry per monitor, each carrying its current subscription flag.
        return new PsStatus(List.of(new ServerStatus("bluewave.monitor.cti.subscribed", ctiMonitorSubscribed),
                new ServerStatus("bluewave.monitor.data.subscribed", dataMonitorSubscribed)));
    }
}
