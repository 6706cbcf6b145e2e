/*
 * Replicates state-database changes from this instance to a secondary instance over HTTP, using
 * two java.util.Timer threads. One timer polls the secondary's HA state every periodicCheckTime
 * milliseconds and keeps the newest response in currentHaStateExt. That timer raises
 * SHOULD_RETRIEVE_SNAPSHOT when a poll fails after a good one or when the state turns good again.
 * The other timer runs every 100 ms. It builds and sends a full snapshot when that flag is set or
 * ten minutes have passed. Otherwise it sends one queued change command per run while the
 * secondary reports HOT_STANDBY. Callers fill the queue through addDbChangeToQueue, and
 * handleFailover or shutdown cancels both timers.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.DbChangeCommandSender;
import com.evbenex.tcc.ha.HADataClient;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HaStateExtended;
import com.evbenex.tcc.ha.TccInstance;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.ext.web.client.WebClient;

import java.util.Date;
import java.util.Deque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HADbCommandSender {

    private static final Logger logger = LoggerFactory.getLogger(HADbCommandSender.class);

    /**
     * These two clients are not final, so setHaDataClient and setCommandSender can replace them
     * after construction; the timer tasks read the fields on each run, so a replacement is used
     * from the next call.
     */
    private HADataClient haDataClient;
    private DbChangeCommandSender commandSender;

    /**
     * Holds the last snapshot built by createDbSnapshot inside the processing task. sendDbSnapshot
     * sends whatever is stored here, so it must be assigned before that call.
     */
    private SaveAgentsChangesCommand currentDbSnapshot = null;

    // fields related to sending db commands
    private final Queue<DbChangeCommand<?>> commandsQueueToSend;

    /**
     * start refuses to schedule anything when this is null.
     */
    private final StateDb stateDb;

    /**
     * Epoch milliseconds that start the ten-minute resend window. It is reset by start and by each
     * periodic resend, but not by snapshots sent for SHOULD_RETRIEVE_SNAPSHOT.
     */
    private long timeOfSendingSnapshot;

    private final String incorrectHAStateMessage = "TCC Secondary has incorrect HAState set, so data synchronization " +
            "will currently not work! Fix the Secondary config.properties file and then restart Secondary.";

    private final String failoverHappenedMessage = "Failover happened. Stopping synchronization between Primary and Secondary.";

    private final Integer periodicCheckTime;
    /**
     * Set by handleFailover; once true, the HA poll returns at once and the processing task shuts
     * down.
     */
    private final AtomicBoolean failoverHappened;
    /**
     * Shared by the HA poll callback, the processing task and the snapshot send callback. It
     * decides whether a processing run builds a snapshot or sends a queued command. Starts as
     * SENDING_NOT_NEEDED.
     */
    private final AtomicReference<SendingDbSnapshotState> sendingDbSnapshotState;
    /**
     * Last accepted HA response; used to drop responses with an older date and to detect a change
     * from a bad state to a good one.
     */
    private final AtomicReference<HaStateExtended> previousStateExtAtomic;
    /**
     * Latest HA response read by the processing task; null until the first answer arrives and
     * again after any failed poll.
     */
    private final AtomicReference<HaStateExtended> currentHaStateExt;

    private Timer haStateCheckScheduler;
    private Timer processDbCommandsScheduler;

    /**
     * At most one queued command is taken per 100 ms run, so the queue drains at roughly ten
     * commands a second.
     */
    private final int timeBetweenDbCommandsProcessing;

    /**
     * Both HTTP clients share the WebClient from WebClientSingleton and target one secondary
     * address taken from app config (port default 9595, host default localhost). Nothing is
     * scheduled until start is called.
     */
    public HADbCommandSender(StateDb stateDb) {
        this.stateDb = stateDb;

        WebClient webClient = WebClientSingleton.getInstance().getWebClient();

        Integer secondaryPort = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);
        String secondaryHost = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");

        TccInstance secondaryTcc = new TccInstance("secondary", secondaryPort, secondaryHost);

        commandSender = new DbChangeCommandSender(webClient, secondaryTcc);
        haDataClient = new HADataClient(webClient, secondaryTcc);

        // A concurrent deque, because addDbChangeToQueue, the processing task and the send
        // callbacks touch it from different threads. sendDbCommand casts it to Deque so it can put
        // a failed command back at the front.
        commandsQueueToSend = new LinkedBlockingDeque<>();

        this.periodicCheckTime = MainVerticle.appConfig.getInt("app.ha.healthcheck.periodic", 1000);

        this.timeBetweenDbCommandsProcessing = 100;
        this.currentHaStateExt = new AtomicReference<>(null);

        logger.info("setting previousStateExtAtomic to null");
        this.previousStateExtAtomic = new AtomicReference<>(null);

        this.sendingDbSnapshotState = new AtomicReference<>(SendingDbSnapshotState.SENDING_NOT_NEEDED);
        this.failoverHappened = new AtomicBoolean(false);
    }

    /**
     * Both timers start with zero delay. Until a poll answers, the processing task finds no HA
     * state and returns without sending.
     */
    public void start() {

        if (stateDb == null) {
            logger.error("Cannot start HA Db Command Sender processes because state db is null.");
            return;
        }

        logger.info("Starting HA db synchronizer.");

        logger.info("creating GetHAStateTask");
        TimerTask getSecondaryHAStateTask = createGetHAStateTask();

        // create scheduler for checking the secondary HA state
        haStateCheckScheduler = new Timer("DbSchedulerTimer");
        haStateCheckScheduler.scheduleAtFixedRate(
                getSecondaryHAStateTask,
                0,
                periodicCheckTime
        );

        logger.info("Creating task for processing db commands.");
        TimerTask processDbCommandsTask = createProcessDbCommandsTask();
        processDbCommandsScheduler = new Timer("ProcessDbCommandsScheduler");
        processDbCommandsScheduler.scheduleAtFixedRate(
                processDbCommandsTask, 0, timeBetweenDbCommandsProcessing);

        // Starts the ten-minute window for the periodic snapshot resend.
        timeOfSendingSnapshot = System.currentTimeMillis();
    }

    /**
     * Each run does these steps in order: the ten-minute resend, the failover check, the HA-state
     * gate, then either a snapshot build or one queued command. The resend comes before the
     * HOT_STANDBY gate. So it can fire in any HA state, provided the last state was retrieved
     * successfully.
     */
    private TimerTask createProcessDbCommandsTask() {

        return new TimerTask() {
            @Override
            public void run() {

                // this will send db snapshot again to Secondary once every 10 minutes.
                if (shouldSendNewDbSnapshot()) {
                    logger.info("10 minutes elapsed from last sending of db snapshot. Will now send db snapshot again to Secondary.");
                    // The timestamp is reset before the snapshot is built, so a null snapshot
                    // waits another ten minutes instead of retrying on every run.
                    timeOfSendingSnapshot = System.currentTimeMillis();
                    // Commands queued before the snapshot are dropped, not sent after it.
                    commandsQueueToSend.clear();
                    currentDbSnapshot = stateDb.createDbSnapshot();

                    if (currentDbSnapshot != null) {
                        sendDbSnapshot();
                    } else {
                        logger.error("Retrieved snapshot is null! It is invalid TCC state, please restart TCC.");
                    }
                }

                if (failoverHappened.get()) {
                    logger.warn("Failover happened. Stopping synchronization between Primary and Secondary.");
                    // Timer.cancel lets the running task finish, so the return below ends this
                    // final run.
                    shutdown();
                    return;
                }

                HaStateExtended haStateExtended = currentHaStateExt.get();
                if (haStateExtended == null || !haStateExtended.retrievedStateSuccessfully()) {
                    return;
                }

                // db commands are only sent while Secondary is in HOT_STANDBY
                if (haStateExtended.getHaState() != HAState.HOT_STANDBY) {
                    return;
                }

                SendingDbSnapshotState snapshotState = sendingDbSnapshotState.get();

                // Example: the secondary drops out, then answers again as HOT_STANDBY, and the
                // poll callback sets SHOULD_RETRIEVE_SNAPSHOT. This branch clears pending commands
                // and builds a snapshot. sendDbSnapshot then switches the state to SNAPSHOT_SENT,
                // so later runs send commands again.
                if (snapshotState == SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT) {
                    commandsQueueToSend.clear();
                    currentDbSnapshot = stateDb.createDbSnapshot();

                    // On a null snapshot the state stays SHOULD_RETRIEVE_SNAPSHOT and the next
                    // tick retries.
                    if (currentDbSnapshot != null) {
                        sendDbSnapshot();
                    } else {
                        logger.error("Retrieved snapshot is null! It is invalid TCC state, please restart TCC.");
                    }
                } else {
                    // Commands leave in FIFO order, one per run. Sending is asynchronous, so the
                    // next run may send the following command before this one completes.
                    DbChangeCommand<?> currentCommand = commandsQueueToSend.poll();
                    if (currentCommand == null && commandsQueueToSend.size() <= 0) {
                        return;
                    }

                    sendDbCommand(currentCommand);
                }
            }
        };
    }

    /**
     * Example: 600000 ms elapsed gives 10.0 minutes and true, while 599999 ms gives just under 10
     * and false. It also returns false whenever no HA state is stored or the stored one was not
     * retrieved successfully.
     */
    protected boolean shouldSendNewDbSnapshot() {

        HaStateExtended haStateExtended = currentHaStateExt.get();

        if (haStateExtended == null || !haStateExtended.retrievedStateSuccessfully()) {
            return false;
        }

        long currentTimeInMillis = System.currentTimeMillis();

        float minutesPassed = convertMiliSecondsToMinutes(currentTimeInMillis - timeOfSendingSnapshot);

        return minutesPassed >= 10;
    }

    /**
     * Dividing by the float 60000 keeps fractions, so 90000 ms gives 1.5.
     */
    public float convertMiliSecondsToMinutes(long milliseconds) {
        return milliseconds / (1000 * 60f);
    }

    /**
     * Sets the flag that makes both timer tasks return early, then cancels both timers.
     */
    public void handleFailover() {
        logger.info("Failover happened. Stopping HA db command sender work.");
        failoverHappened.set(true);
        shutdown();
    }

    /**
     * Each run sends an HA-state request stamped with the current date. The callback runs later,
     * so responses can arrive out of order. They are ordered by the date in the returned
     * HaStateExtended.
     */
    private TimerTask createGetHAStateTask() {

        return new TimerTask() {

            @Override
            public void run() {

                if (failoverHappened.get()) {
                    return;
                }

                Date sendingDate = new Date();

                Future<HaStateExtended> secondaryState = haDataClient.getSecondaryTccHAStateWithDate(sendingDate);

                secondaryState.onComplete(result -> {
                    if (result.failed()) {
                        logger.info("Getting current Secondary HA State failed.");
                        // With no current state, the processing task sends nothing until a later
                        // poll succeeds.
                        currentHaStateExt.set(null);

                        // request a new snapshot only if the previous HA state was ok
                        HaStateExtended previousState = previousStateExtAtomic.get();

                        // A null previous state counts as ok, so a failure on the very first poll
                        // also requests a snapshot.
                        boolean previousStateOk = previousState == null || (previousState.getHaState() != null && previousState.retrievedStateSuccessfully());

                        if (previousStateOk) {
                            sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
                        }
                        return;
                    }

                    HaStateExtended newStateExtended = result.result();

                    if (newStateExtended == null) {
                        logger.info("There is currently no connection between Primary and Secondary TCC.");

                        // do not set sending db snapshot state to SHOULD_RETRIEVE here;
                        // a snapshot is requested once the HA state is correct again
                        return;
                    }

                    long oldTime = 0;
                    long newTime = newStateExtended.getDate().getTime();

                    HaStateExtended previousStateExt = previousStateExtAtomic.get();

                    if (previousStateExt != null) {
                        oldTime = previousStateExt.getDate().getTime();
                    }

                    // oldTime stays 0 when there is no previous state, so the first response is
                    // accepted. Example: responses dated 2000 and 1000 arrive in that order; 2000
                    // is stored, then 1000 is dropped because 1000 < 2000. Equal dates are
                    // accepted.
                    if (newTime < oldTime) {
                        // ignore responses older than the last processed one
                        return;
                    }

                    currentHaStateExt.set(newStateExtended);

                    // A state is ok when it has a non-null HAState and was retrieved successfully.
                    // Only the change from not ok to ok requests a snapshot.
                    boolean currentStateOk = newStateExtended.getHaState() != null && newStateExtended.retrievedStateSuccessfully();
                    boolean previousStateOk = previousStateExt == null || (previousStateExt.getHaState() != null && previousStateExt.retrievedStateSuccessfully());

                    if (currentStateOk && !previousStateOk) {
                        // previousStateExt is non-null here, because a null previous state counts
                        // as ok.
                        logger.info("currentStateOk && !previousStateOk. more specifically, current state: {}, previous state: {}",
                                newStateExtended.getHaState(), previousStateExt.getHaState());
                        logger.info("Setting SendingDbSnapshotState to SHOULD_RETRIEVE_SNAPSHOT");
                        sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
                    }

                    // The response is stored even when it is not ok, so a later good response
                    // counts as a recovery.
                    previousStateExtAtomic.set(currentHaStateExt.get());
                });

            }
        };
    }

    /**
     * The command's JSON is logged, so dbChangeCommand must be non-null. It is sent later by the
     * processing task, not here.
     */
    public void addDbChangeToQueue(DbChangeCommand<?> dbChangeCommand) {
        logger.info("Adding db change command: {} to the sending queue", dbChangeCommand.convertToJson());
        commandsQueueToSend.add(dbChangeCommand);
    }

    // sends the command asynchronously; on failure it is put back into the queue
    private void sendDbCommand(DbChangeCommand<?> currentCommand) {

        if (currentCommand != null) {
            logger.info("Sending db command with id: {}", currentCommand.getId());
        }

        Promise<Void> promise = Promise.promise();

        try {
            // connection information to the secondary Tcc is assumed not to change dynamically
            Future<Void> sendingCommandFuture = commandSender.sendDbChangeCommand(currentCommand);

            // A failed command goes back to the head of the queue and is retried on a later run,
            // unless a snapshot clears the queue first.
            sendingCommandFuture.onComplete(commandResult -> {
                if (commandResult.succeeded()) {
                    promise.complete();
                    logger.info("sendingDbCommand completed!");
                } else {
                    logger.info("sendingDbCommand failed, so adding it to the beginning of the queue.");
                    ((Deque<DbChangeCommand<?>>) commandsQueueToSend).addFirst(currentCommand);
                }
            });

        } catch (Exception ex) {
            logger.error("Exception occurred when updating db while connection with secondary active", ex);
            promise.fail("Promise failed with exception");
        }
    }

    /**
     * The state is marked SNAPSHOT_SENT when sending starts, not on success. A failed send asks for
     * a new snapshot.
     */
    public void sendDbSnapshot() {
        logger.info("Sending db snapshot to TCC Secondary.");

        // Covers direct callers; the processing task already checks for null before calling.
        if (currentDbSnapshot == null) {
            logger.warn("Cannot send db snapshot because it is null!");
            return;
        }

        sendingDbSnapshotState.set(SendingDbSnapshotState.SNAPSHOT_SENT);
        Future<Void> snapshotSendingFuture = commandSender.sendDbChangeCommand(currentDbSnapshot);

        snapshotSendingFuture.onComplete(result -> {
            if (result.succeeded()) {
                logger.info("Db snapshot was send successfully.");
            } else {
                logger.error("Failed to send db snapshot!");
                sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
            }
        });
    }

    /**
     * Only cancels the timers, and queued commands stay in the queue. Repeated calls are harmless
     * because further Timer.cancel calls have no effect.
     */
    public void shutdown() {
        endSynchronizerWork();
        logger.info("Shutting down HA Database Synchronizer");
    }

    private void endSynchronizerWork() {
        // The null checks let shutdown run before start has created the timers.
        if (haStateCheckScheduler != null) {
            haStateCheckScheduler.cancel();
        }
        if (processDbCommandsScheduler != null) {
            processDbCommandsScheduler.cancel();
        }
    }

    /**
     * Returns the live queue, not a copy, so anything a caller adds or removes changes what gets
     * sent.
     */
    public synchronized Queue<DbChangeCommand<?>> getCommandsQueueToSend() {
        return commandsQueueToSend;
    }

    public DbChangeCommandSender getCommandSender() {
        return commandSender;
    }

    public void setHaDataClient(HADataClient haDataClient) {
        this.haDataClient = haDataClient;
    }

    public void setCommandSender(DbChangeCommandSender commandSender) {
        this.commandSender = commandSender;
    }
}
