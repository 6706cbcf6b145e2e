/*
 * Parses a command string into an HACommandType, builds a matching HACommandImpl, checks it and
 * runs it. The singleton holds the HA manager and node. Every command is built with whatever
 * values they hold at that moment, so both setters must run before execute, or checkState rejects
 * the command. Most commands call a single HAManager method. The composite ones first send a
 * command to the secondary TCC and act on its reply later, after execute has already returned.
 */
package com.evbenex.tcc.ha.command;

import com.evbenex.tcc.ha.HAManager;
import com.evbenex.tcc.ha.HighAvailabilityNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the HA commands received on /api/internal/command. HealthCheckerVerticle sets the HA manager
 * and node when the TCC is part of an HA pair.
 */
public enum HACommandHandler {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(HACommandHandler.class);

    /**
     * Both stay null on a TCC outside an HA pair, so every command there fails in checkState.
     */
    private HAManager haManager;
    private HighAvailabilityNode haNode;

    public void setHaManager(HAManager haManager) {
        this.haManager = haManager;
    }

    public void setHaNode(HighAvailabilityNode haNode) {
        this.haNode = haNode;
    }

    /**
     * Throws IllegalArgumentException for an unknown or unsupported command and
     * IllegalStateException when the command can't run in the current state.
     */
    public void execute(String command) {
        // fromString returns null for text it does not know; that null is turned into the
        // IllegalArgumentException below.
        HACommandType commandType = HACommandType.fromString(command);
        if (commandType == null) {
            throw new IllegalArgumentException(String.format("Unknown HA command: %s", command));
        }
        logger.info("Executing HA command: {}", commandType);
        // Building the command can also throw IllegalArgumentException, when the type has no case
        // in createCommand.
        HACommandImpl haCommand = createCommand(commandType);
        // checkState throws before anything is done, so a rejected command has no side effect.
        haCommand.checkState();
        haCommand.execute();
    }

    /**
     * Ends the program as a shutdown request from the cloud does; the shutdown hook stops TCC, and
     * whatever supervises the process restarts it. Runs on its own thread so the command is
     * answered first.
     */
    private static void stopTcc() {
        logger.info("Stopping TCC on HA command");
        // execute does not wait for this thread; it returns as soon as the thread is started.
        new Thread(() -> System.exit(0)).start();
    }

    private HACommandImpl createCommand(HACommandType commandType) {
        switch (commandType) {
            case PROMOTE:
                // PROMOTE is the only command built from a named class; the others are anonymous
                // subclasses that keep the default checkState.
                return new FailoverCommand(haManager, haNode);
            case MOVE_TO_STANDBY:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        haManager.moveToStandby(haNode);
                    }
                };
            case ORDER_TO_GET_DATA:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        haManager.sendLastData();
                    }
                };
            case PAUSE_FAILOVER:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        haManager.pauseFailover();
                    }
                };
            case UNPAUSE_FAILOVER:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        haManager.unpauseFailover();
                    }
                };
            case STOP:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        stopTcc();
                    }
                };
            case FAILOVER_AND_STOP:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        // onComplete runs on success and failure alike, so this TCC stops even
                        // when the secondary failed to promote.
                        haManager.sendCommand(HAManager.SECONDARY_TCC, HACommandType.PROMOTE)
                                .onComplete(promoted -> stopTcc());
                    }
                };
            case FAIL_BACK:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        // Only a successful promotion moves this node to standby; if the promotion
                        // fails, the node stays in its current state.
                        haManager.sendCommand(HAManager.SECONDARY_TCC, HACommandType.PROMOTE)
                                .onSuccess(promoted -> haManager.moveToStandby(haNode));
                    }
                };
            case RESTART_DO_NOT_FAILOVER:
                return new HACommandImpl(haManager, haNode) {
                    @Override
                    public void execute() {
                        // As with FAILOVER_AND_STOP, the stop follows any reply, so TCC stops even
                        // if pausing failover on the secondary failed.
                        haManager.sendCommand(HAManager.SECONDARY_TCC, HACommandType.PAUSE_FAILOVER)
                                .onComplete(paused -> stopTcc());
                    }
                };
            // Reached by a type that fromString knows but this switch has no case for.
            default:
                throw new IllegalArgumentException(String.format("HA command not supported: %s", commandType));
        }
    }
}
