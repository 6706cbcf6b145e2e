/*
 * Applies database change commands in strict id order, on one dedicated thread that drains a
 * priority queue every 100 ms until failover. Producers add commands from any thread. The loop
 * runs the head of the queue only when its id equals currentCommandIdToProcess, hands it to
 * DatabaseUpdater and records it in executedCommands. When the expected id stays missing for
 * commandProcessingRepeatLimit passes, a snapshot is requested from the primary and queued; a
 * snapshot at the head is applied at once and discards every command whose id is up to its own.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.HADataClient;
import com.evbenex.tcc.ha.TccInstance;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;
import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.SaveAgentsChangesCommand;

import io.vertx.ext.web.client.WebClient;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes db change commands in high availability mode.
 * Commands are added to the queue and then processed in order of their ids;
 * a command is executed only when it is the next expected one.
 */
public class HADbCommandProcessor {

    private static final Logger logger = LoggerFactory.getLogger(HADbCommandProcessor.class);
    private final DatabaseUpdater databaseUpdater;
    private final HADataClient haDataClient;
    private final TccInstance primaryTcc;
    private Thread processDbCommandsThread;

    /**
     * Shared stop flag: handleFailover writes it on a caller thread and the loop thread reads it,
     * hence atomic.
     */
    private final AtomicBoolean failoverHappened;
    private final int timeBetweenDbCommandsProcessing;

    private final int initialQueueSize = 1000;

    /**
     * Id the next ordinary command must carry. It starts at 1 and only moves forward: by one per
     * applied command, or to a snapshot's id plus one.
     */
    private long currentCommandIdToProcess = 1;

    //counts consecutive passes in which the next expected command was missing;
    //reaching the limit triggers a db snapshot request to the primary
    private int commandProcessingRepeatCounter = 0;

    private final Queue<DbChangeCommand<?>> commandsToProcessQueue;
    private final LinkedList<DbChangeCommand<?>> executedCommands = new LinkedList<>();
    private final int commandProcessingRepeatLimit;

    public HADbCommandProcessor(DatabaseUpdater databaseUpdater) {
        this.databaseUpdater = databaseUpdater;
        // Ordering comes from DbCommandComparator; 1000 is only the initial capacity, and the
        // queue grows beyond it.
        this.commandsToProcessQueue = new PriorityBlockingQueue<>(initialQueueSize, new DbCommandComparator());
        this.timeBetweenDbCommandsProcessing = 100;
        this.failoverHappened = new AtomicBoolean(false);
        this.commandProcessingRepeatCounter = 0;
        // With the default limit of 100 and the 100 ms sleep between passes, a gap must persist
        // for roughly ten seconds before a snapshot is requested.
        this.commandProcessingRepeatLimit = MainVerticle.appConfig.getInt("avayaaes.statedb.commands.repeat.limit", 100);


        WebClient webClient = WebClientSingleton.getInstance().getWebClient();
        Integer primaryPort = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);

