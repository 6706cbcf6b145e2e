/*
 * Abstract command holding the HA manager and node it acts on; the handler calls checkState and
 * then execute. The default checkState only requires both to be set, and subclasses may override
 * it. getCurrentHAState reads the node's HA state from MainVerticle at call time, so it reflects
 * any change made since the command was built.
 */
package com.evbenex.tcc.ha.command;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.HAManager;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HighAvailabilityNode;

/**
 * Base of the HA commands run through /api/internal/command. checkState runs before execute.
 */
public abstract class HACommandImpl {
    protected final HAManager haManager;
    protected final HighAvailabilityNode haNode;

    public HACommandImpl(HAManager haManager, HighAvailabilityNode haNode) {
        this.haManager = haManager;
        this.haNode = haNode;
    }

    public abstract void execute();

    /**
     * HA commands need the HA manager and node that HealthCheckerVerticle hands to HACommandHandler,
     * so they fail on a TCC that is not part of an HA pair.
     */
    public void checkState() {
        if (haManager == null || haNode == null) {
            throw new IllegalStateException(String.format("HA is not configured, command %s can't be executed", getClass().getSimpleName()));
        }
    }

    protected HAState getCurrentHAState() {
        return MainVerticle.getHaState();
    }
}
