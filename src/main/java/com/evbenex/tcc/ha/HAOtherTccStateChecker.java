/*
 * Asks the peer TCC over REST at /api/ha/state for its HA state and turns the answer into an
 * HAState, using host, port and timing read from the app configuration. getOtherTccState picks the
 * path by role. For PRIMARY it polls repeatedly, sleeping waitTimeInterval seconds before each
 * request, until an answer arrives or maxWaitTime is passed. For SECONDARY it sends one request
 * and waits at most two seconds. Both paths pass each successful response to
 * getOtherTccStateBasedOnRestAnswer, and any exception or timeout seen by getOtherTccState ends as
 * UNKNOWN.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.stateDb.WebClientSingleton;

import io.vertx.core.AsyncResult;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HAOtherTccStateChecker {

    private static final Logger logger = LoggerFactory.getLogger(HAOtherTccStateChecker.class);

    private final Integer port;
    private final String host;
    /**
     * Seconds slept before each poll of the primary. With the defaults of 2 and 60, the loop runs
     * 31 times and its last request goes out when elapsed reaches 62.
     */
    private final int waitTimeInterval;
    private final int maxWaitTime;

    public HAOtherTccStateChecker(){
        this.port = MainVerticle.appConfig.getInt("app.ha.secondary.host.rest.api.port", 9595);
        this.host = MainVerticle.appConfig.getString("app.ha.secondary.host.ip", "localhost");
        this.waitTimeInterval = MainVerticle.appConfig.getInt("app.ha.state.retrieval.interval", 2);
        this.maxWaitTime = MainVerticle.appConfig.getInt("app.ha.state.retrieval.max.wait.time", 60);
    }

    /**
     * getPrimaryTccStateFuture does its polling on the calling thread before returning, so its
     * future is normally already complete when get is called. The secondary future gets only 2
     * seconds, and a TimeoutException from it is caught below.
     */
    public HAState getOtherTccState(HARole role) {
        try {
            if (role.equals(HARole.PRIMARY)) {
                return getPrimaryTccStateFuture().get();
            } else {
                return getSecondaryTccStateFuture().get(2, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            logger.error("Checking {} TCC state failed: ", role, e);
            return HAState.UNKNOWN;
        }
    }

    public CompletableFuture<HAState> getPrimaryTccStateFuture(){
        logger.info("Checking state of the other (primary) TCC.");

        final CompletableFuture<HAState> future = new CompletableFuture<>();
        final WebClient webClient = WebClientSingleton.getInstance().getWebClient();

        int elapsedTime = 0;
        // Atomic because the polling loop reads it while the response callback writes it. It also
        // makes sure that only the first successful reply is parsed.
        AtomicBoolean shouldPrimaryTccBeQueriedAgain = new AtomicBoolean(true);

        try {
            // Poll the primary until it answers or the maximum wait time has passed
            while (elapsedTime <= this.maxWaitTime && shouldPrimaryTccBeQueriedAgain.get()) {
                logger.info("Checking if primary TCC has respond with its HA state [{}/{} s].", elapsedTime, this.maxWaitTime);
                TimeUnit.SECONDS.sleep(this.waitTimeInterval);
                elapsedTime += this.waitTimeInterval;

                // The loop does not wait for this response, so several requests can be in flight
                // at once and a reply may land during a later sleep. Failed requests are ignored
                // and polling just goes on.
                webClient.get(port, host, "/api/ha/state").send( asyncResult -> {
                    if (asyncResult.succeeded() && shouldPrimaryTccBeQueriedAgain.get()) {
                        shouldPrimaryTccBeQueriedAgain.set(false);
                        try {
                            future.complete(getOtherTccStateBasedOnRestAnswer(asyncResult, HARole.PRIMARY));
                        } catch (RuntimeException e) {
                            future.completeExceptionally(e);
                        }
                    }
                });

                // Past the limit the future gets UNKNOWN; if a reply has already completed it,
                // this call has no effect, and the loop condition then ends polling.
                if (elapsedTime > this.maxWaitTime) {
                    logger.info("Primary TCC has not respond in {} seconds - proceeding with this TCC instance initialization.", this.maxWaitTime);
                    future.complete(HAState.UNKNOWN);
                }
            }
        } catch (InterruptedException e) {
            logger.error("Thread has been interrupted: ", e);
            // Re-sets the interrupt flag so code further up can still see the interruption, then
            // answers UNKNOWN so the future does not stay pending.
            Thread.currentThread().interrupt();
            future.complete(HAState.UNKNOWN);
        }

        return future;
    }

    public CompletableFuture<HAState> getSecondaryTccStateFuture(){
        logger.info("Checking state of the other (secondary) TCC.");
        final CompletableFuture<HAState> future = new CompletableFuture<>();
        final WebClient webClient = WebClientSingleton.getInstance().getWebClient();

        // One attempt with no retry; any request failure maps straight to UNKNOWN.
        webClient.get(port, host, "/api/ha/state").send( asyncResult -> {
            if (asyncResult.succeeded()) {
                future.complete(getOtherTccStateBasedOnRestAnswer(asyncResult, HARole.SECONDARY));
            } else {
                future.complete(HAState.UNKNOWN);
            }
        });

        return future;
    }

    /**
     * Called only with a succeeded result. A 404 gives NOT_AVAILABLE; any other status is read as
     * JSON, and a missing body or missing "ha-state" key keeps UNKNOWN. For example,
     * {"ha-state":"HOT_STANDBY"} gives HOT_STANDBY, while an unrecognised value gives null from
     * fromString.
     */
    private HAState getOtherTccStateBasedOnRestAnswer(AsyncResult<HttpResponse<Buffer>> asyncResult, HARole haRole){
        HAState otherTccState = HAState.UNKNOWN;

        final int statusCode = asyncResult.result().statusCode();

        if (statusCode == 404) {
            otherTccState = HAState.NOT_AVAILABLE;
            logger.warn("Received HTTP status \"NOT_AVAILABLE\" when trying to get state of {} TCC.", haRole);
        } else {
            JsonObject jsonObject = asyncResult.result().bodyAsJsonObject();

            if (jsonObject != null && jsonObject.containsKey("ha-state")) {
                otherTccState = HAState.fromString(jsonObject.getString("ha-state"));
                logger.info("Found information about state of {} TCC: {}.", haRole, otherTccState);
            } else {
                logger.info("Information about state of {} TCC has not been found. Returning {} state.", haRole, otherTccState);
            }
        }

        return otherTccState;
    }
}
