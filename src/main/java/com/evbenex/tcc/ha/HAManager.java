/*
 * Coordinates high availability between this instance, treated as primary on localhost at the
 * configured app port, and one secondary. HTTP calls go through HADataClient and failover
 * decisions through HAStateCoordinator. It keeps the current HA state, whether this node is
 * primary, and a flag that guards against overlapping data syncs. Data is sent only when this node
 * is primary and ACTIVE, so setPrimaryTCC() and setState() must run before dataSync() can send.
 * setCircuitBreaker() must run before isCircuitBreakerClosed() is used, including by printLogs()
 * on a secondary.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ha.command.HACommandType;

import io.vertx.core.Future;
import io.vertx.ext.web.client.WebClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAManager {
    private static final Logger logger = LoggerFactory.getLogger(HAManager.class);
    public static final String PRIMARY_TCC = "primary";
    public static final String SECONDARY_TCC = "secondary";

    private final TccInstance primaryTcc;
    private final TccInstance secondaryTcc;
    private final HADataClient haDataClient;
    private final HAStateCoordinator haStateCoordinator;
    private volatile boolean isReadyToSendData = true;
    private volatile boolean isPrimaryTCC;
    private CircuitBreaker circuitBreaker;
    private HAState state;

    public HAManager(WebClient webClient, Integer secondaryPort, String secondaryHost) {
        primaryTcc = new TccInstance(PRIMARY_TCC,
            MainVerticle.appConfig.getInt("app.port", 8080),
            "localhost");
        secondaryTcc = new TccInstance(SECONDARY_TCC, secondaryPort, secondaryHost);
        haDataClient = new HADataClient(webClient, secondaryTcc);
        haStateCoordinator = new HAStateCoordinator(this);
    }

    public Future<Void> sendCommand(String tcc, HACommandType command) {
        return haDataClient.sendHACommand(getTcc(tcc), command);
    }

    /**
     * Clears the stored snapshots so all four types are resent. It sends whenever the current
     * state is ACTIVE, without the primary check that dataSync() applies.
     */
    public synchronized Future<Void> sendLastData() {
        isReadyToSendData = true;
        restartStorage();
        return dataSync(isActive(state));
    }

    /**
     * Failover is disabled before the node restarts in HOT_STANDBY; the returned future completes
     * once haNode.start() returns.
     */
    public Future<Void> moveToStandby(HighAvailabilityNode haNode) {
        resetHAState();
        return Future.future(promise -> {
            haNode.start(HAState.HOT_STANDBY);
            promise.complete();
        });
    }

    public boolean isCircuitBreakerClosed() {
        return circuitBreaker.state().equals(CircuitBreaker.CircuitBreakerState.CLOSED);
    }

    public void pauseFailover() {
        haStateCoordinator.setPausedFailover(true);
    }

    public void unpauseFailover() {
        haStateCoordinator.setPausedFailover(false);
    }

    public void resetHAState() {
        logger.debug("Reset HA State");
        isReadyToSendData = true;
        haStateCoordinator.disableFailover();
    }

    /**
     * Only the primary queries the secondary's state and hands it to the coordinator; a secondary
     * gets true at once. A failed state query fails the returned future, and handleStates is not
     * called.
     */
    Future<Boolean> handleTCCStates() {
        if (this.isPrimaryTCC) {
            return haDataClient.getSecondaryTccHAState()
                    .compose(haStateCoordinator::handleStates);
        }

        return Future.succeededFuture(true);
    }

    Future<Void> dataSync() {
        boolean isPrimaryTccActive = isPrimaryTCC && isActive(state);
        return dataSync(isPrimaryTccActive);
    }

    private Future<Void> dataSync(boolean enabled) {
        try {
            // Both the caller's condition and the ready flag must hold; otherwise the reason is
            // logged and a failed future is returned.
            if (enabled && isReadyToSendData) {
                isReadyToSendData = false;
                Future<Void> futureSendingData = haDataClient.sendingData();
                isReadyToSendData = true;
                return futureSendingData;
            }
            printLogs();
            return Future.failedFuture("Conditions to send data not fulfilled.");
        } catch (Exception e) {
            logger.error("HA failure. Unable to retrieve data from Primary. Reason: ", e);
            isReadyToSendData = true;
            return Future.failedFuture("");
        }
    }

    /**
     * Explains at debug level why no data was sent; the secondary branch checks its conditions in
     * order and logs the first one not met.
     */
    private void printLogs() {
        if (isPrimaryTCC) {
            if (!isActive(state) && haStateCoordinator.isDisabledFailover()) {
                logger.debug("Primary TCC is in standby mode");
            } else {
                logger.debug("Conditions to send data not fulfilled. Sending data in progress");
            }
        } else {
            //this is only printed when the TCC is secondary
            if (SnapshotHolder.getInstance().isStoreDataEmpty()) {
                logger.debug("Synchronization not finished. Waiting for initial data");
            } else if (!isCircuitBreakerClosed()) {
                logger.debug("CircuitBreaker is on, failover is not ready");
            } else if (haStateCoordinator.isDisabledFailover()) {
                logger.debug("CircuitBreaker is off, failover is disabled");
            } else if (!isActive(state)) {
                logger.debug("Ready to receive data. TCC is in standby mode");
            } else {
                logger.debug("Secondary TCC is active. TCC will not send data to Primary");
            }
        }
    }

    void setState(HAState state) {
        this.state = state;
        haStateCoordinator.setState(state);
    }

    boolean isActive(HAState state) {
        return HAState.ACTIVE.equals(state);
    }

    boolean isPrimaryTCC() {
        return isPrimaryTCC;
    }

    /**
     * Primary means ACTIVE at the moment of this call; later setState() calls do not update the
     * flag.
     */
    void setPrimaryTCC(HAState state) {
        isPrimaryTCC = isActive(state);
    }

    void restartStorage() {
        haDataClient.restartStorage();
    }

    void handleFailover() {
        haStateCoordinator.handleFailover();
    }

    void setCircuitBreaker(CircuitBreaker circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
    }

    /**
     * Only a name equal to the primary's name selects it; any other string, null included, selects
     * the secondary.
     */
    private TccInstance getTcc(String tcc) {
        return primaryTcc.getName().equals(tcc) ? primaryTcc : secondaryTcc;
    }

}
