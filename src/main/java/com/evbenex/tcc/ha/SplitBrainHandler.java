/*
 * Resolves a both-active split brain by demoting only the primary node: it sends MOVE_TO_STANDBY
 * through HAManager and reports whether it did so.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.ha.command.HACommandType;

import io.vertx.core.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplitBrainHandler {

    private static final Logger logger = LoggerFactory.getLogger(SplitBrainHandler.class);
    private final HAManager haManager;

    SplitBrainHandler(HAManager haManager) {
        this.haManager = haManager;
    }

    /**
     * The handler runs right away, so the future is already complete when returned and holds the
     * flag's value. The secondary sends nothing and gets false.
     */
    Future<Boolean> moveToStandbyInCaseOfSplitBrain(boolean isSplitBrainAndIsPrimaryTcc) {
        return Future.future(promise -> {
            if (isSplitBrainAndIsPrimaryTcc) {
                logger.warn("Moving TCC Active/Primary node to standby. Reason: Prevent a split brain scenario "
                            + "wherein there are 2 active nodes.");
                haManager.sendCommand(HARole.PRIMARY.getRole(), HACommandType.MOVE_TO_STANDBY);
            }
            promise.complete(isSplitBrainAndIsPrimaryTcc);
        });
    }
}
