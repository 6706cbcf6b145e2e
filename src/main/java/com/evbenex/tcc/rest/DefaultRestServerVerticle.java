/*
 * Runs a Vert.x HTTP server that turns each request on a registered path into a Request for a
 * RequestEventHandler and answers 200 "OK" at once. run deploys this verticle on a new Vertx
 * instance, and start builds the router and listens on the port. registerHandler adds routes to
 * that router, so start must have run first, because the router is null before then. Every request
 * passes through response timing, body buffering and the logging middleware, in that order, before
 * its path route.
 */
package com.evbenex.tcc.rest;

import com.evbenex.tcc.phonesystem.ipcbluewave.util.UtilsHelper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.ResponseTimeHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultRestServerVerticle extends AbstractVerticle implements TfWebServer {
    private static final Logger logger = LoggerFactory.getLogger(DefaultRestServerVerticle.class);
    /**
     * Set by the deployment callback in run; stays null if deployment fails.
     */
    private String deployId;
    private final int port;
    private Router router;
    /**
     * Set from the listen result in start; isRunning needs both this flag and deployId.
     */
    private boolean startedHttpServer;

    DefaultRestServerVerticle(int port) {
        this.port = port;
    }

    @Override
    public void start(Promise<Void> startPromise) throws Exception {
        logger.info("Start web server verticle");
        router = Router.router(vertx);
        // Routes match in the order they are added, so these catch-all handlers run before any
        // path registered later. The body handler must come before the middleware, which reads the
        // body.
        router.route().handler(ResponseTimeHandler.create());
        router.route().handler(BodyHandler.create());

        HttpServer httpServer = vertx.createHttpServer();

        router.route().handler(this::middlewareHandler);

        // The start promise completes only when listen finishes, so the deployment in run waits
        // until the port is bound, or fails with the listen cause.
        httpServer.requestHandler(router).listen(port, result -> {
            if (result.succeeded()) {
                logger.info("Succeed started server on port {}", result.result().actualPort());
                startedHttpServer = true;
                startPromise.complete();
            } else {
                logger.error("Failed start server", result.cause());
                startedHttpServer = false;
                startPromise.fail(result.cause());
            }
        });
    }

    @Override
    public void stop() throws Exception {
        logger.info("Stopping web server");
        super.stop();
    }

    @Override
    public void registerHandler(String path, RequestEventHandler requestEventHandler) {
        logger.info("Register endpoint on path {}", path);
        router
                .route(path)
                .blockingHandler(
                        routingContext -> {
                            // The handler runs on the common ForkJoinPool, apart from this worker
                            // thread. The 200 reply below is sent without waiting for it, and
                            // anything it throws stays in the unused future.
                            CompletableFuture.runAsync(() -> {
                                Request request = new Request();
                                request.setBody(routingContext.body().asString());
                                request.setPath(routingContext.normalizedPath());
                                request.setParamsPath(routingContext.pathParams());
                                request.setHeaders(multiMapToMap(routingContext.request().headers()));
                                request.setQueryParams(multiMapToMap(routingContext.queryParams()));
                                logger.debug("Catch request {} and pass to handler", request);
                                requestEventHandler.handle(request);
                            });
                            routingContext.response().setStatusCode(200).end("OK");
                            // ResponseTimeHandler adds the x-response-time header when the headers
                            // are written, so the header can be read once end has been called.
                            logResponseTime(routingContext);
                        });
    }

    @Override
    public CompletableFuture<Boolean> run() {
        logger.info("Run web server");
        CompletableFuture<Boolean> completableFuture = new CompletableFuture<>();
        // Each call creates a separate Vertx instance. The returned future always completes
        // normally, with false instead of an exception when deployment fails.
        Vertx vertx = Vertx.vertx();

        vertx.deployVerticle(
                this,
                result -> {
                    if (result.succeeded()) {
                        deployId = result.result();
                        logger.info("Deployed verticle with server for phone system, deployId: {}", deployId);
                        completableFuture.complete(true);
                    } else {
                        logger.error("Failed deploy server verticle", result.cause());
                        completableFuture.complete(false);
                    }
                });
        return completableFuture;
    }

    @Override
    public boolean isRunning() {
        return StringUtils.isNotEmpty(deployId) && startedHttpServer;
    }

    private void middlewareHandler(RoutingContext routingContext) {
        // Read here, before the route's handler reads the same body on another thread.
        HttpServerRequest httpRequest = routingContext.request();
        HttpMethod httpMethod = httpRequest.method();
        String path = httpRequest.path();
        String body = routingContext.body().asString();
        // Formatting and logging run on another thread, and next is called without waiting for
        // them.
        CompletableFuture.runAsync(() -> {
                    logger.debug(
                            "Middleware server on port {} request handler catch request: {} {} with body \n{}",
                            port,
                            httpMethod,
                            path,
                            UtilsHelper.formatXML(body));
                });

        routingContext.next();
    }

    private Map<String, String> multiMapToMap(MultiMap multiMap) {
        Map<String, String> map = new HashMap<>();
        if (multiMap != null) {
            Set<String> names = multiMap.names();
            if (names != null) {
                for (String name : names) {
                    // get returns one value per name, so join over that single string returns it
                    // unchanged; for a repeated name only that value is kept.
                    Optional.ofNullable(multiMap.get(name))
                            .map(s -> String.join(";", s))
                            .ifPresent(s -> map.put(name, s));
                }
            }
        }
        return map;
    }

    private void logResponseTime(RoutingContext routingContext){
        try {
            // Errors while reading the header are only logged, so the timing log never affects the
            // request.
            String responseTime = routingContext.response().headers().get("x-response-time");
            logger.debug("Response time for request with path: {} is {}", routingContext.normalizedPath(), responseTime);
        } catch (Exception e){
            logger.error("Failed log time", e);
        }
    }

}
