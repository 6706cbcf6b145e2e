/*
 * Builds the health check set for this node. Its single check, named "tcc", always reports OK and
 * attaches the node's current HA state, read from MainVerticle.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.healthchecks.HealthChecks;
import io.vertx.ext.healthchecks.Status;

/**
 * Health checks answered on /api/internal/ha/healthcheck for the other TCC of an HA pair. The node
 * is healthy while it answers; its HA state goes with the answer.
 */
public class HealthCheckProvider {

    public static HealthChecks createHealthChecker(Vertx vertx) {
        HealthChecks healthChecks = HealthChecks.create(vertx);
        // The state is read inside the handler, so each answer reports the state at request time.
        // String.valueOf turns a missing state into the text "null".
        healthChecks.register("tcc", promise -> promise.complete(
                Status.OK(new JsonObject().put("ha-state", String.valueOf(MainVerticle.getHaState())))));
        return healthChecks;
    }
}
