/*
 * Holds this TCC's HA state and decides what to do when it is compared with the peer's state or
 * when the peer stops answering. handleStates classifies the pair of states and, only when both
 * are ACTIVE, hands over to SplitBrainHandler, which demotes the node if it is the primary.
 * Failover goes through a FailoverHandler that is switched on here only for the non-primary TCC.
 * handleFailover sends PROMOTE while that handler reports itself unlocked. setState must be called
 * before handleStates, because a null state makes the classification throw.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.ha.command.HACommandType;

import io.vertx.core.Future;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAStateCoordinator {

    private static final Logger logger = LoggerFactory.getLogger(HAStateCoordinator.class);

    private final HAManager haManager;
    private final SplitBrainHandler splitBrainHandler;
    private final FailoverHandler failoverHandler;
    /**
     * Null until setState is called; while it is null, handleStates throws IllegalStateException.
     */
    private HAState state;

    public HAStateCoordinator(HAManager haManager) {
        this.haManager = haManager;
        this.splitBrainHandler = new SplitBrainHandler(haManager);
        this.failoverHandler = new FailoverHandler();

        // Only the non-primary node has failover enabled in the constructor; the primary is left
        // with FailoverHandler's own initial setting.
        if (!haManager.isPrimaryTCC()) {
            failoverHandler.setEnabledFailover(true);
        }
    }

    /**
     * Returns a succeeded true for every pair except both ACTIVE, where the result is the
     * split-brain future: true on the primary, false otherwise. Example: mine ACTIVE and peer
     * HOT_STANDBY gives IS_ACTIVE, so the result is true.
     */
    public Future<Boolean> handleStates(HAState secondaryState) {
        TccState tccState = TccState.getTccState(this.state, secondaryState);

        if (tccState == TccState.BOTH_ACTIVE) {
            logger.warn("Both TCC are active");
            return splitBrainHandler.moveToStandbyInCaseOfSplitBrain(haManager.isPrimaryTCC());
        }
        return Future.succeededFuture(true);
    }

    void setState(HAState state) {
        this.state = state;
    }

    /**
     * Asks HAManager to send PROMOTE with the primary role string only while the handler is
     * unlocked; a locked handler just leads to a log line.
     */
    void handleFailover() {
        if (failoverHandler.isUnLocked()) {
            logger.info("No response from active TCC instance. Start switching from standby to active state");
            haManager.sendCommand(HARole.PRIMARY.getRole(), HACommandType.PROMOTE);
        } else {
            logger.info("Failover already happened");
        }
    }

    boolean isDisabledFailover() {
        return failoverHandler.isDisabledFailover();
    }

    void disableFailover() {
        failoverHandler.setEnabledFailover(false);
    }

    void enableFailover() {
        failoverHandler.setEnabledFailover(true);
    }

    public boolean isFailoverHandlerUnlocked() {
        return failoverHandler.isUnLocked();
    }

    void setPausedFailover(boolean isPaused) {
        failoverHandler.setPausedFailover(isPaused);
    }

    /**
     * Pairs this node's state with the peer's. getTccState only ever returns one of the four
     * constants, which is why handleStates can compare by identity.
     */
    private static class TccState {
        private final HAState myState;
        private final HAState secondaryState;
        private static final TccState IS_ACTIVE = new TccState(HAState.ACTIVE, HAState.HOT_STANDBY);
        private static final TccState IS_STANDBY = new TccState(HAState.HOT_STANDBY, HAState.ACTIVE);
        private static final TccState BOTH_ACTIVE = new TccState(HAState.ACTIVE, HAState.ACTIVE);
        private static final TccState BOTH_STANDBY = new TccState(HAState.HOT_STANDBY, HAState.HOT_STANDBY);

        public TccState(HAState myState, HAState secondaryState) {
            this.myState = myState;
            this.secondaryState = secondaryState;
        }

        /**
         * Any state other than ACTIVE counts as standby here, so COLD_STANDBY, UNKNOWN or
         * NOT_AVAILABLE fall into IS_STANDBY or BOTH_STANDBY. Example: mine UNKNOWN with peer
         * ACTIVE gives IS_STANDBY; both UNKNOWN gives BOTH_STANDBY.
         */
        static TccState getTccState(HAState myState, HAState secondaryState) {
            if (myState == null) {
                throw new IllegalStateException("This Tcc 's state can not be null");
            }

            if (secondaryState == null) {
                throw new IllegalStateException("Secondary Tcc 's state can not be null");
            }

            if (HAState.ACTIVE.equals(myState)) {
                if (secondaryState.equals(HAState.ACTIVE)) {
                    return BOTH_ACTIVE;
                }
                return IS_ACTIVE;
            }

            if (HAState.ACTIVE.equals(secondaryState)) {
                return IS_STANDBY;
            }

            return BOTH_STANDBY;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TccState tccState = (TccState) o;
            return myState == tccState.myState &&
                   secondaryState == tccState.secondaryState;
        }

        @Override
        public int hashCode() {
            return Objects.hash(myState, secondaryState);
        }

        @Override
        public String toString() {
            return "TccState{" +
                   "myState=" + myState +
                   ", secondaryState=" + secondaryState +
                   '}';
        }
    }
}
