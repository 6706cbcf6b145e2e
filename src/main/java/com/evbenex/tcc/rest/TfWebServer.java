/*
 * Abstraction over the callback HTTP server: handlers are registered per path, and run starts
 * listening asynchronously.
 */
package com.evbenex.tcc.rest;

import java.util.concurrent.CompletableFuture;

/**
 * An HTTP server for the callbacks of a PBX server (presence, monitors). run() completes with
 * true once the server listens.
 */
public interface TfWebServer {

    void registerHandler(String path, RequestEventHandler requestEventHandler);

    CompletableFuture<Boolean> run();

    boolean isRunning();
}