        String primaryHost = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");
        // The primary's address comes from the app.ha.secondary.host.* keys, defaulting to
        // localhost:9595; the client built here serves only snapshot requests.
        this.primaryTcc = new TccInstance("primary", primaryPort, primaryHost);
        this.haDataClient = new HADataClient(webClient, primaryTcc);
    }

    public void start() {
        logger.info("Starting HA db command processor.");

        logger.info("Creating task for processing db commands.");
        Runnable processDbCommandsRunnable = createProcessDbCommandsRunnable();
        processDbCommandsThread = new Thread(processDbCommandsRunnable, "ProcessDbCommandsScheduler");
        processDbCommandsThread.start();
    }

    private Runnable createProcessDbCommandsRunnable() {
        return () -> {
            logger.info("Started process of db commands runnable.");
            // An InterruptedException is logged and the loop continues, so only the failover flag
            // ends the thread.
            while (!failoverHappened.get()) {
                processDbCommands();
                try {
                    Thread.sleep(timeBetweenDbCommandsProcessing);
                } catch (InterruptedException e) {
                    logger.error("An exception occurred when trying to run Thread.sleep", e);
                }
            }
            logger.info("Finished process of db commands runnable. The thread will now exit.");
        };
    }

    private void processDbCommands() {
        while (!commandsToProcessQueue.isEmpty()) {
            if (failoverHappened.get()) {
                logger.info("Failover happened. Stopping processing db commands.");
                return;
            }
            // peek leaves the head in place, so a command with the wrong id stays queued until its
            // predecessors arrive.
            DbChangeCommand<?> currentCommand = commandsToProcessQueue.peek();
            if (currentCommand == null) {
                return;
            }
            // Checked before the id match, so a snapshot at the head applies whatever its id; e.g.
            // with next id 4 and snapshot id 9, next id becomes 10 and queued ids up to 9, the
            // snapshot included, are dropped.
            if (currentCommand.isDbSnapshot()) {
                logger.info("Found db snapshot in the queue. Will update full state database" +
                        " and then clear the whole queue.");
                databaseUpdater.runDbChangeCommand(currentCommand);

                executedCommands.add(currentCommand);
                currentCommandIdToProcess = currentCommand.getId() + 1;

                commandsToProcessQueue.removeIf(command -> command.getId() <= currentCommand.getId());
                return;
            }
            else if (currentCommand.getId() != currentCommandIdToProcess) {
                logger.info("Peeked the command with id = {} when we need " +
                        "next id = {}, exiting db command processing loop", currentCommand.getId(), currentCommandIdToProcess);
                // Each blocked pass counts once because it returns right away; with limit 100, the
                // hundredth consecutive blocked pass requests a snapshot.
                commandProcessingRepeatCounter++;
                if (commandProcessingRepeatCounter >= commandProcessingRepeatLimit) {
                    logger.info("Tried to process db command too many times.");
                    applyDbSnapshotFromPrimary();
                    // Reset happens when the request is sent, not when the snapshot arrives, so a
                    // slow reply lets another request go out after another full run of blocked
                    // passes.
                    commandProcessingRepeatCounter = 0; //reset counter
                }
                return;
            }
            else {
                commandProcessingRepeatCounter = 0; //reset counter
                commandsToProcessQueue.poll();
                logger.info("polled command with id: {} from the queue", currentCommand.getId());
                databaseUpdater.runDbChangeCommand(currentCommand);
                executedCommands.add(currentCommand);
                currentCommandIdToProcess++;
            }
        }
    }

    private void applyDbSnapshotFromPrimary() {
        logger.info("Sending request to TCC Primary to send db snapshot - to unblock db command processing loop.");

        // The reply arrives asynchronously and the snapshot is queued rather than applied here, so
        // within this class only the loop thread calls DatabaseUpdater. A failure is only logged;
        // the next request waits for the counter to reach the limit again.
        haDataClient.sendDbSnapshotRequest(primaryTcc).onComplete(result -> {
            if (result.failed()) {
                logger.error("sendDbSnapshotRequest failed!");
            }
            else {
                SaveAgentsChangesCommand dbSnapshotCommand = result.result();
                addCommandToProcessInStateDb(dbSnapshotCommand);
                logger.info("sendDbSnapshotRequest success, added new db snapshot to the db command processing queue.");
            }
        });
    }

    public void addCommandToProcessInStateDb(DbChangeCommand<?> dbChangeCommand) {
        commandsToProcessQueue.add(dbChangeCommand);
    }

    public void handleFailover() {
        logger.info("Failover happened. Stopping HA db command processor work.");
        failoverHappened.set(true);
        shutdown();
    }

    /**
     * Does not set the failover flag, so a running loop thread keeps polling the now empty queue.
     */
    public void shutdown() {
        logger.info("Shutting down HA database command processor.");
        endSynchronizerWork();
    }

    private void endSynchronizerWork() {
        commandsToProcessQueue.clear();
        // Resets the static id counter shared by every DbChangeCommand, while
        // currentCommandIdToProcess keeps its value.
        DbChangeCommand.nextCommandId = 1L;
    }

    /**
     * Returns the live queue, not a copy; the loop does not use this lock and relies on the
     * queue's own locking.
     */
    public synchronized Queue<DbChangeCommand<?>> getCommandsToProcessQueue() {
        return commandsToProcessQueue;
    }

    public LinkedList<DbChangeCommand<?>> getExecutedCommands() {
        return executedCommands;
    }

    public long getCurrentCommandIdToProcess() {
        return currentCommandIdToProcess;
    }
}
