/*
 * Keeps a secondary instance's state database in step with this one over REST. Two timers drive
 * it. One polls the secondary's HA state every periodicCheckTime ms and decides when a full
 * snapshot is needed. The other, every 100 ms, either sends that snapshot or forwards at most one
 * queued change command. The timers share the atomic fields currentHaStateExt, previousStateExt
 * and sendingDbSnapshotState, and a failed poll, a recovery after an unhealthy state, or a failed
 * send sets the snapshot state to SHOULD_RETRIEVE_SNAPSHOT. start must be called to begin work;
 * failover or shutdown cancels both timers.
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
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HADatabaseSynchronizer {
    private static final Logger logger = LoggerFactory.getLogger(HADatabaseSynchronizer.class);
    private HADataClient haDataClient;
    private DbChangeCommandSender commandSender;
    /**
     * Last full-state command taken from the state database; it is written by start and by the
     * processing timer and is sent whole to the secondary in place of queued commands.
     */
    private SaveAgentsChangesCommand currentDbSnapshot = null;
    /**
     * Unbounded FIFO of pending change commands; producers add from any thread, the processing
     * timer takes one per tick, and the queue is emptied whenever a new snapshot is taken.
     */
    private final Queue<DbChangeCommand<?>> commandsQueueToSend;
    private final StateDb stateDb;
    private final String incorrectHAStateMessage = "TCC Secondary has incorrect HAState set, so data synchronization will currently not work! Fix the Secondary config.properties file and then restart Secondary.";
    private final String failoverHappenedMessage = "Failover happened. Stopping synchronization between Primary and Secondary.";
    /**
     * Milliseconds between HA state polls, read from app.ha.healthcheck.periodic, 1000 by default.
     */
    private final Integer periodicCheckTime;
    private final AtomicBoolean failoverHappened;
    /**
     * SHOULD_RETRIEVE_SNAPSHOT makes the next processing tick take and send a snapshot; any other
     * value lets queued commands flow, including while a snapshot send is still pending.
     */
    private final AtomicReference<SendingDbSnapshotState> sendingDbSnapshotState;
    /**
     * Last accepted state from a successful poll, used to detect recoveries and to order replies
     * by date; failed polls leave it unchanged.
     */
    private final AtomicReference<HaStateExtended> previousStateExt;
    /**
     * State the processing timer acts on; it is null after a failed poll, which pauses sending
     * until a later poll succeeds.
     */
    private final AtomicReference<HaStateExtended> currentHaStateExt;
    private Timer haStateCheckScheduler; //timer to periodically check if TCC Secondary is OK
    private Timer processDbCommandsScheduler; //timer to periodically send queued db commands
    /**
     * Fixed at 100 ms, and each tick sends at most one command, so the queue drains at no more
     * than ten commands per second.
     */
    private final int timeBetweenDbCommandsProcessing;

    /**
     * Both clients share one WebClient and target the same secondary instance, built from
     * app.ha.secondary.host.ip and app.ha.secondary.host.rest.api.port (localhost and 9595 by
     * default). No timer runs until start is called, and the snapshot state starts at
     * SENDING_NOT_NEEDED.
     */
    public HADatabaseSynchronizer(StateDb stateDb) {
        this.stateDb = stateDb;
        WebClient webClient = WebClientSingleton.getInstance().getWebClient();
        Integer secondaryPort = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);
        String secondaryHost = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");
        TccInstance secondaryTcc = new TccInstance("secondary", secondaryPort, secondaryHost);
        this.commandSender = new DbChangeCommandSender(webClient, secondaryTcc);
        this.haDataClient = new HADataClient(webClient, secondaryTcc);
        this.commandsQueueToSend = new LinkedBlockingQueue<>();
        this.periodicCheckTime = MainVerticle.appConfig.getInt("app.ha.healthcheck.periodic", 1000);
        this.timeBetweenDbCommandsProcessing = 100;
        this.currentHaStateExt = new AtomicReference<>(null);
        this.previousStateExt = new AtomicReference<>(null);
        this.sendingDbSnapshotState = new AtomicReference<>(SendingDbSnapshotState.SENDING_NOT_NEEDED);
        this.failoverHappened = new AtomicBoolean(false);
    }

    public void start() {
        logger.info("Starting HA db synchronizer.");
        // The initial snapshot is only stored here; sending waits until a poll moves the snapshot
        // state to SHOULD_RETRIEVE_SNAPSHOT.
        currentDbSnapshot = stateDb.createDbSnapshot();
        logger.info("Created initial db snapshot.");
        logger.info("creating GetHAStateTask");
        TimerTask getSecondaryHAStateTask = createGetHAStateTask();
        this.haStateCheckScheduler = new Timer("DbSchedulerTimer");
        // Both timers fire immediately (delay 0) and then at a fixed rate, each on its own thread.
        this.haStateCheckScheduler.scheduleAtFixedRate(getSecondaryHAStateTask, 0, this.periodicCheckTime);
        logger.info("Creating task for processing db commands.");
        TimerTask processDbCommandsTask = createProcessDbCommandsTask();
        processDbCommandsScheduler = new Timer("ProcessDbCommandsScheduler");
        processDbCommandsScheduler.scheduleAtFixedRate(processDbCommandsTask, 0, this.timeBetweenDbCommandsProcessing);
    }

    private TimerTask createProcessDbCommandsTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // Cancels both timers from inside a run, so this tick is the last one.
                if (failoverHappened.get()) {
                    logger.warn(failoverHappenedMessage);
                    shutdown();
                    return;
                }

                HaStateExtended haStateExtended = currentHaStateExt.get();

                if (haStateExtended == null || !haStateExtended.getRetrievedStateSuccessfully()) {
                    //connection with Secondary disabled, so not sending commands
                    return;
                }

                // Only a secondary reporting HOT_STANDBY receives data; any other state logs a
                // warning on every tick and sends nothing, and the queue keeps growing.
                if (haStateExtended.getHaState() != HAState.HOT_STANDBY) {
                    logger.warn(incorrectHAStateMessage);
                    return;
                }

                SendingDbSnapshotState snapshotState = sendingDbSnapshotState.get();

                // A pending snapshot request takes priority over queued commands; this tick does
                // nothing else and then returns.
                if (snapshotState == SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT) {
                    //clearing queue before the snapshot is taken
                    commandsQueueToSend.clear();
                    currentDbSnapshot = stateDb.createDbSnapshot();

                    // A null snapshot leaves the state at SHOULD_RETRIEVE_SNAPSHOT, so the next
                    // tick clears the queue and tries again.
                    if (currentDbSnapshot != null) {
                        // Queued commands were dropped just above in favour of the snapshot.
                        sendDbSnapshot();
                    } else {
                        logger.error("Retrieved snapshot is null! It is invalid TCC state, please restart TCC.");
                    }
                    return;
                }

                DbChangeCommand<?> currentCommand;
                currentCommand = commandsQueueToSend.poll();
                // The queue holds no nulls, so poll returns null only when the queue is empty,
                // meaning there is nothing to send this tick.
                if (currentCommand == null && commandsQueueToSend.size() <= 0) {
                    return;
                }
                // The command is removed before sending, so a failed send is not retried from the
                // queue; recovery relies on the snapshot requested in sendDbCommand.
                sendDbCommand(currentCommand);
            }
        };
    }

    /**
     * Cancelling a Timer stops its future runs while a run already in progress finishes; the null
     * checks cover calls made before start.
     */
    private void endSynchronizerWork() {
        if (haStateCheckScheduler != null) {
            haStateCheckScheduler.cancel();
        }
        if (processDbCommandsScheduler != null) {
            processDbCommandsScheduler.cancel();
        }
    }

    /**
     * The flag is set before cancelling, so any timer run that begins afterwards returns at its
     * first check.
     */
    public void handleFailover() {
        logger.info("Failover happened. Stopping HA db synchronizer work.");
        failoverHappened.set(true);
        shutdown();
    }


    private TimerTask createGetHAStateTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (failoverHappened.get()) {
                    return;
                }

                Date sendingDate = new Date();

                // A new request goes out each period whether or not earlier ones have answered, so
                // replies can arrive out of order.
                Future<HaStateExtended> secondaryState = haDataClient.getSecondaryTccHAStateWithDate(sendingDate);
                secondaryState.onComplete(result -> {
                    if (result.failed()) {
                        logger.info("Getting current Secondary HA State failed.");
                        currentHaStateExt.set(null);

                        HaStateExtended previousState = previousStateExt.get();

                        // A snapshot is requested when the last accepted state was healthy or none
                        // exists yet. Failures leave previousStateExt untouched, so each failure
                        // in a row after a healthy state repeats the request. The request is acted
                        // on only after a later poll returns HOT_STANDBY, since currentHaStateExt
                        // is now null.
                        boolean previousStateOk = previousState == null || (previousState.getHaState() != null && previousState.getRetrievedStateSuccessfully());
                        if (previousStateOk) {
                            sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
                        }
                        return;
                    }

                    HaStateExtended newStateExtended = result.result();

                    // A successful but empty result changes nothing and leaves the current and
                    // previous states as they were.
                    if (newStateExtended == null) {
                        logger.info("There is currently no connection between Primary and Secondary TCC.");
                        return;
                    }

                    // Example: a reply dated 1000 that arrives after one dated 2000 has oldTime
                    // 2000 and newTime 1000, so it is dropped; with no previous state, oldTime 0
                    // accepts any reply.
                    long oldTime = 0;
                    long newTime = newStateExtended.getDate().getTime();

                    HaStateExtended previousState = previousStateExt.get();
                    if (previousState != null) {
                        oldTime = previousState.getDate().getTime();
                    }

                    //checks if retrieved state is later than the one currently set
                    if (newTime < oldTime) {
                        return;
                    }
                    currentHaStateExt.set(newStateExtended);

                    boolean currentStateOk = (newStateExtended.getHaState() != null && newStateExtended.getRetrievedStateSuccessfully());
                    boolean previousStateOk = (previousState == null || (previousState.getHaState() != null && previousState.getRetrievedStateSuccessfully()));

                    // Only a move from an unhealthy accepted state to a healthy one asks for a
                    // snapshot; the first successful poll after start does not, because a null
                    // previous state counts as healthy.
                    if (currentStateOk && !previousStateOk) {
                        sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
                    }

                    // The new state becomes the baseline for the next reply's date check and
                    // health comparison.
                    previousStateExt.set(currentHaStateExt.get());

                });


            }
        };
    }

    /**
     * Callable from any thread; the command waits until the processing timer sends it and is
     * discarded if a snapshot is taken first.
     */
    public void addDbChangeToQueue(DbChangeCommand<?> dbChangeCommand) {
        commandsQueueToSend.add(dbChangeCommand);
    }

    /**
     * Sends one command asynchronously and sets the snapshot state to SHOULD_RETRIEVE_SNAPSHOT if
     * the send fails. A synchronous exception from the sender is only logged, and the snapshot
     * state is left unchanged.
     */
    private void sendDbCommand(DbChangeCommand<?> currentCommand) {
        if (currentCommand != null) {
            logger.info("Sending db command with id: {}", currentCommand.getId());
        }
        Promise<Void> promise = Promise.promise();
        try {
            Future<Void> sendingCommandFuture = commandSender.sendDbChangeCommand(currentCommand);

            sendingCommandFuture.onComplete((commandCompletedPromise) -> {
                if (commandCompletedPromise.succeeded()) {
                    promise.complete();
                    logger.info("sendingDbCommand completed!");
                } else {
                    logger.info("sendingDbCommand failed, so requesting a new db snapshot.");
                    // A full snapshot replaces the failed command, so it is not replayed after
                    // newer commands.
                    sendingDbSnapshotState.set(SendingDbSnapshotState.SHOULD_RETRIEVE_SNAPSHOT);
                }
            });
        } catch (Exception ex) {
            logger.error("Exception occurred when updating db while connection with secondary active", ex);
            promise.fail("Promise failed with exception");
        }
    }

    /**
     * Sends the stored snapshot through the same sender used for single commands.
     */
    private void sendDbSnapshot() {
        logger.info("Sending db snapshot to TCC Secondary.");

        if (currentDbSnapshot == null) {
            logger.warn("Cannot send db snapshot because it is null!");
            return;
        }

        //set to SNAPSHOT_SENT before the result is known; a failed send requests a new snapshot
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

    public void shutdown() {
        endSynchronizerWork();
        logger.info("Shutting down HA Database Synchronizer");
    }

    /**
     * Returns the live queue rather than a copy, so changes made by callers affect what is sent.
     */
    public synchronized Queue<DbChangeCommand<?>> getCommandsQueueToSend() {
        return commandsQueueToSend;
    }

    public DbChangeCommandSender getCommandSender() {
        return commandSender;
    }

    /**
     * Replaces a client built in the constructor; the timers read these fields on each run, so a
     * new client takes effect from the next request.
     */
    public void setHaDataClient(HADataClient haDataClient) {
        this.haDataClient = haDataClient;
    }

    public void setCommandSender(DbChangeCommandSender commandSender) {
        this.commandSender = commandSender;
    }
}
